/**
 * Blinks the caret of one TextInputCanvas every 500 ms and sends action 0 to its callback on each
 * tick; the loop ends after the first wait that finds stopRequested set.
 */
public class CursorThread extends Thread
{
  public int state;
  public boolean stopRequested;
  private final TextInputCanvas view;

  public CursorThread(final TextInputCanvas view) {
    this.view = view;
    this.state = 0;
    this.stopRequested = false;
  }

  public synchronized void run() {
    try {
      while (true) {
        if (this.state == 0) {
          this.view.cursorVisible = !this.view.cursorVisible;
          this.view.repaint();
        }
        else {
          this.view.cursorVisible = false;
          // State 1 commits the pending character after the next wait, unless another digit press
          // sets 3 again.
          this.state = 1;
        }
        if (this.view.callback != null) {
          this.view.callback.onAction(0);
        }
        this.wait(500L);
        // a multi-tap character that was not repeated in time is committed
        if (this.state == 1) {
          this.state = 0;
          this.view.keyPressed(-4);
        }
        if (this.stopRequested) {
          break;
        }
      }
      this.view.cursorVisible = false;
    }
    catch (Exception ex) {}
  }
}
