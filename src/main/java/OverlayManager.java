import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Holds the bytes of the resources that overlays wait for, by URL.
 */
public class OverlayManager
{
  private final Hashtable resources = new Hashtable();

  /**
   * With cached set, a resource already held is not fetched again. False on an error or a
   * non-200 answer.
   */
  public boolean isLoaded(final String url, final boolean cached) {
    if (cached && this.resources.containsKey(url)) {
      return true;
    }
    try {
      final HttpConnection connection = (HttpConnection)Connector.open(AppConfig.resolveUrl(url));
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        connection.close();
        return false;
      }
      final InputStream input = connection.openInputStream();
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final byte[] buffer = new byte[512];
      int read;
      while ((read = input.read(buffer)) != -1) {
        bytes.write(buffer, 0, read);
      }
      input.close();
      connection.close();
      this.resources.put(url, bytes.toByteArray());
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  public void dismiss(final String url) {
    this.resources.remove(url);
  }
}
