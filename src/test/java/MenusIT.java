/*
 * Drives the menus of one running game in test-name order, each test starting on the screen where
 * the previous one left it. It checks the save buffer and the menu tables that the keys change.
 * The run goes from the language menu through the sound question to the main menu, then visits
 * options, help, instructions, about and high scores. It then exits the MIDlet, and the last test
 * rereads the settings that exit stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, one started game walked through in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT {
   static byte[] save() throws Exception {
      return (byte[]) Host.get("saveBuffer");
   }

   static String text(int id) throws Exception {
      return (String) Host.call("GameCanvas", "getText", id);
   }

   @Test
   public void a_languageChoiceLoadsItsSectionAndIsSaved() throws Exception {
      Host.start();
      Host.menu(0);
      // Two rows down, id 3 already reads as that language's name, and fire stores 2 in byte 2 of
      // the save buffer.
      Host.key(-2);
      Host.key(-2);
      assertEquals("deutsch", Host.call("GameCanvas", "getLocalizedText", 3));
      Host.key(-5);
      Host.menu(1);
      assertEquals(2, save()[2]);
      assertEquals("deutsch", text(3));
   }

   @Test
   public void b_soundAndVibrationToggle() throws Exception {
      // On the sound question, -7 toggles the highlighted row. For the first row it sets byte 0
      // and the text of row 1. For the second row it sets byte 1, and a second press clears byte 1
      // again.
      Host.key(-7);
      assertEquals(1, save()[0]);
      assertEquals(11, ((int[][]) Host.get("menuTexts"))[1][1]);
      Host.key(-2);
      Host.key(-7);
      assertEquals(1, save()[1]);
      assertEquals(14, ((int[][]) Host.get("menuTexts"))[1][2]);
      Host.key(-7);
      assertEquals(0, save()[1]);
      Host.key(-6);
      Host.menu(2);
   }

   @Test
   public void c_helpPagesFollowTheIndex() throws Exception {
      Host.choose(24);
      Host.menu(9);
      Host.choose(31);
      Host.menu(10);
      assertEquals(6, Host.num("lastHelpPage"));
      assertEquals(0, Host.num("helpPage"));
      Host.key(-6);
      assertEquals(1, Host.num("helpPage"));
      Host.key(-7);
      assertEquals(0, Host.num("helpPage"));
      // With the last page lowered to 1, paging forward and back is expected to stay between pages
      // 0 and 1. Then -7 on page 0 leaves for the help index, menu 9.
      Host.set("lastHelpPage", 1);
      Host.key(-6);
      Host.key(-7);
      Host.key(-6);
      assertEquals(1, Host.num("helpPage"));
      Host.key(-7);
      Host.key(-7);
      Host.menu(9);
   }

   @Test
   public void d_instructionsScrollWithTheArrows() throws Exception {
      Host.choose(30);
      Host.menu(11);
      // More than 16 lines are needed, or there would be nothing for the arrows to scroll.
      assertTrue(Host.num("textLineCount") > 16);
      Host.key(-2);
      assertEquals(1, Host.num("lineScroll"));
      Host.key(-1);
      assertEquals(0, Host.num("lineScroll"));
      Host.key(-7);
      Host.menu(9);
      Host.key(-7);
      Host.menu(2);
   }

   @Test
   public void e_aboutShowsTheSuiteVersion() throws Exception {
      Host.choose(25);
      Host.menu(12);
      String[] lines = (String[]) Host.get("lines");
      boolean found = false;
      for (int i = 0; i < Host.num("textLineCount"); i++)
         found |= lines[i].contains("version 1.0.0");
      assertTrue(found);
      Host.key(-7);
      Host.menu(2);
   }

   @Test
   public void f_optionsToggleSoundAndOpenTheLanguageMenu() throws Exception {
      Host.choose(23);
      Host.menu(8);
      int before = save()[0];
      Host.key(-5);
      assertNotEquals(before, save()[0]);
      Host.choose(3);
      Host.menu(0);
      Host.key(-7);
      Host.menu(8);
      Host.key(-7);
      Host.menu(2);
   }

   @Test
   public void g_highScoresShowTheDefaultTable() throws Exception {
      Host.choose(22);
      Host.menu(20);
      assertEquals(10, save()[11]);
      long[] scores = (long[]) Host.get("scoreValues");
      for (int i = 1; i < 10; i++)
         assertTrue(scores[i - 1] >= scores[i]);
      Host.key(-7);
      Host.menu(2);
   }

   @Test
   public void h_moreGamesStaysHiddenWithoutGmg() throws Exception {
      assertTrue((((int[][]) Host.get("menuTexts"))[2][5] & 0x80) != 0);
   }

   @Test
   public void i_exitSavesAndEndsTheMidlet() throws Exception {
      // JUnit makes a new instance for each test method, so the values read before exit go into
      // static fields for the next test.
      language = save()[2];
      sound = save()[0];
      Host.choose(26);
      Host.menu(13);
      Host.tap(-6);
      Host.until("the game loop to end", 10, () -> (Boolean) Host.get("quitRequested"));
      Host.until("the MIDlet to end", 10, () -> Host.destroyed());
   }

   static byte language;
   static byte sound;

   @Test
   public void j_settingsAreReadBackFromTheRecordStore() throws Exception {
      // Overwriting the in-memory settings and syncing with both arguments false is expected to
      // reload them from the record store, bringing back the values saved at exit.
      save()[2] = 0;
      save()[0] = 5;
      Host.call("GameCanvas", "syncRecordStore", false, false);
      assertEquals(language, save()[2]);
      assertEquals(sound, save()[0]);
   }
}
