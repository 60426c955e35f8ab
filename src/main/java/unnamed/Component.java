package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Component {

	/**
	 * Reference to the default system font which most
	 * text GUI components use in the form
	 */

	protected static Font defaultFont;
	/**
	 * Height of defaultFont. It is set together with the font in ChessCanvas.showNotify and used
	 * by drawTitle.
	 */
	protected static int lineHeight;

	/**
	 * The parent GUI component of the current GUI component.
	 */
	protected Component parent;

	private int height;
	private int width;
	private int x;
	private int y;
	/**
	 * Created by the first addChild; null means there are no children.
	 */
	private Vector children;
	private int alignment;
	private int fillColor;
	private int borderColor;
	private Font font;

	public void paint(Graphics g) {

	} // paint

	protected void paintChildren(Graphics g) {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				((Component) children.elementAt(i)).paint(g);
			}
		}
	}

	/**
	 * Sets the height of this component in pixels. Should only called by the parent component
	 */
	public void setHeight(int height) {

		this.height = height;
	} // setHeight

	/**
	 * Sets the width of this component in pixels. Should only be called by the parent component
	 */
	public void setWidth(int width) {

		this.width = width;
	} // setWidth

	/**
	 * Returns the height of this component in pixels.
	 */
	public int getHeight() {

		return height;
	}

	/**
	 * Returns the width of this component in pixels.
	 */
	public int getWidth() {

		return width;
	}

	public int getX() {

		return x;
	}

	public void setX(int x) {

		this.x = x;
	}

	public int getY() {

		return y;
	}

	public void setY(int y) {

		this.y = y;
	}

	public void addChild(Component child) {

		if (children == null) {
			children = new Vector();
		}

		// Sets the parent that requestRepaint and getFont walk up. The child is appended without
		// checking for duplicates.
		child.parent = this;

		children.addElement(child);
	}

	public void setAnchor(int alignment) {

		this.alignment = alignment;
	} // setAnchor

	public int getAlignment() {

		return alignment;
	}

	/**
	 * Sizes and positions the children according to their preferred size and alignment flags.
	 */
	public void layout() {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				Component child = (Component) children.elementAt(i);

				// Alignment bits: 1 centers horizontally, 2 centers vertically, 4 aligns to the
				// bottom, 0x10 fills the width, 0x20 fills the height. Bit 4 is checked after bit
				// 2, so it wins. Without these bits the child's x and y stay as they are.
				Size ps = child.getPreferredSize();

				child.setWidth(getWidth() > ps.width ? ps.width : getWidth());
				child.setHeight(getHeight() > ps.height ? ps.height : getHeight());

				// centered horizontally
				if ((child.getAlignment() & 1) > 0) {

					child.setX((getWidth() - ps.width) / 2);
				}

				// centered vertically
				if ((child.getAlignment() & 2) > 0) {

					child.setY((getHeight() - ps.height) / 2);
				}

				// aligned to the bottom
				if ((child.getAlignment() & 4) > 0) {

					child.setY(getHeight() - ps.height);
				}

				// fill horizontally
				if ((child.getAlignment() & 0x10) > 0) {

					child.setWidth(getWidth());
				}

				// fill vertically
				if ((child.getAlignment() & 0x20) > 0) {

					child.setHeight(getHeight());
				}

			}
		}
	}

	public Size getPreferredSize() {

		return new Size(0, 0);
	}

	public int getFillColor() {

		return fillColor;
	}

	public void setFillColor(int fillColor) {

		this.fillColor = fillColor;
	}

	public void removeAllChildren() {

		if (children != null) {

			children.removeAllElements();

		}

	}

	/**
	 * Passes the key event on to all children.
	 */
	protected void handleKey(KeyEvent event) {

		if (children != null) {

			for (int i = 0; i < children.size(); i++) {

				((Component) children.elementAt(i)).handleKey(event);
			}
		}
	}

	/**
	 * Passes the repaint request up to the parent.
	 */
	public void requestRepaint() {

		if (parent != null) {

			parent.requestRepaint();
		}
	}

	/**
	 * Returns this component's font, or the parent's font if none is set.
	 */
	public Font getFont() {

		// Walks up the parent chain and returns null when no ancestor has a font.
		return font == null ? (parent == null ? null : parent.getFont()) : font;
	}

	public void setFont(Font font) {

		this.font = font;
	}

	public int getBorderColor() {

		return borderColor;
	}

	
	/**
	 * Draws the given string at coordinates (x,y) within the given bounds.
	 * 
	 * @param g
	 *            the graphics object used to draw our text
	 * @param text
	 *            the string of text to draw.
	 * @param x
	 *            the x coordinate of the rectangle in which to draw the text
	 * @param y
	 *            the y coordinate of the rectangle in which to draw the text
	 * @param width
	 *            the width of the bounding rectangle
	 * @param height
	 *            the height of the bounding rectangle
	 * @param anchor
	 *            1: center horizontally, 2: center vertically,
	 *            8: right aligned at x, 0x20: bottom aligned if the text is higher than the bounds
	 * @param effects
	 *            2: draw the text in the outline color first,
	 *            1: draw an outline around the text
	 * @param outlineColor
	 *            the color of the outline around the text.
	 */
	protected void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor, int effects, int outlineColor) {
						

		int tx = x;
		int ty = y;
				
		int savedColor = g.getColor();
	
	    if ((anchor & 1) > 0) {

			tx += (width - g.getFont().stringWidth(text)) / 2;
		}

		if ((anchor & 2) > 0) {

			ty += (height - g.getFont().getHeight()) / 2;
		}

		if ((anchor & 8) > 0) {

			// Anchor 8 is applied after centering and replaces it. For example, a 40 px string
			// with x 100 starts at 60.
			tx = x - g.getFont().stringWidth(text);
		}

		// Moves the text up only when the font is taller than the box; height 10 with a 14 px font
		// shifts it up by 4.
		if ((anchor & 0x20) > 0 && g.getFont().getHeight() > height) {

			ty += height - g.getFont().getHeight();
		}

		// Solid draw
		if ((effects & 2) > 0) {

			// Effect 2 draws the text in outlineColor at the same spot, and the main text then
			// covers it.
			g.setColor(outlineColor);

			g.drawString(text, tx, ty, 0);
		}
		// Outline draw
		else if ((effects & 1) > 0) {

			g.setColor(outlineColor);

			// Four one-pixel offsets form the outline behind the main text.
			g.drawString(text, tx + 1, ty, 0);
			g.drawString(text, tx, ty + 1, 0);

			g.drawString(text, tx - 1, ty, 0);
			g.drawString(text, tx, ty - 1, 0);
		}

		// Restore state
		g.setColor(savedColor);

		// The main text is always drawn last, in the color the caller had set.
		g.drawString(text, tx, ty, 0);
	}

	protected void drawTitle(Graphics g, int align, String title) {

		g.setFont(defaultFont);
		g.setColor(0xffffff);

		// Align 2 right-aligns the title 4 pixels from the edge, and align 3 centers it within
		// width - 8. All titles sit one line above the bottom with a black outline.
		if (align == 2) {
			drawText(g, title, getWidth() - g.getFont().stringWidth(title) - 4,
				getHeight() - lineHeight, 0, 0, 0, 1, 0);
		}
		else if (align == 1) {
			drawText(g, title, 3, 
				getHeight() - lineHeight, getWidth() - 8, 0, 4, 1, 0);
		}
		else if (align == 3) {
			drawText(g, title, 3, 
				getHeight() - lineHeight, getWidth() - 8, 0, 1, 1, 0);
		}
	}
    
    /**
     * Nearest-neighbour scaling in two passes, columns into a temporary image and then rows. Steps
     * use 16.16 fixed point: scaling 100 px to 50 px gives ratio 131072, and column x shows source
     * column 2x + 1. Both target sizes must be positive.
     */
    public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
        
	    int scaleM = 16;
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();
	    
	    // Width scaling
	    Image temp = Image.createImage(targetWidth, sourceHeight);
	    Graphics tempG = temp.getGraphics();
	    int ratio = (sourceWidth << scaleM) / targetWidth;
	    int xPos = ratio / 2;
	    for (int x = 0; x < targetWidth; x++) {
	    	tempG.setClip(x, 0, 1, sourceHeight);
	    	// The clip exposes a single column, and the image is shifted so the sampled source
	    	// column lands on it.
	    	tempG.drawImage(source, x - (xPos >> scaleM), 0, Graphics.LEFT | Graphics.TOP);
	    	xPos += ratio;
	    }
	    // Height scaling
	    Image target = Image.createImage(targetWidth, targetHeight);
	    Graphics targetG = target.getGraphics();
	    ratio = (sourceHeight << scaleM) / targetHeight;
	    int yPos = ratio / 2;
	    for (int y = 0; y < targetHeight; y++) {
	    	targetG.setClip(0, y, targetWidth, 1);
	    	targetG.drawImage(temp, 0, y - (yPos >> scaleM), Graphics.LEFT | Graphics.TOP);
	    	yPos += ratio;
	    }
	    return target;
    }
	
	/**
	 * Creates a new <code>Font</code>, derived from the specified font,
	 * with the specified face, style and size. 
	 * Negative values are set to the values of the specified font.
	 * 
	 * @param font
	 * the base font 
	 * @param face
	 * the specified face
	 * @param style
	 * the specified style
	 * @param size
	 * the specified size
	 * @return the new font. 
	 */
	protected static Font deriveFont(Font font, int face, int style, int size) {
		return Font.getFont(face < 0 ? font.getFace() : face, style < 0 ? font.getStyle() : style, size < 0 ? font.getSize() : size); 
	}
	
	/**
	 * Draws edgeSize nested rounded rectangles in bgColor as the edge, then fills the inside in
	 * the caller's current color.
	 */
	protected void drawRoundedPanel(Graphics g, int x, int y, int width, int height,
                                          int bgColor, int edgeSize, int arcWidth, int arcHeight) {

    	int savedColor = g.getColor();    	
    	
        g.setColor(bgColor);

	    for (int i = 0; i < edgeSize; i++) {
		    g.fillRoundRect(x + i, y + i, width - (i * 2), height - (i * 2), 
				    arcWidth, arcHeight);
	    }

        g.setColor(savedColor);    	    
    	
	    g.fillRoundRect(x + edgeSize, y + edgeSize, width - (2 * edgeSize), height - (2 * edgeSize), 
				    arcWidth, arcHeight);
    }
	/**
	 * Does nothing by default; subclasses can override it to react to an Animation.
	 */
	public void handleEvent(Animation f){};
}
