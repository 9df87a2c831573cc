/*
 * Walks a fresh game from the main menu into level 0 and checks what loading set up. It then calls
 * GameData's path queries directly through reflection. The methods run in name order on one
 * running game, so the query tests rely on level 0 staying loaded from the first test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game loads level 0 through the game's loading steps; then the level's path queries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelIT {
   static Object data(String name) throws Exception {
      return Host.field("GameData", name);
   }

   /**
    * Host.call takes the first declared method with this name and argument count. Reflection will
    * widen a boxed argument but not narrow it, so callers cast to byte or short wherever the
    * parameter is that narrow.
    */
   static Object query(String name, Object... args) throws Exception {
      return Host.call("GameData", name, args);
   }

   @Test
   public void a_newGameLoadsLevelZero() throws Exception {
      Host.toMainMenu();
      // Fire on the main menu starts a new game, which opens the intro screen, menu 5; -6 leaves
      // it for play.
      Host.key(-5);
      Host.menu(5);
      Host.key(-6);
      Host.until("play", 30, () -> Host.num("appState") == 2);
      assertEquals(0, Host.num("gameMode"));
      assertEquals(6, Host.num("levelSpriteCount"));
      assertEquals(2, Host.num("unitCount"));
      assertEquals(2, Host.num("sequenceCount"));
      assertEquals(80, data("maxCameraX"));
      assertEquals(109, data("maxCameraY"));
      Object unit = Host.sprite(Host.num("playerIndex"));
      assertEquals(0, Host.of(unit, "type"));
      assertEquals(2, Host.num("taggedCount"));
      assertNotNull(((Object[]) Host.get("images"))[29]);
      assertTrue(Host.num("cameraX") <= 80 && Host.num("cameraY") <= 109);
      // settle lets the opening sequence run out, so sequence 0 reads as played and none is
      // active.
      Host.settle();
      assertTrue(((boolean[]) data("sequencePlayed"))[0]);
      assertEquals(-1, Host.num("activeSequence"));
   }

   @Test
   public void b_tracePathStopsAtAWallAndReachesAClearTarget() throws Exception {
      assertArrayEquals(new int[]{60, 300}, (int[]) query("tracePath", 20, 300, 60, 300, (byte) 0, false));
      int[] blocked = (int[]) query("tracePath", 80, 170, 150, 170, (byte) 0, false);
      // The blocked segment ends short of x 96 with its y still 170, so the trace stopped partway
      // along.
      assertTrue(blocked[0] < 96);
      assertEquals(170, blocked[1]);
   }

   @Test
   public void c_findObstacleFindsTheUnitInBetween() throws Exception {
      Object enemy = Host.sprite(3);
      int ex = Host.x(enemy);
      int ey = Host.y(enemy);
      assertEquals(3, query("findObstacle", ex - 40, ey, ex + 40, ey, (byte) 2, (short) -1));
      assertEquals(-1, query("findObstacle", ex - 40, ey + 30, ex + 40, ey + 30, (byte) 2, (short) -1));
   }

   @Test
   public void d_lineOfSightIsCutByWalls() throws Exception {
      assertTrue((Boolean) query("hasLineOfSight", (short) 20, (short) 300, (short) 60, (short) 300));
      assertFalse((Boolean) query("hasLineOfSight", (short) 80, (short) 170, (short) 150, (short) 170));
   }
}
