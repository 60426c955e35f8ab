/*
 * Keeps chat messages as RichText elements in arrival order, paints them stacked top to bottom,
 * and moves an attached ScrollBar from up and down keys. addMessage adds each new message's height
 * to the cached content size when one exists. While autoScroll is on, addMessage also scrolls to
 * the bottom. An up key turns autoScroll off, and scrolling back to within 3 of the maximum turns
 * it on again. paint lays out each message, moves down by its height plus one pixel, and stores
 * the total as the component height. Until setScrollBar is called, or while that height is not
 * positive, a new message only requests a repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatArea extends Component implements Drawable {
    private Vector messages;
    private Size contentSize;
    private ScrollBar scrollBar;
    private int scrollStep;
    private boolean autoScroll;

    public ChatArea() {
        messages = new Vector();
        // Keys scroll by this many font lines, so with a font 12 pixels high one press moves 48
        // pixels.
        scrollStep = 4;
        autoScroll = true;
        // Uses the default font's face with style 0 (plain) and size 8 (Font.SIZE_SMALL).
        setFont(Font.getFont(Font.getDefaultFont().getFace(), 0, 8));
    }

    public void addMessage(String html) {
        RichText textElement = new RichText(html);
        messages.addElement(textElement);
        if (contentSize != null)
            contentSize.height += textElement.measureHeight(getFont(), getWidth(), 2, 2) + 1;
        // Without a scroll bar or a laid-out height there is nothing to scroll yet.
        if (scrollBar == null || getHeight() <= 0) {
            requestRepaint();
            return;
        }
        if (autoScroll)
            scrollBar.scrollBy(scrollBar.getMaxScroll());
    }

    public void clearMessages() {
        // The cached size is dropped along with the list so that it no longer counts the removed
        // messages.
        contentSize = null;
        messages.removeAllElements();
        requestRepaint();
    }

    public void handleKey(KeyEvent event) {

        // Scroll distance in pixels is step times font height, for example 4 × 12 = 48.
        int scrollOffset = scrollStep * getFont().getHeight();
        System.out.println("chatarea keypress");
        switch (event.gameAction) {
            case Canvas.UP:
                // Scrolling up leaves the bottom, so new messages stop pulling the view down.
                if (scrollOffset > 0)
                    autoScroll = false;
                // Up scrolls toward the top, so the distance is negated; down keeps it positive.
                scrollOffset = -scrollOffset;
                System.out.println("up");
                break;

            case Canvas.DOWN:
                System.out.println("down");
                break;

            default:
                // Any other key gives a zero distance, so nothing scrolls.
                scrollOffset = 0;
                break;
        }
        // Scrolling happens only when a scroll bar is attached, the key gave a distance and the
        // content overflows.
        if (scrollBar != null && scrollOffset != 0 && scrollBar.isScrollable()) {
            scrollBar.scrollBy(scrollOffset);
            // scrolled back near the bottom: follow new messages again
            if (scrollBar.getMaxScroll() - scrollBar.getScrollOffset() < 3)
                autoScroll = true;
            System.out.println("yoffset:" + scrollBar.getScrollOffset());
        }
    }

    public void paint(Graphics g, int viewportTop, int viewportBottom) {
        Font oldFont = g.getFont();
        g.setFont(getFont());
        g.setColor(0xffffff);
        Point renderPosition = new Point();
        for (int messageIndex = 0; messageIndex < messages.size(); messageIndex++) {
            RichText messageElement = (RichText) messages.elementAt(messageIndex);
            int measuredHeight;
            // A message that starts above the viewport bottom is measured first and laid out only
            // if it also ends above the bottom. One that would cross the bottom keeps its measured
            // height but is not laid out. A message that starts at or below the bottom is laid
            // out.
            if (renderPosition.posY < viewportBottom) {
                measuredHeight = messageElement.measureHeight(g.getFont(), getWidth(), 2, 2);
                if (renderPosition.posY + measuredHeight < viewportBottom)
                    measuredHeight = messageElement.layoutText(g, renderPosition, getWidth(), 2, 2);
            } else {
                measuredHeight = messageElement.layoutText(g, renderPosition, getWidth(), 2, 2);
            }
            // A height of zero or less adds no gap, so an empty message takes no space.
            if (measuredHeight > 0)
                renderPosition.posY += measuredHeight + 1;
        }

        // The component height becomes the total stacked height, which addMessage checks before it
        // scrolls.
        setHeight(renderPosition.posY);
        g.setFont(oldFont);
    }

    public void setScrollBar(ScrollBar scrollBar) {
        this.scrollBar = scrollBar;
    }
}
