/*
 * Holds a record as an int type plus an ordered list of string values, written as "type|v1|v2" and
 * read back from a DataRecord's text. Integers are stored as decimal strings and parsed again on
 * read, and a value can itself hold tab-separated fields.
 */
package unnamed;

import java.util.Vector;

public class PackedRecord {
   public int type;
   private Vector values = new Vector();

   public PackedRecord(int type) {
      this.type = type;
   }

   // Writes the type followed by all values, separated by '|'.
   public String serialize() {
      StringBuffer out = new StringBuffer();
      out.append(this.type);
      if (this.values.size() > 0) {
         out.append("|").append(this.values.elementAt(0));

         for(int i = 1; i < this.values.size(); ++i) {
            out.append("|").append(this.values.elementAt(i));
         }
      }

      return out.toString();
   }

   public void addInt(int value) {
      this.values.addElement(String.valueOf(value));
   }

   public void addString(String str) {
      // A null string is stored as the empty string, so the field count is kept.
      this.values.addElement(str == null ? "" : str);
   }

   public int size() {
      return this.values.size();
   }

   public static PackedRecord deserialize(DataRecord record) {
      PackedRecord packed = new PackedRecord(0);
      String[] values = StringUtil.split(record.getText(), "|", false);
      // The first field must be a decimal type number, or parseInt throws NumberFormatException;
      // the remaining fields become the values.
      packed.type = Integer.parseInt(values[0]);

      for(int i = 1; i < values.length; ++i) {
         packed.addString(values[i]);
      }

      return packed;
   }

   public String getString(int index) {
      return (String)this.values.elementAt(index);
   }

   public int getInt(int index) {
      return Integer.parseInt(this.getString(index));
   }

   public String[] getFields(int index) {
      return StringUtil.split(this.getString(index), "\t", false);
   }
}
