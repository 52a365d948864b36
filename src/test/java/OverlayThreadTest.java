/*
 * Runs OverlayThread against a local server that logs the path and query of each request. The
 * server answers 404 for /missing paths and 200 with a two-byte body for every other path. Each
 * case runs one thread to its end, then checks either the message sent to the host page or the
 * hand-over of the session to the controller. Session.send builds that message as n=name&i=id
 * followed by the parameters.
 */
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class OverlayThreadTest
{
  // the path and query of every request
  static final List<String> requests = new Vector<>();
  static String base;

  @BeforeClass
  public static void start() throws Exception {
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      requests.add(path + "?" + exchange.getRequestURI().getQuery());
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 2L);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    server.start();
    base = "127.0.0.1:" + server.getAddress().getPort();
    Phone.start("memory");
  }

  /**
   * Starting and then joining makes each case finish before its asserts run.
   */
  static void run(final OverlayThread thread) throws InterruptedException {
    thread.start();
    thread.join();
  }

  @Test
  public void modeOneSendsShown() throws Exception {
    run(new OverlayThread(new ResourceEntry(new Session(base + "/host1"), 7, false)));
    final String request = requests.get(requests.size() - 1);
    // After overlay: the name carries 60 characters from 0-9a-z, then i=7 from the entry and s=0.
    assertTrue(request, request.matches("/host1\\?n=overlay:[0-9a-z]{60}&i=7&s=0"));
  }

  @Test
  public void modeMinusOneSendsTheLoadedName() throws Exception {
    // The host URL already has ?p=1, so send joins the message with & instead of ?.
    final ResourceEntry entry = new ResourceEntry(new Session(base + "/host2?p=1"), 3, false);
    run(new OverlayThread(entry, base + "/a/b/c.png"));
    assertFalse(entry.loading);
    final String request = requests.get(requests.size() - 1);
    // u holds only the last path segment of the loaded URL.
    assertTrue(request, request.matches("/host2\\?p=1&n=overlay:[0-9a-z]{60}&i=3&s=1&u=c.png"));
  }

  @Test
  public void modeZeroHandsOverTheSessionAndDropsTheResource() throws Exception {
    assertTrue(MainController.overlayManager.isLoaded(base + "/held.png", true));
    run(new OverlayThread(new Session("example.org/page"), base + "/held.png"));
    assertEquals("example.org/page", MainController.current.field.getText());
    Phone.waitUntil(() -> Browser.display.getCurrent() == MainController.current.field);
    // After the hand-over a cached check makes exactly one new request, which shows the held bytes
    // were dropped.
    final int before = requests.size();
    assertTrue(MainController.overlayManager.isLoaded(base + "/held.png", true));
    assertEquals(before + 1, requests.size());
  }

  @Test
  public void missingResourceSendsNothingAndCachedIsNotFetchedAgain() throws Exception {
    final ResourceEntry missing = new ResourceEntry(new Session(base + "/host3"), 4, false);
    run(new OverlayThread(missing, base + "/missing.png"));
    assertFalse(missing.loading);
    // A 404 clears loading yet sends nothing to the host.
    assertFalse(requests.get(requests.size() - 1).startsWith("/host3"));
    final ResourceEntry cached = new ResourceEntry(new Session(base + "/host4"), 5, true);
    run(new OverlayThread(cached, base + "/cached.png"));
    run(new OverlayThread(cached, base + "/cached.png"));
    // With cached set the resource is fetched once over two runs, while the host still gets both
    // messages.
    assertEquals(1, requests.stream().filter(request -> request.startsWith("/cached.png")).count());
    assertEquals(2, requests.stream().filter(request -> request.startsWith("/host4")).count());
  }
}
