import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int gameMode;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static boolean quitRequested;
    public static int menuIndex;
    public static int menuCount;
    public static Image splashImage;
    public static byte selectedOption;
    public static String[] textTable;
    public static Image endingImage;
    public static int backColor;
    public static int rowColor;
    public static int edgeColor;
    public static int levelBase;
    public static int levelState;
    public static int frameTicks;
    public static int scrollOffset;
    public static int score;
    public static int stagesCleared;
    public static int currentState;
    public static int hiScore;
    public static int lives;
    public static boolean customColors;
    public static byte[][] animationFrames;
    public static int[] entityData;
    public static final int[] progress;
    public static int[][] levelTable;
    public static int[][] platformRows;
    public static int[] levelFlags;
    public static byte[] levelBytes;
    public static int[][] palettes;
    public static String[][] dialogTexts;
    public static int finalScore;
    public static String resultText;
    public static byte resultFlags;
    public static final int[] effectState;
    public static int[] objectOffsets;
    public static boolean freeLevelSelect;
    public static boolean powerReady;
    public static boolean skipToEnding;
    public static boolean forceHighScore;
    public static boolean altSprites;
    public static int blinkFrame;
    public boolean endingShown;
    private Player[] players;

    private void endGame() {
        powerReady = false;
        forceHighScore = false;
        skipToEnding = false;
        resultFlags = 0;
        finalScore = score;
        String label;
        // Only a strictly higher score replaces hiScore. Bit 1 of resultFlags marks a new high
        // score.
        if (finalScore > hiScore) {
            label = getText(361);
            resultFlags |= 1;
            hiScore = finalScore;
        } else {
            label = getText(360);
        }
        resultText = new StringBuffer().append(getText(316)).append("\n").append(label).append(" ").append(hiScore).append("\n")
                .append(getText(353)).append(" ").append(stagesCleared).toString();
        changeScreen(1073741828);
    }

    // True when the position keeps a margin of 512 from every segment of the bottom row
    private static boolean isClearOfPlatforms(int position) {
        boolean clear = true;
        for (int segment = 0; segment < 12; segment += 2) {
            if (platformRows[2][segment] != -1 && position + 512 >= platformRows[2][segment + 0]
                    && position - 512 <= platformRows[2][segment + 0] + platformRows[2][segment + 1]) {
                clear = false;
                break;
            }
        }
        return clear;
    }

    /**
     * Direction 8 gives 512 before the start of the last used bottom segment. Direction 16 gives
     * slot 1 plus 512. Any other direction, or no used segment, gives -1.
     */
    private static int edgePosition(int direction) {
        int position = -1;
        if (direction == 8) {
            for (int segment = 10; segment >= 0; segment -= 2) {
                if (platformRows[2][segment] != -1) {
                    return platformRows[2][segment + 0] - 512;
                }
            }
            return position;
        }
        if (direction == 16) {
            position = platformRows[2][1] + 512;
        }
        return position;
    }

    /**
     * entityData[entity + 2] packs the animation in the high 16 bits and the frame in the low 16.
     * Each frame uses 3 bytes of animationFrames, so a 12-byte animation has 4 frames and wraps
     * from 3 to 0.
     */
    private static void advanceAnimation(int entity, int frameDuration, long elapsed) {
        int animation = entityData[entity + 2] >> 16 & 0xffff;
        int frame = entityData[entity + 2] & 0xffff;
        entityData[entity + 9] += elapsed;
        // At most one frame advances per call, and the excess time is dropped, not carried over.
        if (entityData[entity + 9] > frameDuration) {
            entityData[entity + 9] = 0;
            frame++;
            if (frame >= animationFrames[animation].length / 3) {
                frame = 0;
            }
        }
        entityData[entity + 2] = animation << 16 | frame;
    }

    private static void enterDarkness(int entity) {
        levelFlags[levelBase + 15] |= 1;
        // 327680 is 5 << 16: animation 5, frame 0.
        entityData[entity + 2] = 327680;
        // -16777216 is opaque black (0xFF000000).
        backColor = -16777216;
        rowColor = -16777216;
        edgeColor = -16777216;
        customColors = true;
    }

    /**
     * Draws digitCount digits from most significant down, centered on centerX using digit 0's
     * width. value must be below divisor * 10, e.g. 42 with divisor 10 gives 4 then 2.
     */
    private static void drawDigits(Graphics graphics, int centerX, int y, int value, int divisor, int digitCount) {
        int x = centerX - (Engine.imageSets[Engine.objectTable[objectOffsets[54] + 7]][0].getWidth() * digitCount >> 1);
        for (int i = 0; i < digitCount; i++) {
            int digit = value / divisor;
            Image image = Engine.imageSets[Engine.objectTable[objectOffsets[54] + 7]][digit];
            // Anchor 36 is BOTTOM | LEFT.
            graphics.drawImage(image, x, y, 36);
            x += image.getWidth() + 1;
            value -= digit * divisor;
            divisor /= 10;
        }
    }

    private void updateGame(long elapsed, int state, long keysHeld, long keysPressed) {
        currentState = state;
        switch (state) {
            case 20:
                {
                    // The low 16 bits of levelFlags[13] are the target. Position grows by target *
                    // elapsed / 800, so it arrives in about 800 ms, and charging starts once it
                    // passes half way.
                    entityData[4] += (levelFlags[13] & 0xffff) * elapsed / 800;
                    advanceAnimation(0, 1, elapsed);
                    updateEntities(elapsed);
                    updatePosition(entityData, 5, entityData, 4);
                    if ((entityData[4] & 0xffff) >= (levelFlags[13] & 0xffff) >> 1) {
                        progress[6] += elapsed * 65;
                    }
                    if ((entityData[4] & 0xffff) >= (levelFlags[13] & 0xffff)) {
                        // Clamps to the full levelFlags[13] word, high bits included, so overshoot
                        // does not carry into the next state.
                        entityData[4] = levelFlags[13];
                        setState(21);
                    }
                    break;
                }
            case 21:
                {
                    progress[6] += elapsed * 65;
                    advanceAnimation(0, 1, elapsed);
                    updateEntities(elapsed);
                    updatePosition(entityData, 5, entityData, 4);
                    // 65 per ms fills 65536 in about one second. The value is parked at 66000,
                    // above the maximum, and the bar clamps it when drawn.
                    if (progress[6] >= 65536) {
                        progress[6] = 66000;
                        // progress[8] holds the state to enter once the charge is full.
                        setState(progress[8]);
                    }
                    break;
                }
            case 22:
                {
                    advanceAnimation(0, 1, elapsed);
                    updateEntities(elapsed);
                    updateMessageScreen(elapsed, 350, 1000, 5000, (keysPressed & 0x130070L) != 0L);
                    if ((keysPressed & 0x100020L) != 0L) {
                        if ((levelState & 0xff) == 16) {
                            levelState |= 0x80000000;
                        }
                        lives = 3;
                        loadLevel();
                        setState(24);
                        break;
                    }
                    if ((keysPressed & 0x20040L) != 0L) {
                        if (freeLevelSelect && (levelState & 0xff) < levelTable.length - 1) {
                            levelState++;
                            loadLevel();
                            initLevelObjects();
                            backColor = -16777216;
                            rowColor = 0;
                            edgeColor = 0;
                            customColors = false;
                            break;
                        }
                        if ((levelState & 0xff) < levelTable.length - 4) {
                            levelState += 4;
                        }
                        break;
                    }
                    if ((keysPressed & 0x10010L) != 0L && (levelState & 0xff) > 0) {
                        if (freeLevelSelect) {
                            levelState--;
                            loadLevel();
                            initLevelObjects();
                            backColor = -16777216;
                            rowColor = 0;
                            edgeColor = 0;
                            customColors = false;
                            break;
                        }
                        levelState -= 4;
                    }
                    break;
                }
            case 23:
                advanceAnimation(0, 1, elapsed);
                updateEntities(elapsed);
                if ((entityData[2] & ~0xffff) == 0) {
                    entityData[2] = 131072;
                }
                if (updateMessageScreen(elapsed, 351, 1000, 5000, keysPressed != 0L)) {
                    setState(24);
                }
                break;
            case 24:
                if (isInputReleased() && (entityData[0] & 0x20) == 0) {
                    effectState[2] = 0;
                    effectState[3] = 0;
                }
                updateEntities(elapsed);
                updatePlay(elapsed, keysHeld, keysPressed);
                break;
            case 25:
                updateEntities(elapsed);
                // Remaining charge and bonus items are counted into the score one step at a time
                if (progress[6] > 0) {
                    // Charge drains by 819 every 25 ms, so a full 65536 takes about 80 steps,
                    // roughly two seconds. Each step adds 20 * (level index + 1), e.g. 60 on index
                    // 2.
                    progress[3] += elapsed;
                    if (progress[3] > 25) {
                        progress[6] -= 819;
                        addScore(20 * ((levelState & 0xff) + 1));
                        progress[3] = 0;
                    }
                    break;
                }
                // Bonus items are counted only after the charge reaches zero, 50 points each, one
                // every 200 ms.
                if (progress[5] > 0) {
                    progress[3] += elapsed;
                    if (progress[3] > 200) {
                        progress[5]--;
                        addScore(50);
                        progress[3] = 0;
                    }
                    break;
                }
                // Every twentieth cleared stage goes to the ending instead of the next level. The
                // check also passes when stagesCleared is 0.
                if (stagesCleared % 20 == 0) {
                    progress[3] = 0;
                    progress[4] = 0;
                    setState(26);
                    break;
                }
                if ((levelState & 0x80000000) != 0) {
                    // Bit 31 is kept and the low bits become 12 plus Engine.random(8), so the
                    // level is picked at random from index 12 upward.
                    levelState = 0x80000000 | 12 + Engine.random(8);
                } else {
                    levelState++;
                    if (levelState >= 19) {
                        // 0x80000000 | 19: after level index 18 play moves to index 19 with bit 31
                        // set, so every later clear takes the random branch above.
                        levelState = -2147483629;
                    }
                }
                startLevel();
                setState(20);
                break;
            case 26:
                // The message screen is only updated after the sequence finishes, so its timing
                // starts then.
                if (runEndingSequence(elapsed) && updateMessageScreen(elapsed, 359, 10000, 5000, (keysPressed & 0x100020L) != 0L)) {
                    endingImage = null;
                    levelState = 0x80000000 | 12 + Engine.random(8);
                    startLevel();
                    setState(20);
                    endingShown = true;
                }
                break;
            default:
                break;
        }
        // These flags are checked after every update whatever the state. endGame clears
        // forceHighScore, so the forced result fires once.
        if (skipToEnding) {
            progress[3] = 0;
            progress[4] = 0;
            setState(26);
            skipToEnding = false;
        }
        if (forceHighScore) {
            // One point above hiScore makes endGame take the new-high-score branch.
            score = hiScore + 1;
            endGame();
        }
    }

    private void drawPlayfield(Graphics graphics, int state) {
        boolean dark = (levelFlags[levelBase + 15] & 1) != 0;
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, 240, 299);
        graphics.fillRect(0, 97, 240, 126);
        int background = backColor;
        int fillColor = rowColor;
        int lineColor = edgeColor;
        boolean useCustom = customColors;
        int rowY = 100;
        graphics.setColor(background);
        graphics.fillRect(0, 100, 240, 120);
        if ((levelFlags[levelBase + 15] & 0x1000) != 0) {
            // Four palettes, chosen by the low two bits of levelState.
            graphics.setColor(palettes[levelState & 3][5]);
            graphics.fillRect(0, 215, 240, 5);
        }
        boolean middleOverride = (levelFlags[levelBase + 15] & 0x40) != 0;
        int row = 0;
        while (row < 3) {
            boolean custom = row == 1 && middleOverride ? false : useCustom;
            int edge = lineColor;
            int fill = fillColor;
            // With flag 0x40 the middle row ignores customColors. It uses palette entries 4 and 3
            // if 0x80 is also set, else the normal row colours.
            if (row == 1 && (levelFlags[levelBase + 15] & 0x40) != 0 && (custom = (levelFlags[levelBase + 15] & 0x80) != 0)) {
                fill = palettes[levelState & 3][4];
                edge = palettes[levelState & 3][3];
            }
            if (!custom) {
                fill = palettes[levelState & 3][0 + row];
                edge = palettes[levelState & 3][3];
            }
            for (int segment = 0; segment < 12; segment += 2) {
                if (platformRows[row][segment] != -1) {
                    // Platform coordinates carry 8 fractional bits, so a start of 0x0A00 is unit
                    // 10, drawn at 60 px.
                    int x = (platformRows[row][segment] >> 8) * 6;
                    int width = (platformRows[row][segment + 1] >> 8) * 6;
                    graphics.setColor(fill);
                    graphics.fillRect(x, rowY, width, 40);
                    graphics.setColor(edge);
                    // Rows are 40 px high from y = 100. The top row gets only a bottom edge, the
                    // bottom row only a top edge, and the middle row both.
                    if (row == 0 || row == 1) {
                        graphics.drawLine(x, rowY + 40 - 1, x + width - 1, rowY + 40 - 1);
                    }
                    if (row == 1 || row == 2) {
                        graphics.drawLine(x, rowY, x + width - 1, rowY);
                    }
                }
            }
            row++;
            rowY += 40;
        }
        drawSprite(graphics, 46, 0, 120, 48, 3, false);
        drawSprite(graphics, 45, 0, 120, 278, 3, false);
        // The dark variant is sprite 28, otherwise 29 to 32 by palette. The top strip uses the
        // same index plus 5.
        int groundSprite = dark ? 28 : (levelState & 3) + 29;
        for (int offset = 0; offset < 120; offset += 64) {
            if ((levelFlags[levelBase + 15] & 0x1000) == 0) {
                drawSprite(graphics, groundSprite, 0, 120 + offset, 220, 20, false);
                drawSprite(graphics, groundSprite, 0, 56 - offset, 220, 20, false);
            }
            drawSprite(graphics, groundSprite + 5, 0, 120 + offset, 97, 20, false);
            drawSprite(graphics, groundSprite + 5, 0, 56 - offset, 97, 20, false);
        }
        graphics.setColor(-16777216);
        drawGroundStrip(graphics, 0, 97);
        if ((levelFlags[levelBase + 15] & 0x1000) == 0) {
            drawGroundStrip(graphics, 2, 220);
        } else {
            graphics.setColor(palettes[levelState & 3][5]);
            graphics.fillRect(0, 220, 240, 3);
            // Scrolling ground, mirrored on both halves of the screen
            for (int offset = -8 * scrollOffset; offset < 120; offset += 64) {
                graphics.setClip(120, 0, 120, 299);
                drawSprite(graphics, groundSprite, 0, 120 + offset, 220, 20, false);
                graphics.setClip(0, 0, 120, 299);
                drawSprite(graphics, groundSprite, 0, 56 - offset, 220, 20, false);
            }
        }
        graphics.setClip(0, 100, 240, 299);
        graphics.setColor(-9474193);
        graphics.fillRect(0, 223, 240, 51);
        Image lifeIcon = Engine.imageSets[Engine.objectTable[objectOffsets[78] + 7]][0];
        // A lives value of -1 is drawn as no icons.
        int lifeCount = lives != -1 ? lives : 0;
        for (int i = 0; i < lifeCount; i++) {
            graphics.drawImage(lifeIcon, 167 - i * 16 + 0, 232, 24);
        }
        Image bonusIcon = Engine.imageSets[Engine.objectTable[objectOffsets[76] + 7]][0];
        for (int i = 0; i < progress[5]; i++) {
            graphics.drawImage(bonusIcon, 167 - i * 16 + 0, 247, 24);
        }
        Image blinkStrip = Engine.imageSets[Engine.objectTable[objectOffsets[80] + 7]][0];
        // The strip holds five frames stacked vertically. The clip shows one fifth of it and the
        // image is shifted up by blinkFrame fifths.
        graphics.setClip(74 - blinkStrip.getWidth() + 0, 225, blinkStrip.getWidth() + 1, blinkStrip.getHeight() / 5);
        graphics.drawImage(blinkStrip, 74, 225 - blinkStrip.getHeight() * blinkFrame / 5, 24);
        graphics.setClip(0, 0, 240, 299);
        graphics.setColor(-5826022);
        graphics.fillRect(77, 225, 120, 5);
        graphics.setColor(powerReady ? -16744448 : -1513398);
        int charge = progress[6];
        int maxCharge = 65536;
        // The clamp keeps the parked value 66000 inside the 120 px bar. Half charge, 32768, gives
        // 60 px.
        graphics.fillRect(77, 225, (charge < maxCharge ? charge : maxCharge) * 120 >> 16, 5);
        // Before play starts the level number is shown, with a sprite replacing it from index 16
        // up. During play the score is shown.
        if (state < 24) {
            if ((levelState & 0xff) >= 16) {
                if (blinkFrame == 3) {
                    drawSprite(graphics, 43, 0, 167, 260, 24, false);
                } else {
                    drawSprite(graphics, 42, 0, 167, 260, 24, false);
                }
                Image marker = Engine.imageSets[Engine.objectTable[objectOffsets[82] + 7]][0];
                graphics.setClip(116 - marker.getWidth(), 260, marker.getWidth(), marker.getHeight() / 5);
                graphics.drawImage(marker, 116, 260 - marker.getHeight() * blinkFrame / 5, 24);
                graphics.setClip(0, 0, 240, 299);
            } else {
                int numberLeft = drawNumber(graphics, 1, 167, 260, (levelState & 0xff) + 1, -9474193);
                Image marker = Engine.imageSets[Engine.objectTable[objectOffsets[82] + 7]][0];
                graphics.setClip(numberLeft - 0 - marker.getWidth(), 260, marker.getWidth(), marker.getHeight() / 5);
                graphics.drawImage(marker, numberLeft - 0, 260 - marker.getHeight() * blinkFrame / 5, 24);
                graphics.setClip(0, 0, 240, 299);
            }
        } else {
            drawNumber(graphics, 0, 167, 260, score, -9474193);
        }
        graphics.setClip(0, 100, 240, 120);
        // Each entity takes 12 ints. Bit 1 of word 0 means visible, bit 2 flipped, and bits 0x2004
        // suppress the sprite.
        for (int entity = 0; entity < entityData.length; entity += 12) {
            if ((entityData[entity + 0] & 1) != 0) {
                int animation = entityData[entity + 2] >> 16 & 0xffff;
                int frame = entityData[entity + 2] & 0xffff;
                int x = (entityData[entity + 5] >> 16 & 0xffff) + 0 + 0;
                int y = (entityData[entity + 5] & 0xffff) + 100;
                int sprite = entityData[entity + 1];
                boolean flip = (entityData[entity + 0] & 2) != 0;
                if ((entityData[entity + 0] & 0x2004) == 0) {
                    if (sprite == 16) {
                        if (altSprites) {
                            if (dark) {
                                sprite = 24;
                            } else {
                                sprite = 22;
                            }
                        } else if (dark) {
                            sprite++;
                        }
                        // The position is advanced only to place an 18x8 clip, then restored, so
                        // drawing does not move the entity.
                        int savedPosition = entityData[entity + 5];
                        updatePosition(entityData, entity + 5, entityData, entity + 3);
                        graphics.setClip(0 + (entityData[entity + 5] >> 16 & 0xffff) + 0, (entityData[entity + 5] & 0xffff) + 100, 18, 8);
                        drawSprite(graphics, sprite, animationFrames[animation][frame * 3], x, y, entityData[entity + 6], flip);
                        graphics.setClip(0, 100, 240, 120);
                        entityData[entity + 5] = savedPosition;
                    } else if (sprite >= 0) {
                        if (sprite >= 10 && sprite <= 16) {
                            if (altSprites) {
                                if (dark) {
                                    sprite = 24;
                                } else if (sprite == 10) {
                                    sprite = 20;
                                } else if (sprite == 12) {
                                    sprite = 21;
                                } else if (sprite == 14) {
                                    sprite = 23;
                                }
                            } else if (dark) {
                                sprite++;
                            }
                        }
                        // Flag 0x80 trims the clip by 5 px so the sprite's lower edge hides behind
                        // the ground line.
                        if (sprite == 8 && (entityData[entity + 0] & 0x80) != 0) {
                            graphics.setClip(0, 100, 240, 115);
                        }
                        drawSprite(graphics, sprite, animationFrames[animation][frame * 3], x, y, entityData[entity + 6], flip);
                        if (sprite == 8 && (entityData[entity + 0] & 0x80) != 0) {
                            graphics.setClip(0, 100, 240, 120);
                        }
                    } else if (sprite == -2) {
                        // Same scale as the platforms: 8 fractional bits, 6 px per unit.
                        int length = progress[2] * 6 >> 8;
                        if (length > 0) {
                            graphics.setColor(-3651512);
                            graphics.drawLine(x, y, x + length, y);
                        }
                    } else if (sprite == -3) {
                        graphics.setColor(-1053878);
                        graphics.fillRect(x - 6, 214, 12, 2);
                    }
                }
                // Two digits only, so values above 99 are not representable.
                if ((entityData[entity + 0] & 8) != 0 && entityData[entity + 7] != 0) {
                    drawDigits(graphics, x, y, entityData[entity + 7], 10, 2);
                }
            }
        }
        if ((entityData[0] & 0x20) != 0) {
            drawSprite(graphics, 2 + blinkFrame, 0, 120, 160, 3, false);
        }
        if (state == 26) {
            drawFinale(graphics);
        }
        if (effectState[2] != 0) {
            drawEffect(graphics, 7, 0, palettes[levelState & 3][1], palettes[levelState & 3][3]);
        }
    }

    // Steps the ending sequence; returns true once its last step has finished
    private boolean runEndingSequence(long elapsed) {
        boolean finished = false;
        progress[3] += elapsed;
        switch (progress[4]) {
            case 0:
                progress[4]++;
                progress[3] = 0;
                showMessage(getText(356), 1, 190);
                return finished;
            case 1:
                {
                    levelFlags[levelBase + 15] |= 1;
                    backColor = -16777216;
                    rowColor = -11908790;
                    edgeColor = -16777216;
                    customColors = true;
                    progress[4]++;
                    progress[3] = 0;
                    break;
                }
            case 2:
                if (progress[3] > 1000) {
                    progress[4]++;
                    progress[3] = 0;
                    progress[9] = 0;
                    progress[2] = 1;
                    progress[7] = 0;
                }
                return finished;
            case 3:
                {
                    progress[9] += elapsed;
                    if (progress[3] > 800 && progress[9] > 100) {
                        progress[9] = 0;
                        if (++progress[2] == 4) {
                            progress[2] = 1;
                        }
                        if (progress[2] == 2 && Engine.random(16) < 4) {
                            progress[2] = 1;
                        }
                        if (Engine.random(16) < 2) {
                            progress[2] = 0;
                        }
                        if (progress[7] == 1) {
                            progress[7] = 0;
                        } else if (Engine.random(16) < 2) {
                            progress[7] = 1;
                        }
                    }
                    // The step lasts 1000 + 800 per line of dialogTexts[1] + 1000 ms, e.g. 4400 ms
                    // for three lines.
                    if (progress[3] >= 1000 + 800 * dialogTexts[1].length + 1000) {
                        progress[3] = 0;
                        progress[2] = 1;
                        progress[7] = 2;
                        progress[4]++;
                    }
                    return finished;
                }
            case 4:
                {
                    progress[9] += elapsed;
                    if (progress[9] > 100) {
                        progress[9] = 0;
                        if (++progress[2] == 4) {
                            progress[2] = 1;
                        }
                        if (progress[7] == 3) {
                            progress[7] = 2;
                        } else if (Engine.random(16) < 2) {
                            progress[7] = 3;
                        }
                    }
                    if (progress[3] > 1200) {
                        progress[3] = 0;
                        progress[4]++;
                        progress[2] = 2;
                    }
                    return finished;
                }
            case 5:
                {
                    progress[9] += elapsed;
                    if (progress[3] > 800 && progress[9] > 100) {
                        progress[9] = 0;
                        if (++progress[2] == 9) {
                            progress[4]++;
                            progress[3] = 0;
                            progress[2] = 0;
                            return finished;
                        }
                    }
                    return finished;
                }
            case 6:
                {
                    progress[9] += elapsed;
                    if (progress[3] > 1000 && progress[9] > 100) {
                        if (progress[2] < 5) {
                            progress[9] = 0;
                            progress[2]++;
                            break;
                        }
                        // Once progress[2] reaches 5 this stays true on later calls after 1000 ms,
                        // so the caller can keep polling.
                        finished = true;
                    }
                    break;
                }
            default:
                return finished;
        }
        refreshScene();
        return finished;
    }
}
