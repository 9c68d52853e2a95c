/*
 * Tests of a game's main flow: New game loads home while progress counts up to 1000, then the
 * player slides in and the clock runs. Walls, ledges, key 9, map edges and both endings are driven
 * by walking the player and checked by reflection and by screen pixels.
 */
package net.dalremex.midp.bobby;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest extends Harness {
    static final int HOME = 32896, EAST = 33152;

    @Test
    public void newGameLoadsHomeSlidesThePlayerInAndRunsTheClock() throws Exception {
        openMenu();
        select(0);
        // progress is polled with no sleep so that a value between 0 and 1000 is caught before
        // loading ends.
        boolean between = false;
        for (long end = System.currentTimeMillis() + 10000; num(game(), "progress") != 1000 && System.currentTimeMillis() < end; )
            between |= num(game(), "progress") > 0;
        assertTrue("loading counted up", between);
        await(() -> num(game(), "frame") > 10);
        assertEquals(HOME, mapCode());
        assertTrue(((Boolean) get(player(), "visible")).booleanValue());
        // posX above 2048, which is 2 * 1024, puts the player past cell 1 after sliding in.
        assertTrue("slid in from cell 1", num(player(), "posX") > 2048);
        long left = secondsLeft();
        // The clock starts near ten minutes, and the first read must fall between 591 and 601.
        assertTrue(left > 590 && left <= 601);
        Object countdown = get(game(), "countdown");
        // The countdown shown is in milliseconds, and value / 1000 must drop below the seconds
        // read above.
        await(() -> num(countdown, "value") / 1000 < left);
    }

    @Test
    public void arrowsMoveAWallStopsAFallAndKey9CostTime() throws Exception {
        newGame();
        walkTo(4, 1);
        long end = System.currentTimeMillis() + 1500;
        walk(RIGHT, () -> System.currentTimeMillis() > end);
        // After right has been held against the wall for 1.5 seconds, posX >> 10 is still 4.
        assertEquals("the wall on (5, 1) stops the player", 4, num(player(), "posX") >> 10);

        walkTo(3, 5);
        // On (3, 5) the player is on layer 1, and on (4, 5) on layer 2. Walking right off (4, 5)
        // drops to layer 0 and costs more than 90 seconds.
        assertEquals(1, num(player(), "layer"));
        walkTo(4, 5);
        assertEquals(2, num(player(), "layer"));
        long before = secondsLeft();
        walk(RIGHT, () -> num(player(), "frameIndex") >= 24);
        assertEquals(0, num(player(), "layer"));
        await(() -> secondsLeft() < before - 90);

        long beforeKey9 = secondsLeft();
        key(57);
        // Key 9 costs more than 45 seconds and puts the player back at homeX and homeY, within 300
        // units.
        await(() -> secondsLeft() < beforeKey9 - 45);
        assertEquals(num(player(), "homeX"), num(player(), "posX"), 300);
        assertEquals(num(player(), "homeY"), num(player(), "posY"), 300);
    }

    @Test
    public void walkingOffAnEdgeEntersTheNeighbourWhereThereIsOne() throws Exception {
        newGame();
        walkTo(2, 1);
        long end = System.currentTimeMillis() + 2000;
        // Holding up for two seconds at the top of home keeps the same map and leaves posY at 0 or
        // more.
        walk(UP, () -> System.currentTimeMillis() > end);
        assertEquals("no map lies north of home", HOME, mapCode());
        assertTrue(num(player(), "posY") >= 0);

        // board is a static field, so it is read through the game's class.
        Object board = get(game().getClass(), "board");
        // Layout cell [5][1][1] holds 4 on home and -1 on the east map. The first pixel changes
        // once the east map has been drawn.
        assertEquals(4, ((byte[][][]) get(board, "layout"))[5][1][1]);
        short tint = ((short[]) get(board, "pixels"))[0];
        walkTo(2, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        await(() -> ((short[]) get(board, "pixels"))[0] != tint);
        assertEquals(-1, ((byte[][][]) get(board, "layout"))[5][1][1]);
        // The player arrives on row 3, the row it left home from.
        assertEquals(3, num(player(), "posY") >> 10);
    }

    @Test
    public void allBrothersHomeOrTheClockAtZeroEndTheGame() throws Exception {
        newGame();
        List menu = (List) get(MIDletBridge.getCurrentMIDlet(), "menu");
        assertEquals("Save game", menu.getString(6));
        set(game(), "levelsDone", Integer.valueOf(4));
        await(() -> get(game(), "worker") == null);
        // More than 50 white pixels must appear in the band from y 10 to 47.
        assertTrue("Congratulations in white", count(0, 10, 176, 38, 0xffffff) > 50);
        // Once the game ends, Save game is gone and six entries remain.
        assertEquals(6, menu.size());
        key(RIGHT);
        awaitScreen("Game menu");

        play();
        assertEquals(0, num(game(), "levelsDone"));
        set(game(), "deadline", Long.valueOf(System.currentTimeMillis() + 500));
        await(() -> get(game(), "worker") == null);
        // More than 20 red pixels must appear in the band from y 6 to 19.
        assertTrue("GAME OVER in red", count(0, 6, 176, 14, 0xff0000) > 20);
        assertEquals(6, menu.size());
    }
}
