import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the shipped settings, one value a line, then hands over to the MIDlet.
 */
public class AppConfig extends Thread
{
  public String[] settings;
  private final HandlerUIIFace handler;

  public AppConfig(final HandlerUIIFace handler) {
    this.handler = handler;
  }

  /**
   * A URL without "://" gets "http://" in front.
   */
  public static String resolveUrl(final String url) {
    return (url.indexOf("://") == -1) ? ("http://" + url) : url;
  }

  public void run() {
    final Vector lines = new Vector();
    try {
      final InputStream input = this.getClass().getResourceAsStream("/settings.txt");
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = input.read()) != -1) {
        if (c == '\n') {
          // trim also strips a carriage return, so a file with CRLF line ends gives the same
          // entries.
          lines.addElement(line.toString().trim());
          line = new StringBuffer();
        }
        else {
          // Each byte becomes one char, so only single-byte text reads as written.
          line.append((char)c);
        }
      }
      input.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex.toString());
    }
    // settings is set only after the whole file is read and before the handler is called, so
    // loadFeatures can index it.
    this.settings = new String[lines.size()];
    lines.copyInto(this.settings);
    this.handler.loadFeatures();
    this.handler.initialize();
  }
}
