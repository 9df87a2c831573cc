import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts (MIDlet-1). It creates the one GameCanvas, whose constructor makes
 * itself current and starts the game and music threads.
 */
public class CMIDlet extends MIDlet {
   public static CMIDlet instance;
   private GameCanvas canvas;

   /**
    * The first call creates the game. A later call resumes it: a canvas still hidden by the pause
    * gets the notification of being shown again (MicroEmulator restores its window without one).
    */
   protected void startApp() {
      if (canvas == null) {
         instance = this;
         canvas = new GameCanvas();
      } else if (GameCanvas.hidden) {
         canvas.showNotify();
      } else {
         canvas.showScreen();
      }
   }

   /** Pausing interrupts the game as hiding the canvas does. */
   protected void pauseApp() {
      if (!GameCanvas.hidden)
         canvas.hideNotify();
      canvas.markHidden();
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
