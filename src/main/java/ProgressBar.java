/*
 * Draws a loading bar as wide as half the view, starting a quarter in and just below the middle.
 * progress holds a percentage in a one-element array, so code given the array can update it while
 * draw reads it: width 400 gives barWidth 200, and 50 fills 100 pixels.
 */
import java.awt.Color;
import java.awt.Graphics;

public class ProgressBar {
    public int barWidth=-1;
    public int barHeight;
    public int barX;
    public int barY;
    public Color barColor = new Color(0x3f3fff);
    public int[] progress;
    public ProgressBar(int width, int height)
    {
	barWidth=width>>1;
	barHeight=12;
	barX=width>>2;
	barY=(height>>1)+10;
	progress = new int[1];
	progress[0]=0;
    }

    public void draw(Graphics g)
    {
	int prog = progress[0];
	g.setColor(barColor);
	g.fillRect(barX,barY,(barWidth*prog)/100,barHeight);
    }

    public void reset()
    {
	progress[0]=0;
    }
}
