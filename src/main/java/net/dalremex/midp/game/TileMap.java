/*
 * Draws a grid of tile indices as cells cut from one tile sheet image, each clipped to a single
 * tile; setImage must run before paint.
 */
package net.dalremex.midp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends Sprite {
	
	Image image;
	int[][] tiles;
	int gapX;
	int gapY;
	
	public TileMap(int rows, int cols, Image image, int tileWidth, int tileHeight) {
		tiles		= new int[rows][cols];
		setImage(image, tileWidth, tileHeight);
		gapX		= 0;
		gapY		= 0;
	}
	
	public void paint(Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		
		int ox = g.getTranslateX();
		int oy = g.getTranslateY();
		
		int imageColumns = (image.getWidth() / width);
		
		for (int rows = 0; rows < tiles.length; rows++) {
			for (int cols = 0; cols < tiles[0].length; cols++) {
				int x = getX() + (cols * (width  - gapX));
				int y = getY() + (rows * (height - gapY));
				g.clipRect(x, y, width, height);
				// Indices count row by row across the sheet: with 3 sheet columns, index 5 is
				// column 2, row 1, so the sheet is shifted left two widths and up one height.
				g.drawImage(
						image, 
						x - ((width ) * (tiles[rows][cols] % imageColumns)),
						y - ((height) * (tiles[rows][cols] / imageColumns)),
						Graphics.TOP | Graphics.LEFT
				);
				// Restoring the saved clip keeps the next clipRect from intersecting with this
				// cell.
				g.setClip(cx, cy, cw, ch);
			}
		}
	}

	public void setImage(Image image, int width, int height) {
		this.image	= image;
		this.height	= height;
		this.width	= width;
	}
}
