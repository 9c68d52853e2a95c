/*
 * Paints a logo centered on a white background and, on key code -7, passes a blank screen command
 * to the midlet's command listener.
 */
package net.dalremex.midp.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.dalremex.midp.arch.Events;

public class SplashScreen extends Events {

	Image logo;
	String status;
	
	public SplashScreen() {
		status = "nothing";
		try { logo = Image.createImage("/s.png"); } catch (Exception e) { }
	}
	
	public void keyPressed(int key) {
		// Soft key: continue past the splash screen
		if (key == -7) {
			((CommandListener) Events.midlet).commandAction(new Command("", Command.SCREEN, 1), null);
		}
	}

	
	protected void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 96, 64);
		// Halving the leftover space centers the logo: a 40 wide logo on a 96 wide canvas starts
		// at x 28.
		g.drawImage(logo, (this.getWidth() - logo.getWidth()) / 2, (this.getHeight() - logo.getHeight()) / 2, 0);
	}
}
