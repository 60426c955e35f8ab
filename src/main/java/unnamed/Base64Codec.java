/*
 * Encodes bytes to Base64 text and decodes it back, writing to an OutputStream. encode turns each
 * 3-byte group into four alphabet characters and pads a final 1- or 2-byte group with '='. decode
 * drops trailing whitespace and decodes every quad before the last four characters, skipping
 * whitespace between them. It then passes those last four to decodeQuad, which handles padding.
 * Both directions share ALPHABET and the decodeTable the constructor builds from it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec implements StreamCodec {
    
    final protected byte[] ALPHABET = {
            (byte) 'A' , (byte) 'B' , (byte) 'C' , (byte) 'D' ,
            (byte) 'E' , (byte) 'F' , (byte) 'G' , (byte) 'H' ,
            (byte) 'I' , (byte) 'J' , (byte) 'K' , (byte) 'L' ,
            (byte) 'M' , (byte) 'N' , (byte) 'O' , (byte) 'P' ,
            (byte) 'Q' , (byte) 'R' , (byte) 'S' , (byte) 'T' ,
            (byte) 'U' , (byte) 'V' , (byte) 'W' , (byte) 'X' ,
            (byte) 'Y' , (byte) 'Z' ,
            (byte) 'a' , (byte) 'b' , (byte) 'c' , (byte) 'd' ,
            (byte) 'e' , (byte) 'f' , (byte) 'g' , (byte) 'h' ,
            (byte) 'i' , (byte) 'j' , (byte) 'k' , (byte) 'l' ,
            (byte) 'm' , (byte) 'n' , (byte) 'o' , (byte) 'p' ,
            (byte) 'q' , (byte) 'r' , (byte) 's' , (byte) 't' ,
            (byte) 'u' , (byte) 'v' , (byte) 'w' , (byte) 'x' ,
            (byte) 'y' , (byte) 'z' ,
            (byte) '0' , (byte) '1' , (byte) '2' , (byte) '3' ,
            (byte) '4' , (byte) '5' , (byte) '6' , (byte) '7' ,
            (byte) '8' , (byte) '9' ,
            (byte) '+' , (byte) '/' };
    
    protected byte PAD = (byte) '=';
    /**
     * Indexed by character code. Characters outside ALPHABET, including '=', read as 0, and a code
     * of 128 or more is outside the table and makes the lookup throw.
     */
    protected final byte [] decodeTable = new byte[128];
    
    protected void initDecodeTable() {
        for (int i = 0; i < ALPHABET.length; i++)
            decodeTable[ALPHABET[i]] = (byte) i;
    }
    
    public Base64Codec() {
        initDecodeTable();
    }
    
    /**
     * Worked example: "Ma" (77, 97) has len 2, giving modulus 2 and limit 0, so only case 2 runs:
     * 77>>>2 = 19 'T', ((77<<4)|(97>>>4))&63 = 22 'W', (97<<2)&63 = 4 'E', then '=', giving
     * "TWE=".
     */
    public int encode(byte[] data, int off, int len, OutputStream out) throws IOException {
        int modulus = len % 3;
        int limit =  len - modulus;
        
        for (int i = off; i < off + limit; i += 3) {
            int b1 = data[i] & 0xff;
            int b2 = data[i+1] & 0xff;
            int b3 = data[i+2] & 0xff;
            
            // Masking with octal 077 (63) keeps six bits and drops the higher bits that the left
            // shifts carry over.
            out.write( ALPHABET[ (b1 >>> 2) & 077  ]  );
            out.write( ALPHABET[  ( b1 << 4 | b2 >>> 4) & 077 ]  );
            out.write( ALPHABET[  (b2 << 2 | b3 >>> 6) & 077  ]  );
            out.write( ALPHABET[ b3 & 077  ] );
        }
        
        switch (modulus) {
        case 1:
            int b1 = data[off+limit]&0xff;
            int b2 = (b1 >>> 2) & 077;
            int b3 = (b1 << 4) &  077;
            
            out.write( ALPHABET[ b2  ]  );
            out.write( ALPHABET[ b3  ]  );
            out.write(PAD);
            out.write(PAD);
            break;
            
        case 2:
            b1 = (data[off+limit]&0xff);
            b2 = (data[off+limit+1]&0xff);
            b3 =  (b1 >>> 2) & 077;
            int b4 = ((b1 << 4) | (b2 >>> 4))  & 077;
            int  b5 = ( b2 << 2) & 077;
            
            out.write(  ALPHABET[ b3  ]  );
            out.write(  ALPHABET[ b4  ]  );
            out.write(  ALPHABET[ b5  ]  );
            out.write(PAD);
            break;
        }
        
        // Characters written: 4 per full group plus 4 for a padded tail; e.g. len 5 gives 4 + 4 =
        // 8.
        return (limit / 3) * 4 + (modulus ==0?0:4);
        
    }
    
    private boolean isWhitespace(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }
    
    
    
    /**
     * The string needs at least four characters once trailing whitespace is removed, since the
     * last quad is read at end-4 without a check. Whitespace within that last quad is not skipped.
     */
    public int decode(String str, OutputStream out) throws IOException {
        
        // remove trailing whitespace
        int end = str.length();
        while (end > 0 && isWhitespace(str.charAt(end-1))) end--;
        
        int total = 0;
        for (int i = 0, pos = skipWhitespace(str, i, end - 4); pos < end - 4;
        pos = skipWhitespace(str, i, end - 4) ) {
            char c1 = str.charAt(pos++);
            pos = skipWhitespace(str, pos, end - 4);
            char c2 = str.charAt(pos++);
            pos = skipWhitespace(str, pos, end - 4);
            char c3 = str.charAt(pos++);
            pos = skipWhitespace(str, pos, end - 4);
            char c4 = str.charAt(pos++);
            
            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            byte b4 = decodeTable[c4];
            
            i = pos;
            
            // The decoded values are 0 to 63; write keeps only the low 8 bits, which discards what
            // the shifts push above a byte.
            out.write(b1 << 2 | b2 >> 4);
            out.write(b2 << 4 | b3 >> 2);
            out.write(b3 << 6 | b4);
            total+=3;
        }
        
        // the last block may carry padding
        int decoded =  decodeQuad(out, str.charAt(end-4), str.charAt(end-3), str.charAt(end-2),
                str.charAt(end-1));
        return total + decoded;
    }
    
    /**
     * c3 is tested first, so "xx==" yields one byte and "xxx=" two. E.g. "TWE=" writes 19<<2|22>>4
     * = 77 and (22<<4|4>>2) & 0xff = 97, returning 2.
     */
    private int decodeQuad(OutputStream out, char c1, char c2, char c3, char c4) throws IOException {
        byte b1,b2,b3,b4;
        
        if (c3 == PAD) {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            out.write(b1<< 2 | b2 >> 4);
            return 1;
        } else if (c4 == PAD) {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            out.write(b1<< 2 | b2 >> 4);
            out.write(b2<<4 | b3 >> 2);
            return 2;
        } else {
            
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            b4 = decodeTable[c4];
            out.write(b1 << 2 | b2 >> 4);
            out.write(b2 << 4 | b3 >> 2);
            out.write(b3 << 6 | b4);
            return 3;
        }
    }
    
    private int skipWhitespace(String str, int pos, int end) {
        while (pos < end && isWhitespace(str.charAt(pos))) {
            pos++;
        }
        return pos;
    }
    
}
