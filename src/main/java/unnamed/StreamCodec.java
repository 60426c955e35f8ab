package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes bytes, or decodes a string, into an output stream.
 */
public interface StreamCodec
{

    public abstract int encode(byte array[], int start, int len, OutputStream out)
            throws IOException;

    public abstract int decode(String data, OutputStream out)
            throws IOException;

}
