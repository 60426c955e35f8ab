package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A markup tag: its name, its offset in the plain text and its style bits. Its attributes and link
 * rectangles are created on first use, and getAttribute returns null while none are set.
 */
class MarkupTag
{
    int position;
    int style;
    String name;
    Hashtable attributes;
    Vector rectangles;

    MarkupTag(String name, int position, int style)
    {
        this.name = name;
        this.position = position;
        this.style = style;
    }

    void addRectangle(int x, int y, int width, int height)
    {
        if (rectangles == null)
        {
            rectangles = new Vector();
        }
        rectangles.addElement(new Rect(x, y, width, height));
    }

    void clearRectangles()
    {
        if (rectangles != null)
        {
            rectangles.removeAllElements();
        }
    }

    void setAttribute(String name, String value)
    {
        if (attributes == null)
        {
            attributes = new Hashtable();
        }
        attributes.put(name, value);
    }

    String getAttribute(String name)
    {
        return (String)(attributes == null ? null : attributes.get(name));
    }
}
