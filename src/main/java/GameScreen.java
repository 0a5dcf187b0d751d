import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

        private static void loadLevelSprites() {
            // There are three target slots of 12 ints at 60, 72 and 84. The 16-int record at
            // comboCount holds id/position pairs at offsets 6/7, 8/9 and 10/11.
            for (int i = 0; i < 6; i += 2) {
                int base = 60 + (i >> 1) * 12;
                actorData[base + 0] = 0;
                int spriteId = levelData2[comboCount + 6 + i];
                // Bits 3 to 5 of word 15 mark a slot whose target was already hit. Such a slot
                // keeps flags 0 and skips the setup below.
                if ((levelData2[comboCount + 15] & (1 << 3 + (i >> 1))) == 0) {
                    actorData[base + 0] |= 1; 
                    switch (spriteId)
                    {
                        case 10:
                            // Word 2 packs sheet << 16 | frame.
                            actorData[base + 2] = 6 << 16 | 0;
                            actorData[base + 6] = 3; 
                            break;

                        case 12:
                            actorData[base + 2] = 7 << 16 | 0;
                            actorData[base + 6] = 3; 
                            break;
        
                        case 14:
                        case 16:
                            actorData[base + 2] = 6 << 16 | 0;
                            actorData[base + 6] = (spriteId == 14) ? 17 : 20; 
                            break;
        
                        case 19:
                            // The sheet depends on flag bit 0, the same bit switchRow copies into
                            // fresh.
                            actorData[base + 2] = ((levelData2[comboCount + 15] & 1) != 0 ? 5 : 4) << 16 | 0;
                            actorData[base + 6] = 24; 
                            break;
                    }
        
                    // Hard mode overrides the sheet chosen above for ids 10 to 16.
                    if (hardMode && spriteId >= 10 && spriteId <= 16) {
                        actorData[base + 2] = 11 << 16 | 0;
                    }
                }
        
                if ((actorData[base + 0] & 1) != 0) {
                    actorData[base + 1] = spriteId;
                    actorData[base + 7] = 0; 
                    actorData[base + 4] = levelData2[comboCount + i + 6 + 1];
                    actorData[base + 3] = actorData[base + 4];
                    actorData[base + 10] = 0;
                    actorData[base + 11] = 0;
                    packPixel(actorData, base + 5, actorData, base + 4);
                }
            }
        
            actorData[36] &= ~1; 
            // Bit 1 of slot 36 marks that the current record is the last one in levelData2.
            if (comboCount == levelData2.length - 16) {
                actorData[36] |= 1; 
            }
        
            actorData[48] = 0;
            actorData[49] = -1;
            // Flag bit 4 disables slot 48. Otherwise only ids 18 and -3 enable it; any other id is
            // stored in 49 but stays disabled.
            if ((levelData2[comboCount + 15] & 4) == 0) {
                actorData[49] = levelData2[comboCount + 12];
                if (levelData2[comboCount + 12] == 18) {
                    actorData[50] = 10 << 16 | 0;
                    actorData[48] |= 1; 
                    actorData[52] = levelData2[comboCount + 13];
                    packPixel(actorData, 53, actorData, 52);
                } else if (levelData2[comboCount + 12] == -3) {
                    actorData[48] |= 1; 
                    actorData[52] = levelData2[comboCount + 13];
                    packPixel(actorData, 53, actorData, 52);
                }
            }
        }

         private static boolean switchRow(int i) {
            boolean flag = false;
            // Bits 0 to 4 of word 14 step to the previous record and bits 5 to 9 to the next. The
            // second test reads word 14 of whichever record the first test left selected.
            if ((levelData2[comboCount + 14] & 31 & i) != 0) {
                comboCount -= 16;
                flag = true;
            }
            if (((levelData2[comboCount + 14] & 992) >> 5 & i) != 0) {
                comboCount += 16;
                flag = true;
            }
            if (flag) {
                loadSegments();
                fresh = (levelData2[comboCount + 15] & 1) != 0;
                bottomColor = topColor = bgColor = -16777216;
                loadLevelSprites();
                int j;
                if ((levelData2[comboCount + 12] == 18 || levelData2[comboCount + 12] == -3) && (j = getLaneEdge(i)) != -1) {
                    // Only x in the high 16 bits is replaced, and y is kept. A -1 from getLaneEdge
                    // leaves the loaded position.
                    actorData[52] = j << 16 | actorData[52] & 65535;
                }
                // Flag 2048, left by a finished closing in updateTimers, becomes 256 again, so the
                // bar motion restarts each time the row is entered.
                if ((levelData2[comboCount + 15] & 2048) != 0) {
                    levelData2[comboCount + 15] |= 256;
                    levelData2[comboCount + 15] &= -2049;
                }
                // Bit 8192 is set whenever the current record differs from the one held in
                // actorData[34].
                if ((actorData[24] & 1) != 0) {
                    if (actorData[34] != comboCount) {
                        actorData[24] |= 8192;
                    } else {
                        actorData[24] &= -8193;
                    }
                }
            }
            return flag;
        }

              private int collideObstacles(int i, int j, int k, int l) {
            int i1 = 0;
            // -3073 is ~3072 and clears bits 1024 and 2048, so only this call's side contacts
            // remain.
            actorData[0] &= -3073;
            int j1 = 0;
            int k1 = 0;
            for (int l1 = 0; l1 < 3; l1++) {
                // Each of the three rows is 1280 units tall and holds up to six start/length
                // pairs; -1 marks an empty pair.
                for (int i2 = 0; i2 < 12; i2 += 2) {
                    if (barSegments[l1][i2] == -1) {
                        continue;
                    }
                    int j2 = barSegments[l1][i2];
                    int k2 = barSegments[l1][i2 + 1];
                    if (i <= j2 + k2 && j <= k1 + 1280 && i + k >= j2 && j + l >= k1) {
                        if (i < j2 && i + k > j2) {
                            j1 = i + k - j2;
                            actorData[0] |= 1024;
                        }
                        if (i < j2 + k2 && i + k > j2 + k2) {
                            j1 = j2 + k2 - i;
                            actorData[0] |= 2048;
                        }
                        if (j < k1 + 1280 && j + l > k1 + 1280) {
                            i1 = k1 + 1280 - j;
                        }
                        if (j + l > k1 && j < k1) {
                            i1 = j + l - k1;
                        }
                        // Touching the middle row while flag 64 is set gives the same hit response
                        // as checkTargetHits. Under flag 256 it also sets 1024, which makes
                        // updateTimers close the bar early.
                        if (!autoSteer && l1 == 1 && (levelData2[comboCount + 15] & 64) != 0) {
                            actorData[12] &= -2;
                            actorData[2] = 65536;
                            actorData[8] = 1000;
                            if ((levelData2[comboCount + 15] & 256) != 0) {
                                levelData2[comboCount + 15] |= 1024;
                            }
                            vibrate2(300L);
                        }
                    }
                }
    
                k1 += 1280;
            }
    
            // When several edges overlap, the last matching test wins. Horizontal overlap is
            // packed high and vertical low; e.g. x 1000, width 300 against a segment starting at
            // 1200 gives 100 << 16.
            return j1 << 16 | i1;
        }

              private static boolean clearObstacles(int i, boolean flag, int j) {
            boolean flag1 = false;
            for (int k = 0; k < 3; k++) {
                for (int l = 0; l < 12; l += 2) {
                    if (barSegments[k][l] == -1) {
                        continue;
                    }
                    int i1 = barSegments[k][l];
                    int j1 = barSegments[k][l + 1];
                    // Only segments lying strictly inside 0..10240 and at most 512 long can be
                    // cleared.
                    if (i1 <= 0 || i1 + j1 >= 10240 || j1 > 512) {
                        continue;
                    }
                    if (flag || i >= i1 - 768 && i < i1 || i > i1 + j1 && i <= i1 + j1 + 768) {
                        // Mode 1, or any segment of 256 or less, removes it. Mode 8 trims 256 from
                        // the start and mode 16 from the end. Any other mode changes nothing yet
                        // still reports true.
                        if (j == 1 || j1 <= 256) {
                            barSegments[k][l + 0] = -1;
                            barSegments[k][l + 1] = -1;
                        } else if (j == 8) {
                            barSegments[k][l] += 256;
                            barSegments[k][l + 1] -= 256;
                        } else if (j == 16) {
                            barSegments[k][l + 1] -= 256;
                        }
                        flag1 = true;
                    }
                }
            }
    
            return flag1;
        }
        private void checkTargetHits() {
            int i = actorData[28] >> 16 & 65535;
            int j = actorData[28] & 65535;
            if (!autoSteer && hitsSprite(i, j, 0, 256)) {
                actorData[2] = 65536;
                actorData[8] = 1000;
                actorData[12] &= -2;
                vibrate2(300L);
            }
            for (int k = 60; k <= 84; k += 12) {
                if (hitsSprite(i, j, k, 1024)) {
                    // The bit set here is 1 << (slot / 12 - 2), so bits 3, 4 and 5 for slots 60,
                    // 72 and 84. These are the bits loadLevelSprites tests, so a hit target stays
                    // gone when its row is loaded again.
                    levelData2[comboCount + 15] |= 1 << (k - 48) / 12 + 2;
                    // Setting bit 4 makes hitsSprite reject this slot from now on, because it
                    // needs flags & 5 to equal exactly 1.
                    actorData[k + 0] |= 28;
                    actorData[k + 7] = 50;
                    actorData[k + 8] = 500;
                    addScore(50);
                }
            }
        }
        
        private static boolean hitsSprite(int x, int y, int sprite, int radius)
        {
            // Only slots with bit 1 set and bit 4 clear can be hit. The bounds are strict, so a
            // point exactly radius away misses.
            if ((actorData[sprite + 0] & 5) == 1)
            {
                int spriteX = actorData[sprite + 4] >> 16 & 65535;
                int spriteY = actorData[sprite + 4] & 65535;
                 return
                (x > spriteX - radius) && (x < spriteX + radius) &&
                (y > spriteY - radius) && (y < spriteY + radius);
            }
            return false;
        }
        
        private static void paintSprite(int sprite, int layer)
        {
            // Each frame takes three bytes in its sheet, so the frame index from word 2 is scaled
            // by 3. Flag bit 2 flips the drawing.
            drawActor(actorData[sprite + 1], spriteData[(actorData[sprite + 2] >> 16) & 65535][(actorData[sprite + 2] & 65535) * 3], (actorData[sprite + 5] >> 16) & 65535, actorData[sprite + 5] & 65535, actorData[sprite + 6], (actorData[sprite + 0] & 2) != 0, layer);
        }
        
        private static void resetSpriteState()
        {
            actorData[2] = 3 << 16;
            actorData[0] |= 64;
            colorTable[1] = 0;
            colorTable[0] = 0;
            // colorTable[7] comes from the 1280-tall band that y was in before y is zeroed; e.g. y
            // 2000 gives 2304.
            if ((actorData[4] & 65535) < 1280)
                colorTable[7] = 1024;
            else
            if ((actorData[4] & 65535) < 2560)
                colorTable[7] = 2304;
            else
                colorTable[7] = 3456;
            actorData[4] = actorData[4] & -65536;
        }
        
        private static void addScore(int i)
        {
            bestScore4 += i;
            // Each time the score reaches the next 20000 threshold a bomb is granted, up to 6. One
            // call advances the threshold only once, even if i crosses several.
            if (bestScore4 >= keysFound)
            {
                keysFound += 20000;
                if (bombs < 6)
                    bombs++;
            }
        }
        private void runStateMachine()
        {
            // A negative colorTable[3] runs a sequence. Each call moves it one step further below
            // -1, and it acts only at -1, -2, -5, -6, -7 and -20. At -20 it is set to 1, so the
            // decrement ends the sequence at 0.
            if (colorTable[3] < 0)
            {
                boolean flag = (levelData2[comboCount + 15] & 1) != 0;
                switch (colorTable[3])
                {
                default:
                    break;
        
                case -20:
                	colorTable[3] = 1;
                    actorData[24] = 0;
                    actorData[31] = 0;
                    actorData[25] = 25;
                    actorData[26] = 9 << 16;
                    break;
        
                case -7:
                    bottomColor = topColor = bgColor = -16777216;
                    fresh = flag;
                    actorData[24] |= 12;
                    colorTable[5]--;
                    break;
        
                case -6:
                    bottomColor = -11908790;
                    topColor = bgColor = -16777216;
                    fresh = flag;
                    actorData[26] = 8 << 16 | 1;
                    break;
        
                case -5:
                    bottomColor = -11908790;
                    topColor = -16777216;
                    bgColor = -3750970;
                    fresh = flag;
                    actorData[24] |= 12;
                    actorData[26] = 6 << 16;
                    hitFlag = false;
                    break;
        
                case -2:
                    bottomColor = -11908790;
                    topColor = bgColor = -16777216;
                    fresh = flag;
                    actorData[24] &= -13;
                    actorData[25] = 26;
                    actorData[26] = 8 << 16;
                    break;
        
                case -1:
                    bottomColor = -11908790;
                    topColor = -16777216;
                    bgColor = -3750970;
                    fresh = flag;
                    // Mode 1 removes breakable segments near the slot-28 x; the 75 points are
                    // added only when one was removed.
                    boolean flag1 = clearObstacles((actorData[28] >> 16) & 65535, false, 1);
                    actorData[31] = flag1 ? 75 : 0;
                    actorData[24] |= 12;
                    if (flag1)
                    {
                        levelData2[comboCount + 15] |= 2;
                        addScore(75);
                    }
                    checkTargetHits();
                    hitFlag = false;
                    vibrate2(500L);
                    break;
                }
                colorTable[3]--;
            }
        }
                private static void updateTimers(long l) {
            if ((levelData2[comboCount + 15] & 256) != 0) {
                bestScore3 = (int) ((long) bestScore3 + l);
                // The bar moves one 256-unit step every 100 units of l, or at once when 1024
                // requests closing. This timer restarts at 0, while blinkTimer keeps the
                // remainder.
                if (bestScore3 >= 100 || (levelData2[comboCount + 15] & 1024) != 0) {
                    bestScore3 = 0;
                    // 1536 is 512 | 1024. While closing, [1][1] shrinks until it reaches 3072;
                    // while opening, it grows until it reaches [1][2], and then direction bit 512
                    // flips.
                    if ((levelData2[comboCount + 15] & 1536) != 0) {
                        barSegments[1][1] -= 256;
                        barSegments[1][2] += 256;
                        barSegments[1][3] -= 256;
                        if (barSegments[1][1] <= 3072) {
                            if ((levelData2[comboCount + 15] & 1024) != 0) {
                                // -1793 clears bits 256, 512 and 1024. Bit 2048 then holds the bar
                                // still until switchRow re-arms it.
                                levelData2[comboCount + 15] &= -1793;
                                levelData2[comboCount + 15] |= 2048;
                            } else {
                                levelData2[comboCount + 15] ^= 512;
                            }
                        }
                    } else {
                        barSegments[1][1] += 256;
                        barSegments[1][2] -= 256;
                        barSegments[1][3] += 256;
                        if (barSegments[1][1] >= barSegments[1][2]) {
                            levelData2[comboCount + 15] ^= 512;
                        }
                    }
                }
            }
            if ((levelData2[comboCount + 15] & 64) != 0) {
                blinkTimer = (int) ((long) blinkTimer + l);
                if (blinkTimer >= 100) {
                    blinkTimer -= 100;
                    levelData2[comboCount + 15] ^= 128;
                }
            }
            if ((levelData2[comboCount + 15] & 4096) != 0) {
                ammo = (int) ((long) ammo + l);
                if (ammo > 100) {
                    ammo -= 100;
                    if (++animFrame3 > 7) {
                        animFrame3 = 0;
                    }
                }
            }
        }

                // Frame offset in 1/6 units of 8-bit fixed point, mirrored when flipped
                private static int computeCoordinate(int sprite, int frame, int actorX, int actorY, boolean flip) {
            // Example: a frame x offset of 6 adds (6 << 8) / 6 = 256. When flipped, the offset is
            // measured from the right edge of width frameSizes[1].
            return (actorX - (actorY >> 1)) +
                    ((((flip ? frameSizes[1] - (spriteData[sprite][frame * 3 + 1] + spriteData[sprite][frame * 3 + 2]) - 1 : spriteData[sprite][frame * 3 + 1] + 0) << 8) / 6));
        }
        public static int state;
        public static boolean paused;
        public static boolean soundOn;
        public static boolean vibrateOn;
        public static int subState;
        public static Image backImage;
        public static Image frontImage;
        public static Image images[];
        public static int bgColor;
        public static int bottomColor;
        public static int topColor;
        public static int comboCount;
        public static int stepTimer;
        public static int blinkTimer;
        public static int bestScore3;
        public static int ammo;
        public static int animFrame3;
        public static int bestScore4;
        public static int keysFound;
        public static int bombs;
        public static boolean fresh;
        public static byte spriteData[][];
        public static int actorData[];
        public static final int colorTable[];
        public static int barSegments[][];
        public static int levelData2[];
        public static boolean hitFlag;
        public static final int frameSizes[];
        public static boolean autoSteer;
        public static boolean hardMode;
}
