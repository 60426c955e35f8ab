/*
 * Accepts records whose first byte equals the type, comparing it as a signed byte; null or empty
 * records are rejected.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

public class TypeRecordFilter implements RecordFilter {
   private int type;

   public TypeRecordFilter(int type) {
      this.type = type;
   }

   public boolean matches(byte[] candidate) {
      return candidate != null && candidate.length > 0 && this.type == candidate[0];
   }
}
