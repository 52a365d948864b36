/*
 * Starts the MIDlet with file-backed storage and checks four things: the start screen, that a
 * pause and resume keep the same controller, that exit saves the typed URL under h1 and runs the
 * cleanup, and that loadFeatures turns settings entries into switches. All tests share one running
 * MIDlet, so switchesFollowTheSettings puts back the entries it changes.
 */
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class BrowserTest
{
  @BeforeClass
  public static void start() {
    // file RMS, so that a saved value lasts to the next start
    Phone.start("file");
  }

  @Test
  public void startShowsTheAddressFieldWithItsCaretBlinking() {
    assertEquals("c/downloads/", Browser.appLoader.settings[0]);
    final TextInputCanvas field = MainController.current.field;
    assertSame(field, Browser.display.getCurrent());
    // the emulator hands soft keys to a canvas only in full screen
    assertTrue(MIDletBridge.getMIDletAccess(Browser.instance).getDisplayAccess().isFullScreenMode());
    assertEquals(MainController.homeUrl, field.getText());
    final boolean visible = field.cursorVisible;
    // Waits for the caret flag to flip, which shows the blink thread is running.
    Phone.waitUntil(() -> field.cursorVisible != visible);
  }

  @Test
  public void pauseThenStartKeepsTheController() throws Exception {
    final MainController controller = MainController.current;
    MIDletBridge.getMIDletAccess(Browser.instance).pauseApp();
    MIDletBridge.getMIDletAccess(Browser.instance).startApp();
    Thread.sleep(200L);
    assertSame(controller, MainController.current);
    assertSame(controller.field, Browser.display.getCurrent());
  }

  @Test
  public void exitSavesTheUrlForTheNextStart() throws Exception {
    Session.put("other", "x");
    Phone.type("example.org/j3");
    final MainController controller = MainController.current;
    // Key -7 reaches onAction as 1, so homeUrl takes the field text and Browser.exit runs.
    Phone.press(-7);
    assertEquals("example.org/j3", Session.get("h1"));
    // switch 0 is on, so the cleanup cleared the rest
    assertNull(Session.get("other"));
    // A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows that
    // exit cancelled the controller's timer.
    assertThrows(IllegalStateException.class, () -> controller.timer.schedule(new RefreshTask(controller), 0L));
    // A fresh start on the same file store reads h1 back into the field.
    Phone.start("file");
    assertEquals("example.org/j3", MainController.current.field.getText());
    // with switch 0 off the saved values stay
    final CleanupTask cleanup = Browser.cleanupHandler;
    Browser.cleanupHandler = null;
    Session.put("other", "x");
    Browser.instance.destroyApp(true);
    Browser.cleanupHandler = cleanup;
    assertEquals("x", Session.get("other"));
  }

  @Test
  public void switchesFollowTheSettings() {
    final String[] settings = Browser.appLoader.settings;
    final CleanupTask cleanup = Browser.cleanupHandler;
    assertTrue(Browser.featureFlags[0]);
    assertNotNull(cleanup);
    assertFalse(Browser.featureFlags[1]);
    // Entry 4 drives switch 1 and entry 19 drives switch 14, as the asserts below show.
    settings[4] = "1";
    settings[19] = "1";
    Browser.instance.loadFeatures();
    assertTrue(Browser.featureFlags[1]);
    assertTrue(Browser.featureFlags[14]);
    final SecondaryTask plugin = Browser.pluginHandler;
    assertNotNull(plugin);
    // A second loadFeatures keeps the handler objects it already made.
    Browser.instance.loadFeatures();
    assertSame(cleanup, Browser.cleanupHandler);
    assertSame(plugin, Browser.pluginHandler);
    settings[7] = "on";
    // A word where a number is expected makes loadFeatures throw NumberFormatException.
    assertThrows(NumberFormatException.class, () -> Browser.instance.loadFeatures());
    // Puts the changed entries back so later tests see the shipped switches.
    settings[4] = settings[7] = settings[19] = "0";
  }
}
