/*
 * Draws a number as a row of rolling digits, odometer style. Each digit comes from one vertical
 * strip of 8-pixel glyphs, drawn at an offset inside a clipped box; the strip is loaded in the
 * constructor and kept static.
 */
package net.dalremex.midp.bobby;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.dalremex.midp.arch.Events;
import net.dalremex.midp.game.AnimatedSprite;

public class CountdownDisplay extends AnimatedSprite
{
  int digitCount;
  int unit;
  int value;
  static Image digitImage;
  Image digitStrip = digitImage;

  public CountdownDisplay(int digitCount, int unit)
    throws Exception
  {
      super(digitImage = Events.loadSprite("/f"), 8, 8);
    this.digitCount = digitCount;
    this.unit = unit;
  }

  public void setValue(int value)
  {
    // Values at or below one unit become exactly one unit, so with unit 1000, setValue(-5) shows
    // 1.
    if (value <= this.unit) value = this.unit;
    this.value = value;
  }

    public void paint(Graphics g)
    {
    int currentValue = this.value / this.unit;

    // Gives the fraction of a unit in eighths, minus 8: value 2500 with unit 1000 gives 20 % 8 - 8
    // = -4.
    int rollOffset = 8 * this.value / this.unit % 8 - 8;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    int startX = getX();

    int startY = getY();
    g.clipRect(startX, startY, this.digitCount * 7, 8);


    // higher digits roll along only while every lower digit is zero
    int lowerDigitsZero = 1;
    
    for (int i = 0; i < this.digitCount; i++)
    {
        int digit = currentValue % 10;

        int curX = startX + 7 * (this.digitCount - 1 - i);
        // Adding 80 keeps the modulo non-negative; digit 2 with offset -4 gives (80 + 16 - 4) % 80
        // = 12, so the strip is drawn 12 pixels up.
        int curY = startY - (80 + 8 * digit + (
                                                         lowerDigitsZero != 0 ? rollOffset : 0)) % 80;

        g.drawImage(this.digitStrip, curX, curY, 0);

        //next decimal place
        currentValue /= 10;
        if (digit != 0) {
            lowerDigitsZero = 0;
        }
    }
        // Restores the caller's clip, which clipRect narrowed above.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
