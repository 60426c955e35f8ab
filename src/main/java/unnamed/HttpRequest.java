/*
 * Performs one blocking HTTP exchange through the MIDP Connector. send encodes params as a form
 * body, opens the connection and writes the body if there is one. It then reads the status and the
 * whole response into memory for getResponseCode and getResponseBody. Failures reach the caller of
 * send unchanged, and the connection is closed either way.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest {
    private String url;
    private String method = "GET";
    private int responseCode;
    private byte[] responseBody;
    private Hashtable params = new Hashtable();
    
    public HttpRequest(String url) {
        this.url = url;
    }
    
    public void send() {
        HttpConnection connection = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        try {
			StringBuffer urlparams = new StringBuffer();
			
			// Pairs are joined with & in Hashtable key order, and each value is URL-encoded.
			for(Enumeration en=params.keys(); en.hasMoreElements(); ) {
				String key = (String)en.nextElement();
				String val = (String)params.get(key);

				if(urlparams.length() > 0) urlparams.append("&");
				
				urlparams.append(key).append("=");
				urlparams.append(StringUtil.urlEncode(val));
			}
			
			// Without parameters there is no body, and the connection is opened read-only so no
			// output stream is used.
			byte[] body = (urlparams.length() > 0)? urlparams.toString().getBytes() : null;
            connection = (HttpConnection)Connector.open(url, body == null? Connector.READ : Connector.READ_WRITE, true);
 
            // HttpConnection accepts the method and headers only before it connects, which opening
            // the output stream or calling getResponseCode can trigger, so they are set first.
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "close");
			
			if(body != null) {
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));
				dos = connection.openDataOutputStream();
				dos.write(body);
				dos.close();
			}
            
            responseCode = connection.getResponseCode();
            
			dis = connection.openDataInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// Reads one byte at a time until end of stream, keeping the whole body in memory.
			for(int chr = dis.read(); chr != -1; chr = dis.read()) {
				baos.write(chr);
			}
			
			responseBody = baos.toByteArray();
        } catch(Throwable e){
            throw sneakyThrow(e);
        } finally {
            // also on a failure on the way, the streams and the connection are released
            try {
                if (dis != null) dis.close();
                if (connection != null) connection.close();
                if (dos != null) dos.close();
            } catch (Exception e) {
            }
        }
    }
    
    public byte[] getResponseBody() {
        return responseBody;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
	
    public void setMethod(String method) {
        this.method = method;
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
