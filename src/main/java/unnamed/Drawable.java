package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Painted at a given position, with its height reported by getHeight.
 */
public interface Drawable {
	public void paint(Graphics g, int x, int y);

	public int getHeight();
}
