import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game state is held in static fields, so every instance shares it.
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int currentScreen;
    public static boolean paused;
    public static boolean ready;
    public static int previousScreen;
    public static int nextScreen;
    public static byte[][] spriteData;
    public static Image edgeImageLeft;
    public static Image edgeImageLeftDim;
    public static Image edgeImageRight;
    public static Image edgeImageRightDim;
    public static Image fillImage;
    public static Image fillImageDim;
    public static Image fillImageAlt;
    public static Image fillImageAltDim;
    public static int cursorX;
    public static int cursorY;
    public static int moveDir;
    public static int fireTimer;
    public static int bonusCount;
    public static int hitCount;
    public static int comboCount;
    public static int jumpVelocity;
    public static int startOffset;
    public static int speedLevel;
    public static int lastKey;
    public static int offsetX;
    public static int layoutHeight;
    public static int pitch;
    public static int leftEdge;
    public static int topEdge;
    public static int rightEdge;
    public static int bottomEdge;
    public static int shakeAmount;
    public static int scrollX;
    public static int phase;
    public static int difficulty;
    public static int frameCounter;
    public static int targetIndex;
    public static int soundId;
    public static boolean hasBackground;
    public static boolean hasMusic;
    public static boolean pendingFlag;
    public static boolean invertY;
    public static boolean vibrate;
    public static boolean autoFire;
    /**
     * Rows of seven ints: flags, a value stored shifted left by 8, vertical position, width,
     * previous width, sprite x and sprite y.
     */
    public static int[] tileData;
    public static int cheatCode;
    public static int lineHeight;
    public static String[][] dialogText;
    public static final int[] pressedKeys;
    public static boolean autoSteer;
    public static boolean fullVersion;
    public static int aimAngle;
    private Player[] audioPlayers;

    private void drawScene2(Graphics g, int screen) {
        // frameCounter cycles 0..7, so frameCounter >> 2 gives frame 0 for four calls and frame 1
        // for the next four.
        frameCounter++;
        frameCounter &= 7;
        advanceAnim();
        g.setClip(0, 0, 240, 299);
        g.setColor(-10989606);
        g.fillRect(0, 0, 240, 299);
        // tileData holds six rows of seven ints each
        for (int row = 0; row < 42; row += 7) {
            int cellFlags = tileData[row + 0];
            g.setClip(0, 0, 240, 299);
            int bandFlags;
            if (((bandFlags = tileData[row + 0]) & 0x40) != 0) {
                g.setColor(-13279464);
            } else {
                g.setColor(-9528254);
            }
            // The opening is centred on x 120 with 7 pixels per width unit on each side: width 4
            // gives left 92 and right 148, width 16 gives the full 8..232 span.
            int left = 8 + (16 - tileData[row + 3]) * 7;
            int right = 8 + (32 - (16 - tileData[row + 3])) * 7;
            int nextRight = 8 + ((32 - (16 - tileData[row + 4])) * 7 << 8 >> 8);
            int nextLeft = 8 + ((16 - tileData[row + 4]) * 7 << 8 >> 8);
            // The vertical position is scaled by 37/32 and shifted by 8, so 8192 maps to one band:
            // 8192 * 37 / 32 >> 8 = 37, giving top 95.
            int top = 58 + (tileData[row + 2] * 37 / 32 >> 8);
            if ((bandFlags & 0x80) > 0) {
                if (left != 8) {
                    g.fillRect(0, top, 8, 37);
                    g.fillRect(232, top, 8, 37);
                    g.fillRect(left, top, right - left, 37);
                    if (left > nextLeft) {
                        if (nextLeft == 8) {
                            nextRight = 120;
                            nextLeft = 120;
                        } else {
                            // Each partial draw sets its own clip and then restores the full
                            // 240x299 clip, which the following fillRect calls rely on.
                            g.setClip(nextLeft, top, left - nextLeft, 37);
                            drawImage(g, fillImage, left, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 24, false);
                            g.setClip(right, top, left - nextLeft, 37);
                            drawImage(g, edgeImageLeft, right, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 20, false);
                            g.setClip(0, 0, 240, 299);
                        }
                    }
                    if (left < nextLeft) {
                        g.setClip(left, top, 120 - left, 37);
                        drawImage(g, fillImageAlt, nextLeft, top, edgeImageRight.getWidth(), edgeImageRight.getHeight(), 24, false);
                        g.setClip(nextRight, top, right - nextRight, 37);
                        drawImage(g, edgeImageRight, nextRight, top, edgeImageRight.getWidth(), edgeImageRight.getHeight(), 20, false);
                        g.setClip(0, 0, 240, 299);
                    }
                } else {
                    g.fillRect(0, top, nextLeft, 37);
                    g.fillRect(nextRight, top, nextLeft, 37);
                    g.setClip(0, top, nextLeft, 37);
                    drawImage(g, edgeImageLeft, 8, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 20, false);
                    g.setClip(nextRight, top, nextLeft, 37);
                    drawImage(g, fillImage, 232, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 24, false);
                    g.setClip(0, 0, 240, 299);
                }
            } else if ((bandFlags & 6) == 6 && (bandFlags & 7) != 7) {
                g.fillRect(0, top, left, 37);
                g.fillRect(right, top, left, 37);
                this.drawSprite(g, 18, 0, 0, top + 37, 36, false);
                this.drawSprite(g, 18, 0, left, top + 37, 40, false);
                this.drawSprite(g, 18, 0, right, top + 37, 36, false);
                this.drawSprite(g, 18, 0, 240, top + 37, 40, false);
            } else if (tileData[row + 3] > tileData[row + 4]) {
                if (left == 8) {
                    g.fillRect(0, top, 8, 37);
                    g.fillRect(232, top, 8, 37);
                    g.fillRect(nextLeft, top, nextRight - nextLeft, 37);
                    g.setClip(nextLeft, top, tileData[row + 4] * 7 << 1, 37);
                    drawImage(g, fillImage, 120, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 24, false);
                    drawImage(g, edgeImageLeft, 120, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 20, false);
                    g.setClip(0, 0, 240, 299);
                } else {
                    g.fillRect(0, top, nextLeft, 37);
                    g.fillRect(nextRight, top, nextLeft, 37);
                    g.setClip(nextRight, top, right - nextRight, 37);
                    if ((bandFlags & 0x40) != 0) {
                        drawImage(g, fillImage, right, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 24, false);
                    } else {
                        drawImage(g, fillImageDim, right, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 24, false);
                    }
                    g.setClip(left, top, nextLeft - left, 37);
                    if ((bandFlags & 0x40) != 0) {
                        drawImage(g, edgeImageLeft, left, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 20, false);
                    } else {
                        drawImage(g, edgeImageLeftDim, left, top, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 20, false);
                    }
                    g.setClip(0, 0, 240, 299);
                }
            } else if (tileData[row + 3] < tileData[row + 4]) {
                g.fillRect(0, top, left, 37);
                g.fillRect(right, top, left, 37);
                g.setClip(right, top, nextRight - right, 37);
                if ((bandFlags & 0x40) != 0) {
                    drawImage(g, fillImageAlt, nextRight, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 40, false);
                } else {
                    drawImage(g, fillImageAltDim, nextRight, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 40, false);
                }
                g.setClip(nextLeft, top, left - nextLeft, 37);
                if ((bandFlags & 0x40) != 0) {
                    drawImage(g, edgeImageRight, nextLeft, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 36, false);
                } else {
                    drawImage(g, edgeImageRightDim, nextLeft, top + 37, edgeImageLeft.getWidth(), edgeImageLeft.getHeight(), 36, false);
                }
                g.setClip(0, 0, 240, 299);
            } else {
                g.fillRect(0, top, left, 37);
                g.fillRect(right, top, left, 37);
            }

            // Bit 0x10 flips the sprite, but only for kinds 0 to 4.
            boolean flip = (cellFlags & 0x10) > 0 && (cellFlags & 7) < 5;
            // With bit 0x8 clear the sprite is drawn normally; with it set the high byte acts as a
            // timer, and a zero high byte draws nothing, as for the rows valued 8 or 15 from
            // updateColumn.
            if ((cellFlags & 8) == 0) {
                if ((cellFlags & 7) == 6) {
                    if (fullVersion) {
                        // Kind 6 sprites sit 8 pixels lower than the others.
                        this.drawSprite(g, 25, 0, tileData[row + 5], tileData[row + 6] + 8, 20, flip);
                    } else {
                        this.drawSprite(g, cellFlags & 7, 0, tileData[row + 5], tileData[row + 6] + 8, 20, flip);
                    }
                } else if (fullVersion && (cellFlags & 7) < 4) {
                    this.drawSprite(g, (cellFlags & 7) + 21, 0, tileData[row + 5], tileData[row + 6], 20, flip);
                } else {
                    this.drawSprite(g, cellFlags & 7, (cellFlags & 7) < 2 ? frameCounter >> 2 : 0, tileData[row + 5], tileData[row + 6], 20, flip);
                }
            } else if ((cellFlags & 0xff00) != 0) {
                int timer = (cellFlags & 0xff00) >> 8;
                if (fullVersion) {
                    switch (cellFlags & 7) {
                        case 0:
                        case 1:
                            // The frame runs from 1 at timer 18 to 4 at timer 3.
                            this.drawSprite(g, 21, 1 + (18 - timer) / 5, tileData[row + 5], tileData[row + 6], 20, flip);
                            break;
                        case 2:
                            this.drawSprite(g, 23, 1 + (18 - timer) / 5, tileData[row + 5], tileData[row + 6], 20, flip);
                            break;
                        case 3:
                            this.drawSprite(g, 26, (timer & 4) >> 2, tileData[row + 5], tileData[row + 6], 20, false);
                            break;
                        case 5:
                            this.drawSprite(g, (cellFlags & 7) + 9, timer > 6 && timer < 12 ? 1 : 0, tileData[row + 5], tileData[row + 6], 20, flip);
                            break;
                        case 6:
                            this.drawSprite(g, 25, 1 + (18 - timer) / 4, tileData[row + 5], tileData[row + 6] + 8, 20, flip);
                            break;
                        default:
                            break;
                    }
                } else if ((cellFlags & 7) == 6) {
                    // Without fullVersion kind 6 also draws a second, unflipped copy at fixed x
                    // 134.
                    this.drawSprite(g, 15, timer > 6 && timer < 12 ? 1 : 0, tileData[row + 5] + 14, tileData[row + 6] + 18, 3, flip);
                    this.drawSprite(g, 15, timer > 6 && timer < 12 ? 1 : 0, 134, tileData[row + 6] + 18, 3, false);
                } else {
                    this.drawSprite(g, (cellFlags & 7) + 9, timer > 6 && timer < 12 ? 1 : 0, tileData[row + 5], tileData[row + 6], 20, flip);
                }
            }
        }

        if (pitch > -16) {
            g.setColor(-2986);
            g.fillRect(rightEdge, bottomEdge, 2, 18);
        }

        if (jumpVelocity == 1) {
            this.drawSprite(g, 28, 0, 120, 58 + comboCount * 640 * 37 / 32 >> 8, 33, false);
        } else if (jumpVelocity >= 2 && jumpVelocity <= 5) {
            this.drawSprite(g, 28, 0, 120, 208, 33, false);
        } else if (jumpVelocity == 6) {
            this.drawSprite(g, 28, 0, 120, 58 + (72 + comboCount) * 640 * 37 / 32 >> 8, 33, false);
            if (layoutHeight > 32) {
                g.setColor(-1);
                g.fillRect(leftEdge, topEdge + 14 - 1, 1, 14);
                g.fillRect(leftEdge + 14 - 1, topEdge + 14 - 1, 1, 14);
            }
        }

        if (hasMusic & !autoSteer) {
            this.drawSprite(g, 16, 0, leftEdge, topEdge, 20, false);
        } else if ((targetIndex & 1) == 0) {
            this.drawSprite(g, 7, 1 - offsetX, leftEdge, topEdge, 20, false);
        }

        // status panel
        g.setColor(-7434610);
        g.fillRect(0, 244, 240, 54);
        drawNumber2(g, 35, 173, 246, phase, 0);
        drawNumber2(g, 35, 58, 278, difficulty, 0);
        g.setColor(-197548);
        // The marker slides over 92 pixels: shakeAmount 0 puts it at x 70, 819 at x 162.
        g.fillRect(70 + 92 * shakeAmount / 819, 260, 6, 21);
        this.drawSprite(g, 8, 0, 61, 260, 20, false);
        this.drawSprite(g, 17, 0, 80, 284, 20, false);
        // The black borders are drawn after the bands so they cover anything drawn above y 58 or
        // below y 298.
        g.setColor(-16777216);
        g.fillRect(0, 243, 240, 1);
        g.fillRect(0, 0, 240, 58);
        g.fillRect(0, 298, 240, 59);
        this.drawSprite(g, 19, 0, 120, 58, 33, false);
        if (screen == 14) {
            g.setColor(-16777216);
            switch (jumpVelocity) {
                case 0:
                    offsetX = 0;
                    // The top border grows with comboCount and stops at its normal 58-pixel
                    // height.
                    if (comboCount < 58) {
                        g.fillRect(0, 0, 240, comboCount);
                    } else {
                        g.fillRect(0, 0, 240, 58);
                    }
                    if (comboCount < 1) {
                        g.fillRect(0, 299 - comboCount, 240, 299);
                        break;
                    }
                    g.fillRect(0, 298, 240, 299);
                    break;
                case 1:
                    drawBars(g);
                    break;
                case 2: {
                    // Squares grow to 60 pixels at comboCount 500, centred on x 108 and 132 at y
                    // 99; case 5 shrinks them back.
                    int size = comboCount * 60 / 500;
                    g.fillRect(60 - (size >> 1) + 48, 99 - (size >> 1), size, size);
                    g.fillRect(180 - (size >> 1) - 48, 99 - (size >> 1), size, size);
                    drawBars(g);
                    break;
                }
                case 3: {
                    drawBars(g);
                    g.fillRect(75, 66, 66, 66);
                    g.fillRect(99, 66, 66, 66);
                    this.drawSprite(g, 27, hitCount, 132, 99, 3, false);
                    this.drawSprite(g, 29, 0, 108, 99, 3, false);
                    g.fillRect(22, 135, 196, (lineHeight + 1) * 3 + 1);
                    g.setClip(22, 135, 196, (lineHeight + 1) * 3 + 1);
                    int textY;
                    if (dialogText[1].length > 3) {
                        // more than three lines scroll upwards
                        textY = 135 + 3 * (lineHeight + 1) + 2 - comboCount / 3;
                    } else {
                        textY = 244 + (55 - (lineHeight + 1) * dialogText[1].length >> 1);
                    }
                    for (int line = 0; line < dialogText[1].length; line++) {
                        this.drawTextIfVisible(g, dialogText[1][line], 120, textY, 17);
                        textY += lineHeight + 1;
                    }
                    break;
                }
                case 4:
                    drawBars(g);
                    g.fillRect(75, 66, 66, 66);
                    g.fillRect(99, 66, 66, 66);
                    this.drawSprite(g, 27, 0, 132, 99, 3, false);
                    if (comboCount < 30) {
                        this.drawSprite(g, 29, comboCount / 10, 108, 99, 3, false);
                        break;
                    }
                    this.drawSprite(g, 29, 2, 108, 99, 3, false);
                    break;
                case 5: {
                    g.fillRect(0, 0, 240, 58 - comboCount);
                    g.fillRect(0, 298 + comboCount, 240, 299);
                    int size = (500 - comboCount) * 60 / 500;
                    g.fillRect(60 - (size >> 1) + 48, 99 - (size >> 1), size, size);
                    g.fillRect(180 - (size >> 1) - 48, 99 - (size >> 1), size, size);
                    break;
                }
                default:
                    break;
            }
        }

        if (screen == 12) {
            this.drawSprite(g, 30 + aimAngle, 0, 120, 149, 3, false);
        }

        // Drawn last so the dialog sits on top of everything else.
        if (pressedKeys[2] != 0) {
            this.drawDialog(g, 36, 0, -10989606, -16777216);
        }
    }

    /**
     * Black top and bottom borders; the caller must already have set the colour.
     */
    private static void drawBars(Graphics g) {
        g.fillRect(0, 0, 240, 58);
        g.fillRect(0, 298, 240, 299);
    }

    /**
     * Rebuilds the seven ints of the row at base and advances the generator state; the kind sits
     * in the low three bits, flags above it, and bits 8..15 hold the high byte.
     */
    private void updateColumn(int base) {
        // The row being replaced still holds its old flags here; a kind of 6 in its low three bits
        // runs this step before the row is rebuilt below.
        if ((tileData[base + 0] & 7) == 6) {
            scrollX = shakeAmount;
            cursorX += cursorY;
            soundId += cursorY;
            cursorY = 0;
            moveDir = fireTimer;
            autoFire = invertY;
            cheatCode = scrollX;
            if (jumpVelocity >= 0) {
                comboCount = 0;
                switchScreen(14);
                lastKey = 640;
            }
        }
        int gap;
        // After 31 rows the cycle restarts: a narrow kind-6 row is emitted and invertY flips.
        if (startOffset >= 31) {
            cursorY = 1;
            fireTimer = bonusCount;
            startOffset = 0;
            invertY = !invertY;
            gap = 4;
            tileData[base + 0] = 6;
            tileData[base + 1] = 3072;
            if (invertY) {
                tileData[base + 0] |= 0x40;
            }
            if (cursorX % 20 == 19) {
                showMessage(describeItem(358), 1, 196);
                jumpVelocity = 0;
            }
        } else if (startOffset < 0) {
            gap = 4;
            tileData[base + 0] = 8;
            // The last lead-in row also carries kind 6, so when it is recycled the step at the top
            // of this method runs for it.
            if (startOffset == -1) {
                tileData[base + 0] |= 6;
            }
            tileData[base + 1] = 3072;
            startOffset++;
            if (invertY) {
                tileData[base + 0] |= 0x40;
            }
            pendingFlag = true;
        } else if (jumpVelocity >= 0) {
            gap = 18;
            tileData[base + 0] = 15;
            startOffset++;
        } else {
            // linear congruential step of the column generator
            bonusCount = bonusCount * 1091289595 + 2542161 & ~0;
            // The top 16 bits are scaled to 0..32766; the largest product, 65535 * 32767, still
            // fits in an int.
            int rand = (bonusCount >> 16 & 0xffff) * 32767 / 65536;
            startOffset++;
            tileData[base + 0] = 0;
            if (rand < 0) {
                rand = 0 - rand;
            }
            if (invertY) {
                tileData[base + 0] |= 0x40;
                if (vibrate) {
                    // Width is rolled in 2..12: rand % 13 gives 0..12 and 0 or 1 are raised by 2.
                    if ((gap = rand % 13) < 2) {
                        gap += 2;
                    }
                    // Bits 0, 2 and 4 of rand all clear is a one-in-eight chance to toggle the
                    // background band, which forces the full width 16.
                    if (speedLevel != 16 && (rand & 0x15) == 0 && startOffset < 29) {
                        hasBackground = !hasBackground;
                        gap = 16;
                    }
                } else {
                    gap = speedLevel;
                }
                if (hasBackground) {
                    tileData[base + 0] |= 0x80;
                }
            } else {
                gap = 8;
            }
            if (startOffset == 31) {
                gap = 4;
            }
            if (startOffset == 29 && hasBackground) {
                gap = 16;
            }
            // The last rows of a cycle never carry the background band, so every cycle ends
            // without it.
            if (startOffset >= 29) {
                tileData[base + 0] &= ~0x80;
                hasBackground = false;
            }
            if (startOffset != 1) {
                int threshold;
                // With cursorX 0, rand below 15728 gives kind 0 or 2, 15728..23591 gives kind 5
                // and 23592 up gives kind 4; each step of cursorX moves the first cut up by 273
                // and narrows the kind 5 range by 122.
                if ((threshold = rand - 15728 - cursorX * 273) < 0) {
                    if (cursorX <= 4) {
                        // Up to cursorX 4 only kinds 0 and 2 come out here; above it kinds 1 and 3
                        // can appear too.
                        tileData[base + 0] |= rand >> 1 & 2;
                    } else {
                        tileData[base + 0] |= rand >> 1 & 3;
                    }
                } else if (threshold < 7864 - cursorX * 122) {
                    tileData[base + 0] |= 5;
                } else {
                    tileData[base + 0] |= 4;
                }
            } else {
                tileData[base + 0] |= 4;
            }
            // Kind 2 becomes kind 0 when this or the previous width is 3 or less, or 12 and above
            // other than the full width 16.
            if ((gap <= 3 || gap >= 12 && gap != 16 || speedLevel <= 3 || speedLevel >= 12 && speedLevel != 16) && (tileData[base + 0] & 0xf) == 2) {
                tileData[base + 0] &= ~2;
                tileData[base + 0] |= 0;
            }
            // Early in a cycle while cursorX is 0 or less the high byte is fixed at 0x9d (157),
            // above the 0..155 that rand % 156 can give.
            if (startOffset <= 28 && cursorX <= 0) {
                tileData[base + 0] |= 0x9d00;
            } else {
                tileData[base + 0] |= rand % 156 << 8;
            }
            // Kind 5 never gets bit 0x10, so it is never drawn flipped.
            if ((rand & 1) <= 0 && (tileData[base + 0] & 7) != 5) {
                tileData[base + 0] |= 0x10;
            } else {
                tileData[base + 0] |= 0x20;
            }
            int narrow;
            int wide;
            // narrow and wide are the smaller and larger of this row's and the previous row's
            // width.
            if (gap < speedLevel) {
                narrow = gap;
                wide = speedLevel;
            } else {
                narrow = speedLevel;
                wide = gap;
            }
            if ((tileData[base + 0] & 0xf) == 4) {
                if (gap != 16 && speedLevel != 16) {
                    if (hasBackground) {
                        tileData[base + 1] = 3584;
                    } else if ((rand & 1) > 0) {
                        // Values are kept shifted left by 8: with wide 8 this stores 4 << 8 =
                        // 1024, the other branch 24 << 8 = 6144.
                        tileData[base + 1] = 16 - wide - 4 << 8;
                    } else {
                        tileData[base + 1] = 16 + wide << 8;
                    }
                } else {
                    tileData[base + 1] = 8192;
                }
            } else if (hasBackground && gap != 16 || !hasBackground && gap == 16) {
                int range;
                if (gap <= speedLevel && speedLevel != 16) {
                    range = 16 - speedLevel - 3;
                } else {
                    range = 16 - gap - 3;
                }
                int offset;
                // Keeps rand % 0 from throwing ArithmeticException; range is 0 when the width is
                // 13.
                if (range == 0) {
                    offset = 0;
                } else {
                    offset = rand % range;
                }
                if ((tileData[base + 0] & 0xf) == 2) {
                    offset++;
                }
                if ((rand & 1) > 0) {
                    tileData[base + 1] = offset << 8;
                } else {
                    // Mirror of the offset above, counted from 29.
                    tileData[base + 1] = 29 - offset << 8;
                }
            } else {
                int range;
                int offset;
                // Same guard; range is 0 when the narrower width is 2.
                if ((range = narrow - 2) == 0) {
                    offset = 0;
                } else {
                    offset = rand % range;
                }
                if ((tileData[base + 0] & 0xf) == 2) {
                    offset--;
                }
                if ((rand & 1) > 0) {
                    tileData[base + 1] = 16 - offset - 2 << 8;
                } else {
                    tileData[base + 1] = 16 + offset << 8;
                }
            }
        }
        // vibrate flips on every row, so the random width is only rolled on every other row and
        // the rows in between reuse speedLevel, giving widths in pairs.
        vibrate = !vibrate;
        // Store this row's width and the previous one before speedLevel is overwritten, so each
        // row also knows its neighbour's width; moving line 520 above this would make both fields
        // equal.
        tileData[base + 3] = gap;
        tileData[base + 4] = speedLevel;
        speedLevel = gap;
        // Each row moves up by 49152 = 6 × 8192, and 8192 is one 37-pixel band in the top formula,
        // so a recycled row lands a full stack of six rows above where it was.
        tileData[base + 2] = tileData[base + 2] - 49152;
    }
}
