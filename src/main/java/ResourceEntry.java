/**
 * A resource that an overlay on the host page waits for. A new entry is loading.
 */
public class ResourceEntry
{
  public Session host;
  public int overlayId;
  public boolean cached;
  public boolean loading;

  public ResourceEntry(final Session host, final int overlayId, final boolean cached) {
    this.host = host;
    this.overlayId = overlayId;
    this.cached = cached;
    this.loading = true;
  }
}
