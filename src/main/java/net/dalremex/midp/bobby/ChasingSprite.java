/*
 * Steers toward another roamer and penalizes close contact. It runs its own movement update first,
 * then compares squared distances measured in eighths, using a wider radius for steering than for
 * contact.
 */
package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Image;

import net.dalremex.midp.arch.Events;

public class ChasingSprite extends Roamer
  implements Movable
{
  public ChasingSprite(Image image, int width, int height, GameCanvas canvas)
  {
    super(image, width, height, canvas);
  }

  public void onContact(Roamer other)
  {
    updateMovement();
    // Precedence makes this (other.posX - this.posX) >> 3; a gap of 800 on x and 0 on y gives k =
    // 10000, inside both limits.
    int i = other.posX - this.posX >> 3;
    int j = other.posY - this.posY >> 3;
    int k = i * i + j * j;
    
    if ((other.layer == this.layer) && (k < 28000))
    {
      // Velocity becomes a tenth of the gap, so a gap of 800 sets dx to 80.
      this.dx = ((other.posX - this.posX) / 10);
      this.dy = ((other.posY - this.posY) / 10);
    }
    // Closer contact at the same layer adds time to the other sprite and pushes it away.
    if ((other.layer == this.layer) && (k <= 12000))
    {
      other.elapsed += 14000L;
      if (GameCanvas.vibratorOn) Events.vibrate(50, 20);
      other.dx += other.posX - this.posX >> 3;
      other.dy += other.posY - this.posY >> 3;
    } 
  }
}
