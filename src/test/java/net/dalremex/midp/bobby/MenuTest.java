/*
 * Tests of the game menu reached from the splash screen: the order of its entries, the
 * Instructions and About forms with Back leading to the menu, and the vibrator entry, whose label
 * flips each time it is selected.
 */
package net.dalremex.midp.bobby;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest extends Harness {
    @Test
    public void rightSoftKeyOpensTheGameMenu() throws Exception {
        start();
        assertEquals("SplashScreen", current().getClass().getSimpleName());
        // Key -7 leaves the splash screen for the menu.
        key(-7);
        awaitScreen("Game menu");
        List menu = (List) current();
        String[] items = {"New game", "Instructions", "About", "Exit", "Vibrator: off", "Resume game"};
        // Before any game, the menu holds exactly these six entries. PlayTest shows a seventh
        // entry, Save game, while a game runs.
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++)
            assertEquals(items[i], menu.getString(i));
    }

    @Test
    public void instructionsAndAboutOpenTheirTextsAndBackReturns() throws Exception {
        openMenu();
        select(1);
        awaitScreen("Instructions");
        Form form = (Form) current();
        // The instructions open with the key map, starting with key 2.
        assertTrue(((StringItem) form.get(0)).getText().startsWith("2 - up-right"));
        back();
        awaitScreen("Game menu");
        select(2);
        awaitScreen("About");
        back();
        awaitScreen("Game menu");
    }

    @Test
    public void vibratorEntryToggles() throws Exception {
        openMenu();
        select(4);
        // The label is rebuilt on the same List at index 4, so the test polls until it changes.
        await(() -> ((List) current()).getString(4).equals("Vibrator: on"));
        select(4);
        await(() -> ((List) current()).getString(4).equals("Vibrator: off"));
    }
}
