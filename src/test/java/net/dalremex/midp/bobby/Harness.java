package net.dalremex.midp.bobby;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
        await(() -> current() != null && current().getClass().getSimpleName().equals("SplashScreen"));
    }

    /** Waits up to ten seconds for the condition, which the emulator's threads make true. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /** Waits for the screen of that title to be shown. */
    static void awaitScreen(String title) throws Exception {
        await(() -> title.equals(current().getTitle()));
    }

    static void openMenu() throws Exception {
        start();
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

    static Object get(Object on, String name) throws Exception {
        Class c = on instanceof Class ? (Class) on : on.getClass();
        for (; ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(on instanceof Class ? null : on);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
    }
}
