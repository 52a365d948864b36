/*
 * Draws and edits a one-line text field on a Canvas for phone keypads. Digit keys type by
 * multi-tap over keyMap, star cycles the ab, AB and 01 modes, and keys -6 and -7 end editing
 * through callback. A CursorThread started by startCursor blinks the caret through cursorVisible
 * and commits a pending multi-tap character by sending key -4. paint keeps its Graphics for
 * drawCaret. Static helpers render a string to an Image and rescale ARGB pixel arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TextInputCanvas extends Canvas
{
  /**
   * 1 while editing after startCursor, 0 once key -6 or -7 ends it.
   */
  public int state;
  boolean cursorVisible;
  /**
   * Set by key -50 and cleared on its release; while set, star and pound are ignored.
   */
  boolean locked;
  private String text;
  String[] keyMap;
  String[] modeLabels;
  /**
   * Digit of the character awaiting commit, -1 when none; key -4 clears it.
   */
  int digit;
  int lastDigit;
  int repeatCount;
  int caret;
  int scrollOffset;
  /**
   * Index into modeLabels: 0 lower case, 1 upper case, 2 digits only.
   */
  int inputMode;
  int originX;
  int originY;
  int width;
  int labelWidth;
  int buttonWidth;
  int closeWidth;
  int height;
  /**
   * Width of the shown text before the caret, set by each paint and read by drawCaret.
   */
  int textWidth;
  int constraints;
  Graphics graphics;
  ActionListener callback;
  static Font font;
  Thread cursorThread;
  CursorThread cursor;

  /**
   * labelWidth and closeWidth are computed before setBounds, which subtracts them. The font goes
   * into a static field, so every instance and createLabelImage share the last one given. The
   * cursor thread is built but not started.
   */
  public TextInputCanvas(final int originX, final int originY, final int width, final Font font, final ActionListener callback) {
    this.cursorVisible = false;
    this.locked = false;
    this.keyMap = new String[] { " 0:;\u00a9\u00ae", ".,?!_1", "abc2'\"", "def3+-/=", "ghi4%&*", "jkl5@#$", "mno6()`", "pqrs7[]~", "tuv8{}^", "wxyz9<>\\|" };
    this.modeLabels = new String[] { "ab", "AB", "01" };
    this.constraints = 0;
    TextInputCanvas.font = font;
    this.buttonWidth = TextInputCanvas.font.stringWidth("o") + 2;
    this.labelWidth = TextInputCanvas.font.stringWidth("AB") + this.buttonWidth + 2;
    this.closeWidth = TextInputCanvas.font.stringWidth("x");
    this.setBounds(originX, originY, width, TextInputCanvas.font.getHeight());
    this.digit = -1;
    this.lastDigit = -1;
    this.repeatCount = 0;
    this.setText("");
    this.state = 0;
    this.inputMode = 0;
    this.textWidth = 0;
    this.text = "";
    this.callback = callback;
    this.cursor = new CursorThread(this);
    this.repaint();
  }

  /**
   * A mutable image starts out white, so a white background needs no fill. The image is then
   * scaled to three quarters of its height, rounded up to even: 14 becomes 10, and the width
   * follows the aspect ratio.
   */
  public static Image createLabelImage(final String s, final int width, final int height, final int color, final int background) {
    final Image image = Image.createImage(width, height);
    final Graphics graphics = image.getGraphics();
    if (background != 0xFFFFFF) {
      graphics.setColor(background);
      graphics.fillRect(0, 0, width, height);
    }
    graphics.setColor(color);
    graphics.setFont(TextInputCanvas.font);
    graphics.drawString(s, 0, 0, 0);
    int scaledHeight = height * 3 / 4;
    int scaledWidth = width * 3 / 4;
    if (scaledWidth % 2 == 1) {
      ++scaledWidth;
    }
    if (scaledHeight % 2 == 1) {
      ++scaledHeight;
    }
    return cropAndScale(image, 0, scaledHeight, scaledWidth, false);
  }

  /**
   * Drops cropBottom rows from the bottom, scales the rest to targetHeight and derives the width
   * from the pixel count; the result is created with alpha processing.
   */
  public static Image cropAndScale(final Image image, final int cropBottom, final int targetHeight, final int filter, final boolean keepAlpha) {
    final int sourceHeight = image.getHeight() - cropBottom;
    final int width = image.getWidth();
    final int[] rgb = new int[width * sourceHeight];
    image.getRGB(rgb, 0, width, 0, 0, width, sourceHeight);
    final int[] scaled = scalePixels(rgb, width, sourceHeight, targetHeight, filter, keepAlpha);
    return Image.createRGBImage(scaled, scaled.length / targetHeight, targetHeight, true);
  }

  // filter 1 interpolates bilinearly, anything else picks the nearest pixel
  public static int[] scalePixels(final int[] pixels, final int srcWidth, final int srcHeight, final int dstHeight, final int filter, final boolean keepAlpha) {
    // Positions use 8-bit fixed point with one step for both axes, which keeps the aspect ratio.
    // With srcHeight 16 and dstHeight 12, step is 341, so row 3 reads source row 1023 >> 8 = 3
    // with fraction 255.
    final int dstWidth = Math.max(1, srcWidth * dstHeight / srcHeight);
    final int scaledHeight = srcHeight << 8;
    final int step = scaledHeight / dstHeight;
    int y = 0;
    final int[] result = new int[dstWidth * dstHeight];
    while (y < dstHeight) {
      final int srcY = Math.min(y * step >> 8, srcHeight);
      final int fracY = y * step - (srcY << 8);
      int x = 0;
      while (x < dstWidth) {
        final int srcX = Math.min(x * step >> 8, srcWidth);
        final int index = dstWidth * y + x;
        if (filter == 1) {
          final int fracX = x * step - (srcX << 8);
          final int nextX = Math.min(srcX + 1, srcWidth - 1);
          final int nextY = Math.min(srcY + 1, srcHeight - 1);
          final int topLeft = pixels[srcWidth * srcY + srcX];
          final int topRight = pixels[srcWidth * srcY + nextX];
          final int bottomLeft = pixels[srcWidth * nextY + srcX];
          final int bottomRight = pixels[srcWidth * nextY + nextX];
          // Each channel is a weighted sum of four neighbours, with weights out of 255 * 255 =
          // 65025. Without keepAlpha the alpha byte is skipped and set opaque below.
          result[index] = 0;
          int shift = keepAlpha ? 24 : 16;
          while (shift >= 0) {
            result[index] += ((channel(topLeft, shift) * (255 - fracX) * (255 - fracY) + channel(topRight, shift) * fracX * (255 - fracY) + channel(bottomLeft, shift) * (255 - fracX) * fracY + channel(bottomRight, shift) * fracX * fracY) / 65025 << shift);
            shift -= 8;
          }
        }
        else {
          result[index] = pixels[srcWidth * srcY + srcX];
        }
        if (!keepAlpha) {
          result[index] |= 0xFF000000;
        }
        ++x;
      }
      ++y;
    }
    return result;
  }

  /**
   * Example: shift 16 of 0xFF336699 gives 0x33; the mask removes the sign bits that >> copies.
   */
  private static int channel(final int pixel, final int shift) {
    return pixel >> shift & 0xFF;
  }

  public String getText() {
    return this.text;
  }

  public void setText(final String text) {
    this.text = text;
    this.caret = this.text.length();
  }

  /**
   * Example: "ac" with the caret at 1 and s "b" gives "abc" with the caret at 2.
   */
  public void insertText(final String s) {
    this.text = this.text.substring(0, this.caret) + s + this.text.substring(this.caret);
    this.caret += s.length();
  }

  /**
   * originX and width describe the text area alone, excluding the mode label on the left and the
   * close mark on the right.
   */
  public void setBounds(final int originX, final int originY, final int width, final int height) {
    this.originX = originX + this.labelWidth;
    this.originY = originY;
    this.width = width - this.labelWidth - this.closeWidth;
    this.height = height;
  }

  /**
   * Runs the CursorThread on a new Thread; each call starts another one.
   */
  public void startCursor() {
    this.state = 1;
    this.cursor.stopRequested = false;
    (this.cursorThread = new Thread(this.cursor)).start();
  }

  public void setConstraints(final int constraints) {
    this.constraints = constraints;
  }

  public void paint(final Graphics graphics) {
    final boolean useImages = false;
    Image image = null;
    graphics.setFont(TextInputCanvas.font);
    int fontHeight = TextInputCanvas.font.getHeight();
    // Each paint keeps its Graphics for drawCaret, which does nothing before the first paint.
    this.graphics = graphics;
    graphics.setColor(0);
    graphics.drawRect(this.originX - this.labelWidth, this.originY, this.width + this.labelWidth + this.closeWidth, this.height + 3);
    graphics.fillRect(this.originX - this.labelWidth + this.buttonWidth, this.originY, this.labelWidth, this.height + 3);
    if (useImages) {
      graphics.drawImage(createLabelImage("o", TextInputCanvas.font.charWidth('o'), fontHeight, 0xFF0000, 0xFFFFFF), this.originX - this.labelWidth + 2, this.originY + 1, 0);
      image = createLabelImage("x", TextInputCanvas.font.charWidth('x'), fontHeight, 0xFF0000, 0xFFFFFF);
      graphics.drawImage(image, this.originX + this.width, this.originY + 1, 0);
    }
    else {
      graphics.setColor(0xFF0000);
      graphics.drawString("o", this.originX - this.labelWidth + 2, this.originY + 1, 0);
      graphics.drawString("x", this.originX + this.width, this.originY + 1, 0);
    }
    graphics.setColor(0xFFFFFF);
    if (useImages) {
      image = createLabelImage(this.modeLabels[this.inputMode], TextInputCanvas.font.stringWidth(this.modeLabels[this.inputMode]), fontHeight, 0xFFFFFF, 0);
      graphics.drawImage(image, this.originX - this.labelWidth + this.buttonWidth + 2, this.originY + 1, 0);
    }
    else {
      graphics.drawString(this.modeLabels[this.inputMode], this.originX - this.labelWidth + this.buttonWidth + 2, this.originY + 1, 0);
    }
    graphics.fillRect(this.originX, this.originY + 1, this.width, this.height + 2);
    graphics.setClip(this.originX, this.originY, this.width, this.height + 3);
    String text = "";
    // password fields show '*', except for the character that is still being typed
    if (this.constraints == TextField.PASSWORD || this.constraints == TextField.CONSTRAINT_MASK) {
      for (int i = 0; i < this.text.length(); ++i) {
        // Example: "ab" with the caret at 2 and a character pending shows "*b".
        if (i == this.caret - 1 && this.cursor.state != 0) {
          text += this.text.charAt(this.caret - 1);
        }
        else {
          text += "*";
        }
      }
    }
    else {
      text = this.text;
    }
    final String beforeCaret = text.substring(0, this.caret);
    // Measured on the masked text so the caret matches what is drawn.
    this.textWidth = TextInputCanvas.font.stringWidth(beforeCaret);
    final boolean scaled = useImages && this.textWidth != 0;
    if (scaled) {
      image = createLabelImage(text, this.textWidth, fontHeight, 0, 0xFFFFFF);
      this.textWidth = image.getWidth() + 2;
      fontHeight = image.getHeight();
    }
    int textX = this.originX;
    // Text wider than the area shifts left so the caret stays at its right edge: width 100 and
    // textWidth 130 put textX 30 pixels left of originX.
    if (this.width < this.textWidth) {
      textX = this.width + this.originX - this.textWidth;
    }
    // While a multi-tap character is pending it gets a grey box instead of the caret line.
    if (this.cursor.state != 0) {
      graphics.setColor(0xCCCCCC);
      final int right = textX + this.textWidth;
      int charWidth;
      if (scaled) {
        charWidth = TextInputCanvas.font.charWidth((this.caret == 0) ? '\0' : beforeCaret.charAt(this.caret - 1)) * 14 / 15;
      }
      else {
        charWidth = TextInputCanvas.font.charWidth((this.caret == 0) ? '\0' : beforeCaret.charAt(this.caret - 1));
      }
      graphics.fillRect(right - charWidth, this.originY + 1, charWidth, fontHeight);
    }
    else {
      this.drawCaret();
    }
    graphics.setColor(0);
    if (scaled) {
      graphics.drawImage(image, textX, this.originY + 1, 0);
    }
    else {
      graphics.drawString(text, textX, this.originY + 1, 0);
    }
  }

  /**
   * Uses the Graphics and textWidth from the last paint and the same shift as paint; it draws only
   * while cursorVisible is set.
   */
  public void drawCaret() {
    int originX = this.originX;
    if (this.width < this.textWidth) {
      originX = this.width + this.originX - this.textWidth;
    }
    if (this.cursorVisible && this.graphics != null) {
      this.graphics.setColor(0);
      this.graphics.drawLine(originX + this.textWidth, this.originY + 2, originX + this.textWidth, this.originY + this.height);
    }
  }

  public void keyRepeated(final int keyCode) {
    this.keyPressed(keyCode);
  }

  public void keyReleased(final int keyCode) {
    if (this.locked && keyCode == -50) {
      this.locked = false;
    }
  }

  public void keyPressed(final int keyCode) {
    if (keyCode != -6 && keyCode != -7) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
        // multi-tap: pressing the same digit again cycles through its characters
        this.cursor.state = 3;
        this.digit = keyCode - Canvas.KEY_NUM0;
        // Digit mode never repeats, so each press appends its digit.
        final boolean repeat = (this.lastDigit == this.digit && this.inputMode != 2);
        if (repeat) {
          ++this.repeatCount;
        }
        else {
          this.lastDigit = this.digit;
          this.repeatCount = 0;
        }
        // Wraps around: key 2 holds six characters, so the seventh press gives 'a' again.
        if (this.repeatCount >= this.keyMap[this.digit].length()) {
          this.repeatCount = 0;
        }
        char typed;
        if (this.inputMode == 2) {
          typed = ("" + this.digit).charAt(0);
        }
        else {
          typed = this.keyMap[this.digit].charAt(this.repeatCount);
        }
        if (this.inputMode == 1) {
          typed = Character.toUpperCase(typed);
        }
        // A repeat replaces the character before the caret: pressing 2 twice on empty text gives
        // "a", then "b", with the caret at 1.
        this.text = this.text.substring(0, repeat ? (this.caret - 1) : this.caret) + typed + this.text.substring(this.caret);
        if (!repeat) {
          ++this.caret;
        }
      }
      else {
        this.lastDigit = -1;
        if (keyCode == Canvas.KEY_STAR && !this.locked) {
          if (++this.inputMode > 2) {
            this.inputMode = 0;
          }
        }
        else if (keyCode == -3 && this.caret > 0) {
          --this.caret;
        }
        else if (keyCode == -4 && (this.text.length() > this.caret || this.digit != -1)) {
          if (this.digit == -1) {
            ++this.caret;
          }
          else {
            this.digit = -1;
          }
        }
        else if (keyCode == -1) {
          this.caret = 0;
        }
        else if (keyCode == -2) {
          this.caret = this.text.length();
        }
        else if (keyCode == Canvas.KEY_POUND && !this.locked) {
          if (this.callback != null) {
            this.callback.onAction(4);
          }
        }
        else if (keyCode == -5) {
          if (this.callback != null) {
            this.callback.onAction(5);
          }
        }
        else if ((keyCode != -8 && keyCode != 8) || this.caret == 0) {
          if (keyCode == -50) {
            // Switches to digits and locks the mode until -50 is released.
            this.inputMode = 2;
            this.locked = true;
          }
          else if (keyCode > 0 && keyCode != 8) {
            // Any other positive code is inserted as a char, so 97 gives 'a'.
            this.text = this.text.substring(0, this.caret) + (char)keyCode + this.text.substring(this.caret);
            ++this.caret;
          }
        }
        else {
          // Deletes before the caret: "abc" with the caret at 2 gives "ac" with the caret at 1.
          this.text = this.text.substring(0, this.caret - 1) + this.text.substring(this.caret);
          --this.caret;
        }
      }
    }
    else {
      this.state = 0;
      this.lastDigit = -1;
      if (this.callback != null) {
        // Sends 2 for key -6 and 1 for key -7.
        this.callback.onAction(8 + keyCode);
      }
      // The thread sees this after its current wait, so blinking stops within about 500 ms.
      this.cursor.stopRequested = true;
    }
    this.repaint();
  }
}
