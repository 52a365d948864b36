import javax.microedition.rms.RecordStore;

/**
 * Made by Browser.loadFeatures when switch 0 is on. Clears every saved value on exit.
 */
public class CleanupTask
{
  public void cleanup() {
    try {
      RecordStore.deleteRecordStore(Session.STORE);
    }
    catch (Exception ex) {}
  }
}
