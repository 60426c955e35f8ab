package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Named box with a size. Its attributes and rectangles are created on first use, and getAttribute
 * returns null while none are set.
 */
class LayoutBox
{
    int width;
    int height;
    String name;
    Hashtable attributes;
    Vector rectangles;

    LayoutBox(String name, int width, int height)
    {
        this.name = name;
        this.width = width;
        this.height = height;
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
