/*
 * Performs one Download on its own thread, writing an HTTP resource into a file. In mode 3,
 * checkExisting reopens the earlier file and resumes from its size. If that fails, the run falls
 * back to mode 1, where createFile picks a free name. It then requests Range headers in one pass
 * or in chunks, appends each buffer and reports through the task's reportStatus, ending with
 * status 1 (done), 2 (stopped) or 3 (error).
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public class DownloadThread extends Thread
{
  Download parent;
  private final Download task;

  /**
   * Opens the file named by requestedName and sets startOffset to its size, so the transfer
   * continues after the saved bytes. Returns false when the file is missing or on error, which is
   * reported as status 3.
   */
  public boolean checkExisting() {
    try {
      if (!this.task.targetDir.endsWith("/")) {
        this.task.targetDir = this.task.targetDir + "/";
      }
      this.task.fileName = fileNameOf(this.task.requestedName);
      this.task.file = (FileConnection)Connector.open("file:///" + this.task.targetDir + this.task.fileName, Connector.READ_WRITE);
      if (!this.task.file.exists()) {
        return false;
      }
      this.task.startOffset = this.task.file.fileSize();
      return true;
    } catch (Exception ex) {
      this.task.reportStatus(this.parent, 3, ex.getMessage());
      return false;
    }
  }

  /**
   * Leaves task.file open on a path that does not exist yet; run creates it only after the server
   * has answered.
   */
  public boolean createFile() {
    try {
      if (!this.task.targetDir.endsWith("/")) {
        this.task.targetDir = this.task.targetDir + "/";
      }
      this.task.file = (FileConnection)Connector.open("file:///" + this.task.targetDir, Connector.READ_WRITE);
      if (!this.task.file.exists()) {
        this.task.file.mkdir();
      }
      if (this.task.requestedName != null && this.task.requestedName.length() != 0) {
        this.task.fileName = this.task.requestedName;
      }
      else {
        this.task.fileName = this.task.sourceUrl.substring(this.task.sourceUrl.lastIndexOf('/') + 1);
      }
      this.task.jarSuffix = '\0';
      final int index = this.task.fileName.indexOf("?");
      if (index != -1) {
        this.task.fileName = this.task.fileName.substring(0, index);
      }
      // Strips any directory part; "." or ".." throws and ends as status 3.
      this.task.fileName = fileNameOf(this.task.fileName);
      final int length = this.task.fileName.length();
      // store .jar/.jad files as "._jar"/"._jad" until the download is complete
      if (this.task.renameJar && (this.task.fileName.endsWith(".jar") || this.task.fileName.endsWith(".jad"))) {
        // Example: "app.jad" keeps 'd' in jarSuffix and becomes "app._jad".
        this.task.jarSuffix = this.task.fileName.charAt(length - 1);
        this.task.fileName = this.task.fileName.substring(0, length - 4) + "._ja" + this.task.jarSuffix;
      }
      String baseName = this.task.fileName;
      String extension = "";
      // The condition "> 0" keeps names like ".cfg" whole. "a.b.txt" splits into "a.b" and ".txt".
      final int lastIndex = this.task.fileName.lastIndexOf('.');
      if (lastIndex > 0) {
        baseName = this.task.fileName.substring(0, lastIndex);
        extension = this.task.fileName.substring(lastIndex);
      }
      // append "-1", "-2", ... until the name is free
      int suffix = 1;
      while (true) {
        this.task.file.close();
        this.task.file = (FileConnection)Connector.open("file:///" + this.task.targetDir + this.task.fileName, Connector.READ_WRITE);
        if (!this.task.file.exists()) {
          break;
        }
        // The counter goes on the original base, so "b.zip" tries "b-1.zip", then "b-2.zip".
        this.task.fileName = baseName + "-" + suffix++ + extension;
      }
      // Storing the chosen name lets a later mode 3 run reopen this same file.
      this.task.requestedName = this.task.fileName;
      return true;
    } catch (Exception ex) {
      this.task.reportStatus(this.parent, 3, ex.getMessage());
      return false;
    }
  }

  public DownloadThread(final Download task, final Download parent) {
    this.task = task;
    this.parent = parent;
  }

  /**
   * Returns the text after the last '/' or '\\'; with neither, the max is -1 and the whole name is
   * kept.
   */
  private static String fileNameOf(final String name) throws IOException {
    if (name == null) {
      return null;
    }
    final String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    if (base.equals(".") || base.equals("..")) {
      throw new IOException("Invalid file name: " + name);
    }
    return base;
  }

  public synchronized void run() {
    this.task.stopped = false;
    boolean opened = false;
    try {
      this.task.downloaded = 0L;
      this.task.startOffset = 0L;
      // A missing or unreadable file turns a resume into a fresh download.
      if (this.task.mode == 3 && !this.checkExisting()) {
        if (this.task.file != null) {
          this.task.file.close();
        }
        this.task.mode = 1;
      }
      if (this.task.mode == 1 && !this.createFile()) {
        return;
      }
      // a non-zero chunkSize makes the download proceed in ranged chunks of that size
      boolean chunked = this.task.chunkSize != 0L;
      // The probe asks for bytes 0-10 only to read the total size: a Content-Range of "bytes
      // 0-10/5000" yields 5000.
      if (chunked) {
        final HttpConnection connection = (HttpConnection)Connector.open(AppConfig.resolveUrl(this.task.sourceUrl));
        if (this.task.headers != null) {
          for (int i = 0; i < this.task.headers.length; ++i) {
            connection.setRequestProperty(this.task.headers[i][0], this.task.headers[i][1]);
          }
        }
        connection.setRequestProperty("range", "bytes=0-10");
        final int responseCode = connection.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
          throw new IOException(responseCode + ":" + connection.getResponseMessage());
        }
        final String headerField = connection.getHeaderField("content-range");
        if (headerField != null) {
          this.task.totalSize = Long.parseLong(headerField.substring(headerField.indexOf("/") + 1));
        }
        connection.close();
      }
      do {
        final HttpConnection connection = (HttpConnection)Connector.open(AppConfig.resolveUrl(this.task.sourceUrl));
        if (this.task.headers != null) {
          for (int i = 0; i < this.task.headers.length; ++i) {
            connection.setRequestProperty(this.task.headers[i][0], this.task.headers[i][1]);
          }
        }
        // Without chunking the request is "bytes=N-". With startOffset 0 and chunkSize 1000 it
        // is "bytes=0-1000", an inclusive range of 1001 bytes.
        connection.setRequestProperty("range", "bytes=" + this.task.startOffset + "-" + (chunked ? ("" + (this.task.startOffset + this.task.chunkSize)) : ""));
        this.task.input = connection.openInputStream();
        final int responseCode = connection.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
          throw new IOException(responseCode + ":" + connection.getResponseMessage());
        }
        // A server that ignores the range answers 200 with the whole file, which then starts over
        // at 0 in one pass.
        if (responseCode == HttpConnection.HTTP_OK) {
          this.task.startOffset = 0L;
          chunked = false;
        }
        // Content-Length counts only the requested bytes, so the offset is added: resuming at 4000
        // with 1000 bytes left gives 5000. A missing header makes parseLong throw.
        final long total = Long.parseLong(connection.getHeaderField("content-length")) + this.task.startOffset;
        this.task.reportStatus(this.parent, 5, "" + total);
        // Only the first pass creates the file and opens the stream; later chunks append to the
        // same output.
        if (!opened) {
          if (this.task.mode == 1) {
            this.task.file.create();
          }
          else if (this.task.mode == 3 && !chunked && this.task.totalSize != 0L && this.task.totalSize != total) {
            this.task.reportStatus(this.parent, 3, "File size not match: " + total + "-" + this.task.totalSize);
            this.task.input.close();
            connection.close();
            this.task.file.close();
            return;
          }
        }
        if (!chunked) {
          this.task.totalSize = total;
        }
        if (!opened) {
          // Writing starts at startOffset, after the bytes a resume kept.
          this.task.output = this.task.file.openOutputStream(this.task.startOffset);
        }
        final byte[] buffer = new byte[(this.task.bufferSize <= 0) ? 512 : this.task.bufferSize];
        this.task.downloaded = this.task.startOffset;
        int read;
        // stopped is checked before each read, so another thread can end the transfer between
        // buffers; each buffer is reported as status 4.
        while (!this.task.stopped && (read = this.task.input.read(buffer)) != -1) {
          this.task.downloaded += read;
          this.task.reportStatus(this.parent, 4, this.task.startOffset + "Read:" + this.task.downloaded);
          this.task.output.write(buffer, 0, read);
        }
        if (this.task.downloaded == this.task.totalSize) {
          chunked = false;
        }
        this.task.input.close();
        opened = true;
        connection.close();
        // With inclusive ranges the next chunk starts right after the last byte: 1001 bytes read
        // gives start 1001.
        this.task.startOffset = this.task.downloaded;
      } while (chunked && !this.task.stopped);
      // An incomplete file counts as stopped, which skips the rename and reports status 2.
      if (this.task.downloaded != this.task.totalSize) {
        this.task.stopped = true;
      }
      this.task.output.close();
      if (!this.task.stopped && this.task.renameEnabled && this.task.jarSuffix != '\0') {
        try {
          // "app._jad" loses its last four characters and gains "ja" plus the suffix, giving
          // "app.jad".
          this.task.fileName = this.task.fileName.substring(0, this.task.fileName.length() - 4) + "ja" + this.task.jarSuffix;
          this.task.file.rename(this.task.fileName);
          this.task.reportStatus(this.parent, 6, "Success rename to:" + this.task.fileName);
        }
        catch (Exception ex) {
          this.task.reportStatus(this.parent, 7, "Failed rename to:" + this.task.fileName);
        }
      }
      // Kilobytes round up: 1025 bytes gives (1025 + 1023) >> 10 = 2.
      final String message = this.task.stopped ? "Dwld Stopped" : (this.task.targetDir + this.task.fileName + " " + this.task.downloaded + "B(" + (this.task.downloaded + 1023L >> 10) + " KB)");
      this.task.reportStatus(this.parent, this.task.stopped ? 2 : 1, message);
    }
    catch (Exception ex) {
      // A failure before the full size was written marks the task stopped, and the message goes
      // out as status 3.
      if (this.task.downloaded != this.task.totalSize) {
        this.task.stopped = true;
      }
      this.task.reportStatus(this.parent, 3, ex.getMessage());
    }
  }

}
