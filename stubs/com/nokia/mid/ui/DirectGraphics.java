package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served. Pixels are in format 4444:
 * one short each, 4 bits of alpha, red, green and blue.
 */
public class DirectGraphics {
    Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the image; only manipulation 0 (none) is used by the game.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Reads pixels drawn on the image behind the Graphics, which must be a mutable image's.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        try {
            Image image = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
            image.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        }
        catch(Exception e) {
            throw new IllegalArgumentException("no image behind the graphics: " + e);
        }
        for(int j = 0; j < height; j++)
            for(int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                pixels[offset + j * scanlength + i] = (short)((c >>> 28) << 12 | (c >> 20 & 0xf) << 8 | (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
            }
    }

    /**
     * Draws the pixels, clipped by the Graphics' clip; with transparency, alpha is kept.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        // Manipulation and format are ignored here and in getPixels; the Nokia class applies the
        // manipulation and rejects formats it does not support.
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if(x0 >= x1 || y0 >= y1)
            return;
        int w = x1 - x0;
        int[] argb = new int[w * (y1 - y0)];
        for(int j = y0; j < y1; j++)
            for(int i = x0; i < x1; i++) {
                int p = pixels[offset + (j - y) * scanlength + (i - x)];
                int a = transparency ? (p >> 12 & 0xf) * 17 : 255;
                argb[(j - y0) * w + (i - x0)] = a << 24 | (p >> 8 & 0xf) * 17 << 16 | (p >> 4 & 0xf) * 17 << 8 | (p & 0xf) * 17;
            }
        g.drawImage(Image.createRGBImage(argb, w, y1 - y0, true), x0, y0, Graphics.TOP | Graphics.LEFT);
    }
}
