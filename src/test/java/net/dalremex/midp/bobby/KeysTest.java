package net.dalremex.midp.bobby;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class KeysTest extends Harness {
    static final int EAST = 33152, SOUTH_EAST = 33153;

    @Test
    public void withTheVibratorOnAFallKey9AndABallHitVibrate() throws Exception {
        StringBuffer printed = printed();
        openMenu();
        // Entry 4 switches the vibrator on before play.
        select(4);
        play();
        key(57);
        await(() -> printed.indexOf("vibra 100 50") >= 0);
        walkTo(3, 5);
        walkTo(4, 5);
        // Walking right off (4, 5) starts the fall, which shows as frameIndex reaching 24.
        walk(RIGHT, () -> num(player(), "frameIndex") >= 24);
        await(() -> printed.indexOf("vibra 1 100") >= 0);
        walkTo(5, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        walkTo(3, 5);
        walk(DOWN, () -> mapCode() == SOUTH_EAST);
        walkTo(3, 1);
        walk(DOWN, () -> printed.indexOf("vibra 50 20") >= 0);

        key(-7);
        awaitScreen("Game menu");
        select(4);
        // Entry 4 switched the vibrator off again, and Cancel returns to the game, where key 9
        // must now print nothing.
        display().commandAction(new Command("Back", Command.CANCEL, 1), current());
        await(() -> current() == lastGame);
        printed.setLength(0);
        key(57);
        Thread.sleep(500);
        assertEquals(-1, printed.indexOf("vibra"));
    }

    /**
     * Types 3, 1 and 8, then the digit given.
     */
    static void gauge(int key) throws Exception {
        key(51);
        key(49);
        key(56);
        key(key);
    }

    @Test
    public void gaugeKeysSwitchTheCounterAndKey6StartsTheFall() throws Exception {
        newGame();
        Object countdown = get(game(), "countdown");
        gauge(49);
        // With digit 1, the counter shows speed * 10000.
        await(() -> num(countdown, "value") == num(game(), "speed") * 10000 && num(game(), "speed") > 0);
        gauge(50);
        await(() -> num(countdown, "value") != num(game(), "speed") * 10000 && Math.abs(num(countdown, "value") / 1000 - secondsLeft()) > 20);
        gauge(52);
        // With digit 4, value / 1000 lies within 100 of 10000.
        await(() -> Math.abs(num(countdown, "value") / 1000 - 10000) < 100);
        gauge(48);
        // With digit 0, the counter shows the seconds left again, within 2.
        await(() -> Math.abs(num(countdown, "value") / 1000 - secondsLeft()) <= 2);
        gauge(54);
        // With digit 6, the fall has begun by the time the keys are done.
        assertTrue(num(player(), "frameIndex") >= 24);
    }
}
