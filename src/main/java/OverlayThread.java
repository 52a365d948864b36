/**
 * Runs one overlay job on its own thread, chosen by the constructor used. The ResourceEntry-only
 * constructor sets mode 1, which sends "s=0" for overlayEntry. The entry-and-URL constructor sets
 * mode -1, which sends "s=1&u=" plus the URL's last segment once overlayManager reports the URL
 * loaded, then always clears entry.loading. The Session constructor leaves mode 0, which passes
 * host to MainController.current.onSession and dismisses the URL.
 */
public final class OverlayThread extends Thread
{
  private Session host;
  public String url;
  public int mode;
  public ResourceEntry entry;
  public ResourceEntry overlayEntry;

  public final void run() {
    switch (this.mode) {
      case 1: {
        this.overlayEntry.host.send("overlay:" + Session.generateId(60), this.overlayEntry.overlayId, "s=0");
        break;
      }
      case -1: {
        if (MainController.overlayManager.isLoaded(this.url, this.entry.cached)) {
          // "a/b/c.png" gives "c.png". A URL without a slash is sent whole.
          final String name = this.url.substring(this.url.lastIndexOf('/') + 1);
          this.entry.host.send("overlay:" + Session.generateId(60), this.entry.overlayId, "s=1&u=" + name);
        }
        this.entry.loading = false;
        break;
      }
      default: {
        MainController.current.onSession(this.host);
        MainController.overlayManager.dismiss(this.url);
      }
    }
  }

  public OverlayThread(final Session host, final String url) {
    this.host = host;
    this.url = url;
  }

  public OverlayThread(final ResourceEntry entry, final String url) {
    this.mode = -1;
    this.entry = entry;
    this.url = url;
  }

  public OverlayThread(final ResourceEntry overlayEntry) {
    this.mode = 1;
    this.overlayEntry = overlayEntry;
  }
}
