/*
 * Performs one HTTP POST to the game server on its own thread and leaves the reply for polling.
 * The constructor builds the query URL from the command and its arguments. Starting the thread
 * runs run, which reads the whole body into a string. Callers wait for done to become true, then
 * read response, which is null when the status was not OK or the transfer failed.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest extends Thread {
  /**
   * Only builds the URL; no connection is made until the thread runs.
   */
  public ServerRequest(final int command, final String uid, final String gameId, final String param, final int pos) {
    response = null;
    done = false;
    busy = false;
    this.command = command;
    buf = null;
    url =
        "http://sports-server.example/server/?userid=" + uid + "&gameid=" + gameId
            + "&cmd=" + this.command + "&param=" + param + "&pos=" + pos;
  }

  public final void run() {
    response = null;
    done = false;
    HttpConnection httpconnection = null;
    InputStream inputstream = null;
    StringBuffer stringbuffer = new StringBuffer();

    try {
      System.out.println("req:\n" + url);
      httpconnection = (HttpConnection) Connector.open(url);
      httpconnection.setRequestMethod("POST");
      int i;
      // Any status but HTTP_OK ends the request with done set and response still null.
      if ((i = httpconnection.getResponseCode()) == HttpConnection.HTTP_OK) {
        inputstream = httpconnection.openInputStream();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        buf = new byte[2048];

        // The body is copied in 2048-byte chunks until end of stream, then decoded with the
        // platform's default charset.
        while ((i = inputstream.read(buf)) != -1) {
          outputStream.write(buf, 0, i);
        }
        buf = outputStream.toByteArray();

        stringbuffer = new StringBuffer(new String(buf));
      }
      else {
        System.out.println("error 200");
        done = true;
        try {
          httpconnection.close();
        }
        catch (IOException ex) {
        }
        return;
      }
    }
    catch (Throwable e) {
      // a failed transfer still closes below and reports no response
      stringbuffer = null;
    }

    if (inputstream != null) {
      try {
        inputstream.close();
      }
      catch (IOException ex) {
      }
    }
    if (httpconnection != null) {
      try {
        httpconnection.close();
      }
      catch (IOException ex) {
      }
    }
    // done is set last, so a poller that sees it true also finds response already set.
    response = stringbuffer == null ? null : stringbuffer.toString();
    System.out.println("response:\n" + response);
    done = true;
  }

  public String response;

  public boolean done;

  private boolean busy;

  public int command;

  private String url;

  private byte[] buf;

}
