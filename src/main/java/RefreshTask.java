/*
 * Timer task that calls MainController.refresh with its owner and the counter read from the owner
 * when the task was built.
 */
import java.util.TimerTask;

public final class RefreshTask extends TimerTask
{
  public int counter;
  private final MainController owner;

  public final void run() {
    MainController.refresh(this.owner, this.counter);
  }

  public RefreshTask(final MainController owner) {
    this.owner = owner;
    this.counter = MainController.getCounter(this.owner);
  }
}
