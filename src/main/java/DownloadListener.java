public interface DownloadListener
{
  /**
   * Codes sent: 1 done, 2 stopped, 3 error, 4 progress, 5 total length, 6/7 rename result.
   */
  void reportStatus(final Download download, final int status, final String message);
}
