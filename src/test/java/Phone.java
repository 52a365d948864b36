import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts Browser in MicroEmulator in-process, as the host does, and presses keys on its screen.
 */
final class Phone
{
  // saved values and downloads go under a home of this run's own
  static final File HOME;

  static {
    try {
      HOME = Files.createTempDirectory("phone").toFile();
    }
    catch (final Exception ex) {
      throw new IllegalStateException(ex);
    }
    System.setProperty("user.home", HOME.getPath());
  }

  static File downloads() {
    return new File(HOME, ".microemulator/filesystem/c/downloads");
  }

  /**
   * A new start, with the static state a new process would have.
   */
  static void start(final String rms) {
    final MainController old = MainController.current;
    Browser.appLoader = null;
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Browser"});
    waitUntil(() -> MainController.current != old && MainController.current.field != null && Browser.display.getCurrent() == MainController.current.field);
  }

  /**
   * Sends the key as the emulator does and waits until the screen has handled it, or a second
   * after an exit.
   */
  static void press(final int keyCode) throws InterruptedException {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    final CountDownLatch handled = new CountDownLatch(1);
    Browser.display.callSerially(handled::countDown);
    handled.await(1L, TimeUnit.SECONDS);
  }

  /**
   * Types text into the cleared field: letters as their char codes, digits in "01" mode.
   */
  static void type(final String text) throws InterruptedException {
    MainController.current.field.setText("");
    press(42);
    press(42);
    for (int i = 0; i < text.length(); ++i) {
      press(text.charAt(i));
    }
    press(42);
  }

  static void waitUntil(final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + 10000L;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.yield();
    }
    assertTrue(condition.getAsBoolean());
  }
}
