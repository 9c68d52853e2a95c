/*
 * Tests of leaving the MIDlet: Exit in the menu must replace the current MIDlet with the launcher,
 * and pausing then starting must keep the same game object shown and playable.
 */
package net.dalremex.midp.bobby;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Harness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        openMenu();
        MIDlet bobby = MIDletBridge.getCurrentMIDlet();
        select(3);
        await(() -> MIDletBridge.getCurrentMIDlet() != bobby);
        awaitScreen("Launcher");
    }

    @Test
    public void pauseAndResumeKeepTheGameInProgress() throws Exception {
        newGame();
        walkTo(2, 2);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // startApp must reuse the paused game rather than build a new one.
        assertSame(lastGame, game());
        await(() -> current() == lastGame);
        walkTo(4, 4);
    }
}
