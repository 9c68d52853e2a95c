/*
 * Tests of the saved game kept in the record store named pause. Games are saved from the menu,
 * with key 7, with Exit and with destroyApp, and Resume game restores the time, map, player and
 * brother. A save holds two records. In savedState, [0] is seconds left, [1] the map code, and [2]
 * and [3] the player's position.
 */
package net.dalremex.midp.bobby;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest extends Harness {
    static final int HOME = 32896, EAST = 33152;

    @Test
    public void theMenuEntryAndKey7SaveAndPlayGoesOn() throws Exception {
        newGame();
        walkTo(2, 2);
        key(-7);
        awaitScreen("Game menu");
        // Entry 6, Save game, saves and goes straight back to the game.
        select(6);
        // The test waits for two records whose saved x lies on column 2.
        await(() -> saved().length == 2 && savedState()[2] >> 10 == 2);
        assertSame(lastGame, current());
        walkTo(4, 4);
        long before = secondsLeft();
        // Key 7 saves without opening the menu.
        key(55);
        await(() -> saved().length == 2 && savedState()[2] >> 10 == 4);
        // The saved seconds and the live clock both match the value read before the save, within
        // 2.
        assertEquals(before, savedState()[0], 2);
        assertEquals(before, secondsLeft(), 2);
        walkTo(3, 3);
    }

    @Test
    public void resumeBeforeAnyGamePutsTheSavedGameBackWhenNewGameStarts() throws Exception {
        newGame();
        Object brother = ((Object[]) get(game(), "guards"))[3];
        set(brother, "map", invoke(get(game(), "mapIndex"), "findByKey", EAST - 1));
        set(brother, "posX", Integer.valueOf(1024 + 512));
        // The coin on (1, 1) is taken before leaving home, so the resumed game can be checked to
        // remember it.
        walkTo(1, 1);
        walkTo(1, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        walkTo(4, 2);
        key(55);
        await(() -> saved().length == 2 && savedState()[1] == EAST);
        int[] state = savedState();

        openMenu();
        // Resume game is chosen before New game, and play then starts from the saved state.
        select(5);
        play();
        assertEquals(EAST, mapCode());
        assertEquals(state[2], num(player(), "posX"), 200);
        assertEquals(state[3], num(player(), "posY"), 200);
        // Positions may differ by up to 200 units and time by up to 3 seconds.
        assertEquals(state[0], secondsLeft(), 3);
        // The brother is read again from the game that is running after the resume.
        brother = ((Object[]) get(game(), "guards"))[3];
        assertEquals(EAST - 1, num(get(brother, "map"), "code"));
        assertEquals(1024 + 512, num(brother, "posX"), 300);
        walkTo(4, 3);
        walk(LEFT, () -> mapCode() == HOME);
        assertFalse("the coin taken stays taken", ((Boolean) get(actor("Coin"), "visible")).booleanValue());
    }

    @Test
    public void resumeWithNoSavedGameLeavesPlayGoingOn() throws Exception {
        openMenu();
        // The store is emptied, so Resume finds no saved game and New game starts as usual.
        store(new byte[0][]);
        select(5);
        play();
        walkTo(3, 2);
        key(-7);
        awaitScreen("Game menu");
        // During play, Resume in the menu just returns to the game.
        select(5);
        walkTo(2, 4);
        key(-7);
        awaitScreen("Game menu");
        select(3);
        awaitScreen("Launcher");
        // Exit saved the game with the player's x on column 2, from (2, 4).
        assertEquals(2, savedState()[2] >> 10);
    }

    @Test
    public void resumeOfASavedGameCutShortEndsThatGameAndNewGamePlays() throws Exception {
        openMenu();
        // Two 4-byte records are too short to hold a full save. Resuming them must end that game
        // at frame 1 with worker null.
        store(new byte[][] {new byte[4], new byte[4]});
        select(5);
        select(0);
        await(() -> num(game(), "frame") == 1 && get(game(), "worker") == null);
        // Right leaves the end screen, and the next New game starts at home.
        key(RIGHT);
        awaitScreen("Game menu");
        play();
        assertEquals(HOME, mapCode());
    }

    @Test
    public void exitFromTheMenuOrClosingTheMidletSaves() throws Exception {
        newGame();
        walkTo(2, 2);
        key(-7);
        awaitScreen("Game menu");
        select(3);
        awaitScreen("Launcher");
        assertEquals(2, savedState()[2] >> 10);

        newGame();
        walkTo(4, 4);
        // destroyApp also saves, this time with the player on column 4.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(4, savedState()[2] >> 10);
    }

    @Test
    public void exitBeforeAnyGameKeepsTheSavedGame() throws Exception {
        newGame();
        walkTo(2, 2);
        key(55);
        await(() -> saved().length == 2 && savedState()[2] >> 10 == 2);
        byte[][] records = saved();

        openMenu();
        store(records);
        select(3);
        awaitScreen("Launcher");
        // Exit with no game started must leave the records exactly as stored.
        assertArrayEquals(records, saved());
    }
}
