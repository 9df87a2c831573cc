import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts (MIDlet-1). It creates the one GameCanvas, whose constructor makes
 * itself current and starts the game and music threads.
 */
public class CMIDlet extends MIDlet {
   public static CMIDlet instance;
   private GameCanvas canvas;

   protected void startApp() {
      if (canvas == null) {
         instance = this;
         canvas = new GameCanvas();
      } else {
         canvas.showScreen();
      }
   }

   protected void pauseApp() {
      canvas.markHidden();
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
