/*
 * Plays modes 1 to 5 of one running game in test-name order, each from the main menu through level
 * select, and returns through leave() or the round's own menus. Modes 1, 2 and 4 are entered by
 * calling switchGameMode during play. Mode 3 is how level 3 starts, and mode 5 is reached by
 * walking the unit in level 1. Some rounds are shortened by writing game fields; the last test
 * calls the code display directly on the state the fifth leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play modes 1 to 5, each entered as a level's exit enters it, played to its end and left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesIT {
   static byte[] save() throws Exception {
      return (byte[]) Host.get("saveBuffer");
   }

   /** After a round: the results, then back from level select to the main menu. */
   static void leave() throws Exception {
      // The results screen is menu 18. Fire goes on to level select, menu 7, and -7 goes back to
      // the main menu.
      Host.menu(18);
      Host.key(-5);
      Host.menu(7);
      Host.key(-7);
      Host.menu(2);
   }

   static void walkTo(int x, int y) throws Exception {
      Host.aim(x, y);
      Host.key(-5);
   }

   @Test
   public void a_mode1TargetsCrossAndAreShot() throws Exception {
      Host.toMainMenu();
      Host.playLevel(2);
      Host.call("GameCanvas", "switchGameMode", 0);
      Host.until("mode 1", 30, () -> Host.num("appState") == 2 && Host.num("gameMode") == 1);
      int shots = ((short[]) Host.get("levelStats"))[0];
      // For up to 400 frames, aims at the first live target between 20 and 220 pixels right of the
      // camera and fires, until the shot count in levelStats[0] rises. The aim leads by four times
      // the target's velocity: at x 100 with velocity 3 it aims at x 112.
      for (int i = 0; i < 400 && ((short[]) Host.get("levelStats"))[0] == shots; i++) {
         for (int s = 1; s < Host.num("levelSpriteCount"); s++) {
            Object target = Host.sprite(s);
            if (target != null && !(Boolean) Host.of(target, "removed") && Host.x(target) > Host.num("cameraX") + 20 && Host.x(target) < Host.num("cameraX") + 220) {
               Host.aim(Host.x(target) + 4 * (Integer) Host.of(target, "velocity"), Host.y(target));
               Host.tap(-5);
               break;
            }
         }
         Host.frames(1);
      }
      assertTrue(((short[]) Host.get("levelStats"))[0] > shots);
      Host.until("the round's end", 90, () -> Host.num("targetsDone") == 30);
      leave();
   }

   @Test
   public void b_mode2TargetsPopUpInTheGridAndAreHit() throws Exception {
      Host.playLevel(3);
      Host.call("GameCanvas", "switchGameMode", 1);
      Host.until("mode 2", 30, () -> Host.num("appState") == 2 && Host.num("gameMode") == 2);
      int normal = 0;
      int special = 0;
      // Sprites 1 to 40 are the grid's targets, 30 of type 2 and 10 of type 5, each on one of nine
      // slots.
      for (int i = 1; i < 41; i++) {
         Object s = Host.sprite(i);
         normal += (Integer) Host.of(s, "type") == 2 ? 1 : 0;
         special += (Integer) Host.of(s, "type") == 5 ? 1 : 0;
         int slot = (Short) Host.of(s, "slot");
         assertTrue(slot >= 0 && slot < 9);
      }
      assertEquals(30, normal);
      assertEquals(10, special);
      int hits = 0;
      for (int round = 0; round < 200 && hits < 2; round++) {
         for (int i = 1; i < 41; i++) {
            Object s = Host.sprite(i);
            // A target is taken once it is visible, not removed, its delay has run out and its
            // counter is past 60. The column is slot % 3 and the row is slot / 3. For slot 7 the
            // cursor moves to columnX[1], three presses up reach the top row, and two presses down
            // reach row 2.
            if (s != null && (Boolean) Host.of(s, "visible") && !(Boolean) Host.of(s, "removed") && (Integer) Host.of(s, "delay") <= 0 && (Integer) Host.of(s, "counter") > 60) {
               int slot = (Short) Host.of(s, "slot");
               short[] columns = (short[]) Host.get("columnX");
               while (Host.x(Host.get("playCursor")) > columns[slot % 3])
                  Host.key(-3);
               while (Host.x(Host.get("playCursor")) < columns[slot % 3])
                  Host.key(-4);
               for (int k = 0; k < 3; k++)
                  Host.key(-1);
               for (int k = 0; k < slot / 3; k++)
                  Host.key(-2);
               Host.key(-5);
               Host.key(-5);
               if ((Boolean) Host.of(s, "removed") || Host.sprite(i) == null)
                  hits++;
               break;
            }
         }
         Host.frames(1);
      }
      assertEquals(2, hits);
      assertTrue(((short[]) Host.get("levelStats"))[0] + ((short[]) Host.get("levelStats"))[4] >= 4);
      // Draws one frame into an offscreen 240x320 image while hidden is set and the sprite array
      // is cleared. Any exception from the call fails the test, and the array is put back before
      // the round goes on.
      Host.set("hidden", true);
      Thread.sleep(300);
      java.lang.reflect.Field grid = Host.type("GameData").getField("sprites");
      Object sprites = grid.get(null);
      grid.set(null, null);
      Host.call("GameCanvas", "updateAndDraw", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
      grid.set(null, sprites);
      Host.set("hidden", false);
      // Setting 39 done targets lets the round end soon, with roundResult 2.
      Host.set("targetsDone", (byte) 39);
      Host.until("the round's end", 60, () -> Host.num("roundResult") == 2);
      leave();
   }

   @Test
   public void c_mode3RidesToTheExitAndGoesOnInMode0() throws Exception {
      Host.playLevel(3);
      assertEquals(3, Host.num("gameMode"));
      int shots = (Integer) Host.field("Sprite", "shotsLeft");
      // Presses fire until mode 3 ends or play stops, at most 600 times; each Host.key spends
      // about six frames.
      for (int i = 0; i < 600 && Host.num("gameMode") == 3 && Host.num("appState") == 2; i++)
         Host.key(-5);
      assertTrue((Integer) Host.field("Sprite", "shotsLeft") < shots);
      Host.settle();
      Host.until("mode 0", 30, () -> Host.num("appState") == 2 && Host.num("gameMode") == 0);
      // Back in mode 0, -7 opens menu 14, and its row with text 15 leads through menu 16 to the
      // main menu.
      assertEquals(0, save()[8]);
      Host.key(-7);
      Host.menu(14);
      Host.choose(15);
      Host.menu(16);
      Host.key(-6);
      Host.menu(2);
   }

   @Test
   public void d_mode4EndsWhenTheDayIsOver() throws Exception {
      Host.playLevel(4);
      Host.call("GameCanvas", "switchGameMode", 6);
      Host.until("mode 4", 30, () -> Host.num("appState") == 2 && Host.num("gameMode") == 4);
      long ticks = (Long) Host.get("dayTicks");
      Host.frames(10);
      assertTrue((Long) Host.get("dayTicks") > ticks);
      Object enemy = Host.sprite(1);
      int life = (Integer) Host.of(enemy, "life");
      Host.aim(Host.x(enemy), Host.y(enemy));
      // Over the enemy the cursor shows animation 14, and one shot takes one point of its life.
      assertEquals(14, Host.of(Host.of(Host.get("playCursor"), "frame"), "animation"));
      Host.key(-5);
      assertEquals(life - 1, Host.of(enemy, "life"));
      // With dayTicks pushed to 1430, the day ends within the 10 second wait, giving roundResult
      // 4.
      Host.set("dayTicks", 1430L);
      Host.until("the end of the day", 10, () -> Host.num("roundResult") == 4);
      Host.menu(17);
      Host.choose(15);
      Host.menu(2);
   }

   @Test
   public void e_mode5WavesAreTunedUntilTheCodeReads() throws Exception {
      Host.playLevel(1);
      walkTo(160, 250);
      Host.frames(120);
      walkTo(160, 60);
      // && binds tighter than ||, so the wait ends in mode 5, or in mode 6 while a sequence runs;
      // settle then closes that sequence.
      Host.until("mode 5", 60, () -> Host.num("gameMode") == 5 || Host.num("gameMode") == 6 && Host.num("activeSequence") >= 0);
      Host.settle();
      Host.until("mode 5", 30, () -> Host.num("gameMode") == 5 && Host.get("signalText") != null);
      assertEquals("the supply code is hidden in the noise", Host.get("signalText"));
      for (int i = 0; i < 200 && (Byte) Host.get("signalPhase") == 0; i++) {
         // Each step holds one arrow for a frame, fixing height first. With target height 30 and
         // height 36, dx is -6 and -2 is held. Once the heights match, -4 or -3 moves the width.
         int dx = Host.num("targetWaveHeight") - Host.num("waveHeight");
         int dy = Host.num("targetWaveWidth") - Host.num("waveWidth");
         Host.hold(dx > 0 ? -1 : dx < 0 ? -2 : dy > 0 ? -4 : -3, 1);
      }
      assertEquals(1, (byte) (Byte) Host.get("signalPhase"));
      Host.until("the round's end", 20, () -> Host.num("roundResult") == 2);
      leave();
   }

   @Test
   public void f_theCodeIsGarbledByTheDistanceBetweenTheWaves() throws Exception {
      // Sets the height 6 off its target and the width on it, and expects one to six dots in the
      // shown text. Then both are set 2 off, and showGarbledText is expected to snap them to their
      // targets and show the text whole over at most two lines.
      Host.set("signalText", "the supply code is hidden in the noise");
      Host.set("targetWaveHeight", 30);
      Host.set("waveHeight", 36);
      Host.set("targetWaveWidth", 20);
      Host.set("waveWidth", 20);
      Host.call("GameCanvas", "showGarbledText");
      int dots = 0;
      String[] lines = (String[]) Host.get("lines");
      for (int i = 0; i < Host.num("textLineCount"); i++)
         dots += lines[i].replaceAll("[^.]", "").length();
      assertTrue(dots >= 1 && dots <= 6);
      Host.set("waveHeight", 32);
      Host.set("waveWidth", 22);
      Host.call("GameCanvas", "showGarbledText");
      assertEquals(30, Host.num("waveHeight"));
      assertEquals(20, Host.num("waveWidth"));
      assertEquals("the supply code is hidden in the noise", ((String[]) Host.get("lines"))[0].trim() + (Host.num("textLineCount") > 1 ? " " + ((String[]) Host.get("lines"))[1].trim() : ""));
   }
}
