package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class StringUtil {

   /**
    * Encodes a string into URI encoding. Characters above 0xFF are
    * written as "%uXXXX".
    *
    * @param data The data in plain form.
    * @return The encoded form.
    */
   public static String urlEncode(String data) {
      if (data == null) {
         return null;
      }

      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < data.length(); i++) {
         char ch = data.charAt(i);

         if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
             (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' ||
             ch == '*') {
            buffer.append(ch);
         } else if (ch == ' ') {
            buffer.append('+');
         } else {
            buffer.append('%');
            if (ch <= '\u000F') {
               // If it fits into one hex digit
               buffer.append('0');
            } else if (ch > '\u00FF') {
               buffer.append('u');
               if (ch <= '\u0FFF') {
                  // If it fits into three hex digits
                  buffer.append('0');
               }
            }
            buffer.append(Integer.toHexString((int)ch).toUpperCase());
         }
      }
      return buffer.toString();
   }

   /**
    * Decodes an application/x-www-form-urlencoded string using a specific
    * encoding scheme.
    * <p>
    * The only special characters are the "%" and "+", and "%" is only
    * special when it starts an "%XX" sequence (where XX is a hex value).
    *
    * @param s The string to decode.
    * @param encoding The name of a supported character encoding.
    * @return The newly decoded String
    */
   public static String urlDecode(String s, String encoding) throws UnsupportedEncodingException {
      String str = s.replace('+', ' ');
      int startPos = 0;
      int endPos;
      byte[] bytes = null;
      int end = str.length();
      StringBuffer result = new StringBuffer(end);

      while ((endPos = str.indexOf('%', startPos)) >= 0) {
         result.append(str.substring(startPos, endPos));

         startPos = endPos;

         // Find the end of the run of "%XX" sequences
         while ((endPos + 2 < end) && str.charAt(endPos) == '%') {
            endPos = endPos + 3;
         }

         if ( (bytes == null) || (bytes.length < ( (endPos - startPos) / 3))) {
            bytes = new byte[ (endPos - startPos) / 3];
         }

         int byteIndex = 0;
         try {
            while (startPos < endPos) {
               bytes[byteIndex] = (byte) Integer.parseInt(str.substring(startPos + 1,
                   startPos + 3), 16);

               startPos += 3;
               byteIndex ++;
            }
         } catch(NumberFormatException e) {

         }

         result.append(new String(bytes, 0, byteIndex, encoding));

         // A "%" that does not start a valid sequence is kept as it is
         if (startPos < end && s.charAt(startPos) == '%') {
            result.append('%');
            startPos++;
         }
      }

      if (startPos < str.length()) {
         result.append(str.substring(startPos));
      }
      return result.toString();
   }

   /**
    * Splits a string into parts, using a set of delimeters.
    *
    * @param source The String to break up.
    * @param delimeters All characters which delimit the atoms.
    * @param returnDelimeters If <i>true</i> then empty parts are skipped,
    *    otherwise they are returned as empty strings.
    */
   public static String[] split(String source, String delimeters,
                                boolean returnDelimeters) {
      Vector vector = new Vector();
      int start = 0;

      for (int i = 0; i < source.length(); i++) {
         if (delimeters.indexOf(source.charAt(i)) != -1) {
            if (i > start) {
               vector.addElement(source.substring(start, i));
            } else if (!returnDelimeters) {
               vector.addElement("");
            }
            start = i + 1;
         }
      }

      if (start < source.length()) {
         vector.addElement(source.substring(start));
      } else if (!returnDelimeters) {
         vector.addElement("");
      }

      String[] result = new String[vector.size()];
      vector.copyInto(result);
      return result;
   }

   /**
    * Splits a string into key and value. This is done at the first
    * "=" character.
    *
    * @param source The String to analyze.
    * @return The resulting string array, always of two elements.
    */
   public static String[] splitKeyValue(String source) {
      String[] result = new String[2];
      int index = source.indexOf('=');

      if (index > 0) {
         result[0] = source.substring(0, index);

         if (index < source.length() - 1) {
            result[1] = source.substring(index + 1);
         }
      }
      return result;
   }
   
   
   public static String replaceAll(String source, String find, String replace) {
     StringBuffer sb = new StringBuffer();
     int from = 0, index = 0;

     for (int i = 0; index != -1; i++) {
       index = source.indexOf(find, from);
       if (index >= from) {
         sb.append(source.substring(from, index));
         sb.append(replace);
         from = index + find.length();
       }
     }
     if (from < source.length()) {
       sb.append(source.substring(from));
     }
     return sb.toString();
   }
   
    /**
     * Checks if a specified character could be a control (or whitespace) character
     */
    public static boolean isControlChar(char ch) {
        return (ch <= 32) || (ch == 127);
    }

    /**
     * Finds a certain substring and returns the text that follows.
     * Example: substringAfter("<a href=/nexus_prime.html>",
     *     "href=") will return "/nexus_prime.html>"
     */
    public static String substringAfter(String src, String search) {
        int index = src.indexOf(search);
        return (index == -1) ? null : src.substring(index + search.length());
    }

}
