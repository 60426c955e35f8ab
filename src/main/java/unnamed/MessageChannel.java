package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

class MessageChannel implements Runnable {

   private int failureCount;
   private javax.microedition.io.SocketConnection socket;
   private InputStream inputStream;
   private OutputStream outputStream;
   private boolean httpMode;
   private boolean closed;
   private Thread worker;
   private String sessionId;
   private String url;
   private Vector pendingMessages;
   private XmlBuilder textBuffer = new XmlBuilder();
   private TreeParser parser = new TreeParser();
   private GameSession listener;
    
   MessageChannel(GameSession gameSession, String host, int port) throws IOException {
      socket = (javax.microedition.io.SocketConnection) Connector.open("socket://" + host + ":" + port);
      inputStream = socket.openInputStream();
      outputStream = socket.openOutputStream();
      this.listener = gameSession;
   }

   MessageChannel(GameSession gameSession, String url) throws IOException {
      javax.microedition.io.HttpConnection connection =
         (javax.microedition.io.HttpConnection) Connector.open(url, Connector.READ);
      int responseCode = connection.getResponseCode();
      connection.openInputStream().close();
      connection.close();
      if (responseCode != 200) {
         throw new IOException("Invalid response code: " + responseCode);
      }

      this.listener = gameSession;
      this.httpMode = true;
      this.url = url;
      pendingMessages = new Vector();
   }

   private void handleResponse(String text) {
      DataRecord message = null;

      try {
         XmlElement node = parser.parse(text);

         if (node.getName().equals("v")) {
            message = DataRecord.createValue(node.getIntAttribute("c"));
            message.name = node.getAttribute("s");

            Integer rank = IntParser.parse(node.getAttribute("r"));
            if (rank != null) {
               message.setIndex(rank.intValue());
            }

            if (node.getText() != null) {
               message.parseValues(node.getText());
            }
         } else if (node.getName().equals("g")) {
            message = new DataRecord(2, -1);
            message.setLabel(node.getAttribute("m"));
            message.setText(node.getText());
         }
      } catch (java.io.IOException e) {
         close();
      } catch (Exception e) {}

      if (message != null) {
         listener.handleMessage(message);
      }
   }

   void close() {
      closed = true;
      worker = null;
      sessionId = null;

      try {
         if (inputStream != null) {
            inputStream.close();
         }
         if (outputStream != null) {
            outputStream.close();
         }
         if (socket != null) {
            socket.close();
         }
      } catch (Exception e) {}

      inputStream = null;
      outputStream = null;
      socket = null;

      if (httpMode) {
         pendingMessages.removeAllElements();
         pendingMessages = null;
      }
   }

   void start() {
      if (closed) {
         throw new IllegalStateException("Closed");
      }

      worker = new Thread(this);
      worker.start();
   }

   void send(DataRecord message) throws IOException {
      if (closed) {
         throw new IllegalStateException("Closed");
      }

      String text;
      synchronized (textBuffer) {
         message.write(textBuffer);
         text = textBuffer.toString();
         textBuffer.reset();
      }

      if (httpMode) {
         sendHttp(text, sessionId == null);
      } else {
         writeRaw(text + "\u0000");
      }
   }

   private void writeRaw(String text) throws IOException {
      byte[] bytes = text.getBytes();
      synchronized (outputStream) {
         outputStream.write(bytes, 0, bytes.length);
         outputStream.flush();
      }
   }

   private void sendHttp(String text, boolean waitForReply) throws IOException {
      StringBuffer body = new StringBuffer("msg=");
      body.append(StringUtil.urlEncode(text));
      if (waitForReply) {
         body.append("&wait=1");
      }
      if (sessionId != null) {
         body.append("&id=");
         body.append(sessionId);
      }

      byte[] bytes = body.toString().getBytes();

      javax.microedition.io.HttpConnection connection = null;
      try {
         connection = 
            (javax.microedition.io.HttpConnection) Connector.open(url, Connector.READ_WRITE);
         postBody(connection, bytes);
         // the reply is read even when none is awaited: the host sends a post only then
         String response = readResponse(connection);
         if (waitForReply && response != null) {
            dispatchReply(response);
         }
      } finally {
         if (connection != null) {
            connection.close();
         }
      }
      bytes = null;
      body = null;
   }

   private void dispatchReply(String text) throws IOException {
      String[] parts = StringUtil.split(text, "&", true);
      Hashtable params = new Hashtable();

      for (int i = 0; i < parts.length; i++) {
         int eq = parts[i].indexOf('=');
         if (eq > 0 && eq < parts[i].length() - 1) {
            String key = parts[i].substring(0, eq);
            String value = parts[i].substring(eq + 1);
            if (key.equals("id") && sessionId == null) {
               sessionId = value;
            } else {
               params.put(key, value);
            }
         }
      }

      for (int i = 0; i < 1000; i++) {
         String msg = (String) params.get("msg" + i);
         if (msg == null) {
            break;
         }
         pendingMessages.addElement(StringUtil.urlDecode(msg, "UTF-8"));
      }

      synchronized (pendingMessages) {
         if (pendingMessages.size() > 0) {
            pendingMessages.notifyAll();
         }
      }
   }

   private String readResponse(javax.microedition.io.HttpConnection connection) throws IOException {
      DataInputStream inStream;
         inStream = connection.openDataInputStream();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         for (int ch = inStream.read(); ch != -1;
              ch = inStream.read()) {
            byteStream.write(ch);
         }
         inStream.close();
      return byteStream.size() == 0 ? null : byteStream.toString();
      
   }

   private void postBody(javax.microedition.io.HttpConnection connection, byte[] body) throws IOException {
      DataOutputStream outStream;


         connection.setRequestMethod("POST");
         connection.setRequestProperty("User-Agent",
                                       "Profile/MIDP-2.0 Configuration/CLDC-1.1");
         connection.setRequestProperty("Content-Language", "en-US");
         connection.setRequestProperty("Content-Type",
                                       "application/x-www-form-urlencoded");
         connection.setRequestProperty("Content-Length", String.valueOf(body.length));
         connection.setRequestProperty("Connection", "close");

         outStream = connection.openDataOutputStream();
         outStream.write(body);
         outStream.close();
      
   }

   public void run() {
      Thread currentThread = Thread.currentThread();
      String message = null;

      while (!closed && worker == currentThread) {
         try {
            if (httpMode) {
               message = pollMessage();
              
                if (message == null) {
                   synchronized (pendingMessages) {
                      pendingMessages.wait(3000);
                   }
                   message = pollMessage();

                   // Nothing queued: poll the server for new messages of this session
                   if (message == null && sessionId != null && !closed) {
                      javax.microedition.io.HttpConnection connection = 
                         (javax.microedition.io.HttpConnection) Connector.open(url, Connector.READ_WRITE);
                      StringBuffer body = new StringBuffer("id=");
                      body.append(sessionId);
                      postBody(connection, body.toString().getBytes());

                      String response = readResponse(connection);
                      if (response != null) {
                         dispatchReply(response);
                      }
                      connection.close();
                   }
                }
             } else {
                message = readSocketMessage();
             }
            if (message != null) {
               handleResponse(message);
            }
            // only failures in a row end the connection
            failureCount = 0;
            
         } catch (Exception e) {
            if (!closed) {
               failureCount++;
            }
         } finally {
           
         
            if (failureCount > 3) {
               close();
               listener.notifyDisconnected();
            }
           
         }
      }
   }

   
   private String pollMessage() {
     String message = null;
      synchronized (pendingMessages) {
         if (pendingMessages.size() > 0) {
            message = (String) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
         }
      }
      return message;
   }

   private String readSocketMessage() throws IOException {
      byte[] buffer = new byte[1024];
      int count = 0;
      int ch = 0;

      // Messages are terminated by a zero byte
      while (ch != -1 && !closed) {
         ch = inputStream.read();
         if (ch == 0) {
            break;
         } else if (ch != -1) {
            buffer[count++] = (byte) ch;
            if (count >= buffer.length - 1) {
               buffer = grow(buffer, buffer.length);
            }
         }
      }

      if (count == 0) {
         throw new IOException("No data");
      }
      return new String(buffer, 0, count);
   }

   private byte[] grow(byte[] src, int growth) {
      byte[] dest = new byte[src.length + growth];
      System.arraycopy(src, 0, dest, 0, src.length);
      return dest;
   }
}
