/*
 * Loads a table of strings from a stream, one key and value per line, and returns them by string
 * or int key. Placeholders {0} to {9} in a value are replaced by the given arguments. A missing
 * key gives the empty string. Entries are kept in the inner map, not in the inherited Hashtable.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class ResourceTable extends Hashtable {
   private Hashtable map;

   // Reads one key/value entry per line; carriage returns are ignored.
   public ResourceTable(InputStream input) throws IOException {
      this.map = new Hashtable();
      StringBuffer text = new StringBuffer();
      // Characters are read with the platform default encoding.
      InputStreamReader r = new InputStreamReader(input);

      int cur;
      // An entry is stored only when its newline is reached, so a final line without one is not
      // added.
      for(cur = r.read(); cur != -1; cur = r.read()) {
         if (cur != '\r') {
            if (cur == '\n') {
               String[] kv = StringUtil.splitKeyValue(text.toString());
               text.setLength(0);
               // Lines that yield a null key or value are skipped.
               if (kv[0] != null && kv[1] != null) {
                  this.putString(kv[0], kv[1]);
               }
            } else {
               text.append((char)cur);
            }
         }
      }

      r.close();
   }

   public String getString(String key) {
      return this.getString(key, (Object)null);
   }

   public String getString(int key, Object args) {
      return this.getString(String.valueOf(key), args);
   }

   public String getString(String key, Object args) {
      String s = (String)this.map.get(key);
      // A single String becomes argument {0}, and an array is used as is; any other argument type
      // is ignored. "{0} vs {1}" with {"a", "b"} gives "a vs b".
      if (s != null && args != null) {
         if (args instanceof String) {
            s = this.format(s, new Object[]{args});
         } else if (args.getClass().isArray()) {
            s = this.format(s, (Object[])((Object[])args));
         }
      }

      return s == null ? "" : s;
   }

   // Substitutes the placeholders {0} to {9} with the given arguments.
   private String format(String line, Object[] objs) {
      for(int i = 0; i < 10; ++i) {
         String tok = new StringBuffer().append('{').append(i).append('}').toString();
         // Only {0} to {9} are replaced. A placeholder with no matching argument is left as it is,
         // and extra arguments are ignored.
         if (line.indexOf(tok) != -1 && objs.length > i) {
            line = StringUtil.replaceAll(line, tok, objs[i].toString());
         }
      }

      return line;
   }

   public void putString(String key, String value) {
      this.map.put(key, value);
   }

   public String getString(int key) {
      return this.getString(String.valueOf(key));
   }
}
