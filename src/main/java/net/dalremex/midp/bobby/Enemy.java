package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Image;

/**
 * Персонаж, который следует за игроком, когда тот рядом, и уходит с поля, дойдя до выхода
 *
 */

public class Enemy extends Roamer implements Movable {

    MapKey map;

    public Enemy(Image image, int width, int height, GameCanvas game) {
        super(image, width, height, game);
        setFrames(GameCanvas.brotherFrames);
        setVisible(true);
    }

    public void updateTargets() {
    }

    /**
     * Следование за игроком и проверка достижения выхода
     */
    public void onContact(Roamer roamer) {
               
        if(!isVisible())
            return;
        // Only one enemy follows at a time. An enemy returns here while another one is the
        // roamer's chaser.
        if(roamer.chaser == null)
            map = game.currentMap;
        else
        if(roamer.chaser != this)
            return;
        updateMovement();
        // Offsets are shifted by 3 before squaring to keep the sum in int range. 150000 is about
        // 3100 position units, 28000 about 1340, and 12000 about 880.
        int dist1 = roamer.posX - posX >> 3;
        int dist2 = roamer.posY - posY >> 3;
        dist1 *= dist1;
        dist2 *= dist2;
        int dist3 = dist2 + dist1;
        if(dist3 >= 150000)
            roamer.chaser = null;
        if(map != null && map.code == GameCanvas.homeCode) {
            if(((posY >> 10) == 3) && (dist2 > 225)) {
                dx -= 40;
                // This is true while 288 <= posX < 1312. The enemy then leaves the board and the
                // board counters are updated.
                if(((posX - 288) >> 10) == 0) {
                    setVisible(false);
                    roamer.elapsed -= 584000L;
                    roamer.chaser = null;
                    game.levelsDone++;
                    game.drawHud();
                }
                return;
            }
        }
        // Inside this ring the enemy moves 1/24 of the offset per step and claims the roamer if it
        // is unclaimed.
        if(dist3 < 150000 && dist3 > 28000) {
            dx = (roamer.posX - posX) / 24;
            dy = (roamer.posY - posY) / 24;
            if(roamer.chaser == null)
                roamer.chaser = this;
        }
        // At the same level and close range, the roamer is pushed 64 units along the dominant
        // axis. After the push the x offset is never zero; a zero y offset adds no y speed.
        if(roamer.layer == layer && dist3 <= 12000) {
            if(dist1 > dist2)
                roamer.posY += posY >= roamer.posY ? -64 : 64;
            else
                roamer.posX += posX >= roamer.posX ? -64 : 64;
            roamer.dx += 6400 / (roamer.posX - posX);
            if(roamer.posY != posY)
                roamer.dy += 6400 / (roamer.posY - posY);
            return;
        }
    }
}
