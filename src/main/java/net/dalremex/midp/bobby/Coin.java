/*
 * Collectible sprite placed at a board cell. Each contact advances its animation, and a visible
 * coin at the roamer's height and within close range hides itself and takes 292000 off
 * roamer.elapsed.
 */
package net.dalremex.midp.bobby;

import net.dalremex.midp.game.AnimatedSprite;

import javax.microedition.lcdui.Image;

/**
 *
 * Класс отвечающий за отрисовку на экране и всех действий спрайтов типа Coin
 *
 *   
 *
 */
public class Coin extends AnimatedSprite implements Movable {

    public Coin(Image image, int j, int k, int l) {
        super(image, 20, 20);
        setFrames(FRAMES);
        setVisible(true);
        setTile(j, k, l);
    }

    public int getCounter() {
        return state;
    }

    public void setCounter(int i) {
        state = i;
    }

    public int getPriority() {
        // The shift applies to the whole sum, so cell (1, 2, 3) gives 6 << 10 = 6144.
        return tileZ + (tileX + tileY) << 10;
    }

    public void placeAt(int i) {
        // The packed value holds x in bits 12-15, y in 8-11 and height in 4-7; nonzero bits 16-19
        // hide the coin.
        setTile(i >> 12 & 0xf, i >> 8 & 0xf, i >> 4 & 0xf);
        setVisible((i >> 16 & 0xf) == 0);
    }

    void setTile(int j, int k, int l) {
        tileX = j;
        tileY = k;
        tileZ = l;
        setPosition(76 + 14 * (tileX - tileY), -6 + 7 * (15 + tileX + tileY - tileZ));
    }

    public void onContact(Roamer roamer) {
        if(!isVisible())
            return;
        nextFrame();
        // Distances from the cell centre, at 1024 units per cell, are divided by 8; the 12000
        // limit allows about 109, or 876 raw units.
        int dist1 = roamer.posX - (512 + (tileX << 10)) >> 3;
        int dist2 = roamer.posY - (512 + (tileY << 10)) >> 3;
        if(roamer.layer == tileZ && dist1 * dist1 + dist2 * dist2 <= 12000) {
            setVisible(false);
            roamer.elapsed -= 292000L;
            return;
        }
       
    }
    
    public static final int FRAMES[] = {
        20, 21, 22, 23, 32, 33, 34, 35
    };
    static int counter = 0;
    int state;
    int tileX;
    int tileY;
    int tileZ;

}
