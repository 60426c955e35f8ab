package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes raw bytes or a string to an output stream.
 */
public interface Encoder
{

    public abstract int writeBytes(byte array[], int start, int len, OutputStream out)
            throws IOException;

    public abstract int writeString(String data, OutputStream out)
            throws IOException;

}
