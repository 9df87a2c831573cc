import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built suite (target/game.jad) in MicroEmulator's headless host, as a user's phone
 * starts it, and reaches into the running game's classes (loaded by the emulator's MIDlet class
 * loader) to press keys and read its state.
 */
public final class Host {
   private static MIDlet midlet;

   public static synchronized void start() throws Exception {
      if (midlet != null)
         return;
      final String jad = new File("target/game.jad").toURI().toString();
      Thread host = new Thread(new Runnable() {
         public void run() {
            Headless.main(new String[]{"--rms", "memory", jad});
         }
      });
      host.setDaemon(true);
      host.start();
      long end = System.currentTimeMillis() + 20000;
      while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("CMIDlet") || field("CMIDlet", "instance") == null || current() == null) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("the MIDlet did not start");
         Thread.sleep(50);
      }
   }

   /** True once the MIDlet has told the host it ended (notifyDestroyed). */
   public static boolean destroyed() throws Exception {
      Field f = MIDlet.class.getDeclaredField("destroyed");
      f.setAccessible(true);
      return f.getBoolean(midlet);
   }

   public static Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   static Class<?> type(String name) throws Exception {
      return midlet.getClass().getClassLoader().loadClass(name);
   }

   private static Field member(String cls, String name) throws Exception {
      Field f = type(cls).getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   public static Object field(String cls, String name) throws Exception {
      return midlet == null ? null : member(cls, name).get(null);
   }

   public static Object get(String name) throws Exception {
      return field("GameCanvas", name);
   }

   public static int num(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   public static void set(String name, Object value) throws Exception {
      member("GameCanvas", name).set(null, value);
   }

   public static Object call(String cls, String name, Object... args) throws Exception {
      for (Method m : type(cls).getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** Reads an instance field of a game object. */
   public static Object of(Object target, String name) throws Exception {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   public static void put(Object target, String name, Object value) throws Exception {
      Field f = target.getClass().getDeclaredField(name);
      f.setAccessible(true);
      f.set(target, value);
   }

   private static void keyEvent(Displayable canvas, String name, int code) throws Exception {
      Method m = canvas.getClass().getDeclaredMethod(name, int.class);
      m.setAccessible(true);
      m.invoke(canvas, code);
   }

   /** Presses and releases a key the way the emulator's keypad does, a few frames apart. */
   public static void key(int code) throws Exception {
      hold(code, 3);
      frames(1);
   }

   /** Presses and releases a key without waiting on the game loop (for keys that end it). */
   public static void tap(int code) throws Exception {
      Displayable canvas = current();
      keyEvent(canvas, "keyPressed", code);
      Thread.sleep(300);
      keyEvent(canvas, "keyReleased", code);
   }

   /** Holds a key down for the given number of frames. */
   public static void hold(int code, int count) throws Exception {
      Displayable canvas = current();
      keyEvent(canvas, "keyPressed", code);
      frames(count);
      keyEvent(canvas, "keyReleased", code);
      frames(2);
   }

   /** Waits for the given number of frames (frameCount restarts with each music track, so changes are counted). */
   public static void frames(int count) throws Exception {
      int last = num("frameCount");
      long limit = System.currentTimeMillis() + 20000 + count * 100L;
      while (count > 0) {
         if (System.currentTimeMillis() > limit)
            throw new AssertionError("the game loop stopped");
         Thread.sleep(5);
         int now = num("frameCount");
         if (now != last) {
            count--;
            last = now;
         }
      }
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public static void until(String what, int seconds, Check check) throws Exception {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!check.ok()) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out waiting for " + what);
         Thread.sleep(20);
      }
   }

   /** From a fresh start: splash, loading, the language menu, a language, the sound question, the main menu. */
   public static void toMainMenu() throws Exception {
      start();
      until("the language menu", 30, () -> num("appState") == 3 && num("menuId") == 0);
      key(-5);
      until("the sound menu", 10, () -> num("menuId") == 1);
      key(-6);
      until("the main menu", 10, () -> num("menuId") == 2);
   }

   /** From the main menu: new game, the level intro, then play of level 0. */
   public static void toPlay() throws Exception {
      toMainMenu();
      key(-5);
      until("the level intro", 10, () -> num("menuId") == 5);
      key(-6);
      until("play", 30, () -> num("appState") == 2);
   }

   public static Object sprite(int i) throws Exception {
      return ((Object[]) field("GameData", "sprites"))[i];
   }

   public static int x(Object sprite) throws Exception {
      return (Integer) of(of(sprite, "frame"), "x");
   }

   public static int y(Object sprite) throws Exception {
      return (Integer) of(of(sprite, "frame"), "y");
   }

   /** Puts the cursor where the arrows would bring it. */
   public static void aim(int x, int y) throws Exception {
      Object frame = of(get("playCursor"), "frame");
      put(frame, "x", x);
      put(frame, "y", y);
      ((boolean[]) get("flags"))[14] = true;
      frames(3);
   }

   public static void menu(final int m) throws Exception {
      until("menu " + m, 30, () -> num("appState") == 3 && num("menuId") == m);
      frames(2);
   }

   /** Moves the selection down to the row that shows text id, then presses fire. */
   public static void choose(int text) throws Exception {
      for (int i = 0; i < 20 && ((int[]) get("currentMenu"))[num("menuCursor")] != text; i++)
         key(-2);
      if (((int[]) get("currentMenu"))[num("menuCursor")] != text)
         throw new AssertionError("no row " + text);
      key(-5);
   }

   /** From the main menu: level select, the level, its intro, then play once its opening sequence is over. */
   public static void playLevel(final int level) throws Exception {
      ((byte[]) get("saveBuffer"))[7] = 7;
      choose(18);
      menu(7);
      for (int i = 0; i < 8 && num("menuCursor") != level + 1; i++)
         key(-2);
      key(-5);
      menu(5);
      key(-6);
      until("play", 30, () -> num("appState") == 2);
      settle();
   }

   /** Waits out a running sequence, closing its messages with fire. */
   public static void settle() throws Exception {
      for (int i = 0; i < 30 && num("activeSequence") < 0 && num("gameMode") != 6; i++)
         frames(1);
      for (int i = 0; i < 400 && (num("activeSequence") >= 0 || num("gameMode") == 6); i++) {
         if (num("gameMode") == 6)
            key(-5);
         else
            frames(1);
      }
   }
}
