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
}
