/*
 * Plays mode 0 of one campaign in test-name order; digits sort before the underscore, so a0 and a1
 * run before a_. Level 0 is won by destroying its two tagged enemies. Level 1 is lost after an
 * order to 190,190, ending in roundResult 4. A replayed level with levelIndex forced to 6 is won
 * into name entry, and the last test inserts a score directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in mode 0: a campaign's level 0 won, level 1 lost, the last level won into name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayIT {
   static Object playCursor() throws Exception {
      return Host.get("playCursor");
   }

   static int cursorAnimation() throws Exception {
      return (Integer) Host.of(Host.of(playCursor(), "frame"), "animation");
   }

   /** Walks the controlled unit next to a target and shoots it until it is gone. */
   static void destroy(int slot) throws Exception {
      // The target object is kept, so its frame can still be read for aiming once its slot is
      // empty. The unit is first sent 40 left of and 60 below the target, then up to ten shots are
      // fired at the target.
      Object target = Host.sprite(slot);
      Host.aim(Host.x(target) - 40, Host.y(target) + 60);
      Host.key(-5);
      Host.frames(60);
      for (int i = 0; i < 10 && Host.sprite(slot) != null; i++) {
         Host.aim(Host.x(target), Host.y(target));
         Host.key(-5);
      }
      assertNull(Host.sprite(slot));
   }

   @Test
   public void a0_theLeftSoftKeySkipsTheOpeningSequence() throws Exception {
      Host.toPlay();
      Host.until("the opening sequence", 10, () -> Host.num("activeSequence") == 0);
      Host.key(-6);
      Host.until("the sequence's end", 10, () -> Host.num("activeSequence") < 0);
      assertEquals(0, Host.num("gameMode"));
      Object unit = Host.sprite(0);
      assertEquals(100, Host.x(unit));
      assertEquals(250, Host.y(unit));
      assertEquals(150, Host.y(Host.sprite(2)));
   }

   @Test(timeout = 10000)
   public void a1_aMessageWithTwoSpacesInARowIsWrapped() throws Exception {
      // The timeout fails the test instead of hanging if wrapping a text with a double space never
      // returns.
      assertEquals("ab  cd\n\r", Host.call("GameCanvas", "wrapText", null, "ab  cd", 30, (byte) 4, 177));
   }

   @Test
   public void a_theArrowsMoveTheCursor() throws Exception {
      int x = Host.x(playCursor());
      int y = Host.y(playCursor());
      Host.hold(-4, 10);
      Host.hold(-2, 10);
      assertTrue(Host.x(playCursor()) > x);
      assertTrue(Host.y(playCursor()) > y);
      assertNotNull(((Object[]) Host.get("images"))[(Integer) Host.of(Host.of(playCursor(), "frame"), "imageId")]);
   }

   @Test
   public void b_ordersFollowRangeAndPath() throws Exception {
      Object enemy = Host.sprite(2);
      // At the start position the cursor takes enemy 2 as its target without showing animation 3;
      // it shows 3 once the unit stands at 170,200. At 110,160, fire only starts blinkSteps and
      // the unit stays put. An empty spot, with target -1 and animation 0, is a move the unit
      // finishes within 60 frames.
      Host.aim(Host.x(enemy), Host.y(enemy));
      assertEquals(2, Host.of(playCursor(), "target"));
      assertNotEquals(3, cursorAnimation());
      Host.aim(110, 160);
      assertEquals(1, cursorAnimation());
      Host.key(-5);
      assertTrue(Host.num("blinkSteps") > 0);
      assertEquals(100, Host.x(Host.sprite(0)));
      Host.aim(170, 200);
      assertEquals(-1, Host.of(playCursor(), "target"));
      assertEquals(0, cursorAnimation());
      Host.key(-5);
      Host.frames(60);
      Object unit = Host.sprite(0);
      assertEquals(170, Host.x(unit));
      assertEquals(200, Host.y(unit));
      Host.aim(Host.x(enemy), Host.y(enemy));
      assertEquals(3, cursorAnimation());
      Host.key(-5);
      assertEquals(1, Host.of(enemy, "life"));
      Object shot = null;
      for (Object actor : (Object[]) Host.get("effectPool"))
         if (actor != null && (Integer) Host.of(actor, "kind") == 3 && Host.x(actor) == Host.x(enemy) && Host.y(actor) == Host.y(enemy))
            shot = actor;
      assertNotNull(shot);
      assertEquals(5, ((short[]) Host.field("Sprite", "heavyAmmo"))[0]);
   }

   @Test
   public void c_clearingTheTaggedEnemiesWinsTheLevel() throws Exception {
      destroy(2);
      assertEquals(1, Host.num("taggedRemoved"));
      destroy(3);
      Host.until("the between-level screen", 10, () -> Host.num("appState") == 4);
      assertEquals(2, Host.num("roundResult"));
      // Winning already advances levelIndex to 1. Fire shows results with savedStats[5] above 500,
      // and a second fire opens the next intro with save byte 3 at 1.
      assertEquals(1, Host.num("levelIndex"));
      Host.frames(10);
      Host.key(-5);
      Host.menu(18);
      assertTrue(((short[]) Host.get("savedStats"))[5] > 500);
      Host.key(-5);
      Host.menu(5);
      assertEquals(1, ((byte[]) Host.get("saveBuffer"))[3]);
   }

   @Test
   public void d_losingTheUnitFailsTheLevel() throws Exception {
      // Starts level 1 from the intro the previous test left open.
      Host.key(-6);
      Host.until("play", 30, () -> Host.num("appState") == 2);
      Host.settle();
      Host.aim(190, 190);
      Host.key(-5);
      Host.until("the loss", 40, () -> Host.num("roundResult") == 4);
      Host.until("the between-level screen", 10, () -> Host.num("appState") == 4);
      Host.frames(10);
      Host.key(-5);
      Host.menu(17);
      Host.key(-2);
      Host.key(-5);
      Host.menu(2);
   }

   @Test
   public void e_winningTheLastLevelLeadsToNameEntry() throws Exception {
      Host.key(-5);
      Host.menu(3);
      Host.key(-6);
      Host.menu(5);
      Host.key(-6);
      Host.until("play", 30, () -> Host.num("appState") == 2);
      Host.settle();
      // With levelIndex forced to 6, the win leads past results to menu 19 instead of another
      // intro.
      Host.set("levelIndex", (byte) 6);
      destroy(2);
      destroy(3);
      Host.menu(18);
      Host.key(-5);
      Host.menu(19);
      assertEquals(1, ((byte[]) Host.get("saveBuffer"))[4]);
      Host.key(-6);
      Host.menu(4);
      // The expected name BCAA follows if each letter starts at A, -1 steps a letter up and -4
      // moves to the next letter.
      Host.key(-1);
      Host.key(-4);
      Host.key(-1);
      Host.key(-1);
      Host.key(-6);
      Host.menu(2);
      String[] names = (String[]) Host.get("scoreNames");
      long[] scores = (long[]) Host.get("scoreValues");
      int at = -1;
      for (int i = 0; i < 10; i++)
         if ("BCAA".equals(names[i]))
            at = i;
      assertTrue(at >= 0);
      for (int i = 1; i < 10; i++)
         assertTrue(scores[i - 1] >= scores[i]);
   }

   @Test
   public void f_scoresKeepTheirOrderAndTheListItsLength() throws Exception {
      // scores is read before insertScore and checked after it, so the table is expected to change
      // in place. The midpoint of entries 4 and 5, 700 for 800 and 600, must land at index 5 while
      // the list stays ten long.
      long[] scores = (long[]) Host.get("scoreValues");
      long middle = (scores[4] + scores[5]) / 2;
      long last = scores[9];
      Host.set("campaignScore", (short) middle);
      Host.call("GameCanvas", "insertScore", "MID");
      assertEquals("MID", ((String[]) Host.get("scoreNames"))[5]);
      assertEquals(middle, scores[5]);
      assertTrue(scores[9] >= last);
      assertEquals(10, ((byte[]) Host.get("saveBuffer"))[11]);
      // With a score of 1, findScoreSlot is expected to give 10, one past the table's last index.
      Host.set("campaignScore", (short) 1);
      assertEquals(10, Host.call("GameCanvas", "findScoreSlot"));
   }
}
