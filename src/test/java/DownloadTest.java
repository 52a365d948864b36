/*
 * Runs a local HTTP server that serves one fixed 3000-byte body. Downloads are driven through the
 * address field or by building Download objects directly, and each saved file is compared with
 * that body. The server logs the Range header of each request in ranges, so tests can check which
 * byte spans were asked for. Files land in the c/downloads folder under the run's temporary home.
 */
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DownloadTest
{
  static final byte[] BODY = new byte[3000];
  // the Range header of every request
  static final List<String> ranges = new Vector<>();
  static String base;

  /**
   * Serves BODY at every path with Range support, which /whole ignores. /missing answers 404;
   * /short sends only half of what it announces from byte 0.
   */
  @BeforeClass
  public static void start() throws Exception {
    for (int i = 0; i < BODY.length; ++i) {
      // Byte i is the low byte of i*7, so a span written at the wrong offset shows up as a
      // mismatch.
      BODY[i] = (byte)(i * 7);
    }
    // Port 0 lets the system pick a free port, which is read back into base.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      final String range = path.startsWith("/whole") ? null : exchange.getRequestHeaders().getFirst("Range");
      ranges.add(path + " " + range);
      if (path.startsWith("/missing")) {
        exchange.sendResponseHeaders(404, -1L);
        exchange.close();
        return;
      }
      int from = 0;
      int to = BODY.length - 1;
      if (range != null) {
        // substring(6) drops "bytes="; split with -1 keeps the empty end of an open range such as
        // 1500-.
        final String[] bounds = range.substring(6).split("-", -1);
        from = Integer.parseInt(bounds[0]);
        if (bounds[1].length() > 0) {
          // An end past the body is cut to the last byte, so 2002-3002 is served as 2002-2999.
          to = Math.min(to, Integer.parseInt(bounds[1]));
        }
        exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BODY.length);
      }
      final int length = to - from + 1;
      exchange.sendResponseHeaders((range == null) ? 200 : 206, length);
      try {
        // For /short from byte 0 the announced length is 3000 but only 1500 bytes are written, so
        // the client sees the stream end early.
        exchange.getResponseBody().write(BODY, from, (path.startsWith("/short") && from == 0) ? length / 2 : length);
      }
      finally {
        exchange.close();
      }
    });
    server.start();
    base = "127.0.0.1:" + server.getAddress().getPort();
    Phone.start("memory");
  }

  /**
   * Once the field is back, types url into it, presses fire and waits for the final report.
   */
  static String go(final String url) throws Exception {
    // After a final report the status screen stays up for about 3 s, so each call first waits for
    // the field.
    Phone.waitUntil(() -> Browser.display.getCurrent() == MainController.current.field);
    Phone.type(url);
    Phone.press(-5);
    // The final report (status 1, 2 or 3) clears Session.loading, so this waits until the download
    // has ended.
    Phone.waitUntil(() -> !Session.loading);
    return MainController.current.status.getString();
  }

  static byte[] saved(final String name) throws Exception {
    return Files.readAllBytes(new File(Phone.downloads(), name).toPath());
  }

  @Test
  public void typedUrlIsSavedInTheDownloadFolder() throws Exception {
    final MainController controller = MainController.current;
    // 3000 bytes are shown as 3 KB, and the query string is not part of the saved name.
    assertEquals("c/downloads/a.jar 3000B(3 KB)", go(base + "/a.jar?v=1"));
    assertSame(controller.status, Browser.display.getCurrent());
    assertArrayEquals(BODY, saved("a.jar"));
    Phone.waitUntil(() -> Browser.display.getCurrent() == controller.field);
  }

  @Test
  public void stoppedDownloadResumesWithARange() throws Exception {
    assertEquals("Dwld Stopped", go(base + "/short.bin"));
    assertEquals(1500, saved("short.bin").length);
    // Typing the same URL again finds the stopped download and sets mode 3, so the request asks
    // from byte 1500 on.
    assertEquals("c/downloads/short.bin 3000B(3 KB)", go(base + "/short.bin"));
    assertTrue(ranges.contains("/short.bin bytes=1500-"));
    assertArrayEquals(BODY, saved("short.bin"));
  }

  @Test
  public void chunkSizeFetchesInChunks() throws Exception {
    final Download download = new Download(null, null, 0, base + "/chunked.bin", "c/downloads", null, false, false);
    download.chunkSize = 1000L;
    download.start();
    download.worker.join();
    assertEquals(1, download.status);
    assertArrayEquals(BODY, saved("chunked.bin"));
    // The spans asked for start with 0-10 and go on in 1001-byte spans; the server cuts the last
    // one at byte 2999.
    assertTrue(ranges.contains("/chunked.bin bytes=0-10"));
    assertTrue(ranges.contains("/chunked.bin bytes=1001-2001"));
    assertTrue(ranges.contains("/chunked.bin bytes=2002-3002"));
  }

  /**
   * Resumes name in mode 3 from a copy of its first 1000 bytes, in chunks when chunk is not 0.
   */
  static Download resume(final String name, final long chunk) throws Exception {
    Phone.downloads().mkdirs();
    Files.write(new File(Phone.downloads(), name).toPath(), Arrays.copyOf(BODY, 1000));
    final Download download = new Download(null, null, 0, base + "/" + name, "c/downloads", name, false, false);
    download.mode = 3;
    download.chunkSize = chunk;
    download.start();
    // Waits at most 5 s, so a hung download fails the status assert instead of blocking the run.
    download.worker.join(5000L);
    download.stopped = true;
    return download;
  }

  @Test
  public void existingFileResumesInChunksOrStartsOverOnAWholeAnswer() throws Exception {
    assertEquals(1, resume("chunks.bin", 1000L).status);
    assertArrayEquals(BODY, saved("chunks.bin"));
    // /whole ignores Range and answers 200, so the file must come out as the whole body and not
    // 1000 bytes plus 3000.
    assertEquals(1, resume("whole.bin", 0L).status);
    assertArrayEquals(BODY, saved("whole.bin"));
    assertEquals(1, resume("whole-chunks.bin", 1000L).status);
    assertArrayEquals(BODY, saved("whole-chunks.bin"));
  }

  @Test
  public void refreshActsOnlyWithoutANewerReport() throws Exception {
    final MainController controller = MainController.current;
    Browser.display.setCurrent(controller.status, controller.field);
    final RefreshTask task = new RefreshTask(controller);
    // This report comes after the task was made, so it counts as newer and the task's run must
    // leave the status screen up.
    controller.reportStatus(null, 4, "later");
    task.run();
    Thread.sleep(200L);
    assertSame(controller.status, Browser.display.getCurrent());
    // A task made now sees the current count, so it puts the field back.
    new RefreshTask(controller).run();
    Phone.waitUntil(() -> Browser.display.getCurrent() == controller.field);
  }

  @Test
  public void namesAndErrors() throws Exception {
    assertEquals("c/downloads/b.txt 3000B(3 KB)", go(base + "/b.txt"));
    // A second download under the same name gets -1 before the extension.
    assertEquals("c/downloads/b-1.txt 3000B(3 KB)", go(base + "/b.txt"));
    final Download download = new Download(null, null, 0, base + "/k.jar", "c/downloads/", null, true, false);
    download.start();
    download.worker.join();
    // Made directly with these flags, the .jar download is saved as k._jar.
    assertArrayEquals(BODY, saved("k._jar"));
    // A URL ending in /.. must end in error status 3.
    go(base + "/..");
    assertEquals(3, MainController.current.download.status);
    go(base + "/missing.txt");
    assertEquals(3, MainController.current.download.status);
    // A 404 answer leaves no file behind.
    assertFalse(new File(Phone.downloads(), "missing.txt").exists());
  }
}
