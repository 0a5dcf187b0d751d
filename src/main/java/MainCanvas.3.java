import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * 游戏核心类
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int selectedIndex;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean gameOver2;
    public static boolean gameOver3;
    public static int keyFlags;
    public static int pendingKeysHigh;
    public static int countdown;
    public static Image spriteSheet;
    public static Image backgroundImage;
    public static int bgColor;
    public static int cursorPosition;
    public static int bottomColor;
    public static int comboCount;
    public static int blinkTimer;
    public static int bestScore3;
    public static int ammo;
    public static int frameCounter;
    public static int bombs;
    public static boolean fresh;
    public static byte[][] spriteData;
    public static int[] actorData;
    public static final int[] colorTable;
    public static int[][] barSegments;
    public static int[] levelData2;
    public static boolean hitFlag;
    public static final int[] frameSizes;
    public static boolean autoSteer;
    public static boolean hardMode;

    /**
     * Advances the player and all actor records by one frame of deltaMs. keysHeld and keysPressed
     * are bitmasks.
     */
    private void updateState(long deltaMs, long keysHeld, long keysPressed) {
        paintSprite(0, 0);

        // Positions are packed as x << 16 | y. Each record in actorData is 12 ints, and record 0
        // is the player.
        int playerX = actorData[4] >> 16 & 65535;
        int playerY = actorData[4] & 65535;
        int playerCol = actorData[2] >> 16 & 65535;
        int playerRow = actorData[2] & 65535;
        boolean facingLeft = (actorData[0] & 2) != 0;
        int tileWidth = (frameSizes[1] << 8) / 6;
        int tileHeight = (spriteData[playerCol][playerRow * 3 + 2] << 8) / 6;
        int verticalOffset = (frameSizes[2] << 8) / 8;
        int leftEdgeX = computeCoordinate(playerCol, playerRow, playerX, tileWidth, facingLeft);
        int topEdgeY = playerY - verticalOffset;
        int originalX = playerX;

        // 65536 is high half 1, low half 0. Lines 320, 343 and 351 write 131072 (2 << 16), 196608
        // (3 << 16) and 0 the same way.
        if (actorData[2] == 65536) {
            // While dying, the beam bit on record 1 and the sequence in slot 24 are switched off.
            actorData[12] = actorData[12] & -2;
            actorData[24] = 0;

            if ((actorData[0] & 128) != 0) {
                actorData[8] += deltaMs;
                // Each frame adds only this frame's share, so over the 1900 ms timer y moves down
                // by about verticalOffset / 2 in total. For example, offset 512 and deltaMs 50
                // give 256 * 50 / 1900 = 6.
                int explosionY = (int) (playerY + (verticalOffset >> 1) * deltaMs / 1900);

                actorData[4] = playerX << 16 | explosionY;
                packPixel(actorData, 5, actorData, 4);

                if (actorData[8] >= 1900) {
                    bombs--;
                    if (bombs == -1) {
                        // 36 sets bits 4 and 32, and clearing bit 1 deactivates the player. Bit 32
                        // sends later frames into the transition branch below.
                        actorData[0] = actorData[0] | 36;
                        actorData[0] = actorData[0] & -2;
                    } else {
                        resetSpriteState();
                    }
                }
            } else if (actorData[8] > 0) {
                actorData[8] -= deltaMs;

                if (actorData[8] <= 0) {
                    if (colorTable[4] != 0) {
                        int bombIndex = colorTable[4];
                        // Shift binds looser than / and +, so this is 1 << ((index - 48) / 12 +
                        // 2). Index 48 sets bit 2, 60 sets bit 3, and 84 sets bit 5.
                        levelData2[comboCount + 15] = levelData2[comboCount + 15] | 1 << (bombIndex - 48) / 12 + 2;
                        actorData[colorTable[4] + 0] = -1;
                        colorTable[4] = 0;
                    }
                    // -1000 is not positive, so while actorData[2] stays 65536 the next frame
                    // takes the final branch and costs a bomb.
                    actorData[8] = -1000;
                }
            } else {
                bombs--;
                if (bombs == -1) {
                    actorData[0] = actorData[0] | 36;
                    actorData[0] = actorData[0] & -2;
                } else {
                    resetSpriteState();
                }
            }

            runStateMachine();
        } else {
            if ((actorData[0] & 32) != 0) {
                // False whenever bit 16384 or 32768 is present, even if other keys are pressed
                // too.
                boolean pressAny = keysPressed != 0L && (keysPressed & 16384L) == 0L && (keysPressed & 32768L) == 0L;

                if (updateTransition(deltaMs, 352, 1000, 5000, pressAny)) {
                    showGameOver();
                }
            } else if ((actorData[0] & 64) != 0) {
                // The increment lands in the low 16 bits, i.e. y. It is then clamped to
                // colorTable[7] with x kept.
                actorData[4] += (levelData2[13] & 65535) * deltaMs / 800;

                if ((actorData[4] & 65535) >= colorTable[7]) {
                    actorData[0] = actorData[0] & -129;
                    actorData[4] = actorData[4] & -65536 | colorTable[7];

                    if (updateTransition(deltaMs, 351, 1000, 5000, keysHeld != 0L)) {
                        actorData[0] = actorData[0] & -65;
                    }
                }

                advanceFrame(0, 1, deltaMs);
                packPixel(actorData, 5, actorData, 4);
                runStateMachine();
            } else {
                // Drains 65536 units every 172000 ms. With deltaMs = 50 that is 50 * 65536 /
                // 172000 = 19 per frame. The long literals keep the product from overflowing int.
                colorTable[6] -= deltaMs * 65536L / 172000L;

                if (colorTable[6] < 0) {
                    bombs--;

                    if (bombs == -1) {
                        actorData[0] = actorData[0] | 36;
                        actorData[0] = actorData[0] & -2;
                    } else {
                        initLevel();
                        switchScreen(20);
                    }
                } else {
                    boolean nitroActive = (actorData[0] & 256) != 0;
                    boolean stepped = false;

                    if (!nitroActive) {
                        // -196689 is ~(131136 | 65552). Holding both direction groups cancels
                        // both, so neither branch below runs.
                        if ((keysHeld & 131136L) != 0L && (keysHeld & 65552L) != 0L) {
                            keysHeld = keysHeld & -196689L;
                        }

                        // A step needs this counter at or below zero. Turning sets it to 0, and
                        // when no direction is held it drops by two per frame.
                        colorTable[10]--;

                        if ((keysHeld & 131136L) != 0L) {
                            if ((actorData[0] & 2) == 0) {
                                if (colorTable[10] <= 0) {
                                    int collisionResult = collideObstacles(leftEdgeX + 128, topEdgeY, tileHeight, verticalOffset);
                                    // The high half of the probe result is the horizontal overlap.
                                    // Moving 128 - (overlap + 1) keeps the leading edge just
                                    // clear, so with no overlap the step is 127.
                                    int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                    playerX += 128 - moveAmount;
                                    leftEdgeX += 128 - moveAmount;
                                    stepped = true;
                                }
                            } else {
                                actorData[0] = actorData[0] & -3;
                                actorData[12] = actorData[12] & -3;
                                facingLeft = !facingLeft;
                                colorTable[10] = 0;
                                // The leading edge changes side when facing flips, so it is
                                // recomputed before probing. Turning only pushes out of any
                                // overlap and takes no step.
                                int flippedX = computeCoordinate(playerCol, playerRow, playerX, tileWidth, facingLeft);
                                int collisionResult = collideObstacles(flippedX, topEdgeY, tileHeight, verticalOffset);
                                int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                playerX -= moveAmount;
                                leftEdgeX = flippedX - moveAmount;
                            }
                        } else if ((keysHeld & 65552L) != 0L) {
                            if ((actorData[0] & 2) != 0) {
                                if (colorTable[10] <= 0) {
                                    int collisionResult = collideObstacles(leftEdgeX - 128, topEdgeY, tileHeight, verticalOffset);
                                    int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                    playerX -= 128 - moveAmount;
                                    leftEdgeX -= 128 - moveAmount;
                                    stepped = true;
                                }
                            } else {
                                actorData[0] = actorData[0] | 2;
                                actorData[12] = actorData[12] | 2;
                                facingLeft = !facingLeft;
                                colorTable[10] = 0;
                                int flippedX = computeCoordinate(playerCol, playerRow, playerX, tileWidth, facingLeft);
                                int collisionResult = collideObstacles(flippedX, topEdgeY, tileHeight, verticalOffset);
                                int moveAmount = (collisionResult >> 16 & 65535) + 1;

                                playerX += moveAmount;
                                leftEdgeX = flippedX + moveAmount;
                            }
                        } else if (colorTable[10] > 0) {
                            colorTable[10]--;
                        }
                    } else if ((actorData[0] & 512) != 0) {
                        actorData[0] = actorData[0] & -3;

                        if (playerX + 128 < getLaneEdge(8)) {
                            playerX += 128;
                            // 8388608 is 128 << 16. This moves the x half of record 48's position
                            // by the same 128 the player moved, leaving its y unchanged.
                            actorData[52] = actorData[52] + 8388608;
                        } else {
                            actorData[0] = actorData[0] & -513;
                            actorData[0] = actorData[0] | 2;
                        }
                    } else {
                        actorData[0] = actorData[0] | 2;

                        if (playerX - 128 > getLaneEdge(16)) {
                            playerX -= 128;
                            actorData[52] = actorData[52] - 8388608;
                        } else {
                            actorData[0] = actorData[0] | 512;
                            actorData[0] = actorData[0] & -3;
                        }
                    }

                    int maxTilt = 6;
                    int frictionFactor = 160;
                    int acceleration = 128;
                    boolean negativeVelocity = false;
                    boolean groundedCheck = false;
                    boolean shouldClampX = false;
                    // True only when a key-driven horizontal move happened this frame, never under
                    // nitro.
                    boolean maxAngleReached = !nitroActive && (originalX != playerX || stepped);

                    if ((keysHeld & 262148L) != 0L) {
                        colorTable[0]++;

                        // The counter is clamped to ±maxTilt. Once it passes the clamp, a
                        // non-positive speed becomes -acceleration (upward).
                        if (colorTable[0] > maxTilt) {
                            colorTable[0] = maxTilt;
                            if (colorTable[1] > 0) {
                                // Scales the speed by 160/256. For example, 100 becomes 62.
                                colorTable[1] = colorTable[1] * frictionFactor >> 8;
                            } else {
                                colorTable[1] = -acceleration;
                            }
                        } else {
                            colorTable[1] = colorTable[1] * frictionFactor >> 8;
                            if (colorTable[1] > 8) {
                                colorTable[0]--;
                            }
                        }
                    } else if ((keysHeld & 196688L) != 0L) {
                        colorTable[0] = 0;
                        // Negate, shift, negate gives the ceiling of v*160/256, where a plain >> 8
                        // gives the floor. For v = 3 the result is 2 (plain shift gives 1), and
                        // for v = -3 it is -1 (plain shift gives -2). So a positive value never
                        // decays below 1 here.
                        colorTable[1] = -(-colorTable[1] * frictionFactor >> 8);
                    } else {
                        colorTable[0]--;

                        if (colorTable[0] < -maxTilt) {
                            colorTable[0] = -maxTilt;
                            if (colorTable[1] < 0) {
                                colorTable[1] = -(-colorTable[1] * frictionFactor >> 8);
                            } else {
                                colorTable[1] = acceleration;
                            }
                        } else {
                            colorTable[1] = -(-colorTable[1] * frictionFactor >> 8);
                            if (colorTable[1] > 8) {
                                colorTable[0]++;
                            }
                        }
                    }

                    // Speeds 1 and 2 move nothing.
                    if (colorTable[1] > 2) {
                        // 向下移动
                        int collisionResult = collideObstacles(leftEdgeX, topEdgeY + colorTable[1], tileHeight, verticalOffset);
                        // The low half of the probe result is the vertical overlap. The move stops
                        // one unit short of it.
                        int collisionDistance = (collisionResult & 65535) + 1;

                        playerY += colorTable[1] - collisionDistance;

                        if (collisionDistance != 1) {
                            groundedCheck = true;
                        } else {
                            negativeVelocity = true;
                        }
                    } else if (colorTable[1] < 0) {
                        // 向上移动
                        int collisionResult = collideObstacles(leftEdgeX, topEdgeY + colorTable[1], tileHeight, verticalOffset);
                        int collisionDistance = (collisionResult & 65535) + 1;

                        playerY += colorTable[1] + collisionDistance;

                        // Any upward progress clears the nitro bit 256. Only a fully blocked rise
                        // keeps it.
                        if (colorTable[1] + collisionDistance != 0) {
                            shouldClampX = true;
                            actorData[0] = actorData[0] & -257;
                        }
                    }

                    if ((collideObstacles(playerX, playerY, 0, 2) & 65535) != 0) {
                        // 脚下碰撞
                        groundedCheck = true;
                    } else if (!maxAngleReached) {
                        int diagonalResult = collideObstacles(leftEdgeX, playerY, tileHeight, 2);
                        int diagonalCollision = diagonalResult >> 16 & 65535;

                        if (diagonalCollision != 0) {
                            // A push-out happens only when bit 1024 (facing left) or bit 2048
                            // (facing right) is set.
                            if ((actorData[0] & 2) != 0) {
                                // 向左移动时撞墙
                                if ((actorData[0] & 1024) != 0) {
                                    playerX = playerX - diagonalCollision - 1;
                                }
                            } else {
                                // 向右移动时撞墙
                                if ((actorData[0] & 2048) != 0) {
                                    playerX = playerX + diagonalCollision + 1;
                                }
                            }
                        }
                    }

                    // 检查落地
                    if ((levelData2[comboCount + 15] & 4096) != 0 && playerY > 3648) {
                        if (autoSteer) {
                            playerY = 3648;
                        } else {
                            boolean landedOnLanding = false;
                            if (actorData[49] == -3 && (actorData[48] & 1) != 0) {
                                int landingX = actorData[52] >> 16 & 65535;

                                if (playerX >= landingX - 256 && playerX <= landingX + 256) {
                                    landedOnLanding = true;
                                    playerX = landingX;
                                    playerY = 3648;
                                    actorData[0] = actorData[0] | 256;
                                    actorData[2] = 131072;
                                    maxAngleReached = false;
                                    negativeVelocity = false;
                                    shouldClampX = false;
                                }
                            }

                            if (!landedOnLanding) {
                                actorData[0] = actorData[0] | 128;
                                actorData[2] = 65536;
                                actorData[8] = 0;
                                actorData[12] = actorData[12] & -2;
                                vibrate2(300L);
                            }
                        }
                    }

                    switch (actorData[2] >> 16) {
                        case 0:
                            if (!shouldClampX && !negativeVelocity && groundedCheck) {
                                if (maxAngleReached) {
                                    colorTable[1] = 0;
                                } else {
                                    actorData[2] = actorData[2] & '\uffff' | 131072;
                                }
                            } else {
                                actorData[2] = actorData[2] & '\uffff' | 196608;
                            }
                            break;
                        case 2:
                            if (maxAngleReached) {
                                actorData[2] = actorData[2] & '\uffff' | 0;
                            } else if (shouldClampX || negativeVelocity) {
                                actorData[2] = actorData[2] & '\uffff' | 196608;
                            }
                            break;
                        case 3:
                            if (groundedCheck) {
                                if (maxAngleReached) {
                                    actorData[2] = actorData[2] & '\uffff' | 0;
                                } else {
                                    actorData[2] = actorData[2] & '\uffff' | 131072;
                                }
                            }
                            break;
                    }

                    // Each edge asks switchRow first. On success the player reappears at the
                    // opposite edge, otherwise it is clamped.
                    if (playerY < verticalOffset >> 1) {
                        if (switchRow(2)) {
                            playerY = 3840 + (verticalOffset >> 1);
                        } else {
                            playerY = verticalOffset >> 1;
                        }
                    }

                    if (playerY > 3840 + (verticalOffset >> 1)) {
                        if (switchRow(4)) {
                            playerY = verticalOffset >> 1;
                        } else {
                            playerY = 3840 + (verticalOffset >> 1);
                        }
                    }

                    if (playerX < 0) {
                        if (switchRow(8)) {
                            playerX = 10240;
                        } else {
                            playerX = 0;
                        }
                    }

                    if (playerX > 10240) {
                        if (switchRow(16)) {
                            playerX = 0;
                        } else {
                            playerX = 10240;
                        }
                    }

                    // After the clamps x is in 0..10240 and y is non-negative, so both fit their
                    // 16-bit halves.
                    actorData[4] = playerX << 16 | playerY;

                    if ((actorData[24] & 1) != 0) {
                        if (colorTable[3] >= 0) {
                            colorTable[3] += (int) deltaMs;

                            // -1 stops the count, since it only runs while the value is
                            // non-negative.
                            if (colorTable[3] >= 1000) {
                                colorTable[3] = -1;
                            }
                        }
                    } else if ((keysHeld & 524544L) != 0L && actorData[2] >> 16 == 2 && groundedCheck && colorTable[5] > 0) {
                        colorTable[3] = 0;
                        actorData[28] = actorData[4];
                        // Saves the player position into record 24's position slot and the current
                        // comboCount.
                        actorData[24] = 1;
                        actorData[34] = comboCount;

                        if ((levelData2[comboCount + 15] & 1) != 0) {
                            bgColor = -16777216;
                            cursorPosition = -11908790;
                            bottomColor = -16777216;
                            fresh = true;
                        }
                    }

                    runStateMachine();

                    if ((keysHeld & 1048608L) != 0L) {
                        actorData[12] = actorData[12] | 1;
                        // Bit 4 flips every frame while firing.
                        actorData[12] = actorData[12] ^ 4;
                        hitFlag = false;
                        // The beam origin is 213 ahead of the player and 640 above. colorTable[2]
                        // holds the beam length, not a coordinate.
                        int laserOffset = facingLeft ? -213 : 213;
                        int laserX = playerX + laserOffset;
                        int laserY = playerY - 640;
                        int laserStartX = 1536;
                        int rangeStart = 0;

                        for (int rangeIdx = 0; rangeIdx < 3; rangeStart += 1280) {
                            for (int i = 0; i < 12; i += 2) {
                                // An x of -1 marks an empty (x, width) pair.
                                if (barSegments[rangeIdx][i] == -1) {
                                    continue;
                                }

                                int segX = barSegments[rangeIdx][i];
                                int segW = barSegments[rangeIdx][i + 1];

                                if (laserY >= rangeStart && laserY < rangeStart + '\u0500') {
                                    int hitSide = 1;
                                    if (!facingLeft && (laserX + 1536 > segX && laserX < segX || laserX > segX && laserX < segX + segW)) {
                                        laserStartX -= laserX + 1536 - segX;
                                        hitSide = 8;
                                    } else if (facingLeft && (laserX - 1536 < segX + segW && laserX > segX + segW || laserX < segX + segW && laserX > segX)) {
                                        laserStartX -= segX + segW - (laserX - 1536);
                                        hitSide = 16;
                                    }

                                    if (hitSide != 1) {
                                        colorTable[9] += (int) deltaMs;

                                        // colorTable[9] must exceed 3000 ms of holding. Releasing
                                        // the key resets it.
                                        if (colorTable[9] > 3000) {
                                            colorTable[9] = 0;

                                            if (segX > 0 && segX + segW < 10240 && segW <= 512) {
                                                clearObstacles(0, true, hitSide);
                                                boolean isFreshLevel = (levelData2[comboCount + 15] & 1) != 0;
                                                bgColor = -16777216;
                                                cursorPosition = 0;
                                                bottomColor = 0;
                                                fresh = isFreshLevel;

                                                if (segW <= 256) {
                                                    levelData2[comboCount + 15] = levelData2[comboCount + 15] | 2;
                                                }
                                            }
                                        }
                                        // This break leaves only the segment loop, so rangeIdx++
                                        // still runs and the remaining bands are scanned.
                                        break;
                                    }
                                }
                            }

                            rangeIdx++;
                        }

                        if (laserStartX < 0) {
                            laserStartX = 0;
                        }

                        // Facing left, the beam extends backwards from its origin. For example,
                        // origin 500 with length 1536 gives start -1036, which is then clipped to
                        // start 0 and length 500.
                        if (facingLeft) {
                            laserX -= laserStartX;
                        }

                        if (laserX < 0) {
                            laserStartX += laserX;
                            laserX = 0;
                        }

                        if (laserX + laserStartX > 10240) {
                            laserStartX -= laserX + laserStartX - 10240;
                        }

                        actorData[16] = laserX << 16 | laserY;
                        colorTable[2] = laserStartX;
                    } else {
                        actorData[12] = actorData[12] & -2;
                        colorTable[9] = 0;
                    }

                    // This loop must run after actorData[16] is written, because packPixel at i =
                    // 12 refreshes actorData[17], which the beam test below reads. Likewise
                    // actorData[5] for the player is refreshed at i = 0 before checkPixelCollision
                    // uses it.
                    for (int i = 0; i < actorData.length; i += 12) {
                        if ((actorData[i + 0] & 1) != 0) {
                            int actorX = actorData[i + 4] >> 16 & 65535;
                            int actorY = actorData[i + 4] & 65535;
                            int actorBaseX = actorData[i + 3] >> 16 & 65535;
                            int actorBaseY = actorData[i + 3] & 65535;

                            if ((actorData[i + 0] & 8) == 0) {
                                // [i + 10] runs from -255 to 255 and wraps, and |v| - 128 gives a
                                // triangle wave of -128..127 around base y. At 40 ms per frame the
                                // step is +10.
                                if (actorData[i + 1] == 10) {
                                    actorData[i + 10] += deltaMs >> 2;
                                    if (actorData[i + 10] > 255) {
                                        actorData[i + 10] = -255;
                                    }

                                    int distance = (actorData[i + 10] < 0 ? -actorData[i + 10] : actorData[i + 10]) - 128;
                                    actorData[i + 4] = actorX << 16 | actorBaseY + distance;

                                    advanceFrame(i, 200, deltaMs);
                                } else if (actorData[i + 1] == 14) {
                                    advanceFrame(i, 200, deltaMs);
                                } else if (actorData[i + 1] == 12) {
                                    // x swings ±640 around base x and y swings ±128 around base y.
                                    actorData[i + 10] += deltaMs << 1;

                                    if (actorData[i + 10] > 1280) {
                                        actorData[i + 10] = -1280;
                                    }

                                    actorData[i + 11] += deltaMs;
                                    if (actorData[i + 11] > 256) {
                                        actorData[i + 11] = -256;
                                    }

                                    int newX = (actorData[i + 10] < 0 ? -actorData[i + 10] : actorData[i + 10]) - 640;
                                    int newY = (actorData[i + 11] < 0 ? -actorData[i + 11] : actorData[i + 11]) - 128;
                                    // + binds tighter than <<, so the x half is (actorBaseX +
                                    // newX) << 16. The same applies to actorBaseX + -decrement
                                    // below.
                                    actorData[i + 4] = actorBaseX + newX << 16 | actorBaseY + newY;

                                    advanceFrame(i, 100, deltaMs);
                                } else if (actorData[i + 1] == 16) {
                                    actorData[i + 10] += deltaMs >> 2;

                                    if (actorData[i + 10] > 512) {
                                        actorData[i + 10] = -512;
                                    }

                                    // x moves between baseX - 512 and baseX.
                                    int decrement = actorData[i + 10] < 0 ? -actorData[i + 10] : actorData[i + 10];
                                    actorData[i + 4] = actorBaseX + -decrement << 16 | actorY;

                                    advanceFrame(i, 500, deltaMs);
                                } else if (actorData[i + 1] == 18) {
                                    int moveSpeed = 0;
                                    // The actor chases the player 32 per frame once more than 128
                                    // away, but only onto an x that isSpawnClear accepts.
                                    if (actorX + 128 < playerX) {
                                        moveSpeed = 32;
                                    } else if (actorX - 128 > playerX) {
                                        moveSpeed = -32;
                                    }

                                    int newActorX = actorX + moveSpeed;
                                    if (isSpawnClear(newActorX)) {
                                        actorData[i + 4] = newActorX << 16 | actorY;
                                    }

                                    advanceFrame(i, 500, deltaMs);
                                } else {
                                    advanceFrame(i, 1, deltaMs);
                                }
                            }

                            packPixel(actorData, i + 5, actorData, i + 4);

                            if (actorData[i + 8] != 0) {
                                if (actorData[i + 8] > 0) {
                                    actorData[i + 8] -= deltaMs;
                                    if (actorData[i + 8] < 0) {
                                        actorData[i + 8] = 0;
                                    }
                                }

                                // Only records with bit 16 are removed when their timer hits zero.
                                // Negative timers are left alone.
                                if (actorData[i + 8] == 0 && (actorData[i + 0] & 16) != 0) {
                                    actorData[i + 0] = 0;
                                }
                            }
                        }
                    }

                    playerCol = actorData[2] >> 16 & 65535;
                    playerRow = actorData[2] & 65535;
                    // Converts the beam length back with * 6 >> 8, the inverse of the (<< 8) / 6
                    // scaling used at the top. For example, 1536 becomes 36.
                    int scaledVerticalOffset = colorTable[2] * 6 >> 8;

                    // Records 36..84. Flags & 5 == 1 means active and not dying.
                    for (int i = 36; i < 96; i += 12) {
                        if ((actorData[i + 0] & 5) == 1 && actorData[i + 1] > 0) {
                            int actorCol = actorData[i + 2] >> 16 & 65535;
                            int actorRow = actorData[i + 2] & 65535;
                            int actorMaxX = actorData[i + 5] >> 16 & 65535;
                            int actorMaxY = actorData[i + 5] & 65535;
                            boolean isHandA = (actorData[i + 0] & 2) != 0;
                            int actorType = actorData[i + 1];

                            if (hardMode && actorType >= 10 && actorType <= 16) {
                                actorType = 20;
                            }

                            int collisionState = checkPixelCollision(
                                    8, spriteData[playerCol][playerRow * 3], actorData[5] >> 16 & 65535, actorData[5] & 65535, 33, facingLeft,
                                    actorType, spriteData[actorCol][actorRow * 3], actorMaxX, actorMaxY, actorData[i + 6], isHandA);

                            // The contact branch is taken on state 2, or on state 1 only for type
                            // 9. Every other result falls through to the beam test.
                            if (collisionState != 2 && (collisionState != 1 || actorData[i + 1] != 9)) {
                                if ((actorData[12] & 1) != 0) {
                                    byte actorFrameId = spriteData[actorCol][actorRow * 3];
                                    int actorFrameData = actorData[i + 6];
                                    int laserX = actorData[17] >> 16 & 65535;
                                    int laserY = actorData[17] & 65535;

                                    // The bounds are read from frameSizes[7], [8], [3] and [4]
                                    // immediately after this call.
                                    computeSpriteBounds(actorType, actorFrameId, actorMaxX, actorMaxY, actorFrameData, isHandA, 0);

                                    int frameStartX = frameSizes[7];
                                    int frameEndX = frameSizes[7] + frameSizes[3] - 1;
                                    int frameStartY = frameSizes[8];
                                    int frameEndY = frameSizes[8] + frameSizes[4] - 1;

                                    // Matches if either beam end lies inside the frame or the beam
                                    // spans it.
                                    boolean collides = laserY >= frameStartY && laserY <= frameEndY &&
                                                    (laserX >= frameStartX && laserX <= frameEndX ||
                                                     laserX + scaledVerticalOffset - 1 >= frameStartX && laserX + scaledVerticalOffset - 1 <= frameEndX ||
                                                     laserX <= frameStartX && laserX + scaledVerticalOffset - 1 >= frameEndX);

                                    if (collides) {
                                        if (actorData[i + 1] == 19) {
                                            // Type 19 resets only while bit 0 of the level flags
                                            // is clear.
                                            if ((levelData2[comboCount + 15] & 1) == 0) {
                                                resetSprite(i);
                                                addScore(50);
                                            }
                                        } else {
                                            // Flags 28 freeze the record (bit 8) and mark it for
                                            // removal (bit 16). The 500 ms in slot 8 is then
                                            // counted down by the actor loop above, which clears
                                            // the record on the next frames.
                                            levelData2[comboCount + 15] = levelData2[comboCount + 15] | 1 << (i - 48) / 12 + 2;
                                            actorData[i + 0] = actorData[i + 0] | 28;
                                            actorData[i + 7] = 50;
                                            actorData[i + 8] = 500;
                                            addScore(50);
                                        }
                                    }
                                }
                            } else {
                                if (actorData[i + 1] == 19) {
                                    if ((levelData2[comboCount + 15] & 1) == 0) {
                                        resetSprite(i);
                                    }
                                } else if (actorData[i + 1] >= 10 && actorData[i + 1] <= 18) {
                                    // Contact normally starts the 1000 ms death countdown of the
                                    // top branch. colorTable[4] keeps this record index, which is
                                    // never 0 since i starts at 36. In hardMode or autoSteer the
                                    // actor is destroyed instead.
                                    if (!hardMode && !autoSteer) {
                                        actorData[2] = 65536;
                                        actorData[8] = 1000;
                                        colorTable[4] = i;
                                        actorData[12] = actorData[12] & -2;
                                        vibrate2(300L);
                                    } else {
                                        levelData2[comboCount + 15] = levelData2[comboCount + 15] | 1 << (i - 48) / 12 + 2;
                                        actorData[i + 0] = actorData[i + 0] | 28;
                                        actorData[i + 7] = 50;
                                        actorData[i + 8] = 500;
                                        addScore(50);
                                    }
                                } else if (actorData[i + 1] == 9) {
                                    // 327680 is 5 << 16, written to the state slot of record 36.
                                    actorData[38] = 327680;

                                    if (actorData[2] >> 16 != 3) {
                                        actorData[2] = 131072;
                                    }

                                    colorTable[3] = 0;
                                    frameCounter++;
                                    addScore(100);
                                    switchScreen(25);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
