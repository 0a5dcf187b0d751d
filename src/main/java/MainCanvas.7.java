import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
* Main game canvas: settings storage, sprite collision, text layout and dialog drawing.
*/
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
  public static int mode;
  public static boolean active;
  public static int selection;
  public static int ticks;
  public static final String[] labels;
  public static Image[] images;
  public static Image screenImage;
  public static byte phase;
  public static String[] messages;
  public int level;
  public static byte[][] byteTables;
  public static int[] values;
  public static final int[] table;
  public static int[][] grid;
  public static int[][] layout;
  public static byte[] buffer;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int timer;

    /** Saved table of 28 values, stored in record "P". */
  public static int[] carData;
  public static int livesData;
  public static int roundLengthData;
  public static int flagsData;
  public static int gunData;
  public static int banditData;
  public static int playerData;
  public static int bookData;
  public static int difficultyData;
  public static int weaponData;
  public static int startLevelData;
  public static int levelData;
  public static int pushData;
  public static int choseDifficultyInExtrasData;
  public static int selectedModeData;
  public static int chooseDifficultyData;
  public static int upgradeLevelData;
  public static int highScoreData;
  public static int standardData;
  public static int selectedBjData;
  public static int selectedPlayerData;
  public static int selectedDifficultyData;

  public static Font font;
    /** Index of the current bitmap font, negative if none. */
  public static int currentFont;
  public static int lineHeight;
    /** Track that is currently playing, -1 if none. */
  public static int currentTrack;
    /** Wrapped text lines, by slot. */
  public static String[][] lines;
  public static boolean runFlag;
    /** Dialog animation: [0] speed, [1] scale (16.16), [2] state flags, [3] elapsed time. */
  public static final int[] dialogAnim;
    /** Object ids of the loaded sprite frames. */
  public static int[] loadedObjects;
    /** Offsets of each frame's bitmask inside maskData. */
  public static int[][] maskOffsets;
    /** Collision bitmask data. */
  public static byte[] maskData;
    /** Bounds of the last two computed sprites, 9 values each. */
  public static final int[] spriteBounds;

  private Player[] players;
  public ResourceManager resources;

    /**
    * Loads game data
    */
  private void loadSettings() {
    byte[] rsBytes = ResourceManager.readRecord("P");
    boolean recordValid = false;

    int idx = 0;

    if (rsBytes != null) {
      try {
        idx++;
        // The record is read in the order saveProgress writes it. After the version byte, the
        // reader expects 28 + 21 four-byte values, 197 bytes in all.
        if (rsBytes[0] == 3) {
          carData = new int[28];
          int i;
          for (i = 0; i < carData.length; i++) {
            carData[i] = readInt(rsBytes, idx);
            idx += 4;
          }
          gunData = readInt(rsBytes, idx);
          idx += 4;
          playerData = readInt(rsBytes, idx);
          idx += 4;
          bookData = readInt(rsBytes, idx);
          idx += 4;
          levelData = readInt(rsBytes, idx);
          idx += 4;
          banditData = readInt(rsBytes, idx);
          idx += 4;
          difficultyData = readInt(rsBytes, idx);
          idx += 4;
          weaponData = readInt(rsBytes, idx);
          idx += 4;
          startLevelData = readInt(rsBytes, idx);
          idx += 4;
          pushData = readInt(rsBytes, idx);
          idx += 4;
          choseDifficultyInExtrasData = readInt(rsBytes, idx);
          idx += 4;
          chooseDifficultyData = readInt(rsBytes, idx);
          idx += 4;
          upgradeLevelData = readInt(rsBytes, idx);
          idx += 4;
          highScoreData = readInt(rsBytes, idx);
          idx += 4;
          standardData = readInt(rsBytes, idx);
          idx += 4;
          livesData = readInt(rsBytes, idx);
          idx += 4;
          roundLengthData = readInt(rsBytes, idx);
          idx += 4;
          flagsData = readInt(rsBytes, idx);
          idx += 4;
          selectedPlayerData = readInt(rsBytes, idx);
          idx += 4;
          selectedModeData = readInt(rsBytes, idx);
          idx += 4;
          selectedBjData = readInt(rsBytes, idx);
          idx += 4;
          selectedDifficultyData = readInt(rsBytes, idx);

          recordValid = true;
        }
      }
      catch (Exception err) {
      }
    }

    if (!recordValid) {
      carData = null;
      gunData = 1150;
      playerData = 32768;
      bookData = 24000;
      levelData = 0;
      banditData = 0;
      difficultyData = 0;
      weaponData = 0;
      startLevelData = -1;
      pushData = 0;
      choseDifficultyInExtrasData = 0;
      chooseDifficultyData = 14;
      upgradeLevelData = 0;
      highScoreData = 0;
      standardData = 0;
      livesData = 0;
      roundLengthData = 0;
      flagsData = 0;
      selectedPlayerData = 2000;
      selectedModeData = 0;
      selectedBjData = -1;
      selectedDifficultyData = -1;
    }
  }

    /**
    * Saves persistent game data
    */
  private void saveProgress() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      // The version byte must match the check in loadSettings, or the whole record is ignored on
      // load.
      dos.writeByte(3);
      int i;
      for (i = 0; i < carData.length; i++) {
        dos.writeInt(carData[i]);
      }
      writeInt(dos, gunData);
      writeInt(dos, playerData);
      writeInt(dos, bookData);
      writeInt(dos, levelData);
      writeInt(dos, banditData);
      writeInt(dos, difficultyData);
      writeInt(dos, weaponData);
      writeInt(dos, startLevelData);
      writeInt(dos, pushData);
      writeInt(dos, choseDifficultyInExtrasData);
      writeInt(dos, chooseDifficultyData);
      writeInt(dos, upgradeLevelData);
      writeInt(dos, highScoreData);
      writeInt(dos, standardData);
      writeInt(dos, livesData);
      writeInt(dos, roundLengthData);
      writeInt(dos, flagsData);
      writeInt(dos, selectedPlayerData);
      writeInt(dos, selectedModeData);
      writeInt(dos, selectedBjData);
      writeInt(dos, selectedDifficultyData);
    }
    catch (Exception err) {
    }

    byte[] res = baos.toByteArray();

    resources.writeRecord("P", res);
  }

    /**
    * Loads frame data into in-memory storage
    */
  private void loadFrames(int[] frameObjects, int id) {
    loadedObjects = new int[frameObjects.length];

    int[] offsets;

    if (id != -1) {
      maskData = ResourceManager.loadObjectBytes(id);
      int idx = 0;

      int len = 0;
      if (id != -1) {
        // The mask file starts with a count, followed by that many (object id, byte offset) pairs
        // stored interleaved in offsets.
        len = readInt(maskData, idx);
      }
      idx += 4;
      offsets = new int[len << 1];

      int i;
      for (i = 0; i < len; i++) {
        offsets[(i << 1) + 0] = readInt(maskData, idx);
        idx += 4;
        offsets[(i << 1) + 1] = readInt(maskData, idx);
        idx += 4;
      }

      maskOffsets = new int[frameObjects.length][];
    }
    else {
      // With no mask file, no object finds a match, so maskOffsets keeps its previous value.
      offsets = new int[0];
    }

    int i = 0;
    while (i < frameObjects.length) {
      setFrameOffsets(i, frameObjects[i], offsets);
      i++;
    }
  }

    /**
    * Loads one object and computes the bitmask offset of each of its frames.
    */
  private static void setFrameOffsets(int idx, int obj, int[] offsets) {
    loadedObjects[idx] = obj;

    if (obj != -1) {
      ResourceManager.updateObject(obj);
    }

    if (offsets != null) {
      int idx2 = -1;

      int i = 0;
      while (i < offsets.length) {
        // Only even indexes hold object ids, and odd indexes hold their offsets.
        if (offsets[i] == obj) {
          idx2 = i;
          break;
        }
        i += 2;
      }

      if (idx2 != -1) {
        int frameCount = ResourceManager.objectTable[obj + 5];
        maskOffsets[idx] = new int[frameCount];

        int frameOffset = offsets[idx2 + 1];

        int i2 = 0;
        while (i2 < frameCount) {
          int imageSet = ResourceManager.objectTable[obj + 7];
          Image frame = ResourceManager.imageTable[imageSet][i2];
          // Masks use one bit per pixel, with rows padded to whole bytes. A 13x10 frame takes 2 *
          // 10 = 20 bytes, and the next frame starts 20 bytes later.
          int dataWidth = (frame.getWidth() + 7) >> 3;

          maskOffsets[idx][i2] = frameOffset;

          frameOffset += dataWidth * frame.getHeight();
          i2++;
        }
      }
    }

    System.gc();
  }

    /**
    * Frees all frame data.
    */
  private static void releaseFrames() {
    if (loadedObjects != null) {
      int i = 0;
      while (i < loadedObjects.length) {
        // Only ids greater than zero are released.
        if (loadedObjects[i] > 0) {
          ResourceManager.releaseObject(loadedObjects[i], true);
        }
        i++;
      }
    }

    loadedObjects = null;
    maskData = null;

    maskOffsets = null;
  }

    /**
    * Checks two sprite frames for collision.
    */
  private static int checkPixelCollision(int obj1, int frame1, int x1, int y1, int anchor1, boolean flip1, int obj2, int frame2, int x2, int y2, int anchor2, boolean flip2) {
    // Returns 0 if no pixel collision occurred, 1 if the sprites are in collision rect, 2 if the sprite pixels collide

    computeSpriteBounds(obj1, frame1, x1, y1, anchor1, flip1, 0);
    computeSpriteBounds(obj2, frame2, x2, y2, anchor2, flip2, 9);

    int fr1Width = spriteBounds[3];
    int fr2Width = spriteBounds[12];
    int fr2Height = spriteBounds[13];

    int fr1RowBytes = (fr1Width + 7) >> 3;
    int fr2RowBytes = (fr2Width + 7) >> 3;

        // Calculate the absolute offset to the bitmask data based on the frame
    int fr1Offset = maskOffsets[obj1 << 1][frame1];
    // Masks are looked up through the unflipped slot only (obj << 1). A flipped sprite reuses the
    // same mask, mirrored by reverseBits.
    int fr2Offset = maskOffsets[obj2 << 1][frame2];

        // bounds of sprite 1
    int lRect1 = spriteBounds[7];
    int rRect1 = lRect1 + spriteBounds[3] - 1;
    int tRect1 = spriteBounds[8];
    int bRect1 = tRect1 + spriteBounds[4] - 1;

        // bounds of sprite 2
    int lRect2 = spriteBounds[16];
    int rRect2 = lRect2 + spriteBounds[12] - 1;
    int tRect2 = spriteBounds[17];
    int bRect2 = tRect2 + spriteBounds[13] - 1;

    // Edges are inclusive, so sprites that only share a border pixel still count as overlapping.
    // Only fully separated rectangles give 0.
    int rectCollision = !(
          (lRect1 < lRect2 && rRect1 < lRect2) ||
          (lRect1 > rRect2 && rRect1 > rRect2) ||
          (tRect1 < tRect2 && bRect1 < tRect2) ||
          (tRect1 > bRect2 && bRect1 > bRect2)
        ) ?
        1 : 0;

    int collision = 0;

    if (rectCollision != 0) {
      collision = 1;

      // The loop walks sprite 2's rows from its top. Adding firstRow gives the matching row of
      // sprite 1. A negative value means sprite 2 starts above sprite 1, and those rows are
      // skipped at the check below.
      int firstRow = tRect2 - tRect1; // row of f1 at the top of f2
      // lastRow - firstRow equals bRect1 - tRect2, so rowIdx + firstRow never passes sprite 1's
      // last row. The fr2Height check bounds sprite 2's side.
      int lastRow = bRect1 - tRect2 + firstRow;

      // Rows are aligned by their right edges. A positive shift means sprite 1 reaches further
      // right, so sprite 2's row is shifted left by that many bits.
      int shift = rRect1 - rRect2;

      int rowIdx = 0;
      while (rowIdx <= lastRow - firstRow) {
        if (rowIdx >= fr2Height) {
          break;
        }

        if (rowIdx + firstRow >= 0) {
          int scan1Offset = fr1Offset + (rowIdx + firstRow) * fr1RowBytes;
          int scan2Offset = fr2Offset + (rowIdx + 0) * fr2RowBytes;

          long scan1 = 0x00000000;
          long scan2 = 0x00000000;

          int i = 0;

          for (i = 0; i < fr1RowBytes; i++) {
            // Byte i of a mask row fills bits 8i to 8i+7, so the first stored byte becomes the
            // lowest byte of the scan.
            scan1 |= (long) ((maskData[scan1Offset + i] & 0x00FF) << (i << 3));
          }

          for (i = 0; i < fr2RowBytes; i++) {
            scan2 |= (long) ((maskData[scan2Offset + i] & 0x00FF) << (i << 3));
          }

          if (flip1) {
            scan1 = reverseBits(scan1, fr1Width);
          }

          if (flip2) {
            scan2 = reverseBits(scan2, fr2Width);
          }

          long shift1 = (shift > 0 ? scan2 << shift : scan2 >>> -shift );

          if ((scan1 & shift1) != 0x00000000) {
            collision = 2;
            break;
          }
        }

        rowIdx++;
      }
    }

    return collision;
  }

    /**
    * Reverses the lowest w bits of l.
    */
  private static long reverseBits(long l, int w) {
    long out = 0x00000000;

    while (w != 0) {
      // Mirrors the low w bits. With w = 3, 0b001 becomes 0b100. Bits above w are dropped, and w =
      // 0 returns 0.
      out |= (l & 0x00000001) << (w - 1);
      l >>= 1;
      w--;
    }

    return out;
  }

    /**
    * Stores a sprite frame's bounds into spriteBounds, starting at offset.
    */
  private static void computeSpriteBounds(int obj, int frame, int x, int y, int anchor, boolean flip, int offset) {
    // Each object owns two slots in loadedObjects: 2*obj holds the unflipped data, 2*obj+1 the
    // flipped data.
    int data = loadedObjects[(obj << 1) + (flip ? 1 : 0)];
    int imageSet = ResourceManager.objectTable[data + 7];

    // Word 4 of an object entry packs the width in the low 16 bits and the height in the high 16
    // bits.
    int width = ((ResourceManager.objectTable[data + 4] >> 00) & 0xFFFF);
    int height = ((ResourceManager.objectTable[data + 4] >> 16) & 0xFFFF);

    Image frameImage = ResourceManager.imageTable[imageSet][frame];

    int frameX = (ResourceManager.frameOffsets[imageSet][(frame << 1)]);
    int frameY = (ResourceManager.frameOffsets[imageSet][(frame << 1) + 1]);

    int refX = 0;
    int refY = 0;

    // The anchor picks a reference point inside the whole object box, not inside the frame image.
    // frameX and frameY then place the frame within that box. With TOP or LEFT, or with no bits
    // set, the reference stays at 0.
    switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
      case Graphics.VCENTER:
        refY = height >> 1;
        break;

      case Graphics.BOTTOM:
        refY = height;
        break;

      default:
        break;
    }

    switch (anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER)) {
      case Graphics.HCENTER:
        refX = width >> 1;
        break;

      case Graphics.RIGHT:
        refX = width;
        break;

      default:
        break;
    }

        // compute region in graphics
    int frWidth = frameImage.getWidth();
    int frHeight = frameImage.getHeight();

    // Layout per sprite: image set, box width, box height, frame width, frame height, frame offset
    // x and y, screen left, screen top.
    spriteBounds[offset + 0] = imageSet;
    spriteBounds[offset + 1] = width;
    spriteBounds[offset + 2] = height;
    spriteBounds[offset + 3] = frWidth;
    spriteBounds[offset + 4] = frHeight;
    spriteBounds[offset + 5] = frameX;
    spriteBounds[offset + 6] = frameY;
    // Example: x = 100, frameX = 4, width 32 with HCENTER gives a left edge of 100 + 4 - 16 = 88.
    spriteBounds[offset + 7] = x + frameX - refX;
    spriteBounds[offset + 8] = y + frameY - refY;
  }

    /**
    * Draws a sprite frame.
    */
  private static void drawSprite(Graphics g, int obj, int frame, int x, int y, int anchor, boolean flip) {
    // This writes slots 0 to 8, the same slots that sprite 1 of the last collision check used.
    computeSpriteBounds(obj, frame, x, y, anchor, flip, 0);

    g.drawImage(ResourceManager.imageTable[spriteBounds[0]][frame],
          spriteBounds[7],
          spriteBounds[8],
          Graphics.TOP | Graphics.LEFT);
  }

    /**
    * Draws a right-aligned number of up to six digits; returns the x after the last digit.
    */
  private static int drawNumber(Graphics g, int obj, int x, int y, int num, int back) {
    if (num < 0) {
      num = 0;
    }

    int data = loadedObjects[obj << 1];
    int imageSet = ResourceManager.objectTable[data + 7];

    int numWidth = ((ResourceManager.objectTable[data + 4] >> 00) & 0xFFFF);
    int numHeight = ((ResourceManager.objectTable[data + 4] >> 16) & 0xFFFF);

        // clear the area where the number is drawn
    if (back != 0) {
      g.setColor(back);
      g.fillRect(x - (numWidth * 6), y, (numWidth * 6), numHeight);
    }

    int numOffset = 0;
    while (numOffset < 6) {
      // The first digit is always drawn, so 0 shows as "0". Later zeros end the number.
      if (numOffset != 0 && num == 0) {
        break;
      }

      int n;

      // Above 999999, num is never divided, so frame 10 fills all six places.
      if (num > 999999) {
        n = 10;
      }
      else {
        n = num % 10;
      }

      g.drawImage(ResourceManager.imageTable[imageSet][n],
            x,
            y,
            Graphics.TOP | Graphics.RIGHT);

      if (num < 999999) {
        num /= 10;
      }

      // Digits go right to left, least significant first, numWidth + 4 apart.
      x -= (numWidth + 4);
      numOffset++;
    }

    return x;
  }

  private static void resetRunFlag() {
    runFlag = false;
  }

  private void switchScreen(int screenIndex) {
    setStateMasked(screenIndex);
    restart();
  }

    /** Plays a track once, or stops the sound for -1. */
  private void playTrack(int track) {
    if (track == -1) {
      stopSound();
    }
    else {
      playSound(0, track, 1, false);
    }

    // Clearing currentTrack makes the next changeTrack call restart its track, even with the same
    // id.
    currentTrack = -1;
  }

    /**
    * Switches to another track unless it is already playing; -1 stops the sound.
    */
  private void changeTrack(int track, boolean loop) {
    if (track == -1) {
      if (currentTrack != -1) {
        stopSound();
        currentTrack = -1;
      }

      return;
    }

    // The same track is not restarted. loop passes -1 instead of 1 to playSound.
    if (track != currentTrack) {
      if (currentTrack != -1) {
        stopSound();
      }

      currentTrack = track;
      playSound(0, track, loop ? -1 : 1, false);
    }
  }

    /** Splits text into lines that fit the given width and stores them in slot id. */
  private void wrapText(String text, int id, int maxLineWidth) {
    int lineWidth;
    // Fast path: text that fits and has no '\n' becomes a single line, with no second pass.
    if ((lineWidth = measureText(text)) <= maxLineWidth && text.indexOf('\n') == -1) {
      lines[id] = new String[1];
      lines[id][0] = replaceTilde(text);
      return;
    }

    // Both passes must make identical break decisions. Pass 0 only counts lines to size lines[id],
    // and pass 1 fills exactly that many entries.
    char[] wordSeparators = text.toCharArray();

    int spaceWidth = charWidth(' ');

    int pass = 0;
    while (pass < 2) {
      int lineCount = 0; // lines in the text
      int lineStart = 0; // index of the first character in the line relative to the text
      int wordWidth = 0;
      int wordChars = 0;

      lineWidth = 0;

      int i;
      for (i = 0; i < wordSeparators.length; i++) {
        if (wordSeparators[i] != ' ' && wordSeparators[i] != '\n') {
          if (wordSeparators[i] == '~') {
            // '~' is measured like a space but stays part of the word, so it never breaks a line.
            // It becomes a real space only after wrapping.
            wordWidth += spaceWidth;
          }
          else {
            wordWidth += charWidth(wordSeparators[i]);
          }

          wordChars++;
        }

                // end of word?
        if (i == wordSeparators.length - 1 || wordSeparators[i] == ' ' || wordSeparators[i] == '\n') {
                    // does the word fit?
          if (lineWidth + wordWidth + spaceWidth > maxLineWidth) {
                        // the word starts a new line
            int wordStart = i - wordChars + (i == wordSeparators.length - 1 ? 1 : 0);

                        // if the line is not started, ignore
            if (lineWidth != 0) {
                            // create the new line string using the data from the wordSeparators array
              if (pass == 1) {
                // The length stops before wordStart - 1, which drops the space between the two
                // lines.
                lines[id][lineCount] = new String(wordSeparators, lineStart, wordStart - 1 - lineStart);
              }

              lineCount++;
            }

            lineStart = wordStart;
            lineWidth = 0 + wordWidth;
          }
          else {
                        // current line can accommodate word
            lineWidth += spaceWidth + wordWidth;
          }

          wordWidth = 0;
          wordChars = 0;

          // A '\n' or the end of the text always closes the current line, even if it is empty.
          if (i == wordSeparators.length - 1 || wordSeparators[i] == '\n') {
            if (pass == 1) {
              lines[id][lineCount] = new String(wordSeparators, lineStart, i - lineStart + (i == wordSeparators.length - 1 ? 1 : 0));
            }

            lineStart = i + 1;
            lineCount++;
            lineWidth = 0;
          }
        }
      }

            // the first pass only counts the lines
      if (pass == 0) {
        lines[id] = new String[lineCount];
      }

      pass++;
    }

        // scan strings for '~' to substitute by space
    int i = 0;
    while (i < lines[id].length) {
      lines[id][i] = replaceTilde(lines[id][i]);
      i++;
    }
  }

    /** Replaces every '~' with a space. */
  private static String replaceTilde(String str) {
    // Replaces one '~' per pass, and appends the rest only when the tilde is not the last
    // character.
    while (str.indexOf('~') != -1) {
      String space = " ";
      String tilde = "~";

      int idx = str.indexOf(tilde);

      if (idx != -1) {
        String res = str.substring(0, idx) + space;

        if (idx != str.length() - tilde.length()) {
          res += str.substring(idx + tilde.length());
        }

        str = res;
      }
    }

    return str;
  }

    /**
     * Gets the string's width, using the current font.
    */
  private static int measureText(String in) {
    if (currentFont < 0) {
      return 0;
    }

    String textSequence = ResourceManager.texts[currentFont];
    int length = in.length();
    int[] widthTable = ResourceManager.textWidths[currentFont];

    int total = 0;

    int i = 0;
    while (i < length) {
      char c = in.charAt(i);

      if (c == '\n') {
        break;
      }

      // Index 0 of the width table is used for characters missing from the font, because indexOf
      // returns -1 and the +1 maps it to 0.
      total += widthTable[textSequence.indexOf(c) + 1];
      i++;
    }

    return total;
  }

    /**
     * Gets the char's width, using the current font.
    */
  private static int charWidth(char c) {
    return ResourceManager.textWidths[currentFont][ResourceManager.texts[currentFont].indexOf(c) + 1];
  }

    /**
     * Draws a string with the current bitmap font.
    */
  private static void drawText(Graphics g, String in, int x, int y, int anchor) {
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= ResourceManager.textHeights[currentFont] >> 1;
    }
    else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= ResourceManager.textHeights[currentFont];
    }

    int width = measureText(in);

    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    }
    else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }

    int data = ResourceManager.objectTable[ResourceManager.textIds[currentFont] + 7];

    int length = in.length();

    int i = 0;
    while (i < length) {
      int idx;
      if ((idx = ResourceManager.texts[currentFont].indexOf(in.charAt(i))) > -1) {
        g.drawImage(ResourceManager.imageTable[data][idx],
          x,
          y + (ResourceManager.frameOffsets[data][(idx << 1) + 1]),
          Graphics.TOP | Graphics.LEFT);
      }

      // Characters missing from the font are not drawn but still advance x by the width in slot 0,
      // matching measureText.
      x += ResourceManager.textWidths[currentFont][idx + 1];
      i++;
    }
  }

    /** Check if text is visible before drawing it. */
  private void drawTextIfVisible(Graphics g, String str, int x, int y, int anchor) {
    // 299 matches the clip height set in drawDialog.
    if (y + lineHeight >= 0 && y <= 299) {
      drawText(g, str, x, y, anchor);
    }
  }

    /**
    * draws a frame
    */
  private void drawFrame(Graphics g, int x, int y, int h, int w, int frame, int itemColor) {
    g.setColor(itemColor);
    g.fillRect(x, y, w, h);

    // Each corner piece is anchored so it sits outside the rectangle, filling the gap where the
    // border bands meet.
    drawSprite(g, frame, 0, x, y, Graphics.BOTTOM | Graphics.RIGHT, false);

    drawSprite(g, frame, 1, x + w, y, Graphics.BOTTOM | Graphics.LEFT, false);

    drawSprite(g, frame, 2, x, y + h, Graphics.TOP | Graphics.RIGHT, false);

    drawSprite(g, frame, 3, x + w, y + h, Graphics.TOP | Graphics.LEFT, false);

        // outer border
    g.setColor(-2067405);
    g.fillRect(x, y - 3 - 3 - 4, w, 3);
    g.fillRect(x, y + h + 3 + 4, w, 3);
    g.fillRect(x - 3 - 3 - 4, y, 3, h);
    g.fillRect(x + w + 3 + 4, y, 3, h);

        // middle border
    g.setColor(-1726975);
    g.fillRect(x, y - 3 - 4, w, 3);
    g.fillRect(x, y + h + 4, w, 3);
    g.fillRect(x - 3 - 4, y, 3, h);
    g.fillRect(x + w + 4, y, 3, h);

        // inner border
    g.setColor(-658721);
    g.fillRect(x, y - 4, w, 4);
    g.fillRect(x, y + h, w, 4);
    g.fillRect(x - 4, y, 4, h);
    g.fillRect(x + w, y, 4, h);
  }

    /**
    * draws dialog
    */
  private void drawDialog(Graphics g, int expr, int id, int itemColor, int offset) {
        // dialog scale in 16.16 fixed point
    int scale = dialogAnim[1];
    // Flag 2 marks shrinking. The scale still grows from 0 to 1 during shrinking, so it is
    // inverted here to make the drawn size fall from full to zero.
    if ((dialogAnim[2] & 2) != 0) {
      scale = 0x00010000 - scale;
    }

    int h = lines[id].length * (lineHeight + 1) + 4;

    // Example: scale 0x8000 (one half) gives w = 100 and x = (240 - 100) / 2 = 70.
    int w = (200 * scale) >> 16;
    h = (h * scale) >> 16;

    int x = (240 - w) >> 1;
    int y = 130 - (h >> 1);

    g.setClip(0, 0, 240, 299);

    drawFrame(g, x, y, h, w, expr, itemColor);
    // Text appears only once the dialog is open (flag 1) and has settled (flag 4). Its position
    // uses the unscaled height.
    if ((dialogAnim[2] & 5) == 5) {
      y = 130 - ((lines[id].length * (lineHeight + 1)) >> 1);

      int i;
      for (i = 0; i < lines[id].length; i++) {
        drawTextIfVisible(g, lines[id][i], 120, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight + 1;
      }
    }
  }

    /* Updates the growing animation and sets a flag when finished. */
  private static boolean updateAnimation() {
    boolean res = true;

    if (dialogAnim[2] != 0 && (dialogAnim[2] & 0x00000004) == 0) {
      // Spring motion: speed rises by 6144 per call, and scale rises by speed * 50 / 256. The
      // first call gives speed 6144 and scale 1200.
      dialogAnim[0] += 6144;
      dialogAnim[1] += (dialogAnim[0] * 50) >> 8;
      if (dialogAnim[1] > 0x00010000) {
        // On overshooting 1.0, the speed reverses and is damped to 70/256 of its value, while the
        // scale is clamped to 1.0.
        dialogAnim[0] = -((dialogAnim[0] * 70) >> 8);

        dialogAnim[1] = 0x00010000;

        // Once a bounce would move less than 1.0 of scale, the animation stops at full size and
        // sets flag 4.
        if (Math.abs(dialogAnim[0] * 50) < 0x00010000) {
          dialogAnim[0] = 0x00000000;
          dialogAnim[1] = 0x00010000;
          dialogAnim[2] |= 0x00000004;

          return true;
        }
      }

      // Returns false while moving. It returns true when idle (flags 0 or flag 4 set) or on the
      // call that settles.
      return false;
    }

    return res;
  }

    /**
     * Updates the transition animation.
    */
  private boolean updateTransition(long diff, int item, int showDialogDt, int TRNSP_DT, boolean skip) {
        // check if we have to update the scaling
    boolean animFinished;
    // Flag 8 means the transition should end after the current shrink. Only this path and the skip
    // path with no dialog return true.
    if ((animFinished = updateAnimation()) && (dialogAnim[2] & 0x00000008) != 0) {
            // reset the flags
      dialogAnim[2] = 0x00000000;
      dialogAnim[3] = 0x00000000;

      return true;
    }

    // When a normal shrink finishes, everything is reset to 0. The dialog then reopens after
    // showDialogDt again.
    if (animFinished && (dialogAnim[2] & 0x00000006) == 0x00000006) {
      dialogAnim[2] = 0x00000000;
      dialogAnim[3] = 0x00000000;

      return false;
    }

        // update scaling delay
    dialogAnim[3] = (int) (dialogAnim[3] + diff);

        // start the shrink effect?
    if (dialogAnim[3] > TRNSP_DT + showDialogDt && (dialogAnim[2] & 0x00000005) == 0x00000005) {
      dialogAnim[0] = 0x00000000;
      dialogAnim[1] = 0x00000000;
      dialogAnim[2] = 0x00000002;

      return false;
    }

        // open the dialog?
    if (dialogAnim[3] > showDialogDt && (dialogAnim[2] == 0 || (dialogAnim[2] & 0x00000006) == 0x00000006)) {
      // Slot 0 holds the item text. Width 198 keeps it inside the full 200-pixel dialog.
      wrapText(describeItem(item), 0, 198);

      dialogAnim[0] = 0x00000000;
      dialogAnim[1] = 0x00000000;
      dialogAnim[2] = 0x00000001;

      return false;
    }

    if (skip) {
            // reset scaling delay
      dialogAnim[3] = 0x00000000;

      // While a shrink is already running (flags & 6 == 2), skipping only restarts the delay.
      if ((dialogAnim[2] & 0x00000006) != 0x00000002) {
        if ((dialogAnim[2] & 0x00000005) == 0x00000001) {
                    // still growing: turn it into shrinking and close afterwards
          dialogAnim[1] = 0x00010000 - dialogAnim[1];
          dialogAnim[2] |= 0x0000000A;
        }
        else {
          if (dialogAnim[2] == 0) {
                        // no dialog shown -> done
            dialogAnim[2] = 0x00000000;
            dialogAnim[3] = 0x00000000;

            return true;
          }

                    // shrink and close afterwards
          dialogAnim[0] = 0x00000000;
          dialogAnim[1] = 0x00000000;
          dialogAnim[2] = 0x00000002;
          dialogAnim[2] |= 0x00000008;
        }
      }
    }

    return false;
  }
}
