import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The static side holds the saved values and the program's flags. An instance is a host page
 * that takes overlay messages.
 */
public class Session
{
  // each record holds one key and its value
  public static final String STORE = "session";
  public static boolean devMode;
  public static boolean loading;
  private static final Random random = new Random();
  public String url;

  public Session(final String url) {
    this.url = url;
  }

  public static void setLoading(final boolean loading) {
    Session.loading = loading;
  }

  /**
   * Saves value under key so it lasts after exit. A failure is ignored.
   */
  public static void put(final String key, final String value) {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final DataOutputStream output = new DataOutputStream(bytes);
      output.writeUTF(key);
      output.writeUTF(value);
      final byte[] record = bytes.toByteArray();
      final RecordStore store = RecordStore.openRecordStore(Session.STORE, true);
      final int id = find(store, key);
      if (id == 0) {
        store.addRecord(record, 0, record.length);
      }
      else {
        store.setRecord(id, record, 0, record.length);
      }
      store.closeRecordStore();
    }
    catch (Exception ex) {}
  }

  /**
   * Returns null when nothing is saved under key.
   */
  public static String get(final String key) {
    try {
      final RecordStore store = RecordStore.openRecordStore(Session.STORE, true);
      final int id = find(store, key);
      String value = null;
      if (id != 0) {
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        input.readUTF();
        value = input.readUTF();
      }
      store.closeRecordStore();
      return value;
    }
    catch (Exception ex) {
      return null;
    }
  }

  // the id of the record that holds key, 0 when none does
  private static int find(final RecordStore store, final String key) throws Exception {
    final RecordEnumeration records = store.enumerateRecords(null, null, false);
    while (records.hasNextElement()) {
      final int id = records.nextRecordId();
      if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
        return id;
      }
    }
    return 0;
  }

  /**
   * A random id of length characters from 0-9a-z.
   */
  public static String generateId(final int length) {
    final String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
    final StringBuffer id = new StringBuffer();
    while (id.length() < length) {
      id.append(chars.charAt(Session.random.nextInt(chars.length())));
    }
    return id.toString();
  }

  /**
   * Sends one message to the host page as the query n=name&i=id&params. A failure is ignored.
   */
  public void send(final String name, final int id, final String params) {
    try {
      final HttpConnection connection = (HttpConnection)Connector.open(AppConfig.resolveUrl(this.url) + ((this.url.indexOf('?') == -1) ? "?" : "&") + "n=" + name + "&i=" + id + "&" + params);
      // reading the response code makes the request go out
      connection.getResponseCode();
      connection.close();
    }
    catch (Exception ex) {}
  }
}
