package net.dalremex.midp.bobby;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts the MIDlet under MicroEmulator's Headless host and drives it as a user would. The
 * MIDlet's classes live in the emulator's loader, so their fields are read by reflection.
 */
public abstract class Harness {
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void start() throws Exception {
        Headless.main(new String[] {"net.dalremex.midp.bobby.Bobby"});
        // The splash screen comes first, and tests take this as the point where the MIDlet is up.
        await(() -> current() != null && current().getClass().getSimpleName().equals("SplashScreen"));
    }

    /** Waits up to ten seconds for the condition, which the emulator's threads make true. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. An exception from the condition propagates at once instead of
        // counting as false.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /** Waits for the screen of that title to be shown. */
    static void awaitScreen(String title) throws Exception {
        await(() -> title.equals(current().getTitle()));
    }

    static void openMenu() throws Exception {
        start();
        // -7 is the right soft key as this emulator reports it.
        key(-7);
        awaitScreen("Game menu");
    }

    /** The Back command of the form shown. */
    static void back() throws Exception {
        display().commandAction(new Command("Back", Command.BACK, 2), current());
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(50);
    }

    static void select(int index) throws Exception {
        List menu = (List) current();
        menu.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, menu);
        Thread.sleep(50);
    }

    /**
     * Arrow key codes as the emulator sends them; walk and walkTo press these.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The last game seen, whose loop endGame stops. */
    static Object lastGame;

    static Object game() throws Exception {
        Object game = get(MIDletBridge.getCurrentMIDlet(), "game");
        // lastGame keeps the last game seen, so endGame can still stop it after the MIDlet drops
        // its reference.
        if (game != null) lastGame = game;
        return game;
    }

    static Object player() throws Exception {
        return get(game(), "player");
    }

    static int num(Object on, String name) throws Exception {
        return ((Number) get(on, name)).intValue();
    }

    static int mapCode() throws Exception {
        return num(get(game(), "currentMap"), "code");
    }

    /** Seconds of play left on the clock. */
    static long secondsLeft() throws Exception {
        // deadline is in milliseconds. For example, 600500 ms ahead gives 600, and once the
        // deadline is past the result is negative.
        return (((Long) get(game(), "deadline")).longValue() - System.currentTimeMillis()) / 1000;
    }

    /** Starts a new game from the menu and waits until the player has slid in. */
    static void newGame() throws Exception {
        openMenu();
        play();
    }

    /** Chooses New game in the menu shown and waits until the game runs. */
    static void play() throws Exception {
        select(0);
        // The game is taken as running once loading reaches 1000, mode is 0 and more than ten
        // frames have passed.
        await(() -> num(game(), "progress") == 1000 && num(game(), "mode") == 0 && num(game(), "frame") > 10);
    }

    /** The records of the saved game, or none, once a save on the game's thread is done. */
    static byte[][] saved() throws Exception {
        // Mode 2 is taken as a save in progress, so reading waits until it has finished.
        await(() -> lastGame == null || num(lastGame, "mode") != 2);
        RecordStore store = RecordStore.openRecordStore("pause", true);
        byte[][] records = new byte[store.getNumRecords()][];
        for (int i = 0; i < records.length; i++)
            records[i] = store.getRecord(i + 1);
        store.closeRecordStore();
        return records;
    }

    /** Makes these records the saved game; none leaves no saved game. */
    static void store(byte[][] records) throws Exception {
        try {
            // Deleting a store that does not exist throws, so the exception is ignored.
            RecordStore.deleteRecordStore("pause");
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore("pause", true);
        for (int i = 0; i < records.length; i++)
            store.addRecord(records[i], 0, records[i].length);
        store.closeRecordStore();
    }

    /** The saved time left in seconds, map code and player position, as saveGame writes them. */
    static int[] savedState() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved()[0]));
        // Time left is stored in milliseconds.
        int left = (int) (in.readLong() / 1000);
        in.readInt(); // brothers home
        int map = in.readInt();
        in.readInt(); // previous map
        // Player posX, then posY.
        return new int[] {left, map, in.readInt(), in.readInt()};
    }

    /** What the MIDlet prints, through the emulator's logger. */
    static StringBuffer printed() {
        final StringBuffer log = new StringBuffer();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        return log;
    }

    /** Holds the key until the condition holds. */
    static void walk(int key, Callable<Boolean> until) throws Exception {
        display().keyPressed(key);
        try {
            await(until);
        } finally {
            display().keyReleased(key);
        }
    }

    /** Steers the player with the arrow keys to the centre of a cell of the current map. */
    static void walkTo(int x, int y) throws Exception {
        int held = 0;
        try {
            for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
                // Friction keeps 3/4 of the speed, so the player coasts three times its speed on.
                Object p = player();
                // Aims at where the player would coast to. For example, with target 2560, posX
                // 2000 and dx 100, ex = 2560 - 2000 - 300 = 260, which is over 250, so RIGHT is
                // held.
                int ex = x * 1024 + 512 - num(p, "posX") - 3 * num(p, "dx");
                int ey = y * 1024 + 512 - num(p, "posY") - 3 * num(p, "dy");
                // There is a dead zone of 250 units. X is corrected before y, so only one key is
                // ever held.
                int want = Math.abs(ex) > 250 ? (ex > 0 ? RIGHT : LEFT) : Math.abs(ey) > 250 ? (ey > 0 ? DOWN : UP) : 0;
                if (want != held) {
                    if (held != 0) display().keyReleased(held);
                    if (want != 0) display().keyPressed(want);
                    held = want;
                }
                // Done only when both axes are inside the dead zone and the combined speed is
                // under 40.
                if (want == 0 && Math.abs(num(p, "dx")) + Math.abs(num(p, "dy")) < 40) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("did not reach " + x + "," + y);
            }
        } finally {
            // Releases any held key, also on timeout, so that no key stays down for the next step.
            if (held != 0) display().keyReleased(held);
        }
    }

    /** The first actor of that class on the current map. */
    static Object actor(String className) throws Exception {
        // sortedActors is static on the game's class, and its entries may be null.
        Object[] actors = (Object[]) get(game().getClass(), "sortedActors");
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].getClass().getSimpleName().equals(className)) return actors[i];
        return null;
    }

    /** How many pixels of the phone screen in the rectangle have that colour (0xRRGGBB). */
    static int count(int x, int y, int w, int h, int rgb) throws Exception {
        // The emulator's context is a private field, so it is read by reflection.
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        int[] pixels = new int[w * h];
        context.getDisplayComponent().getDisplayImage().getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) == rgb) n++;
        return n;
    }

    /** Ends the game loop left by a test, as New game does, so that its thread stops. */
    @After
    public void endGame() {
        try {
            set(lastGame, "deadline", Long.valueOf(-1));
        } catch (Exception e) {
        }
    }

    static Object invoke(Object on, String method, int arg) throws Exception {
        // getMethod finds public methods only.
        java.lang.reflect.Method m = on.getClass().getMethod(method, new Class[] {int.class});
        m.setAccessible(true);
        return m.invoke(on, new Object[] {Integer.valueOf(arg)});
    }

    static void set(Object on, String name, Object value) throws Exception {
        Field f = field(on.getClass(), name);
        f.set(on, value);
    }

    static Object get(Object on, String name) throws Exception {
        // Passing a Class reads a static field.
        return on instanceof Class ? field((Class) on, name).get(null) : field(on.getClass(), name).get(on);
    }

    static Field field(Class c, String name) throws Exception {
        for (; ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // The search walks up the superclasses and rethrows the miss once it reaches the
                // top.
                if (c.getSuperclass() == null) throw e;
            }
    }
}
