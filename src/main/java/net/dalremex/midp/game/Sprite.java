package net.dalremex.midp.game;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable game objects: keeps the top-left position and visibility, and leaves drawing
 * to subclasses.
 */
public abstract class Sprite {
	
	/**
	 * Subclasses set width and height, and paint uses them as the clip size of one cell.
	 */
	int height;
	int width;
	int x;
	int y;
	boolean visible;
	
	/**
	 * Obtiene la coordenada x del sprite.
	 * @return Coordenada x.
	 */
	
	public int getX() {
		return this.x;
	}
	
	/**
	 * Obtiene la coordenada y del sprite.
	 * @return Coordenada y.
	 */
	
	public int getY() {
		return this.y;
	}
	
	/**
	 * Determina si el sprite est&aacute; activo.
	 * @return Devuelve true si el sprite debe dibujarse.
	 */
	
	public boolean isVisible() {
		return this.visible;
	}

	/**
	 * Mueve el sprite de forma relativa.
	 * @param dx Desplazamiento en x.
	 * @param dy Desplazamiento en y.
	 */
	
	public void move(int dx, int dy) {
		// Relative move with no bounds check, so the position may leave the screen.
		this.x += dx;
		this.y += dy;
	}
	
	/**
	 * Pinta el sprite en la pantalla.
	 * @param g El contexto grafico.
	 */

    public abstract void paint(Graphics g);
    
    /**
     * Establece una nueva posici&oacute;n absoluta para el sprite.
     * @param x Nueva coordenada x.
     * @param y Nueva coordenada y.
     */
    
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Establece si el sprite debe dibujarse.
	 * @param visible true si el sprite est&aacute; activo.
	 */

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
