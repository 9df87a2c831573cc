/*
 * Integration tests that drive one running game through Host and run in name order, so each test
 * starts where the previous one left it. The helpers pause, quitToMainMenu and resume chain key
 * presses, menu choices and waits. Test c stores the unit position, enemy life and score in static
 * fields, and test d compares them after a load. Several tests read or write bytes of the array
 * returned by save().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Around play: pause, help, save and load, continue, level select, interruptions and music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionIT {
   /**
    * Returns the object Host reports under "saveBuffer". Tests c, e, g and i read or write its
    * bytes directly.
    */
   static byte[] save() throws Exception {
      return (byte[]) Host.get("saveBuffer");
   }

   static void pause() throws Exception {
      Host.key(-7);
      Host.menu(14);
   }

   /**
    * Leaves play through the pause menu and a confirmation, ending at menu 2, where the later
    * tests make their choices.
    */
   static void quitToMainMenu() throws Exception {
      pause();
      Host.choose(15);
      Host.menu(16);
      Host.key(-6);
      Host.menu(2);
   }

   static void resume() throws Exception {
      Host.choose(17);
      // Waits up to 10 (in Host's units) for appState 2, which these tests treat as play.
      Host.until("play", 10, () -> Host.num("appState") == 2);
   }

   @Test
   public void a_pauseAndResumeRestoreTheCursorState() throws Exception {
      Host.toPlay();
      Host.settle();
      ((boolean[]) Host.get("flags"))[21] = true;
      pause();
      assertFalse(((boolean[]) Host.get("flags"))[21]);
      resume();
      assertTrue(((boolean[]) Host.get("flags"))[21]);
   }

   @Test
   public void b_keyOneOpensTheHelpAndBackReturnsToPlay() throws Exception {
      Host.key(49);
      Host.menu(10);
      assertEquals(0, Host.num("helpPage"));
      Host.key(-7);
      Host.until("play", 10, () -> Host.num("appState") == 2);
   }

   /**
    * These fields are static because JUnit makes a new instance for each test, and d and e need
    * the values c recorded.
    */
   static int unitX;
   static int unitY;
   static int enemyLife;
   static short score;

   @Test
   public void c_saveStoresTheLevelAndPlayGoesOn() throws Exception {
      Host.aim(170, 250);
      Host.key(-5);
      Host.frames(40);
      Object enemy = Host.sprite(2);
      Host.aim(Host.x(enemy), Host.y(enemy));
      Host.key(-5);
      // Life, position and score are recorded after the attack, so d can check that the load
      // restores them.
      enemyLife = (Integer) Host.of(enemy, "life");
      Object unit = Host.sprite(0);
      unitX = Host.x(unit);
      unitY = Host.y(unit);
      score = (Short) Host.get("levelScore");
      pause();
      Host.choose(19);
      Host.menu(21);
      Host.key(-6);
      Host.until("play", 10, () -> Host.num("appState") == 2);
      assertEquals(0, save()[12]);
   }

   @Test
   public void d_loadBringsTheSavedLevelBack() throws Exception {
      // Moving the unit after the save means matching values after the load come from the load
      // rather than from an unchanged state.
      Host.aim(60, 300);
      Host.key(-5);
      Host.frames(30);
      quitToMainMenu();
      Host.choose(20);
      Host.menu(22);
      Host.key(-6);
      Host.until("play", 30, () -> Host.num("appState") == 2);
      Object unit = Host.sprite(0);
      assertEquals(unitX, Host.x(unit));
      assertEquals(unitY, Host.y(unit));
      assertEquals(enemyLife, Host.of(Host.sprite(2), "life"));
      assertEquals(score, Host.get("levelScore"));
      assertTrue(((boolean[]) Host.field("GameData", "sequencePlayed"))[0]);
   }

   @Test
   public void e_theSaveRecordRoundTrips() throws Exception {
      pause();
      Host.call("GameCanvas", "syncGameState", true);
      // Cloning is needed because the later save() call may return the same array, which would
      // make the comparison trivial.
      byte[] first = save().clone();
      Object unit = Host.sprite(0);
      Host.put(Host.of(unit, "frame"), "x", 30);
      Host.put(Host.sprite(2), "life", 9);
      // With x set to 30 and life to 9, calling with false brings back unitX and enemyLife, so
      // true writes the state into the buffer and false restores it.
      Host.call("GameCanvas", "syncGameState", false);
      assertEquals(unitX, Host.x(unit));
      assertEquals(enemyLife, Host.of(Host.sprite(2), "life"));
      Host.call("GameCanvas", "syncGameState", true);
      byte[] second = save();
      for (int i = 151; i < 1001; i++)
         assertEquals("byte " + i, first[i], second[i]);
      Host.put(Host.get("playCursor"), "target", -1);
      Host.call("GameCanvas", "checkHazard", unit);
      resume();
   }

   @Test
   public void f_continueGoesOnWithTheCampaign() throws Exception {
      quitToMainMenu();
      assertEquals(0, ((int[][]) Host.get("menuTexts"))[2][2] & 0x80);
      Host.choose(17);
      Host.menu(6);
      Host.key(-6);
      Host.until("play", 30, () -> Host.num("appState") == 2);
      assertEquals(0, Host.num("levelIndex"));
      assertEquals(0, Host.num("gameMode"));
   }

   @Test
   public void g_levelSelectOffersOnlyUnlockedLevels() throws Exception {
      quitToMainMenu();
      // With byte 7 set to 2, rows 1 and 2 must have bit 0x80 clear and rows 3 to 7 must have it
      // set.
      save()[7] = 2;
      Host.choose(18);
      Host.menu(7);
      int[] rows = ((int[][]) Host.get("menuTexts"))[7];
      assertEquals(0, rows[1] & 0x80);
      assertEquals(0, rows[2] & 0x80);
      for (int i = 3; i <= 7; i++)
         assertNotEquals(0, rows[i] & 0x80);
      Host.key(-7);
      Host.menu(2);
   }

   @Test
   public void h_anInterruptionReturnsToTheInterruptedMenu() throws Exception {
      // Calling pauseApp and startApp through MicroEmulator's bridge simulates an interruption.
      // The flag "hidden" is checked in between.
      MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
      host.pauseApp();
      assertTrue((Boolean) Host.get("hidden"));
      host.startApp();
      Host.menu(24);
      Host.key(-7);
      Host.menu(2);
   }

   @Test
   public void i_musicRequestsAreHeldWhenSoundIsOffOrRequestsAreHeld() throws Exception {
      // Byte 0 at 0 lets the request play track 3, and at 1 the track stays 3. The flag musicHeld
      // also blocks a change.
      save()[0] = 0;
      Host.call("GameCanvas", "requestTrack", 3, true);
      Host.until("track 3", 5, () -> Host.num("currentTrack") == 3);
      save()[0] = 1;
      Host.call("GameCanvas", "requestTrack", 4, true);
      // A fixed sleep gives an ignored request time to act before the assertion that nothing
      // changed.
      Thread.sleep(300);
      assertEquals(3, Host.num("currentTrack"));
      save()[0] = 0;
      Host.set("musicHeld", true);
      Host.call("GameCanvas", "requestTrack", 4, true);
      Thread.sleep(300);
      assertEquals(3, Host.num("currentTrack"));
      Host.set("musicHeld", false);
      Host.call("GameCanvas", "requestTrack", 4, true);
      Host.until("track 4", 5, () -> Host.num("currentTrack") == 4);
   }
}
