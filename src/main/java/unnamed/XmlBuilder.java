/*
 * Builds XML text in one buffer as tags are written. Start tags push their name on openTags and
 * closeElement pops the latest to write its end tag, so elements close in reverse order of
 * opening.
 */
package unnamed;

import java.util.Vector;

public class XmlBuilder
{
	private final StringBuffer buffer = new StringBuffer();
	private final Vector openTags = new Vector();

	public void writeElement(String name, String[] attributeNames, String[] attributeValues, String content)
	{
		this.writeStartTag(name, attributeNames, attributeValues);
		// Content is appended as given, without escaping.
		this.buffer.append(content);
		this.closeElement();
	}

	public void writeEmptyElement(String name, String[] attributeNames, String[] attributeValues)
	{
		if (name != null && !name.trim().equals(""))
		{
			this.buffer.append("<");
			this.buffer.append(name);
			int i;
			if (attributeNames != null && attributeValues != null)
			{
				for (i = 0; i < attributeNames.length && i < attributeValues.length; ++i)
				{
					// Here an attribute needs a non-empty name, and an empty value still writes
					// name="".
					if (attributeNames[i] != null && !attributeNames[i].equals(""))
					{
						this.buffer.append(" ");
						this.buffer.append(attributeNames[i]);
						this.buffer.append("=\"");
						if (attributeValues[i] != null && !attributeValues[i].equals(""))
						{
							this.escapeText(attributeValues[i]);
						}

						this.buffer.append("\"");
					}
				}
			}

			this.buffer.append("/>");
		} else
		{
			throw new IllegalArgumentException("Invalid name");
		}
	}

	public void closeElement()
	{
		// With no element open, lastElement throws.
		String name = (String) this.openTags.lastElement();
		this.openTags.removeElementAt(this.openTags.size() - 1);
		this.writeEndTag(name);
	}

	public void writeEndTag(String name)
	{
		if (name != null && !name.equals(""))
		{
			this.buffer.append("</");
			this.buffer.append(name);
			this.buffer.append(">");
		} else
		{
			throw new IllegalArgumentException("Invalid name");
		}
	}

	private void escapeText(String text)
	{
		for (int i = 0; i < text.length(); ++i)
		{
			char ch = text.charAt(i);
			// Escapes the five XML special characters: a<b&c becomes a&lt;b&amp;c.
			if (ch == 38)
			{
				this.buffer.append("&amp;");
			} else if (ch == 60)
			{
				this.buffer.append("&lt;");
			} else if (ch == 62)
			{
				this.buffer.append("&gt;");
			} else if (ch == 34)
			{
				this.buffer.append("&quot;");
			} else if (ch == 39)
			{
				this.buffer.append("&apos;");
			} else
			{
				this.buffer.append(ch);
			}
		}
	}

	public void writeStartTag(String name, String[] attributeNames, String[] attributeValues)
	{
		if (name != null && !name.equals(""))
		{
			this.buffer.append("<");
			this.buffer.append(name);
			if (attributeNames != null && attributeValues != null)
			{
				for (int i = 0; i < attributeNames.length && i < attributeValues.length; ++i)
				{
					// Start tags drop any attribute whose value is null or empty.
					if (attributeValues[i] != null && !attributeValues[i].equals(""))
					{
						this.buffer.append(" ");
						this.buffer.append(attributeNames[i]);
						this.buffer.append("=\"");
						if (attributeValues[i] != null && !attributeValues[i].equals(""))
						{
							this.escapeText(attributeValues[i]);
						}

						this.buffer.append("\"");
					}
				}
			}

			this.buffer.append(">");
			this.openTags.addElement(name);
		} else
		{
			throw new IllegalArgumentException("Invalid name");
		}
	}

	public String toString()
	{
		return this.buffer.toString();
	}

	public void reset()
	{
		this.buffer.setLength(0);
	}

}
