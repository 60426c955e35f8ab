package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll view for a scrollable content.
 */
public class ScrollBar {
	
	/**
	 * X coordinate of vertical scroll bar
	 */
	private int x;
	
	private int viewHeight;
	
	private final Drawable content;
	
	/**
	 * Vertical scroll thumb offset
	 */
	private int thumbY;
	
	private int scrollOffset;
	private boolean scrollable;
	
	private int maxScroll;
	
	public ScrollBar(final Drawable content) {		
		this.content = content;
	}
	
	public void paint(final Graphics g) {		
		
		// The content is drawn shifted up by scrollOffset. It leaves 4 px for the bar and a 1 px
		// gap on the right.
		g.translate(0, -scrollOffset);
		// 4: scroll bar width
		content.paint(g, x - 4 - 1, viewHeight);
		g.translate(0, scrollOffset);
		scrollable = false;		
		
		if (content.getHeight() > viewHeight) 
		    {				
			scrollable = true;				

			//scroll bar border
			g.setColor(0x909090);
			g.drawRect(x - 4 - 1, 0, 4, viewHeight - 1);
			
			// The thumb height is the visible share of the track; a 100 px view over 400 px of
			// content gives 25 px.
			final int h = (int)(((float)viewHeight) / content.getHeight() * viewHeight);			
			g.setColor(0xEEEEDD);
			g.fillRect(x - 4, thumbY + 1, 3, h - 1);
			
			// maxScroll is only updated in paint, so scrollBy clamps against the value from the last
			// paint.
			maxScroll = content.getHeight() - getViewHeight();
		} else {
			// content that has shrunk to fit is shown from its top again
			scrollOffset = 0;
			maxScroll = 0;
		}
	}
	
	public void setX(final int x) {			
		this.x = x;		
	}

	public void setViewHeight(final int h) {
		viewHeight = h;		
	}
	
	public int getViewHeight() {		
		return viewHeight;
	}
	
	/**
	 * Scrolls so that the given position is visible:
	 * 1 for a position at the top, 2 for a position at the bottom.
	 */
	public void handleScroll(final int orientation, final int value) {		
		
		// Moves the view only when value lies outside it. thumbY is the offset scaled to the view:
		// offset 200, view 100 and content 400 give 50.
		if (orientation == 1) {
			
			if (value < scrollOffset) {
				
				scrollOffset = value;
				thumbY = scrollOffset * viewHeight / content.getHeight();
			}
		}
		else if (orientation == 2) {
			
			if (value > scrollOffset + viewHeight) {
				
				scrollOffset = value - viewHeight;
				thumbY = scrollOffset * viewHeight / content.getHeight();
			}				
		}
	}
	
	public void scrollBy(final int inc) {
		
		System.out.println("inc:" + inc);
		System.out.println("translateY:" + scrollOffset);		
		
		// Clamped to the range 0 to maxScroll; before a scrollable paint, maxScroll is 0 and the
		// offset stays at 0.
		scrollOffset += inc;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		} else if (scrollOffset > maxScroll) {
			scrollOffset = maxScroll;
		}			
		thumbY = scrollOffset * viewHeight / content.getHeight();						
	}
	
	/**
	 * Maximal vertical scroll offset
	 */
	public int getMaxScroll() {
		return maxScroll;
	}
	
	public int getScrollOffset() {
		return scrollOffset;
	}
	
	public boolean isScrollable() {
		return scrollable;
	}
}
