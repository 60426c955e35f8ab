/*
 * One-line text component whose preferred size is the text width by the font height, or zero width
 * when there is no text. It draws through drawText with the stored effects and text color. The
 * text color starts at 0, and the font uses face 0 with the given style and size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Component
{
    private String text;
    private int effects;
    private int fontStyle;
    private int fontSize;
    private int textColor;

    public TextLabel(String text, int fontStyle, int fontSize, int effects)
    {
        this.text = text;
        this.fontStyle = fontStyle;
        this.fontSize = fontSize;
        this.effects = effects;
        setFont(Font.getFont(0, this.fontStyle, this.fontSize));
        textColor = 0;
    }

    public Size getPreferredSize()
    {
        return new Size(text == null ? 0 : getFont().stringWidth(text), getFont().getHeight());
    }

    public void paint(Graphics g) {
        if (text != null) {
            g.setFont(getFont());
            // A negative fill color keeps the color already set on the Graphics.
            g.setColor(getFillColor() >= 0 ? getFillColor() : g.getColor());
            drawText(g, text, getX(), getY(), getWidth(), getHeight()
                    , 0, effects, textColor);
        }
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

}
