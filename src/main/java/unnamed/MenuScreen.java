/*
 * Draws and drives a menu screen within a 128 by 128 area, in one of several modes held in mode: 0
 * and 2 show a list of items, 1 a three-column list, 3 pages of images and text, 4 a multi-tap
 * text entry, and 5 then 6 two splash frames. Each show method fills the shared fields its mode
 * reads and calls restartTimer, which hands this Runnable to a PeriodicTask. Each run then
 * advances a splash countdown or the text-entry cursor, and repaints. Keys arrive through
 * onKeyPressed and onKeyRepeated, which move the selection, scroll or edit text, and report
 * choices to the listener as okCommand or backCommand.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state lives in public fields shared by the show methods, paint, the key handlers and run,
 * so every show method resets the fields its mode depends on before restarting the timer.
 */
public final class MenuScreen extends GameScreen implements Runnable
{
  //Constants
  public static       String okLabel;
  /**
   * okLabel and backLabel are static and are read by the constructor, so they must be assigned
   * before any MenuScreen is built.
   */
  public static       String backLabel;
  /**
   * Equals zero; used wherever a zero coordinate, offset or reset value is needed.
   */
  private final static int HOT_SPOT    = 0;
  /**
   * Number of run ticks each splash frame stays up: fadeTicks starts at it for mode 5, and run
   * sets it again when switching to mode 6.
   */
  private final static int SPLASH_TIME = 30;
  /**
   * Multi-tap table indexed by digit key: repeated presses of a key cycle through its row, and
   * one-entry rows (keys 0 and 1) commit at once in handleTextKey. Example: key 7 pressed four
   * times yields 'S'.
   */
  public static final char[][] keyCharTable = {
    {
      ' '
    }, {
      '.'
    }, {
      'A', 'B', 'C'
    }, {
      'D', 'E', 'F'
    }, {
      'G', 'H', 'I'
    }, {
      'J', 'K', 'L'
    }, {
      'M', 'N', 'O'
    }, {
      'P', 'Q', 'R', 'S'
    }, {
      'T', 'U', 'V'
    }, {
      'W', 'X', 'Y', 'Z'
    }
  };
  //Limits
  private static final int LABEL_LIMIT = 56;
  //Classes
  public  PeriodicTask     refreshTimer;
  /**
   * Sent to the listener when a list entry, a page or the text entry is confirmed.
   */
  public  Command          okCommand;
  /**
   * Sent on key 13 outside text entry; in text entry, only from an empty first slot.
   */
  public  Command          backCommand;
  /**
   * The two splash frames; stays null unless this instance loaded the images with its flag true,
   * and drawSplash then draws nothing.
   */
  public  Image[]          frameImages;
  //Ints
  public  int              visibleRows;
  /**
   * Row under the cursor, or -1 when advanceSelection finds no enabled row.
   */
  public  int              selectedIndex;
  /**
   * Pixel y of the first visible row: 40 plus the height of any message above the list.
   */
  public  int              listTop;
  /**
   * First row shown; ensureSelectionVisible keeps the selection within visibleRows rows of it.
   */
  public  int              topIndex;
  public  int              pageIndex;
  /**
   * Caller-given id; paint only honours FrancisMidlet.scrollUpRequested when it is 8.
   */
  public  int              menuId;
  /**
   * Vertical pixel shift added to row and page positions: -13 times topIndex in lists, and steps
   * of 10 on pages, so it is zero or negative.
   */
  public  int              scrollOffset;
  /**
   * Digit whose multi-tap cycle is open in text entry, or -1 when the next digit starts a fresh
   * cycle.
   */
  public  int              pendingKey;
  /**
   * Position in keyCharTable[pendingKey] of the letter now in the slot.
   */
  public  int              keyRepeat;
  /**
   * Slot of inputChars being edited; handleTextKey and updateTextHint never move it past either
   * end.
   */
  public  int              cursorPos;
  //Strings
  public  String           leftText;
  /**
   * Soft-key labels drawn at the bottom corners, already cut to LABEL_LIMIT pixels. A null
   * leftText also makes key 12 be ignored.
   */
  public  String           rightText;
  /**
   * Entries for modes 0 and 2; null entries are left blank. The list show methods set only one of
   * items and columns.
   */
  public  String[]         items;
  /**
   * Left soft-key texts in text entry: index 0 when the last slot is filled, index 1 on another
   * filled slot.
   */
  public  String[]         inputLabels = new String[2];
  /**
   * Right soft-key texts: index 0 while the first slot is empty, index 1 once the current slot
   * holds a character. A non-null index 0 also allows leaving through backCommand.
   */
  public  String[]         inputHints  = new String[2];
  public  String           messageText;
  //Booleans
  public  boolean          animating = true;
  /**
   * While set, paint draws no labels, rows or pages, and outside mode 6 keys are swallowed.
   */
  public  boolean          suspended;
  /**
   * Set by drawPageContent when an element ran past y 110; it lets the down key scroll the page.
   */
  public  boolean          overflowed;
  /**
   * Per-row enabled state, parallel to the rows; null means every row is enabled. Disabled rows
   * are drawn grey and skipped by advanceSelection.
   */
  public  boolean[]        enabledFlags;
  //Strings 2-D
  public  String[][]       columns;
  //Objects 2-D
  public  Object[][]       contentPages;
  //Ints 2-D
  public  int[][]          alignments;
  /**
   * Optional per-element values parallel to alignments. For images, -1 or a null array means a
   * plain drawImage, and any other value goes to drawRotatedImage. For strings, the value is the
   * text colour.
   */
  public  int[][]          extraFlags;
  //Chars
  public  char[]           inputChars;
  //Longs
  public  long             lastKeyTime;
  //Bytes
  public  byte             mode;
  /**
   * Ticks left in the current animation: run decrements it, and paint ends the animation once it
   * reaches zero. The list modes set it to 1, so a list appears after one tick or the first key.
   */
  public  byte             fadeTicks    = SPLASH_TIME;
  //Fonts
  public  Font             boldFont;
  /**
   * Small proportional fonts: plain for the soft-key labels and their truncation widths, bold for
   * rows, pages and prompts.
   */
  public  Font             plainFont;
  /**
   * Third image of the resource file. It is drawn at the origin on each paint, through
   * drawRotatedImage near y 32 when content lies above, and with drawImage near y 102 when more
   * lies below.
   */
  private Image            bgImage;
  //Command Listener
  public  CommandListener  listener;

  /**
   * Starts in splash mode 5 with animating set and fadeTicks at SPLASH_TIME, but with no timer;
   * showNotify starts one when the screen appears. The listener is the midlet itself, cast back
   * later to reach showMainMenu.
   */
  public MenuScreen(FrancisMidlet francisMidlet, boolean flag) {
    mode = 5;
    listener = francisMidlet;
    okCommand = new Command(okLabel, Command.OK, 1);
    backCommand = new Command(backLabel, Command.BACK, 1);
    plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    loadImages(flag);
  }

  /**
   * Shows every item as enabled by passing null flags.
   */
  public final void showItemList(String aString[], String s,Image[] aimage, int m, String ltxt, String rtxt, String tt, int l) {
    showItemListEnabled(aString, s, m, ltxt, rtxt, tt, l, null);
  }

  /**
   * Sets up list mode l with an optional message and flags. The message is measured without
   * drawing, which pushes the list down and takes rows from the five-row window.
   */
  public final void showItemListEnabled(String aString[],String s, int m, String ltxt, String rtxt, String tt, int l, boolean aflag[]) {
    int i = 0;
    items = aString;
    selectedIndex = 0;
    enabledFlags = aflag;
    columns = null;
    this.menuId = m;
    mode = (byte) l;
    messageText = s;
    if (messageText != null) {
      // A null Graphics makes drawWrappedText only return the wrapped height, here limited to 70
      // pixels; 3 more pixels separate the message from the list.
      i += drawWrappedText(null, messageText, 0, HOT_SPOT, 104, 70, boldFont, 1, true, 20, HOT_SPOT, HOT_SPOT);
      i += 3;
    }
    // Rows are 13 pixels tall, so the message height, converted to rows by Vec3.roundDiv, is taken
    // off the five rows that fit above y 110.
    visibleRows = 5 - Vec3.roundDiv(i, 13);
    leftText = truncateText(ltxt, plainFont);
    rightText = truncateText(rtxt, plainFont);
    topIndex = HOT_SPOT;
    scrollOffset = HOT_SPOT;
    // One animation tick: drawSplash draws nothing in list modes, so the list shows on the next
    // tick or the first key press.
    fadeTicks = 1;
    animating = true;
    suspended = false;
    listTop = 40 + i;
    // Moves the initial selection to the first enabled row (or -1), then scrolls it into view.
    advanceSelection(false);
    ensureSelectionVisible();
    restartTimer();
  }

  /**
   * Three-column list: aString[0] and aString[1] are left-aligned at x 19 and 40, aString[2] is
   * right-aligned at x 118, and aString[0].length gives the row count. No message is shown, so all
   * five rows are available.
   */
  public final void showColumnList(String[][] aString, int m, String ltxt, String rtxt, String tt, boolean[] aflag) {
    columns = aString;
    selectedIndex = 0;
    enabledFlags = aflag;
    items = null;
    this.menuId = m;
    mode = 1;
    messageText = null;
    leftText = truncateText(ltxt, plainFont);
    rightText = truncateText(rtxt, plainFont);
    topIndex = HOT_SPOT;
    scrollOffset = HOT_SPOT;
    visibleRows = 5;
    animating = true;
    suspended = false;
    fadeTicks = 1;
    listTop = 40;
    advanceSelection(false);
    ensureSelectionVisible();
    restartTimer();
  }

  /**
   * Pages of Image and String elements, with per-element anchors in a and optional extras in b.
   * There is no fade-in, so the first paint draws the content.
   */
  public final void showPages(Object[][] aobj, int[][] a, int b[][], int m, String ltxt, String rtxt, String tt) {
    this.menuId = m;
    mode = 3;
    contentPages = aobj;
    alignments = a;
    extraFlags = b;
    pageIndex = 0;
    overflowed = false;
    leftText = truncateText(ltxt, plainFont);
    rightText = truncateText(rtxt, plainFont);
    scrollOffset = HOT_SPOT;
    animating = false;
    suspended = false;
    fadeTicks = 0;
    restartTimer();
  }

  /**
   * Starts multi-tap entry into a copy of ac: its length is the slot count, and zero chars are
   * empty slots. The soft keys picked here depend on whether pos is the first, last or a middle
   * slot, and updateTextHint recomputes them on every tick.
   */
  public final void showTextInput(String s, char[] ac, int m, int pos, String firstInput, String secondInput, String left, String right, String tt) {
    // The copy keeps edits out of the caller's array.
    inputChars = new char[ac.length];
    System.arraycopy(ac, HOT_SPOT, inputChars, HOT_SPOT, ac.length);
    messageText = s;
    this.menuId = m;
    cursorPos = pos;
    mode = 4;
    inputLabels[0] = truncateText(firstInput, plainFont);
    inputLabels[1] = truncateText(secondInput, plainFont);
    inputHints[0] = truncateText(left, plainFont);
    inputHints[1] = truncateText(right, plainFont);
    if (cursorPos == 0) {
      leftText = inputLabels[1];
      rightText = inputHints[0];
    }
    else if (cursorPos == inputChars.length - 1) {
      leftText = inputLabels[0];
      rightText = inputHints[1];
    }
    else {
      leftText = inputLabels[1];
      rightText = inputHints[1];
    }
    // -1 means no timed multi-tap is open, so updateTextHint will not auto-advance.
    lastKeyTime = -1L;
    pendingKey = -1;
    keyRepeat = 0;
    scrollOffset = HOT_SPOT;
    animating = false;
    suspended = false;
    fadeTicks = 0;
    restartTimer();
  }

  /**
   * The images are loaded only once per process, guarded by FrancisMidlet.backgroundImage. A later
   * MenuScreen therefore keeps bgImage and frameImages null.
   */
  private void loadImages(boolean flag) {
    if (FrancisMidlet.backgroundImage != null) {
      return;
    }
    try {
      // Entries are read strictly in order, so the images not kept are still read to move past
      // them. bgImage is the third entry and the splash frames are the eighth and ninth.
      ResourceIndexReader resourceReader = new ResourceIndexReader("/res/h");
      byte[] data;
      FrancisMidlet.backgroundImage = Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      bgImage = Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      if (flag) {
        frameImages = new Image[2];
        frameImages[0] = Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
        frameImages[1] = Image.createImage(data = resourceReader.readNextEntry(), 0, data.length);
      }
      resourceReader.close();
    }
    catch (Exception ex) {
      // A failure keeps whatever was set before it. paint checks frameImages against null, and
      // checks bgImage before drawing the lower marker.
      return;
    }
  }

  public final void pauseInput() {
    // Suspending stops label, list and page drawing until resumeInput or showNotify clears it.
    suspended = true;
  }

  public final void resumeInput() {
    suspended = false;
  }

  /**
   * Settles selectedIndex on an enabled entry before it is read.
   */
  public final void commitSelection() {
    advanceSelection(false);
  }

  /**
   * Re-checks the current selection against the new flags, then scrolls it into view;
   * selectedIndex must fit the new array.
   */
  public final void setEnabledFlags(boolean[] flags) {
    enabledFlags = flags;
    advanceSelection(false);
    ensureSelectionVisible();
  }

  /**
   * Draws the marker and the midlet background, then either the splash while animating or, when
   * idle, the soft keys and the content for the mode. Any Throwable from drawing is swallowed, so
   * the scroll-up check at the end still runs.
   */
  public final void paint(Graphics g0) {
    GameScreen.drawRotatedImage(g0, bgImage, HOT_SPOT, HOT_SPOT, 20, 8);
    if (mode != 5)
      drawBackground(g0);
    try {
      if (animating || suspended) {
        if (animating) {
          drawSplash(g0);
          // paint, not run, ends the animation; run only counts fadeTicks down.
          if (fadeTicks <= 0)
            animating = false;
        }
      }
      else {
        if (leftText != null) {
          g0.setFont(plainFont);
          // The left soft-key label is greyed out when the selected entry is disabled, or none is
          // selected (-1), because activating it would be ignored.
          if (enabledFlags != null && (selectedIndex == -1 || !enabledFlags[selectedIndex]))
            g0.setColor(7829367);
          else
            g0.setColor(16777215);
          // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the labels in the bottom
          // corners.
          g0.drawString(leftText, 1, 126, 36);
        }
        if (rightText != null) {
          g0.setFont(plainFont);
          g0.setColor(16777215);
          g0.drawString(rightText, 127, 126, 40);
        }
        if (mode == 3)
          drawPageContent(g0);
        else if (mode == 4)
          drawTextInput(g0);
        else if (mode == 5 || mode == 6)
          drawSplash(g0);
        else {
          int i = 0;
          // Row count comes from columns[0] in mode 1, otherwise from items, capped at the window
          // end. Example: 9 items, topIndex 3 and visibleRows 5 draw rows 3 to 7.
          int j = mode != 1 ? items.length : columns[0].length;
          if (j > topIndex + visibleRows)
            j = topIndex + visibleRows;
          if (messageText != null) {
            g0.setColor(15658734);
            drawWrappedText(g0, messageText, 20, 40, 104, 70, boldFont, 1, true, 20, 15658734, 3355443);
          }
          overflowed = false;
          // Rows are clipped to the band from listTop to y 110, so scrolled rows do not cover the
          // message or the soft keys.
          int k = 110 - listTop;
          g0.setClip(HOT_SPOT, listTop, 128, k);
          i = HOT_SPOT;
          if (topIndex > 0)
            i = topIndex;
          // Row l is placed at listTop + 13*l + scrollOffset; with scrollOffset = -13*topIndex,
          // row topIndex lands at listTop.
          for (int l = i; l < j; l++)
            if (l != selectedIndex)
              drawRowItem(g0, l, false);
            else
              drawSelectedRow(g0, selectedIndex);
          g0.setClip(HOT_SPOT, HOT_SPOT, 128, 128);
          if (items != null || columns != null) {
            // Markers show that rows exist above the window (topIndex > 0) or below it.
            if (topIndex > 0)
              GameScreen.drawRotatedImage(g0, bgImage, 1, 32, 20, 8);
            int i1 = mode != 1 ? items.length : columns[0].length;
            if (topIndex + visibleRows < i1 && bgImage != null)
              g0.drawImage(bgImage, 1, 102, 20);
          }
        }
      }
    }
    catch (Throwable _ex) {
      ;
    }
    // A pending scroll-up request for menu 8 is replayed as key 17, then run again through the
    // scroll and skip steps. The flag is cleared afterwards, so it acts once.
    if (FrancisMidlet.scrollUpRequested && menuId == 8) {
      onKeyPressed(17);
      ensureSelectionVisible();
      advanceSelection(true);
      ensureSelectionVisible();
      FrancisMidlet.scrollUpRequested = false;
    }
  }

  private static void drawBackground(Graphics g0) {
    FrancisMidlet.paintBackground(g0);
  }

  /**
   * Draws an unselected row at its scrolled y, with a shadow one pixel down and right when idle. A
   * true flag keeps disabled rows in the normal colour, but both callers pass false.
   */
  private void drawRowItem(Graphics g0, int i, boolean flag) {
    int j = listTop + i * 13 + scrollOffset;
    g0.setFont(boldFont);
    if (mode == 0 || mode == 2) {
      if (!animating && !suspended) {
        g0.setColor(3355443);
        if (items[i] != null)
          g0.drawString(items[i], 21, j + 1, 20);
      }
      g0.setColor(15658734);
      if (!flag && enabledFlags != null && !enabledFlags[i])
        g0.setColor(7829367);
      if (items[i] != null)
        g0.drawString(items[i], 20, j, 20);
    }
    else {
      if (!animating && !suspended) {
        g0.setColor(3355443);
        g0.drawString(columns[0][i], 20, j + 1, 20);
        g0.drawString(columns[1][i], 41, j + 1, 20);
        // Anchor 24 is TOP|RIGHT, so the third column ends at x 119 (118 for the face) whatever
        // its width.
        g0.drawString(columns[2][i], 119, j + 1, 24);
      }
      g0.setColor(15658734);
      if (!flag && enabledFlags != null && !enabledFlags[i])
        g0.setColor(7829367);
      g0.drawString(columns[0][i], 19, j, 20);
      g0.drawString(columns[2][i], 118, j, 24);
      g0.drawString(columns[1][i], 40, j, 20);
    }
  }

  /**
   * Draws the selected row on a yellow bar one font height plus 2 pixels tall, with dark text. A
   * 10-column strip after the bar lowers the colour by 0x060500 per column, for example 0xffec00
   * and then 0xf9e700.
   */
  private void drawSelectedRow(Graphics g0, int i) {
    int j = listTop + i * 13 + scrollOffset;
    g0.setFont(boldFont);
    if (mode == 1) {
      // In column mode the bar is skipped when there is no left soft key or the row is disabled,
      // so the row looks like the others.
      if (leftText == null || enabledFlags != null && !enabledFlags[i]) {
        drawRowItem(g0, i, false);
        return;
      }
      int k = 0xffec00;
      int i1 = boldFont.getHeight() + 2;
      g0.setColor(k);
      g0.fillRect(0, j - 1, 108, i1);
      for (int j1 = 108; j1 < 118; j1++) {
        g0.setColor(k);
        g0.drawLine(j1, j - 1, j1, (j + i1) - 2);
        k -= 394496;
      }

      if (!animating && !suspended) {
        g0.setColor(12367104);
        g0.drawString(columns[0][i], 20, j + 1, 20);
        g0.drawString(columns[1][i], 41, j + 1, 20);
        g0.drawString(columns[2][i], 119, j + 1, 24);
      }
      if (enabledFlags != null && !enabledFlags[i])
        g0.setColor(7829367);
      else
        g0.setColor(4473924);
      g0.drawString(columns[0][i], 19, j, 20);
      g0.drawString(columns[2][i], 118, j, 24);
      g0.drawString(columns[1][i], 40, j, 20);
    }
    else {
      int l = boldFont.stringWidth(items[i]);
      int k1 = HOT_SPOT;
      int l1 = 0xffda00;
      // The bar height follows the font and starts one pixel above the text.
      int i2 = boldFont.getHeight() + 2;
      g0.setColor(l1);
      g0.fillRect(k1, j - 1, 128, i2);
      for (int j2 = 128; j2 < 138; j2++) {
        g0.setColor(l1);
        g0.drawLine(j2, j - 1, j2, (j + i2) - 2);
        l1 -= 394496;
      }
      if (!animating && !suspended) {
        g0.setColor(12367104);
        g0.drawString(items[i], 21, j + 1, 20);
      }
      if (enabledFlags != null && !enabledFlags[i])
        g0.setColor(7829367);
      else
        g0.setColor(4473924);
      g0.drawString(items[i], 20, j, 20);
    }
  }

  /**
   * In mode 5, frame 0 is centred (anchor 3) on white. In mode 6, frame 1 is drawn top-centred at
   * y 29, and frame 0 is drawn again if frame 1 is missing. Without frameImages nothing is drawn.
   */
  private void drawSplash(Graphics g0) {
    g0.setFont(boldFont);
    if (mode == 5 && frameImages != null) {
      // A missing first frame jumps straight to mode 6.
      if (frameImages[0] == null) {
        mode = 6;
        return;
      }
      g0.setColor(16777215);
      g0.fillRect(HOT_SPOT, HOT_SPOT, 128, 128);
      g0.drawImage(frameImages[0], 64, 64, 3);
    }
    else if (mode == 6 && frameImages != null)
      if (frameImages[1] == null) {
        g0.setColor(16777215);
        g0.fillRect(HOT_SPOT, HOT_SPOT, 128, 128);
        g0.drawImage(frameImages[0], 64, 64, 3);
      }
      else
        g0.drawImage(frameImages[1], 64, 29, 17);
  }

  /**
   * Lays out the current page's elements top to bottom from y 40 + scrollOffset, in a
   * 70-pixel-high clip. It stops and sets overflowed at the first element whose bottom passes y
   * 110.
   */
  private void drawPageContent(Graphics g0)
  {
    g0.setFont(boldFont);
    g0.setClip(HOT_SPOT, 40, 128, 70);
    Object aobj[] = contentPages[pageIndex];
    int ai[] = alignments[pageIndex];
    int ai1[] = null;
    if (extraFlags != null)
      ai1 = extraFlags[pageIndex];
    int i = 40 + scrollOffset;
    for (int j = 0; j < aobj.length; j++) {
      int k = ai[j];
      int l = -1;
      if (ai1 != null)
        l = ai1[j];
      // Anchor bits pick x: LEFT (4) gives 20, RIGHT (8) gives 122, and anything else centres on
      // 64. The same value is then used as the drawing anchor.
      int i1 = 64;
      if ((k & 4) == 4)
        i1 = 20;
      else if ((k & 8) == 8)
        i1 = 122;
      if (aobj[j] instanceof Image) {
        i += 3;
        int j1 = 0;
        if (l == -1) {
          g0.drawImage((Image) aobj[j], i1, i, k);
          j1 = ((Image) aobj[j]).getHeight();
        }
        else {
          GameScreen.drawRotatedImage(g0, (Image) aobj[j], i1, i, k, l);
          int k1;
          // When l & 3 is 1 or 3, the image's width is taken as the vertical space it uses.
          if ((k1 = l & 3) == 3 || k1 == 1)
            j1 = ((Image) aobj[j]).getWidth();
          else
            j1 = ((Image) aobj[j]).getHeight();
        }
        // Example: at y 90, an image 25 high ends at 115, which is past 110, so drawing stops and
        // the down key may scroll.
        if (i - 40 + j1 > 70) {
          overflowed = true;
          break;
        }
        if (i + j1 > 110) {
          overflowed = true;
          break;
        }
        // Images get 3 pixels of space above and below.
        i += j1 + 3;
      }
      else if (aobj[j] instanceof String) {
        int l1;
        // The text gets the height left down to y 110 as its limit, and -1 means it did not fit.
        // Its colour is l, with a 0x333333 shadow.
        if ((l1 = drawWrappedText(g0, (String) aobj[j], i1, i, 104, 110 - i, boldFont, 1, true, k, l, 3355443)) == -1) {
          overflowed = true;
          break;
        }
        if (i + l1 > 110) {
          overflowed = true;
          break;
        }
        i += l1 + 1;
      }
    }
    g0.setClip(HOT_SPOT, HOT_SPOT, 128, 128);
    if (scrollOffset != 0)
      GameScreen.drawRotatedImage(g0, bgImage, 1, 32, 20, 8);
    if (overflowed && bgImage != null)
      g0.drawImage(bgImage, 1, 102, 20);
    // The page counter, such as 2/3, appears at the top right only when there is more than one
    // page.
    if (contentPages.length != 1) {
      g0.setFont(boldFont);
      String s1 = new StringBuffer().append(pageIndex + 1).append("/").append(contentPages.length).toString();
      g0.drawString(s1, 126, 5, 24);
    }
  }

  /**
   * Draws the prompt centred above one 18-pixel underline per slot, spaced 22 pixels apart from x
   * 34. Each non-zero character is centred over its underline with anchor 33 (BOTTOM|HCENTER).
   * Example: slot 2's underline spans x 78 to 95, and its character is centred at x 87.
   */
  private void drawTextInput(Graphics g0)
  {
    g0.setColor(15658734);
    g0.setFont(boldFont);
    drawWrappedText(g0, messageText, 64, 36, 104, 50, boldFont, 1, true, 17, 15658734, 3355443);
    for (int i = 0; i < inputChars.length; i++) {
      int j = 34 + i * 22;
      g0.setColor(3355443);
      g0.fillRect(j + 1, 89, 18, 2);
      g0.setColor(15658734);
      g0.fillRect(j, 88, 18, 2);
    }

    for (int k = 0; k < inputChars.length; k++)
      if (inputChars[k] != 0) {
        int l = 43 + k * 22;
        g0.setColor(3355443);
        g0.drawChar(inputChars[k], l + 1, 87, 33);
        g0.setColor(15658734);
        g0.drawChar(inputChars[k], l, 86, 33);
      }

  }

  /**
   * Only navigation, confirm and editing keys auto-repeat, by replaying them as presses. Digits
   * and keys 12 to 14 are not repeated, so holding a digit does not cycle letters.
   */
  public final void onKeyRepeated(int key) {
    switch (key) {
      case 2: // '\002'
      case 4: // '\004'
      case 5: // '\005'
      case 6: // '\006'
      case 8: // '\b'
      case 15: // '\017'
      case 16: // '\020'
      case 17: // '\021'
      case 18: // '\022'
      case 19: // '\023'
        onKeyPressed(key);
        break;
    }
  }

  public final void onKeyPressed(int key) {
    // Without a left soft-key label, key 12 does nothing. This also holds in text entry, where
    // updateTextHint clears leftText while the slot is empty.
    if (leftText == null && key == 12)
      return;
    // The first key during an animation only ends it and repaints at once. On the second splash
    // frame, a key leaves for the main menu instead; otherwise the key is consumed.
    if (animating || suspended) {
      if (animating) {
        animating = false;
        fadeTicks = 0;
        repaintScreen();
        flushRepaints();
      }
      if (mode != 6) {
        return;
      }
      stopSound();
      ((FrancisMidlet) listener).showMainMenu();
      return;
    }
    // Text entry receives the raw key, before key 12 is folded into 19.
    if (mode == 4) {
      handleTextKey(key);
      return;
    }
    // In every other mode key 12 acts as confirm.
    if (key == 12)
      key = 19;
    if (key == 13 && backCommand != null) {
      listener.commandAction(backCommand, this);
      return;
    }
    switch (mode) {
      default:
        break;

      case 6: // '\006'
        if (key != 19 && key != 5)
          break;
        stopSound();
        ((FrancisMidlet) listener).showMainMenu();
        break;

      case 3: // '\003'
        switch (key) {
          case 2: // '\002'
          case 17: // '\021'
            // Up scrolls back 10 pixels only while the page is scrolled down, since scrollOffset
            // never goes above zero.
            if (scrollOffset != 0)
              scrollOffset += 10;
            break;

          case 8: // '\b'
          case 18: // '\022'
            // Down scrolls only when the last paint found content past the bottom. Clearing
            // overflowed makes another press wait until the next paint checks again.
            if (overflowed) {
              scrollOffset -= 10;
              overflowed = false;
            }
            break;

          case 5: // '\005'
          case 19: // '\023'
            listener.commandAction(okCommand, this);
            break;
        }
        break;

      case 0: // '\0'
      case 1: // '\001'
      case 2: // '\002'
        // Rows come from columns[0] in mode 1, or from items otherwise. With no rows the index is
        // left alone, but the skip and scroll steps still run.
        String as[] = null;
        int i = 0;
        if (mode == 1) {
          as = columns[0];
          if (as != null) {
            i = as.length;
          }
        }
        else if (items != null) {
          as = items;
          i = as.length;
        }
        switch (key) {
          case 2: // '\002'
          case 17: // '\021'
            if (as != null)
              selectedIndex = (selectedIndex > 0 ? selectedIndex : i) - 1;
            ensureSelectionVisible();
            // The first ensureSelectionVisible follows the raw move. advanceSelection then steps
            // backward past disabled rows, and the second call follows that step.
            advanceSelection(true);
            ensureSelectionVisible();
            break;

          case 8: // '\b'
          case 18: // '\022'
            if (as != null)
              selectedIndex = selectedIndex >= i - 1 ? 0 : selectedIndex + 1;
            ensureSelectionVisible();
            advanceSelection(false);
            ensureSelectionVisible();
            break;

          case 5: // '\005'
          case 19: // '\023'
            // In mode 2, confirming any entry other than index 2 sends OK regardless of
            // enabledFlags. Index 2 must be enabled, as must the entry in other modes, where no
            // selection (-1) sends nothing.
            if (mode == 2 && selectedIndex != 2)
              listener.commandAction(okCommand, this);
            else if ((enabledFlags == null || selectedIndex != -1 && enabledFlags[selectedIndex])
                && okCommand != null && listener != null)
              listener.commandAction(okCommand, this);
            break;
        }
        break;
    }
    return;
  }


  /**
   * Scrolls the least amount that puts the selection in the window: up to it when it is above, or
   * so it becomes the bottom row when below. Example: visibleRows 5, topIndex 0 and selection 6
   * give topIndex 2 and scrollOffset -26. With no selection (-1), the scroll stays as it is.
   */
  private void ensureSelectionVisible() {
    if (selectedIndex == -1) {
      return;
    }
    if (selectedIndex < topIndex) {
      topIndex = selectedIndex;
    } else if (selectedIndex >= topIndex + visibleRows) {
      topIndex = selectedIndex - (visibleRows - 1);
    }
    scrollOffset = -topIndex * 13;
  }

  /**
   * Moves selectedIndex to the nearest enabled row. It checks the current row first, then steps
   * backward or forward with wrap-around for at most enabledFlags.length steps. It does nothing
   * when enabledFlags is null, and otherwise needs selectedIndex to be a valid index on entry.
   */
  private void advanceSelection(boolean backward)
  {
    if (enabledFlags != null) {
      // Backward stepping applies only when the current row is disabled; an enabled row falls
      // through to the else branch, which returns at once.
      if (backward && !enabledFlags[selectedIndex])
      {
        for (int i = 0; i < enabledFlags.length; i++) {
          if (enabledFlags[selectedIndex]) {
            return;
          }
          selectedIndex -= 1;
          if (selectedIndex < 0) {
            selectedIndex = (enabledFlags.length - 1);
          }
        }
      }
      else {
        if (enabledFlags[selectedIndex]) {
          return;
        }
        for (int j = 0; j < enabledFlags.length; j++) {
          if (enabledFlags[selectedIndex]) {
            return;
          }
          selectedIndex += 1;
          if (selectedIndex >= enabledFlags.length) {
            selectedIndex = 0;
          }
        }
      }

    // Reached only after every index was checked and the walk wrapped back to the start, meaning
    // every row is disabled.
    selectedIndex = -1;
    }
  }

  /**
   * Multi-tap editing of inputChars at cursorPos: digits enter letters, keys 12, 14 and 19 accept
   * the slot, 13 and 15 delete, and 16 moves right.
   */
  private void handleTextKey(int key) {
    if (key >= 0 && key <= 9) {
      int i = key - 0;
      lastKeyTime = System.currentTimeMillis();
      // The same digit again cycles the letter in place, while a different digit closes the slot
      // and starts the next one. Example: 2, 2 gives 'B', then 3 moves on and writes 'D'.
      if (pendingKey != -1) {
        if (i == pendingKey) {
          keyRepeat += 1;
          if (keyRepeat >= keyCharTable[pendingKey].length) {
            keyRepeat = 0;
          }
          inputChars[cursorPos] = keyCharTable[pendingKey][keyRepeat];
        } else {
          cursorPos += 1;
          // At the last slot the cursor stays put, so a new digit overwrites the last character.
          if (cursorPos >= inputChars.length) {
            cursorPos = (inputChars.length - 1);
          }
          pendingKey = i;
          keyRepeat = 0;
          inputChars[cursorPos] = keyCharTable[pendingKey][keyRepeat];
        }
      } else {
        pendingKey = i;
        keyRepeat = 0;
        inputChars[cursorPos] = keyCharTable[pendingKey][keyRepeat];
      }
      // Keys 0 and 1 have one character each, so they commit immediately and advance the cursor.
      if (keyCharTable[pendingKey].length == 1) {
        pendingKey = -1;
        keyRepeat = 0;
        cursorPos += 1;
        if (cursorPos >= inputChars.length) {
          cursorPos = (inputChars.length - 1);
        }
      }
    } else if ((key == 12 || key == 14 || key == 19) && inputChars[cursorPos] != 0) {
      if (cursorPos == inputChars.length - 1) {
        listener.commandAction(okCommand, this);
      } else {
        lastKeyTime = -1L;
        pendingKey = -1;
        keyRepeat = 0;
        cursorPos += 1;
      }
    } else if (key == 13) {
      // Key 13 on an empty first slot leaves through backCommand when a first hint exists.
      // Otherwise it deletes, stepping back first if the current slot is empty. Example: an empty
      // slot 2 clears slot 1 and leaves the cursor there.
      if (cursorPos == 0 && inputChars[cursorPos] == 0) {
        if (inputHints[0] != null) {
          listener.commandAction(backCommand, this);
        }
      } else {
        lastKeyTime = -1L;
        pendingKey = -1;
        keyRepeat = 0;
        if (inputChars[cursorPos] == 0 && cursorPos != 0) {
          cursorPos -= 1;
        }
        inputChars[cursorPos] = '\0';
      }
    } else if (key == 15) {
      // Deletes the same way as key 13, but never leaves the screen.
      lastKeyTime = -1L;
      pendingKey = -1;
      keyRepeat = 0;
      if (inputChars[cursorPos] == 0 && cursorPos != 0) {
        cursorPos -= 1;
      }
      inputChars[cursorPos] = '\0';
    } else if (key == 16) {
      lastKeyTime = -1L;
      pendingKey = -1;
      keyRepeat = 0;
      // Moves right only past a filled slot, and never beyond the last one.
      if (cursorPos != inputChars.length - 1 && inputChars[cursorPos] != 0) {
        cursorPos += 1;
      }
    }
  }

  /**
   * Returning to the screen clears suspension. An unfinished animation (fadeTicks above zero)
   * restarts with a new timer; otherwise the screen only repaints. This is where the constructor's
   * splash gets its timer.
   */
  public final void showNotify()
  {
    suspended = false;
    if (fadeTicks > 0) {
      animating = true;
      restartTimer();
    }
    else {
      repaintScreen();
      flushRepaints();
    }
  }

  public final void pointerPressed(int i, int j)
  {
  }

  /**
   * Synchronized with stopTimer, so only one PeriodicTask holds this screen: the old task is
   * cancelled before its replacement is created with this Runnable and 75.
   */
  public final synchronized void restartTimer()
  {
    stopTimer();
    refreshTimer = new PeriodicTask(this, 75);
  }

  private synchronized void stopTimer() {
    if (refreshTimer != null) {
      refreshTimer.cancelTimer();
      refreshTimer = null;
    }
  }

  /**
   * Each tick updates the text-entry soft keys, advances the splash, or counts fadeTicks down,
   * then repaints and flushes. Throwables are swallowed so the repaint still happens.
   */
  public final void run() {
    try {
      if (mode == 4) {
        updateTextHint();
      }
      else if (!animating && !suspended) {
        // When mode 5's countdown ends, the screen switches to mode 6 for another SPLASH_TIME
        // ticks with sound; when that ends too, the next tick shows the main menu. Example: 30
        // ticks of frame 0, then 30 of frame 1, then the menu.
        if (mode == 5) {
          mode = 6;
          fadeTicks = SPLASH_TIME;
          animating = true;
          playSound();
        }
        else if (mode == 6) {
          ((FrancisMidlet) listener).showMainMenu();
          System.gc();
        }
        if (mode == 5 || mode == 6) {
          GameScreen.setLights(100);
        }
      }
      else if (animating) {
        fadeTicks -= 1;
      }
    }
    catch (Throwable _ex) {
      ;
    }
    repaintScreen();
    flushRepaints();
  }

  /**
   * After more than 2000 ms without a digit on a filled slot that is not the last, the cursor
   * advances, closing the multi-tap cycle. The right label shows hint 0 on an empty first slot and
   * hint 1 on a filled slot. The left label shows label 0 on a filled last slot, label 1 on
   * another filled slot, and nothing on an empty one.
   */
  private void updateTextHint() {
    if (lastKeyTime != -1L && inputChars[cursorPos] != 0) {
      long l = System.currentTimeMillis();
      if (l - lastKeyTime > 2000L && cursorPos < inputChars.length - 1) {
        cursorPos += 1;
        lastKeyTime = -1L;
        pendingKey = -1;
        keyRepeat = 0;
      }
    }
    if (cursorPos == 0 && inputChars[cursorPos] == 0) {
      rightText = inputHints[0];
    }
    else if (inputChars[cursorPos] != 0) {
      rightText = inputHints[1];
    }
    leftText = null;
    if (inputChars[cursorPos] != 0) {
      if (cursorPos == inputChars.length - 1) {
        leftText = inputLabels[0];
      }
      else {
        leftText = inputLabels[1];
      }
    }
  }

  /**
   * Draws s, or only measures it when graphics is null, in lines of about widthLimit pixels, each
   * line stepping down by the font height plus chars. It stops when the height passed as maxLines
   * is reached. It returns the height used minus the final gap, or -1 if the text did not fit, and
   * draws a +1,+1 shadow unless colorBShadow is -1.
   */
  private static int drawWrappedText(Graphics graphics, String s, int i, int j, int widthLimit, int maxLines, Font font, int chars, boolean space, int yPos, int colorText, int colorBShadow) {
    int y = HOT_SPOT;
    int lineY = font.getHeight();
    int nextIndex = HOT_SPOT;
    while (y < maxLines) {
    int i1 = 0;
    int j1 = 0;
    StringBuffer sb = new StringBuffer("");
        // Collects characters until the width reaches widthLimit, the text ends, or a newline
        // comes; the last character added may overshoot the limit.
        while (j1 < widthLimit && nextIndex < s.length() && s.charAt(nextIndex) != '\n') {
        sb.append(s.charAt(nextIndex));
        j1 += font.charWidth(s.charAt(nextIndex));
        if (s.charAt(nextIndex) == ' ')
          i1 = nextIndex;
        nextIndex++;
        }
        if (nextIndex < s.length() && s.charAt(nextIndex) != '\n')
        {
        // Cuts at the last space on the line and resumes after it; the space itself is not drawn.
        // Example: for 'AB CDE' overflowing after 'D', 'AB' is drawn and the next line starts at
        // 'C'.
        if (i1 > 0 && space) {
          if (graphics != null) {
          if (colorBShadow != -1) {
            graphics.setColor(colorBShadow);
            graphics.drawString(sb.toString().substring(HOT_SPOT, sb.toString().length() - (nextIndex - i1)), i + 1, j + y + 1, yPos);
          }
          graphics.setColor(colorText);
          graphics.drawString(sb.toString().substring(HOT_SPOT, sb.toString().length() - (nextIndex - i1)), i, j + y, yPos);
          }
          nextIndex = i1 + 1;
        }
        else {
          // With no usable space, the overshooting last character is dropped and read again on the
          // next line.
          if (graphics != null) {
          if (colorBShadow != -1) {
            graphics.setColor(colorBShadow);
            graphics.drawString(sb.toString().substring(HOT_SPOT, sb.toString().length() - 1), i + 1, j + y + 1, yPos);
          }
          graphics.setColor(colorText);
          graphics.drawString(sb.toString().substring(HOT_SPOT, sb.toString().length() - 1), i, j + y, yPos);
          }
          nextIndex--;
        }
        }
        else {
        // The rest of the text, or a line ending at a newline, fits whole; the newline is skipped.
        if (graphics != null) {
          if (colorBShadow != -1) {
          graphics.setColor(colorBShadow);
          graphics.drawString(sb.toString(), i + 1, j + y + 1, yPos);
          }
          graphics.setColor(colorText);
          graphics.drawString(sb.toString(), i, j + y, yPos);
        }
        if (nextIndex < s.length() && s.charAt(nextIndex) == '\n')
          nextIndex++;
        }
      y += lineY + chars;
      // Example: two lines in a 10-pixel font with chars 1 reach y 22 and return 21. An empty
      // string still counts as one line.
      if (nextIndex >= s.length())
        return (y - chars);
    }
    return -1;
  }

  /**
   * Labels 56 pixels wide or wider are cut to the longest prefix narrower than 56 minus the width
   * of '...', and '...' is appended. The prefix can shrink to nothing, and null stays null.
   */
  private static String truncateText(String text, Font font) {
    if (text == null) {
      return null;
    }
    int stringWidth = 0;
    final int i;

    if ((i = font.stringWidth(text)) >= LABEL_LIMIT) {
      final int maxWidth = LABEL_LIMIT - font.stringWidth("..."); //$NON-NLS-1$
      int end;
      for (end = text.length() - 1; end > 0 && font.substringWidth(text, 0, end) >= maxWidth; end--) {
      }
      return text.substring(0, end) + "..."; //$NON-NLS-1$
    }
    return text;
  }
}
