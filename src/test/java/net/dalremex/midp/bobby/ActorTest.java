/*
 * Tests for the actors on the maps. Each test starts a new game, steers the player with walkTo and
 * walk, and reads fields by reflection to check the coin, the chasing ball, the moving platform
 * and the brothers. Positions are fixed point with 1024 units to a cell. The centre of cell c is c
 * * 1024 + 512, and posY >> 10 gives the row.
 */
package net.dalremex.midp.bobby;

import static org.junit.Assert.*;

import org.junit.Test;

public class ActorTest extends Harness {
    /**
     * Map codes as mapCode returns them: home, the map reached by walking right from home, and the
     * map reached by walking down from that one.
     */
    static final int HOME = 32896, EAST = 33152, SOUTH_EAST = 33153;

    /**
     * A taken coin or a brother who has walked out reads false here.
     */
    static boolean visible(Object sprite) throws Exception {
        return ((Boolean) get(sprite, "visible")).booleanValue();
    }

    @Test
    public void aCoinAddsTimeAndStaysTaken() throws Exception {
        newGame();
        Object coin = actor("Coin");
        assertTrue(visible(coin));
        long before = secondsLeft();
        // Reaching cell (1, 1) takes the coin, which hides it and adds more than 200 seconds to
        // the clock.
        walkTo(1, 1);
        assertFalse(visible(coin));
        await(() -> secondsLeft() > before + 200);
        walkTo(1, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        walk(LEFT, () -> mapCode() == HOME);
        // The coin is looked up again after leaving home and coming back, and it must still be
        // hidden.
        assertFalse(visible(actor("Coin")));
    }

    @Test
    public void aBallChasesPushesAndCostsTime() throws Exception {
        newGame();
        walkTo(2, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        walkTo(3, 5);
        walk(DOWN, () -> mapCode() == SOUTH_EAST);
        Object ball = actor("ChasingSprite");
        // The ball starts on the centre of row 3: 3 * 1024 + 512 = 3584.
        assertEquals(3 * 1024 + 512, num(ball, "posY"));
        long before = secondsLeft();
        walkTo(3, 1);
        // Down is held until the ball's posY drops below 3472, which is 112 units above where it
        // started.
        walk(DOWN, () -> num(ball, "posY") < 3 * 1024 + 400);
        await(() -> secondsLeft() < before - 20);
        // After the hit, the player must stay above the centre of row 2, 2 * 1024 + 512 = 2560.
        assertTrue("pushed back", num(player(), "posY") < 2 * 1024 + 512);
    }

    @Test
    public void aPlatformRisesFallsAndCarriesThePlayer() throws Exception {
        newGame();
        Object platform = actor("Item");
        // The test waits out one rise and fall of the platform, with phase going up to 512 and
        // back to 0, before the player steps on.
        await(() -> num(platform, "phase") >= 512);
        await(() -> num(platform, "phase") <= 0);
        walkTo(1, 4);
        walkTo(1, 5);
        // Standing on the platform lifts the player's layer to at least 1, and the player then
        // rides up to layer 3 and back down to 1.
        assertTrue("on the platform", num(player(), "layer") >= 1);
        await(() -> num(player(), "layer") == 3);
        await(() -> num(player(), "layer") == 1);
        // posY >> 10 == 5, so the ride leaves the player on row 5.
        assertEquals(5, num(player(), "posY") >> 10);
    }

    @Test
    public void aBrotherFollowsAcrossMapsAndWalksOutAtHome() throws Exception {
        newGame();
        // Brother 3 waits on the map east of home, so that the walk is short.
        Object brother = ((Object[]) get(game(), "guards"))[3];
        set(brother, "map", invoke(get(game(), "mapIndex"), "findByKey", EAST));
        set(brother, "posX", Integer.valueOf(4 * 1024 + 512));
        walkTo(2, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        walkTo(2, 3);
        // Near the player, the brother becomes the player's chaser, and it must move left past x
        // 4096 before the player leads it home.
        await(() -> get(player(), "chaser") == brother);
        await(() -> num(brother, "posX") < 4 * 1024);
        walk(LEFT, () -> mapCode() == HOME);
        long before = secondsLeft();
        walkTo(4, 3);
        walkTo(4, 4);
        // At (4, 4) on home the brother walks out and hides, which counts one level done and adds
        // more than 400 seconds.
        await(() -> !visible(brother));
        assertEquals(1, num(game(), "levelsDone"));
        await(() -> secondsLeft() > before + 400);
        // All 64 pixels of the 8 by 8 cell at (168, 0) must be 0x00ff00.
        assertTrue("HUD cell green", count(168, 0, 8, 8, 0x00ff00) == 64);
    }

    @Test
    public void aBrotherStandingOnThePlayerPushesHimAndPlayGoesOn() throws Exception {
        newGame();
        Object brother = ((Object[]) get(game(), "guards"))[3];
        set(brother, "map", invoke(get(game(), "mapIndex"), "findByKey", EAST));
        walkTo(2, 3);
        walk(RIGHT, () -> mapCode() == EAST);
        walkTo(2, 3);
        await(() -> num(player(), "dx") == 0 && num(player(), "dy") == 0);
        set(brother, "dx", Integer.valueOf(0));
        set(brother, "posX", get(player(), "posX"));
        set(brother, "posY", get(player(), "posY"));
        // The brother sits on the player's exact position with no horizontal speed. Ten frames
        // later the player must be more than 60 units to its left while frames still count up.
        int frame = num(game(), "frame");
        await(() -> num(game(), "frame") > frame + 10);
        assertTrue(num(player(), "posX") < num(brother, "posX") - 60);
    }
}
