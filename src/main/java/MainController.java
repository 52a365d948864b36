import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;

/**
 * Shows the address field, downloads the URL typed in it and reports on a status screen.
 */
public class MainController implements ActionListener, DownloadListener
{
  public static MainController current;
  public static String homeUrl;
  public static OverlayManager overlayManager;
  public Timer timer;
  TextInputCanvas field;
  Alert status;
  Download download;
  // reports received, read by RefreshTask
  private int counter;

  public MainController() {
    MainController.current = this;
    final String saved = Session.get("h1");
    MainController.homeUrl = (saved == null) ? "" : saved;
    MainController.overlayManager = new OverlayManager();
    this.timer = new Timer();
    final Font font = Font.getDefaultFont();
    this.field = new TextInputCanvas(0, 0, 0, font, this);
    // Full screen, so that the host hands the soft keys to the field.
    this.field.setFullScreenMode(true);
    // The canvas knows the screen's width only once it exists.
    this.field.setBounds(0, 0, this.field.getWidth(), font.getHeight());
    this.field.setText(MainController.homeUrl);
    this.status = new Alert(null, "", null, null);
    this.status.setTimeout(Alert.FOREVER);
    Browser.display.setCurrent(this.field);
    this.field.startCursor();
  }

  public void onAction(final int action) {
    if (action == 4 || action == 5) {
      this.go(this.field.getText());
    }
    else if (action == 1 || action == 2) {
      MainController.homeUrl = this.field.getText();
      Browser.exit();
    }
  }

  /**
   * Downloads url into the download folder. A download of the same URL that stopped short
   * resumes in the same file. Nothing starts while a download runs.
   */
  private void go(final String url) {
    if (Session.loading) {
      return;
    }
    if (this.download != null && this.download.stopped && url.equals(this.download.sourceUrl)) {
      this.download.mode = 3;
    }
    else {
      this.download = new Download(this, null, 0, url, Browser.appLoader.settings[0], null, true, true);
    }
    Session.setLoading(true);
    this.status.setString(url);
    Browser.display.setCurrent(this.status, this.field);
    this.download.start();
  }

  /**
   * The final report (1, 2 or 3) puts the field back 3 s later, unless another report comes first.
   */
  public void reportStatus(final Download download, final int status, final String message) {
    ++this.counter;
    this.status.setString(message);
    if (status == 1 || status == 2 || status == 3) {
      Session.setLoading(false);
      this.timer.schedule(new RefreshTask(this), 3000L);
    }
  }

  static void refresh(final MainController owner, final int counter) {
    if (counter == owner.counter) {
      Browser.display.setCurrent(owner.field);
    }
  }

  static int getCounter(final MainController owner) {
    return owner.counter;
  }

  /**
   * The controller takes the session: its URL goes into the field, which is put on screen.
   */
  public void onSession(final Session session) {
    MainController.homeUrl = session.url;
    this.field.setText(session.url);
    Browser.display.setCurrent(this.field);
  }
}
