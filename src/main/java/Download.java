/*
 * Holds the settings and progress of one file download, which DownloadThread fills in as it works:
 * file connection, streams, offsets, sizes and the final file name. start launches the thread.
 * Each status code the thread sends passes through reportStatus, which stores it and then forwards
 * it to the listener.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public class Download implements DownloadListener
{
  public String[][] headers;
  DownloadListener listener;
  int bufferSize;
  /**
   * 1 creates a new file and 3 resumes an existing one, as DownloadThread reads it.
   */
  public int mode;
  public int status;
  public String sourceUrl;
  public String targetDir;
  public String fileName;
  public String requestedName;
  boolean renameJar;
  boolean renameEnabled;
  public boolean stopped;
  public boolean paused;
  public long totalSize;
  public long downloaded;
  /**
   * Non-zero makes DownloadThread fetch ranges of chunkSize + 1 bytes.
   */
  public long chunkSize;
  InputStream input;
  OutputStream output;
  FileConnection file;
  char jarSuffix;
  long startOffset;
  DownloadThread worker;

  public Download(final DownloadListener listener, final String[][] headers, final int bufferSize, final String sourceUrl, final String targetDir, final String requestedName, final boolean renameJar, final boolean renameEnabled) {
    this.mode = 1;
    this.status = 0;
    this.file = null;
    this.paused = false;
    this.chunkSize = 0L;
    this.listener = listener;
    this.headers = headers;
    this.bufferSize = bufferSize;
    this.sourceUrl = sourceUrl;
    this.targetDir = targetDir;
    this.renameJar = renameJar;
    this.renameEnabled = renameEnabled;
    this.requestedName = requestedName;
  }

  public void setSource(final String sourceUrl, final String targetDir, final boolean renameJar, final boolean renameEnabled) {
    this.sourceUrl = sourceUrl;
    this.targetDir = targetDir;
    this.renameJar = renameJar;
    this.renameEnabled = renameEnabled;
  }

  /**
   * Each call starts a new thread, and worker refers only to the latest.
   */
  public void start() {
    (this.worker = new DownloadThread(this, this)).start();
  }

  public void reportStatus(final Download download, final int status, final String message) {
    this.status = status;
    if (this.listener != null) {
      this.listener.reportStatus(download, status, message);
    }
  }
}
