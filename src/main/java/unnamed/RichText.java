/*
 * Renders text with bracket markup by first turning it into plain characters plus a list of tags,
 * each pinned to a character offset. The constructor does this once through parseMarkup and
 * parseTag. layoutText then wraps the characters to a width, drawing when given a Graphics and
 * only measuring when given null, as measureHeight does. Wrapping, drawRange and drawSegment share
 * mutable state: the font and style, the width left on the line, the next tag to apply and the
 * open link, which layoutText resets at the start of each pass.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichText
{
	/**
	 * Set by layoutText: the top of the last laid-out block, then its width and height.
	 */
	public int startY;
	public int contentWidth;
	public int contentHeight;
	public int savedColor;
	private MarkupTag activeLink;
	private String text;
	private char[] chars;
	private Vector tags;
	private Font font;
	private int fontStyle;
	private int lineHeight;
	/**
	 * Width still free on the current line; segments and images subtract from it and each line
	 * break resets it.
	 */
	private int remainingWidth;
	private int spaceWidth;
	/**
	 * Next tag not yet applied; tags are stored in text order, so a pass only moves it forward.
	 */
	private int tagIndex;
	private boolean underlined = false;
	private static final Hashtable fontCache = new Hashtable();

	public RichText(String text)
	{
		this.tags = new Vector();
		this.text = text;
		this.chars = parseMarkup(this.text, this.tags).toCharArray();
	}

	// Strips [tag] markup from the source and collects the recognised tags with their offsets in the plain text.
	public static String parseMarkup(String source, Vector tagsOut)
	{
		StringBuffer out = new StringBuffer();
		int pos = 0;

		while (true)
		{
			while (pos < source.length())
			{
				char ch = source.charAt(pos);
				if (ch != '\r')
				{
					// A backslash copies the next character literally and is itself dropped.
					if (ch == '\\')
					{
						++pos;
						if (pos < source.length())
						{
							out.append(source.charAt(pos));
						}
					} else if (ch == '[')
					{
						int end;
						for (end = pos + 1; end < source.length(); ++end)
						{
							// Inside brackets a backslash skips the next character, so an escaped
							// ] does not end the tag.
							if (source.charAt(end) == '\\')
							{
								++end;
							} else if (source.charAt(end) == ']')
							{
								break;
							}
						}

						MarkupTag tag;
						// An unclosed '[' copies the rest of the source unchanged. An empty,
						// unknown or invalid tag stays in the text with its brackets.
						if (end < source.length() && pos < end - 1)
						{
							// A tag's position is its offset in the plain output.
							tag = parseTag(source.substring(pos + 1, end), out.length());
							if (tag != null)
							{
								if (tagsOut != null)
								{
									tagsOut.addElement(tag);
								}
							} else
							{
								out.append(source.substring(pos, end + 1));
							}
						} else
						{
							out.append(source.substring(pos, Math.min(end + 1, source.length())));
						}

						// Leaves pos on the ], which the increment steps past: "a[b]c" yields "ac"
						// with a bold tag at offset 1.
						pos = end;
					} else
					{
						out.append(ch);
					}

					++pos;
				} else
				{
					++pos;
				}
			}

			return out.toString();
		}
	}

	private static MarkupTag parseTag(String tagText, int position)
	{
		MarkupTag tag = null;
		int start = 0;

		int end;
		for (end = 0; end < tagText.length() && tagText.charAt(end) != ' '; ++end)
		{
			;
		}

		if (start < end)
		{
			String tagName = tagText.substring(start, end);
			if (tagName.equals("b"))
			{
				// Opening styles carry the font style bit to set, 1 for bold and 2 for italic.
				tag = new MarkupTag(tagName, position, 1);
			} else if (tagName.equals("i"))
			{
				tag = new MarkupTag(tagName, position, 2);
			} else if (tagName.equals("/b"))
			{
				// Closing styles carry an AND mask: -2 is ~1 and clears bold, -3 is ~2 and clears
				// italic.
				tag = new MarkupTag(tagName, position, -2);
			} else if (tagName.equals("/i"))
			{
				tag = new MarkupTag(tagName, position, -3);
			} else if (tagName.equals("img") || tagName.equals("url") || tagName.equals("/url"))
			{
				start = end + 1;
				tag = new MarkupTag(tagName, position, 0);
				if (start < tagText.length())
				{
					// Attributes are whitespace-separated key=value pairs; one with an empty key
					// or value is skipped.
					String[] pairs = StringUtil.split(tagText.substring(start), " \t\n\r", true);

					for (int k = 0; k < pairs.length; ++k)
					{
						String pair = pairs[k];
						int eq = pair.indexOf('=');
						if (eq > 0 && eq < pair.length() - 1)
						{
							tag.setAttribute(pair.substring(0, eq), pair.substring(eq + 1));
						}
					}
				}

				// Such a tag is rejected, so it stays in the text as written.
				if (tag.name.equals("img") && tag.getAttribute("id") == null)
				{
					tag = null;
				} else if (tag.name.equals("url") && tag.getAttribute("href") == null)
				{
					tag = null;
				}
			}
		}

		return tag;
	}

	/**
	 * Sums character and image widths from tagIndex without advancing it; style tags are not
	 * applied, so the range is measured in the current font.
	 */
	private int measureWidth(int from, int to)
	{
		int width = 0;
		MarkupTag tag = null;
		int pos = from;

		for (int tagPos = this.tagIndex; tagPos < this.tags.size(); ++tagPos)
		{
			tag = (MarkupTag) this.tags.elementAt(tagPos);
			if (tag.position >= pos && tag.position <= to)
			{
				if (pos < tag.position)
				{
					width += this.segmentWidth(this.chars, pos, tag.position - pos);
				}

				if (tag.name.equals("img"))
				{
					Image image = ChessCanvas.loadImage(tag.getAttribute("id"));
					if (image != null && image.getWidth() != -1)
					{
						width += image.getWidth();
					}
				}

				pos = tag.position;
			} else if (tag.position >= to)
			{
				break;
			}
		}

		if (pos < to)
		{
			width += this.segmentWidth(this.chars, pos, to - pos);
		}

		return width;
	}

	public int measureHeight(Font font, int width, int leftPad, int rightPad)
	{
		if (this.font != font && font != null)
		{
			this.setFont(font);
		}

		return this.layoutText(null, new Point(0, 0), width, leftPad, rightPad);
	}

	private void setFont(Font font)
	{
		this.font = font;
		this.updateFontMetrics();
	}

	/**
	 * Also resets lineHeight, undoing any increase an image made, which is why each line break
	 * calls it.
	 */
	private void updateFontMetrics()
	{
		if (this.font != null)
		{
			this.fontStyle = this.font.getStyle();
			this.spaceWidth = this.font.stringWidth(" ");
			this.lineHeight = this.font.getHeight();
		}

	}

	// Wraps the text to the given width, drawing it when graphics is non-null; returns the total height.
	public synchronized int layoutText(Graphics graphics, Point origin, int maxWidth, int leftPad, int rightPad)
	{
		// Works on a copy so the caller's origin is not moved.
		Point pos = new Point(origin.posX, origin.posY);
		this.startY = pos.posY;
		if (graphics != null)
		{
			this.savedColor = graphics.getColor();
			if (graphics.getFont() != this.font)
			{
				this.setFont(graphics.getFont());
			}
		}

		this.tagIndex = 0;
		this.underlined = false;
		int start = 0;
		int widestLine = 0;
		int availableWidth = maxWidth - leftPad - rightPad;
		this.remainingWidth = availableWidth;
		this.contentWidth = 0;
		pos.posX = origin.posX + leftPad;
		// Too narrow for a '#' plus a space, nothing is laid out and the result is one line's
		// height.
		if (availableWidth > this.font.charWidth('#') + this.spaceWidth)
		{
			while (start < this.chars.length)
			{
				int segmentEnd = start;

				char ch;
				for (ch = this.chars[segmentEnd]; segmentEnd < this.chars.length - 1 && !StringUtil.isControlChar(ch); ch = this.chars[++segmentEnd])
				{
					;
				}

				// The stopping character joins the segment unless it is a newline, which is
				// handled after drawing.
				if (segmentEnd < this.chars.length && ch != '\n')
				{
					++segmentEnd;
				}

				int columnOffset = segmentEnd > start ? this.measureWidth(start, segmentEnd) : 0;
				if (columnOffset > this.remainingWidth)
				{
					this.contentWidth = maxWidth;
					if (columnOffset > availableWidth)
					{
						// A segment wider than a whole line is cut: each time the prefix
						// overflows, all but its last character is drawn and a new line starts.
						for (int splitEnd = start + 1; splitEnd <= segmentEnd; ++splitEnd)
						{
							if (this.measureWidth(start, splitEnd) > this.remainingWidth)
							{
								if (start < splitEnd)
								{
									this.drawRange(start, splitEnd - 1, graphics, pos);
									start = splitEnd - 1;
									pos.posY += this.lineHeight;
									this.updateFontMetrics();
									pos.posX = origin.posX + leftPad;
									this.remainingWidth = availableWidth;
									this.updateFontMetrics();
								} else
								{
									if (this.remainingWidth == availableWidth)
									{
										break;
									}

									this.remainingWidth = availableWidth;
								}
							}
						}

						if (start < segmentEnd)
						{
							this.drawRange(start, segmentEnd, graphics, pos);
						}
					} else
					{
						// A segment that fits a fresh line moves down one line and is drawn there.
						pos.posY += this.lineHeight;
						this.updateFontMetrics();
						pos.posX = origin.posX + leftPad;
						this.drawRange(start, segmentEnd, graphics, pos);
						this.remainingWidth = availableWidth - columnOffset;
					}
				} else if (columnOffset >= 0)
				{
					this.drawRange(start, segmentEnd, graphics, pos);
				}

				if (ch == '\n')
				{
					widestLine = Math.max(widestLine, availableWidth - this.remainingWidth);
					this.remainingWidth = availableWidth;
					pos.posX = origin.posX + leftPad;
					pos.posY += this.lineHeight;
					this.updateFontMetrics();
					++segmentEnd;
				}

				start = segmentEnd;
			}

			// Applies tags left after the last character, such as a closing url at the very end.
			for (int tagPos = this.tagIndex; tagPos < this.tags.size(); ++tagPos)
			{
				this.drawRange(start, this.chars.length, graphics, pos);
			}
		}

		if (this.contentWidth != maxWidth)
		{
			this.contentWidth = Math.max(widestLine, availableWidth - this.remainingWidth);
		}

		// Three 16-pixel lines end with posY 32 below startY, giving 32 + 16 = 48.
		this.contentHeight = pos.posY + this.lineHeight - this.startY;
		return this.contentHeight;
	}

	private void drawSegment(Graphics graphics, int from, int to, Point pos)
	{
		if (graphics != null)
		{
			graphics.drawChars(this.chars, from, to - from, pos.posX, pos.posY, 0);
		}

		// Position and free width advance even without graphics, so measuring and drawing wrap
		// alike.
		int width = this.segmentWidth(this.chars, from, to - from);
		if (this.underlined && graphics != null)
		{
			// Links are underlined one pixel below the baseline, and each drawn piece is recorded
			// on the tag as a hit rectangle.
			graphics.drawLine(pos.posX, pos.posY + this.font.getBaselinePosition() + 1, pos.posX + width, pos.posY + this.font.getBaselinePosition() + 1);
			this.activeLink.addRectangle(pos.posX, pos.posY, width, this.font.getBaselinePosition() + 1);
		}

		pos.posX += width;
		this.remainingWidth -= width;
	}

	private void drawRange(int from, int to, Graphics graphics, Point pos)
	{
		MarkupTag tag = null;
		int cursor = from;

		int tagPos;
		for (tagPos = this.tagIndex; tagPos < this.tags.size(); ++tagPos)
		{
			tag = (MarkupTag) this.tags.elementAt(tagPos);
			// Applies in order each tag between the cursor and to; the first tag outside stops the
			// walk, and tagIndex keeps that place.
			if (tag.position < cursor || tag.position > to)
			{
				break;
			}

			if (cursor < tag.position)
			{
				this.drawSegment(graphics, cursor, tag.position, pos);
			}

			if (tag.name.equals("img"))
			{
				Image image = ChessCanvas.loadImage(tag.getAttribute("id"));
				if (image != null && image.getWidth() != -1)
				{
					if (graphics != null)
					{
						graphics.drawImage(image, pos.posX, pos.posY, 20);
					}

					if (this.underlined)
					{
						this.activeLink.addRectangle(pos.posX, pos.posY, image.getWidth(), image.getHeight());
					}

					pos.posX += image.getWidth();
					this.remainingWidth -= image.getWidth();
					// A tall image raises the line height until the next line break.
					this.lineHeight = Math.max(this.lineHeight, image.getHeight());
				}
			} else if (tag.name.equals("url"))
			{
				this.activeLink = tag;
				this.activeLink.clearRectangles();
				this.underlined = true;
				if (graphics != null)
				{
					graphics.setColor(1118719);
				}
			} else if (tag.name.equals("/url"))
			{
				this.activeLink = null;
				this.underlined = false;
				if (graphics != null)
				{
					graphics.setColor(this.savedColor);
				}
			} else
			{
				// Positive styles OR a bit in and masks AND it out: bold (1) followed by a closing
				// b (-2) returns to 0.
				this.fontStyle = tag.style >= 0 ? this.fontStyle | tag.style : this.fontStyle & tag.style;
				if (graphics != null)
				{
					// A new font is derived only when drawing; the measuring pass keeps its font.
					this.font = deriveFont(graphics.getFont(), this.fontStyle);
					graphics.setFont(this.font);
				}
			}

			cursor = tag.position;
		}

		this.tagIndex = tagPos;
		if (cursor < to)
		{
			this.drawSegment(graphics, cursor, to, pos);
		}

	}

	static Font deriveFont(Font baseFont, int style)
	{
		// Fonts are cached by face, style and size.
		String fontKey = baseFont.getFace() + "#" + style + "#" + baseFont.getSize();
		Font font = (Font) fontCache.get(fontKey);
		if (font == null)
		{
			font = Font.getFont(baseFont.getFace(), style, baseFont.getSize());
			fontCache.put(fontKey, font);
		}

		return font;
	}

	int segmentWidth(char[] buf, int from, int length)
	{
		return this.font.charsWidth(buf, from, length);
	}
}
