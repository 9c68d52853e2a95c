/*
 * Keeps the board as two tile grids indexed [x][y][height]: the front one is painted, and the back
 * one is filled by loadLevel from records that loadData reads from /v.dat. applyPalette swaps the
 * grids and rebuilds the brick sheet as tinted 4444 ARGB pixels, which drawTile reads, so it must
 * run before any painting. paint walks the front grid diagonal by diagonal, and paintAround
 * repaints only the cells in front of an object so they cover it.
 */
package net.dalremex.midp.bobby;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.dalremex.midp.arch.Events;
import net.dalremex.midp.game.Sprite;

/**
 *
 * Основной класс, описывающий игровое поле или доску для размещения на ней всех персонажей и героя
 * 
 *
 */
public class Board extends Sprite {
    byte layout[][][];
    byte backLayout[][][];
    static Image brickSheet;
    Image buffer;
    static final int palettes[] = {
        16775075, 10728959, 10745343, 10747885, 16756387, 16767907, 16098303, 14155683
    };
    short pixels[];
    static byte tileOrder[] = {
        0, 0, 1, 2, 0, 1, 2, 3, 0, 7,
        6, 6, 0, 5, 5, 4, 0, 0, 8, 10,
        12, 8, 3, 3, 13, 14, 3, 11, 0, 9,
        9, 15
    };
    static byte levels[][];

    /**
     * Поиск занятого уровня под высотой j в клетке (x, y); возвращает -1, если клетка вне поля
     * или над найденным уровнем нет двух свободных
     */
    public int findFloor(int x, int y, int j, boolean flag) {
        if(x < 0 || y < 0 || x >= 7 || y >= 7)
            return -1;
        byte z[] = flag ? backLayout[x][y] : layout[x][y];
        // With 16 heights and j = -1, k starts at 18 and the loop below brings it to 15 with l =
        // 3, so cells past the top count as free.
        int k = j >= 0 ? j + 3 : z.length + 2;
        int l;
        for(l = 0; k >= z.length;) {
            k--;
            l++;
        }

        if(z[k] == 28) {
            k--;
            l++;
        }
        // Two free cells are needed above the floor, and a tile 28 on top also counts as free; the
        // first occupied height below them is returned, or -1 if the column is empty to the
        // bottom.
        for(; k >= 0 && l < 2 && z[k] == -1; l++)
            k--;
        if(l < 2)
            return -1;
        for(; k >= 0 && z[k] == -1;)
            k--;
        return k;
    }

    public int getCell(int x, int y, int i, boolean flag) {
        if(x < 0 || y < 0 || x >= 7 || y >= 7 || i < 0)
            return -1;
        return flag ? backLayout[x][y][i] : layout[x][y][i];
    }

    public Board(int tileX, int tileY, int tileZ, Image image) {
        layout = new byte[tileX][tileY][tileZ];
        backLayout = new byte[tileX][tileY][tileZ];
        if(brickSheet == null)
            try {
                brickSheet = Events.loadSprite("/bricks");
            }
            catch(Exception exception) {
                brickSheet = null;
            }
    }

    /**
     * Смена раскладки уровня и перекраска листа кирпичей в цвет палитры j с помощью DirectGraphics
     */
    public void applyPalette(int j) {
        // Swapping instead of copying shows the level that was just loaded into backLayout.
        byte swap[][][] = layout;
        layout = backLayout;
        backLayout = swap;
        buffer = null;
        System.gc();
        // The sheet is drawn into a temporary image only to read it back as 4444 pixels, and gc is
        // requested around this to limit peak memory.
        buffer = DirectUtils.createImage(brickSheet.getWidth(), brickSheet.getHeight(), 0);
        if(pixels == null)
            pixels = new short[brickSheet.getWidth() * brickSheet.getHeight()];
        DirectGraphics g = DirectUtils.getDirectGraphics(buffer.getGraphics());
        g.drawImage(brickSheet, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        g.getPixels(pixels, 0, brickSheet.getWidth(), 0, 0, brickSheet.getWidth(), brickSheet.getHeight(), 4444);
        buffer = null;
        System.gc();
        int i = pixels.length;

        while(--i >= 0) {
            int r = (pixels[i] & 0xf00) >> 8;
            int gr = (pixels[i] & 0xf0) >> 4;
            int b = (pixels[i] & 0xf) >> 0;
            // Only grey pixels are tinted. Each channel becomes the palette channel times the grey
            // level over 255, capped at 15, so grey 8 stays 8 with a channel of 255 and becomes 4
            // with 128.
            if(r == gr && r == b) {
                int l = r;
                int r1 = (palettes[j] & 0xff0000) >> 16;
                int gr1 = (palettes[j] & 0xff00) >> 8;
                int b1 = (palettes[j] & 0xff) >> 0;
                r = Math.min((r1 * l) / 255, 15);
                gr = Math.min((gr1 * l) / 255, 15);
                b = Math.min((b1 * l) / 255, 15);
            }
            // Alpha is forced to full. Opaque black, which is -4096 as a short, becomes 0 so it is
            // drawn transparent.
            pixels[i] = (short)(0xf000 | r << 8 | gr << 4 | b);
            if(pixels[i] == -4096)
                pixels[i] = 0;
        }
    }

    public void paint(Graphics g) {             
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Pass i paints the cells where x + y = i, so nearer diagonals are drawn later and overlap
        // farther ones.
        for(int i = 0; i < layout.length + layout[0].length; i++) {
            int j = 0;
            int k = i;
            if(i >= layout[0].length) {
                j = i - (layout[0].length - 1);
                k = layout[0].length - 1;
            }
            for(; k >= 0 && j < layout.length; k--) {
                paintColumn(g, 0, i, j, k, clipX, clipY, clipWidth, clipHeight);
                j++;
            }

        }
    }

    public void paintAround(Graphics g, int i, int j, int k) {

        int column = i - j;
        int diagonal = i + j;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for(int l = diagonal; l < layout.length + layout[0].length; l++) {
            // Each diagonal gets at most two cells, x rising as y falls; for diagonal i + j + 1
            // these are (i, j + 1) and (i + 1, j).
            int i1 = i + (l - diagonal) / 2;
            int j1 = i1 + 1;
            if(j1 >= layout.length)
                j1 = layout.length - 1;
            int k1 = j + ((l - diagonal) + 1) / 2;
            for(; k1 >= 0 && i1 <= j1; k1--) {
                if(k1 < layout[0].length && (i1 + k1 >= column - 1 || i1 + k1 <= column + 1))
                    paintColumn(g, k, l, i1, k1, clipX, clipY, clipWidth, clipHeight);
                i1++;
            }

        }

    }

    public final void drawTile(Graphics g, int i, int j, int k) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Tiles sit in the sheet four per row as 32 by 32 blocks; tile 5 is in row 1, column 1, so
        // drawing starts at pixel offset 32 * width + 32.
        int l = (32 * (i / 4)) * brickSheet.getWidth() + 32 * (i % 4);
        dg.drawPixels(pixels, true, l, brickSheet.getWidth(), j, k, 32, 32, 0, 4444);
    }

    /**
     * Метод для отрисовки на "доске" различных блоков и тайлов, в том числе и препятствий
     */
    void paintColumn(Graphics g, int k, int i, int j, int l, int i1, int j1, int k1, int l1) {
        try {
            // Heights are drawn bottom up so higher tiles overlap lower ones; the start height k
            // lets paintAround begin above an object's base.
            for(int i2 = k; i2 < layout[0][0].length; i2++) {
                byte tile = layout[j][l][i2];
                if(tile < 0)
                    continue;
                int x = getX() + (j - l) * 14;
                int y = getY() + (i + 15 - i2) * 7;
                g.clipRect(x, y, 30, 29);
                drawTile(g, tile, x, y);
                g.setClip(i1, j1, k1, l1);
            }
        }
        catch(Exception exception) { }
    }

    void clearLayout() {
        for(int i = 0; i < layout.length; i++) {
            for(int j = 0; j < layout[0].length; j++) {
                for(int k = 0; k < layout[0][0].length; k++)
                    backLayout[i][j][k] = -1;
            }
        }
    }

    /**
     * Загрузка уровня i из массива levels в заднюю раскладку
     */
    public void loadLevel(int i) {

        byte data[] = levels[i];

        clearLayout();
        // Each record is three bytes: x in the low nibble and y in the high nibble of the first,
        // then height, then tile. Record {0x32, 4, 7} puts tile 7 at x 2, y 3, height 4.
        for(int k = 0; k < data.length; k += 3) {
            byte tileType = data[k + 2];
            // A set top bit negates the low seven bits, so 0x85 gives -5, and paintColumn skips
            // that cell like an empty one.
            if((tileType & 0x80) != 0)
                tileType = (byte)(-(tileType & 0x7f));
            backLayout[data[k] & 0xf][data[k] >> 4][data[k + 1]] = tileType;
        }
    }

    void loadData() throws Exception {
        InputStream is = InputStream.class.getResourceAsStream("/v.dat");
        try {
            // /v.dat holds a level count, then a length byte and the records for each level, then
            // a count and that many three-byte entries for levelData, then the save slots, each a
            // length byte and ints filled from the end backwards.
            levels = new byte[is.read()][];

            int i = 0;
            for(i = 0; i < levels.length; i++) {
                int j = is.read();
                levels[i] = new byte[j];
                is.read(levels[i]);
            }

            GameCanvas.levelData = new byte[is.read() * 3];
            is.read(GameCanvas.levelData);
            int k = is.read();
            GameCanvas.savedSlots = new int[k][];
            DataInputStream dis = new DataInputStream(is);
            i = k;

            while(--i >= 0) {
                int l = dis.readByte();
                GameCanvas.savedSlots[i] = new int[l];
                while(l > 0)
                    GameCanvas.savedSlots[i][--l] = dis.readInt();
            }
        }
        finally {
            is.close();
        }
    }
}
