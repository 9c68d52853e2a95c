package net.dalremex.midp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * &Uacute;tiles para dibujar im&aacute;genes sobre el escenario.
 * <p>Permite el movimiento por el desplazamiento con el m&eacute;todo {@link #move(int, int)}.
 */

public class AnimatedSprite extends Sprite {
	
	Image image;

	int offsetX = 0;
	int offsetY = 0;
	int columns;
	int regionX;
	int regionY;
	int regionWidth;
	int regionHeight;
	
	int frameIndex;
	int[] frames;

	/**
	 * Construye un objeto {@link AnimatedSprite}.
	 * @param image {@link Image} La imagen con el &uacute;tile fusionado.
	 * @param width Ancho del &uacute;tile.
	 * @param height Alto del &uacute;tile.
	 */
	
	public AnimatedSprite(Image image, int width, int height) {
		this.setImage(image, width, height);
		this.setRegion(0, 0, this.width, height);
	}

	/**
	 * Establece una sub-zona de la imagen original de donde obtener la imagen.
	 * @param x Desplazamiento en x.
	 * @param y Desplazamiento en y.
	 * @param width Ancho del &uacute;tile.
	 * @param height Alto del &uacute;tile.
	 */

	public void setRegion(int x, int y, int width, int height) {
		this.regionX		= x;
		this.regionY		= y;
		this.regionHeight	= height;
		this.regionWidth	= width;
	}
	
	/**
	 * Crea un desplazamiento en la imagen.
	 * @param x Desplazamiento en x.
	 * @param y Desplazamiento en y.
	 */
	
	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
	
	/**
	 * Obtiene el &iacute;ndice del fotograma actual.
	 * @return &Iacute;ndice del fotograma actual.
	 */
	
	public int getFrame() {
		return this.frameIndex;
	}
	
	/**
	 * Avanza al siguiente fotograma, volviendo al primero tras el &uacute;ltimo.
	 */
	
	public void nextFrame() {
		// Wraps the index to the first entry once it reaches the length, e.g. with 4 frames it
		// goes 3 to 0. Needs setFrames first.
		if (++this.frameIndex == this.frames.length) {
			this.frameIndex = 0;
		}
	}
	
    /**
     * Pinta el &uacute;tile en la pantalla del tel&eacute;fono.
     * @param g El contexto gr&aacute;fico.
     */
	
	public void paint(Graphics g) {
		// Saves the caller's clip so it can be put back after clipping to one cell.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		
		int x = this.getX();
		int y = this.getY();
		// Clips to the cell so only one frame of the strip shows through.
		g.clipRect( x , y , this.width ,this.height);

		// Shifts the whole image so the chosen cell lands at (x, y). With 3 columns and 16x16
		// cells, frame 4 is column 1, row 1, so the image is drawn at (x-16, y-16).
		g.drawImage(
				this.image, 
				x - (this.width * (this.frames[this.frameIndex] % this.columns)),
				y - (this.height * (this.frames[this.frameIndex] / this.columns)),
				0
		);
		
		g.setClip(cx, cy, cw, ch);
	}
	
	/**
	 * Establece el &iacute;ndice del fotograma que se quiere mostrar.
	 * @param frame El &iacute;ndice del fotograma que se quiere mostrar.
	 */

	public void setFrame(int frame) {
		// Keeps the index within the frame list, e.g. frame 5 with 3 frames gives index 2.
		this.frameIndex = frame % this.frames.length;
	}
	
	/**
	 * Establece los fotogramas que tiene la im&aacute;gen.
	 * @param frames El vector con los fotogramas.
	 */
	public void setFrames(int[] frames) {
		this.frames = frames;
	}
	
	/**
	 * Crea un &uacute;tile con la imagen original.
	 * @param image La imagen con el &uacute;tile fusionado.
	 * @param width Ancho del &uacute;tile.
	 * @param height Alto del &uacute;tile.
	 */
	
	public void setImage(Image image, int width, int height) {
		this.image	= image;
		this.height	= height;
		this.width	= width;
		// Whole cells per image row, by integer division: a 50-pixel-wide image with 16-pixel
		// cells gives 3 columns and ignores the 2 leftover pixels.
		this.columns = image.getWidth() / this.width;
	}
	
	
	/**
	 * Va al punto "x" e "y", sin inlcuir el desplazamiento.
	 * @param x Coordenada x para ir.
	 * @param y Coordanda y para ir.
	 */
	
	public void placeAt(int x, int y) {
		// Subtracts the offset, so the stored position is the point minus the offset, e.g.
		// placeAt(40, 30) with offset (8, 4) stores (32, 26).
		this.setPosition(x - this.offsetX, y - this.offsetY);
	}
	
}
