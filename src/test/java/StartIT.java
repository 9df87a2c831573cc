import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {
   /** The host starts CMIDlet; the canvas becomes current, runs the splash and loading steps and opens the language menu. */
   @Test
   public void firstStartReachesTheLanguageMenu() throws Exception {
      Host.start();
      assertEquals("GameCanvas", Host.current().getClass().getName());
      Host.until("the language menu", 30, () -> Host.num("appState") == 3);
      assertEquals(0, Host.num("menuId"));
      assertTrue(Host.num("loadStep") > 22);
      Host.key(-5);
      Host.until("the sound menu", 10, () -> Host.num("menuId") == 1);
   }
}
