/*
 * Element node with a required name, optional text, string attributes and child elements; the
 * attribute table and the child list are created on first use. requireAttribute and
 * getIntAttribute build on getAttribute: a missing key throws RuntimeException and a non-numeric
 * value throws NumberFormatException.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class XmlElement
{
        private Hashtable attributes;
        private String text;
        private Vector children;
        private String name;

        public XmlElement(String name)
        {
            // A null or empty name is rejected, so getName never returns null or an empty string.
            if (name == null || name.equals(""))
            {
                throw new IllegalArgumentException("name null/empty");
            }
            else
            {
                this.name = name;
                return;
            }
        }

        public String getName()
        {
            return name;
        }

        public String getText()
        {
            return text;
        }


        public String getAttribute(String key)
        {
            return (String)(attributes == null ? null : attributes.get(key));
        }

        public String requireAttribute(String key)
        {
            String value = getAttribute(key);
            if (value == null)
            {
                throw new RuntimeException("Missing attribute: " + key);
            }
            else
            {
                return value;
            }
        }

        public int getIntAttribute(String key)
        {
            // For example, an attribute "12" gives 12, while "1.5" throws NumberFormatException.
            return Integer.parseInt(requireAttribute(key));
        }

        public void setAttribute(String key, String value)
        {
            // Empty keys and values are refused, so a null from getAttribute means the key was
            // never set.
            if (key == null || key.equals("") || value == null || value.equals(""))
            {
                throw new NullPointerException("Attribute name/value must be non-empty");
            }
            if (attributes == null)
            {
                attributes = new Hashtable();
            }
            attributes.put(key, value);
        }

        public void setText(String txt)
        {
            text = txt;
        }

        public void addChild(XmlElement e)
        {
            if (children == null)
            {
                children = new Vector();
            }
            children.addElement(e);
        }
}
