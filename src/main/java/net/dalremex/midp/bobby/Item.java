/*
 * Platform tile that moves up and down within its cell, with phase counting 256 per level. Each
 * contact clears its old grid cell, steps phase by 60, writes tile 32 at the new level and carries
 * a roamer standing on it.
 */
package net.dalremex.midp.bobby;

import net.dalremex.midp.game.AnimatedSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Класс отвечающий за отрисовку на экране и всех действий спрайтов типа Item
 *
 *
 */
public class Item extends AnimatedSprite implements Movable {

    boolean rising = false;
    int state;
    int frame[] = new int[1];
    public int tileX;
    public int tileY;
    public int level;
    int maxLevel;
    int phase;

    public Item(Image image) {
        super(image, 32, 32);
        setFrames(frame);
    }

    public int getCounter() {
        return state;
    }

    public void setCounter(int i) {
        state = i;
    }

    public int getPriority() {
        int i = tileX + tileY;
        return (level + i - 1 << 10) + (phase << 2);
    }

    public void placeAt(int i) {
        // Bits 12-15 hold x, 8-11 y, 4-7 the base level, 20-23 the top level, 16-19 the start
        // phase in sixteenths of a level, and 24 and up the tile.
        setTile(i >> 12 & 0xf, i >> 8 & 0xf, i >> 4 & 0xf, i >> 20 & 0xf, i >> 16 & 0xf);
        setVisible(true);
        frame[0] = i >> 24;
    }

    void setTile(int i, int j, int k, int l, int i1) {
        tileX = i;
        tileY = j;
        level = k;
        maxLevel = l;
        phase = i1 << 4;
    }

    /**
     * Перемещение объекта вверх-вниз по уровням и смещение игрока, стоящего на нём
     */
    public void onContact(Roamer roamer) {       
        GameCanvas.board.layout[tileX][tileY][level + (phase >> 8)] = -1;
        int posX = 72 + 14 * (tileX - tileY);
        // phase >> 8 is the number of whole levels risen; at phase 300 the tile is one level up
        // and drawn 300 * 7 >> 8 = 8 pixels higher.
        int posY = 0 - (phase * 7 >> 8) + 7 * (15 + tileX + tileY - level);
        if(roamer.posX >> 10 == tileX && roamer.posY >> 10 == tileY && roamer.layer == level + (phase >> 8)) {
            // A roamer on this cell and level is nudged by that pixel offset mod 7, which is -1 at
            // phase 300.
            roamer.nudge(0, -((phase * 7 >> 8) % 7));
            roamer.rise = 9;
        }
        // Direction turns upward at phase 0 or below and downward once the platform is above
        // maxLevel.
        if(phase <= 0)
            rising = true;
        if(phase >> 8 > maxLevel)
            rising = false;
        phase += rising ? 60 : -60;
        GameCanvas.board.layout[tileX][tileY][level + (phase >> 8)] = 32;
        setPosition(posX, posY);       
    }

    public void paint(Graphics g) {      
          
        GameCanvas.board.drawTile(g, frame[0], getX(), getY());
        if(level >= 10 || level < 0)
            return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Board cells in front are repainted only inside the tile's box, one level lower when the
        // tile index is 0, and the clip is restored after.
        g.setClip(getX(), getY(), 31, 30);
        GameCanvas.board.paintAround(g, tileX, tileY, level - (frame[0] != 0 ? 0 : 1));
        g.setClip(clipX, clipY, clipWidth, clipHeight);   
    }
}
