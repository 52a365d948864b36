/*
 * Tests the text field canvas on its own and as the address field: multi-tap keys, the '*' mode
 * cycle and its lock, caret moves and deletion, password masking, action reports and the static
 * image helpers. field() clears actions and builds a 176-pixel-wide field that appends each action
 * it reports to that list.
 */
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class TextInputCanvasTest
{
  // what a field made by field() reports
  static final List<Integer> actions = new Vector<>();

  @BeforeClass
  public static void start() {
    Phone.start("memory");
  }

  static TextInputCanvas field() {
    actions.clear();
    return new TextInputCanvas(0, 0, 176, Font.getDefaultFont(), actions::add);
  }

  @Test
  public void keysTypeIntoTheAddressField() throws Exception {
    MainController.current.field.setText("");
    // Two 4s give h, and -4 ends that letter so three more 4s give i. Then '*' gives capitals (P),
    // '.' goes in as its code, and a second '*' switches to digits.
    for (final int key : new int[] {52, 52, -4, 52, 52, 52, 42, 55, 46, 42, 49, 50}) {
      Phone.press(key);
    }
    assertEquals("hiP.12", MainController.current.field.getText());
  }

  @Test
  public void multiTapWrapsAndATickCommits() {
    final TextInputCanvas field = field();
    for (int i = 0; i < 7; ++i) {
      // Seven presses of 2 wrap back to a, so key 2 cycles through six characters.
      field.keyPressed(50);
    }
    assertEquals("a", field.getText());
    field.keyPressed(50);
    field.startCursor();
    // Once the cursor thread clears lastDigit the pending b is committed, so the next 2 starts a
    // new letter instead of cycling.
    Phone.waitUntil(() -> field.lastDigit == -1);
    field.keyPressed(50);
    assertEquals("ba", field.getText());
    field.keyPressed(-6);
  }

  @Test
  public void starCyclesModesUnlessLocked() {
    final TextInputCanvas field = field();
    // Unlocked, each '*' steps from lower case to capitals to digits and back: 2 gives A, then 22,
    // then a.
    field.keyPressed(42);
    field.keyPressed(50);
    field.keyPressed(42);
    field.keyPressed(50);
    field.keyPressed(50);
    field.keyPressed(42);
    field.keyPressed(50);
    field.keyPressed(-50);
    field.keyPressed(42);
    field.keyPressed(51);
    field.keyReleased(-50);
    // With the lock released '*' changes mode again, so 3 types d.
    field.keyPressed(42);
    field.keyPressed(51);
    // while locked '*' leaves the mode and goes in as a character
    assertEquals("A22a*3d", field.getText());
  }

  @Test
  public void arrowsMoveAndBackspaceDeletes() {
    final TextInputCanvas field = field();
    field.setText("abcd");
    // Backspace deletes before the caret: d goes, two lefts put the caret after a, the next
    // backspace removes a, and the one after that, at the start, does nothing.
    field.keyPressed(-8);
    field.keyPressed(-3);
    field.keyPressed(-3);
    field.keyPressed(-8);
    field.keyPressed(-8);
    assertEquals("bc", field.getText());
    // -2 sends the caret to the end and -1 to the start; -4 steps right past b before z goes in.
    field.keyPressed(-2);
    field.keyPressed(120);
    field.keyPressed(-1);
    // left at the start does nothing
    field.keyPressed(-3);
    field.keyPressed(121);
    field.keyPressed(-4);
    field.keyPressed(122);
    assertEquals("ybzcx", field.getText());
  }

  /**
   * Paints the field into a 176x30 image with cursor.state forced to pending and returns its
   * pixels for comparison.
   */
  static int[] painted(final TextInputCanvas field, final String text, final int pending) {
    field.setText(text);
    field.cursor.state = pending;
    final Image image = Image.createImage(176, 30);
    field.paint(image.getGraphics());
    final int[] rgb = new int[176 * 30];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 30);
    return rgb;
  }

  @Test
  public void passwordFieldMasksAllButThePendingLetterAndEachPaintDrawsTheCaret() {
    final TextInputCanvas password = field();
    password.setConstraints(TextField.PASSWORD);
    final TextInputCanvas plain = field();
    // With state 3 the last letter shows as typed; with 0 every letter is masked.
    assertArrayEquals(painted(plain, "*b", 3), painted(password, "ab", 3));
    assertArrayEquals(painted(plain, "**", 0), painted(password, "ab", 0));
    plain.cursorVisible = true;
    final int[] caret = painted(plain, "**", 0);
    plain.cursorVisible = false;
    // Paint draws the caret from cursorVisible alone, so the two images must differ.
    assertFalse(Arrays.equals(caret, painted(plain, "**", 0)));
  }

  @Test
  public void keysReportAndSoftKeysStopTheCursor() throws Exception {
    final TextInputCanvas field = field();
    field.startCursor();
    // Action 0 comes from the cursor thread, so waiting for it shows the thread runs; those
    // reports are removed before the order is checked.
    Phone.waitUntil(() -> actions.contains(0));
    field.keyPressed(35);
    field.keyPressed(-5);
    field.keyPressed(-6);
    field.keyPressed(-7);
    actions.removeIf(action -> action == 0);
    assertEquals(Arrays.asList(4, 5, 2, 1), actions);
    // Within 1.5 s of the soft keys the cursor thread must have ended.
    field.cursorThread.join(1500L);
    assertFalse(field.cursorThread.isAlive());
  }

  @Test
  public void labelImageIsThreeQuartersRoundedUpToEven() {
    final Image image = TextInputCanvas.createLabelImage("ab", 20, 15, 0, 16777215);
    // 20 by 15 becomes 16 by 12: three quarters of 20 is 15, rounded up to even 16; three quarters
    // of 15 is 11.25, rounded up to 12.
    assertEquals(16, image.getWidth());
    assertEquals(12, image.getHeight());
  }

  @Test
  public void scalePixelsNearestOrBilinearWithAlphaKeptOrOpaque() {
    // 3x3, transparent but for a white bottom-right pixel; scaled to 2x2 the step is 1.5
    final int[] pixels = new int[9];
    pixels[8] = 0xFFFFFFFF;
    // Output pixel 3 samples source point (1.5,1.5). Mode 0 picks pixel (1,1), which is
    // transparent, and false forces alpha to full, giving opaque black. Mode 1 blends four pixels,
    // a quarter of them white, giving 0x40 in each channel.
    assertEquals(0xFF000000, TextInputCanvas.scalePixels(pixels, 3, 3, 2, 0, false)[3]);
    assertEquals(0, TextInputCanvas.scalePixels(pixels, 3, 3, 2, 0, true)[3]);
    assertEquals(0xFF404040, TextInputCanvas.scalePixels(pixels, 3, 3, 2, 1, false)[3]);
    assertEquals(0x40404040, TextInputCanvas.scalePixels(pixels, 3, 3, 2, 1, true)[3]);
  }
}
