/*
 * Runs the application lifecycle and keeps app-wide state in static fields. startApp builds and
 * starts one AppConfig. initialize stores the instance and Display and builds a MainController
 * only on its first call, while a call after pauseApp just clears the pause flag. loadFeatures
 * turns settings into featureFlags and optional handlers. destroyApp, also run by exit, saves the
 * home URL and, outside dev mode, cancels the controller's timer.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerUIIFace
{
  public static Display display;
  private boolean paused;
  private static boolean initialized;
  public static boolean exiting;
  public static Browser instance;
  public static AppConfig appLoader;
  public static String[] params;
  public static boolean firstRun;
  public static CleanupTask cleanupHandler;
  public static SecondaryTask pluginHandler;
  public static boolean[] featureFlags;

  static {
    Browser.params = new String[2];
    Browser.firstRun = true;
  }

  /**
   * Runs destroyApp itself, since the platform does not call it after notifyDestroyed.
   */
  public static void exit() {
    Browser.instance.destroyApp(false);
    Browser.instance.notifyDestroyed();
  }

  public void pauseApp() {
    paused = true;
  }

  public void initialize() {
    Browser.instance = this;
    Browser.display = Display.getDisplay(this);
    if (paused) {
      paused = false;
      return;
    }
    if (Browser.initialized) {
      return;
    }
    Browser.initialized = true;
    new MainController();
  }

  public void destroyApp(final boolean unconditional) {
    Browser.exiting = true;
    if (MainController.current != null) {
      Session.setLoading(true);
      if (Browser.cleanupHandler != null) {
        Browser.cleanupHandler.cleanup();
      }
      Session.put("h1", MainController.homeUrl);
      if (!Session.devMode) {
        MainController.current.timer.cancel();
      }
    }
    // Cleared so that a later initialize builds a new MainController.
    Browser.initialized = false;
  }

  public void startApp() {
    if (Browser.appLoader == null) {
      Browser.appLoader = new AppConfig(this);
      Browser.appLoader.start();
    }
  }

  /**
   * Only a setting that parses to 1 sets its flag, and non-numeric text throws
   * NumberFormatException.
   */
  public void loadFeatures() {
    // indices into the settings table that hold the feature switches
    final int[] settingIndices = { 3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    if (Browser.featureFlags == null) {
      Browser.featureFlags = new boolean[settingIndices.length];
    }
    for (int i = 0; i < Browser.featureFlags.length; ++i) {
      Browser.featureFlags[i] = (Integer.parseInt(Browser.appLoader.settings[settingIndices[i]]) == 1);
    }
    // Handlers are created once and kept even if their flag is later cleared.
    if (Browser.featureFlags[0] && Browser.cleanupHandler == null) {
      Browser.cleanupHandler = new CleanupTask();
    }
    if (Browser.featureFlags[1] && Browser.pluginHandler == null) {
      Browser.pluginHandler = new SecondaryTask();
    }
    for (int j = 0; j < Browser.featureFlags.length; ++j) {
      System.out.println(Browser.featureFlags[j]);
    }
  }
}
