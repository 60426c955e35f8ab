/*
 * Holds a record of one of two kinds: a value record with ordered string fields, a version and a
 * name, or a group with a label and optional text. parseValues fills the fields from the joined
 * form and unescapes each one. write emits the reverse through an XmlBuilder, escaping each field
 * so that '|' and '%' inside a field survive the round trip.
 */
package unnamed;

import java.util.Vector;

/**
 * A record consists of zero or more values,
 * separated by '|' character when serialized.
 * 
 * A record may also be a group with a label.
 */
public class DataRecord {
	/**
	 * Attribute names paired by position with the values write passes: c carries the version and s
	 * the name of a value record, and m carries a group's label.
	 */
	private static final String[] valueTags = new String[] {"c", "s"};
	private static final String[] groupTags = new String[] {"m"};
	private static final int TYPE_VALUE = 1;
	private static final int TYPE_GROUP = 2;

	private int kind;

	public int version;

	private Vector values = new Vector();
	public String name; // name of value record, NULL if group

	private int index;
	private String label;
	private String text;
	
	protected DataRecord(int kind, int version) {
		this.kind = kind;
		this.version = version;
	}
	
	public boolean isValue() {
		return kind == TYPE_VALUE;
	}

	public int valueCount() {
		return values.size();
	}
	
	public String getValue(int index) {
		return (String)values.elementAt(index);
	}
	
	
	// parameters with tab separator
	public String[] splitValue(int index) {
		return StringUtil.split(getValue(index), "\t", false);
	}
	
	public void addValue(String value) {
		// Null is stored as an empty string, so getValue never yields null.
		values.addElement(value == null ? "" : value);
	}

	public void addIntValue(int intValue) {
		values.addElement(String.valueOf(intValue));
	}

	/**
	 * Splits on '|' and unescapes each field; groups ignore the input. "a||b" gives "a", "", "b".
	 * A trailing '|' adds an empty field ("a|" gives "a", ""), and "" adds nothing.
	 */
	public void parseValues(String str) {
		if (kind==TYPE_VALUE) {
			int len = str.length();
			int start = 0;
			int p = 0;
			for (;p<len;p++) {
				if (str.charAt(p)=='|') {
					if (start==p) {
						addValue("");
					} else {
						addValue(DataRecord.unescape(str.substring(start, p)));
					}
					start = p+1;
				}
			}
			// start > 0 means a '|' was seen, which is what adds the trailing empty field; input
			// with no '|' at all becomes a single field.
			if (start<p || start>0) {
				addValue(DataRecord.unescape(str.substring(start, p)));
			}
		}
	}

  public void setText(String str) {
    text = str;
  }
  
	public int getIntValue(int index, int defaultValue) {
		int value = defaultValue;
		try {
			// Any failure, whether an index past the end or a non-numeric field, yields
			// defaultValue; for example, "12x" with default 0 returns 0.
			value = Integer.parseInt(getValue(index));
		} catch (Exception e) {}
		return value;
	}
	
	public void write(XmlBuilder xb) {
		if (kind==TYPE_VALUE) {
			StringBuffer about = new StringBuffer();
			// flatten
			int count = values.size();
			// Fields become the element text, so fields a|b and c give a%7Cb|c; a record with no
			// fields writes an empty element.
			if (count>0) {
				about.append(escape(getValue(0)));
				for (int i=1;i<count;i++) {
					about.append('|');
					about.append(escape(getValue(i)));
				}
				xb.writeElement("v", valueTags, new String[] {String.valueOf(version), name}, about.toString());
			} else {
				xb.writeEmptyElement("v", valueTags, new String[] {String.valueOf(version), name});
			}
		} else if (kind==TYPE_GROUP) {
			if (text!=null) {
				xb.writeElement("g", groupTags, new String[] {label}, text);
			} else {
				xb.writeEmptyElement("g", groupTags, new String[] {label});
			}
		}
	}
	
	// escape record fields
	// | => %7C
	// % => %25
	protected static String escape(String str) {
    boolean escape = false;
    // A first pass looks for '|' or '%', so strings without them are returned without building a
    // new one.
    for (int i=0;i<str.length();i++) {
      char c = str.charAt(i);
      if (c=='|' || c=='%') {
        escape = true;
        break;
      }
    }
		if (escape) {
      StringBuffer result = new StringBuffer();
      for (int i=0;i<str.length();i++) {
        char c = str.charAt(i);
        switch (c) {
          case '|':result.append("%7C");break;
          case '%':result.append("%25");break;
          default: result.append(c);break;
        }
      }
      str = result.toString(); 
    }
		return str;
	}

	// return to unescaped
	protected static String unescape(String str) {
		StringBuffer result = new StringBuffer();

		for (int i=0;i<str.length();i++) {
			char c = str.charAt(i);
			// Each '%' consumes the next two characters as hex digits, so "%7C" becomes '|'; a '%'
			// with fewer than two characters after it makes charAt throw, and non-hex digits make
			// parseInt throw.
			if (c=='%') {
				StringBuffer param = new StringBuffer();
				param.append(str.charAt(++i));
				param.append(str.charAt(++i));
				result.append((char)Integer.parseInt(param.toString(), 16));
			} else {
				result.append(str.charAt(i));
			}
		}
		return result.toString();
	}
  
	public static DataRecord createValue(int version) {
		 return new DataRecord(TYPE_VALUE, version);
	}
	
  public static DataRecord createNamedValue(int version, String name) {
    DataRecord record = new DataRecord(TYPE_VALUE, version);
    record.name = name;
    return record;
  }  

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public String getText() {
		return text;
	}

	public boolean isGroup() {
		return kind == TYPE_GROUP;
	}

	public static DataRecord createGroup(String label) {
		// Groups always carry version 0 and no name.
		DataRecord group = new DataRecord(TYPE_GROUP, 0);
		group.setLabel(label);
		return group;
	}
	public String getLabel() {
		return label;
	}
}
