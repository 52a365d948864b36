/**
 * Receives integer action codes, such as those TextInputCanvas and CursorThread send.
 */
public interface ActionListener
{
  void onAction(final int action);
}
