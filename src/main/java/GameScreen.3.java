import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {
   public static int screenMode;
   public static boolean gameOver;
   public static boolean gameOver2;
   public static int animFrame;
   public static int lives;
   public static int countdown;
   private static boolean destroyed;
   public static int focusCounter;
   public static int introTimer;
   public static int baseY;
   public static int angle;
   public static int bonusKind;
   public static int animTimer;
   public static int pendingMessage;
   public static int dropCount;
   public static int cameraX;
   public static int cameraY;
   public static int angle2;
   public static int pageCount;
   public static int offsetX;
   public static int heading;
   public static int bound;
   public static int boardLeft;
   public static int boardTop;
   public static int boardHeight;
   public static int fieldCol;
   public static int energy;
   public static int endTime;
   public static int anchorX;
   public static int alpha;
   public static int extraLives;
   public static int alarmTimer;
   public static int highlightIndex;
   public static int lastScore;
   public static int lastEvent;
   public static boolean dirty;
   public static boolean active;
   public static boolean bossFlag;
   public static boolean pendingFlag;
   public static boolean alternate;
   public static int idx;
   public static byte[] soundData;
   public static int[] levelData3;
   // Six records of seven ints each, walked with a stride of 7
   public static int[] columnState;
   public static int bestScore;
   public static int lineHeight;
   public static String[][] textLines;
   public static int currentScore;
   public static String statusText;
   public static byte difficulty;
   public static boolean autoSteer;
   public static boolean exitRequested;
   public static boolean continueAllowed;
   private Player[] players;

   private void updateState(long elapsed, int state, long keysHeld, long keysPressed) {
      lastEvent = state;
      // Switch on the game state
      switch (state) {
         case 10:
            if (dropCount < 5 && pendingFlag) {
               cameraX = 960;

               for (idx = 0; idx < 42; idx += 7) {
                  columnState[idx + 2] += cameraX;
               }

               // A negative pendingMessage leaves alarmTimer at -1, which the countdown in state
               // 11 never decrements.
               alarmTimer = pendingMessage >= 0 ? 0 : -1;
               if (columnState[angle2 + 2] >= 40960) {
                  this.updateColumn(angle2);
                  pageCount = angle2;
                  if ((angle2 += 7) >= 42) {
                     angle2 = 0;
                  }
               }
            } else {
               cameraX = 640;
               alarmTimer = 0;
               // Makes state 11 play transition 351 before gameplay.
               bossFlag = true;
               pendingFlag = false;
               this.switchScreen(11);
            }
            break;
         case 11:
            if (exitRequested) {
               pendingMessage = 0;
               focusCounter = 19;
               exitRequested = false;
            }

            if (bossFlag) {
               // Returns every tick until the transition reports done. The last argument is true
               // while any key is held.
               if (!this.updateTransition(elapsed, 351, 1000, 5000, keysHeld != 0L)) {
                  return;
               }

               bossFlag = false;
            }

            offsetX = 0;
            // This is decremented before the active check, so an alarm of 18 lasts exactly 18
            // ticks.
            if (alarmTimer > 0) {
               --alarmTimer;
            }

            int objX;
            int objY;
            int flags;
            int counter;
            if (autoSteer) {
               if (active && alarmTimer == 0) {
                  active = false;
               }
            } else if (active) {
               if (highlightIndex != -1) {
                  // Decrements only the counter byte of the highlighted record. "idx - 1 << 8"
                  // shifts the decremented value, because minus binds tighter than shift.
                  idx = (columnState[highlightIndex + 0] & '\uff00') >> 8;
                  columnState[highlightIndex + 0] &= ~0xff00;
                  columnState[highlightIndex + 0] |= idx - 1 << 8;
               }

               if (alarmTimer == 0) {
                  if (extraLives > 0) {
                     this.switchScreen(13);
                     return;
                  }

                  this.switchScreen(12);
               }

               return;
            }

            if ((keysHeld & 262148L) != 0L) {
               cameraY = 20;
            } else if ((keysHeld & 524544L) != 0L) {
               cameraY = -20;
            }

            if ((keysHeld & 65552L) != 0L) {
               offsetX = -1;
               heading -= 128;
            }

            if ((keysHeld & 131136L) != 0L) {
               offsetX = 1;
               heading += 128;
            }

            if ((keysHeld & 1048608L) != 0L) {
               dirty = true;
            }

            // When energy runs out, it refills to 819 and opens an 18-tick alarm with active set.
            --energy;
            if (energy < 0) {
               energy = 819;
               alarmTimer = 18;
               active = true;
            }

            // boardLeft below -16 means idle. A request starts a flight at bound and is ignored
            // while a flight is running.
            if (dirty) {
               if (boardLeft < -16) {
                  boardLeft = bound;
               }

               dirty = false;
            }

            // Example: from 144 the flight reaches -16 in 10 ticks, and one more tick makes it
            // idle at -32.
            if (boardLeft >= -16) {
               boardLeft -= 16;
            }

            // The loop counter is the static idx, so nothing called inside this loop may reassign
            // it. Offset 0 of each record holds flags: a kind in bits 0 to 2, marker bits 3, 4 and
            // 5, and a counter in bits 8 to 15. Offsets 5 and 6 are read as objX and objY.
            for (idx = 0; idx < 42; idx += 7) {
               objX = columnState[idx + 5];
               flags = columnState[idx + 0];
               if ((flags & 15) <= 2) {
                  if ((flags & '\uff00') == 0 && alarmTimer == 0) {
                     objY = columnState[idx + 6];
                     if (this.isSolidAt(idx)) {
                        if (columnState[idx + 3] < columnState[idx + 4]
                                || columnState[idx + 3] == 16 && columnState[idx + 4] != 16
                                && (columnState[idx + 0] & 128) == 0) {
                           objY += soundData[((flags & 7) << 1) + 1];
                        }
                     } else if (columnState[idx + 3] > columnState[idx + 4]) {
                        objY += soundData[((flags & 7) << 1) + 1];
                     }

                     // Bit 4 picks the sign of the 128 step on offset 1. The probe sits on the
                     // leading edge: objX when going negative, objX plus the kind's soundData
                     // entry when going positive. A hit swaps bits 4 and 5 and reverses the step.
                     if ((flags & 16) != 0) {
                        if (!this.hitsObstacle(objX, objY, idx)) {
                           columnState[idx + 1] -= 128;
                        } else {
                           columnState[idx + 0] |= 32;
                           columnState[idx + 0] &= -17;
                           columnState[idx + 1] += 128;
                        }
                     } else if (this.hitsObstacle(objX + soundData[(flags & 7) << 1], objY, idx)) {
                        columnState[idx + 0] |= 16;
                        columnState[idx + 0] &= -33;
                        columnState[idx + 1] -= 128;
                     } else {
                        columnState[idx + 1] += 128;
                     }
                  } else if ((flags & '\uff00') <= 39936) {
                     counter = (flags & '\uff00') >> 8;
                     columnState[idx + 0] &= ~0xff00;
                     columnState[idx + 0] |= counter - 1 << 8;
                  }
               } else if ((flags & 15) == 3) {
                  if ((flags & 16) != 0) {
                     // soundData[6] is the first entry of kind 3 (3 << 1). Once objX passes minus
                     // that extent, offset 1 jumps to 8200.
                     if (objX < -soundData[6]) {
                        columnState[idx + 1] = 8200;
                     } else {
                        columnState[idx + 1] -= 256;
                     }
                  } else if (objX > 240) {
                     columnState[idx + 1] = -256;
                  } else {
                     columnState[idx + 1] += 256;
                  }
               } else if ((flags & 8) != 0 && (flags & '\uff00') != 0) {
                  counter = (flags & '\uff00') >> 8;
                  columnState[idx + 0] &= ~0xff00;
                  columnState[idx + 0] |= counter - 1 << 8;
               }

               columnState[idx + 2] += cameraX;
            }

            // angle2 walks the six records as a ring, stepping 7 and wrapping 35 to 0. At most one
            // record whose offset 2 reaches 40960 is handed to updateColumn per tick.
            if (columnState[angle2 + 2] >= 40960) {
               this.updateColumn(angle2);
               pageCount = angle2;
               if ((angle2 += 7) >= 42) {
                  angle2 = 0;
               }
            }

            settleColumns();
            if (boardLeft >= -16) {
               for (idx = 0; idx < 42; idx += 7) {
                  objY = columnState[idx + 6];
                  // Only records with bit 3 clear can score. This tests overlap between the
                  // record's soundData extents and the box from boardHeight - 1 to boardHeight + 2
                  // and fieldCol to fieldCol + 18.
                  if ((columnState[idx + 0] & 8) == 0 && objY < fieldCol + 18
                          && objY + soundData[((columnState[idx + 0] & 7) << 1) + 1] > fieldCol
                          && columnState[idx + 5] < boardHeight + 2 + 1
                          && columnState[idx + 5] + soundData[(columnState[idx + 0] & 7) << 1]
                          > boardHeight - 1) {
                     // Scoring sets bit 3 so the record cannot score twice. It loads counter 18
                     // (4608 is 0x1200) and ends the flight by setting boardLeft to -128.
                     anchorX += levelData3[columnState[idx + 0] & 7];
                     columnState[idx + 0] |= 8;
                     columnState[idx + 0] &= ~0xff00;
                     columnState[idx + 0] |= 4608;
                     boardLeft = -128;
                     // Grants at most one extra life per hit, even if anchorX jumps past several
                     // 10000 thresholds.
                     if (anchorX > alpha) {
                        alpha += 10000;
                        ++extraLives;
                     }
                  }

                  // Runs for every record, scored or not, and ends the flight without adding
                  // score.
                  if (objY < fieldCol + 18 && objY + 37 > fieldCol && this.hitsObstacle(boardHeight, fieldCol, idx)) {
                     boardLeft = -128;
                  }
               }
            }

            this.updateObjects();
            // cameraY is a ±20-tick burst that pushes cameraX toward 1280 or 320 in steps of 80,
            // then eases it back to 640. Every bound is a multiple of 80, so 640 is hit exactly;
            // going from 640 to 1280 takes 8 ticks.
            if (cameraY > 0) {
               --cameraY;
               if (cameraX < 1280) {
                  cameraX += 80;
               }
            } else if (cameraY < 0) {
               ++cameraY;
               if (cameraX > 320) {
                  cameraX -= 80;
               }
            } else if (cameraX < 640) {
               cameraX += 80;
            } else if (cameraX > 640) {
               cameraX -= 80;
            }
            break;
         case 12:
            if (this.updateTransition(elapsed, 352, 1000, 5000,
                    keysPressed != 0L && (keysPressed & 16384L) == 0L && (keysPressed & 32768L) == 0L)) {
               if (continueAllowed) {
                  // Forces anchorX above bestScore, so showResult records a new best.
                  anchorX = bestScore + 1;
               }

               this.showResult();
            }
            break;
         case 13:
            this.resetIfNeeded();
            alarmTimer = -1;
            this.switchScreen(10);
            return;
         case 14:
            switch (pendingMessage) {
               case 0:
                  if (boardLeft >= -16) {
                     boardLeft -= 16;
                     // Example: boardLeft 32 gives 58 + 1184/32 = 95. -16 gives 58 - 592/32 = 40,
                     // since the division truncates toward zero.
                     fieldCol = 58 + boardLeft * 37 / 32;
                  }

                  ++animTimer;

                  for (idx = 0; idx < 42; idx += 7) {
                     columnState[idx + 2] += 640;
                  }

                  if (columnState[angle2 + 2] >= 40960) {
                     this.updateColumn(angle2);
                     pageCount = angle2;
                     if ((angle2 += 7) >= 42) {
                        angle2 = 0;
                     }
                  }

                  animateScroll();
                  if (animTimer > 58) {
                     animTimer = 0;
                     pendingMessage = 1;
                  }
                  break;
               case 1:
                  animateScroll();
                  if (boardTop < 113) {
                     heading += 64;
                  } else if (boardTop > 113) {
                     heading -= 64;
                  }

                  if (animTimer <= 72) {
                     ++animTimer;
                  }

                  if (bound > 73) {
                     --bound;
                  }

                  // Both the 72-tick wait and the shrinking of bound to 73 must finish.
                  if (animTimer > 72 && bound <= 73) {
                     animTimer = 0;
                     pendingMessage = 2;
                  }
                  break;
               case 2:
                  // Accumulates elapsed rather than ticks, so this step's length follows frame
                  // time.
                  animTimer = (int)(animTimer + elapsed);
                  if (animTimer > 500) {
                     animTimer = 0;
                     pendingMessage = 3;
                  }
                  break;
               case 3:
                  ++animTimer;
                  if (animTimer % 2 == 0) {
                     idx = GameMidlet.nextRandom(64);
                     bonusKind = 0;
                     if (idx > 60) {
                        bonusKind = 2;
                     } else if (idx > 40) {
                        bonusKind = 1;
                     }
                  }

                  // Example: 5 lines with lineHeight 10 flicker until tick 240. The step ends at
                  // 270, or earlier while keys in the mask are held.
                  if (animTimer > (textLines[1].length + 3) * lineHeight * 3) {
                     bonusKind = 0;
                  }

                  if (animTimer <= (textLines[1].length + 3 + 1) * lineHeight * 3 && (keysHeld & 1048608L) == 0L) {
                     break;
                  }

                  animTimer = 0;
                  pendingMessage = 4;
                  return;
               case 4:
                  ++animTimer;
                  if (animTimer >= 56) {
                     endTime = 819;
                     energy = 819;
                     animTimer = 0;
                     pendingMessage = 5;
                     return;
                  }
                  break;
               case 5:
                  animTimer = (int)(animTimer + elapsed);
                  if (animTimer > 500) {
                     animTimer = 0;
                     pendingMessage = 6;
                  }
                  break;
               case 6:
                  ++animTimer;
                  if (bound > 32) {
                     --bound;
                  }

                  if (animTimer >= 128) {
                     pendingMessage = 7;
                     animTimer = 0;
                  }
                  break;
               case 7:
                  angle2 = 0;
                  pageCount = 35;

                  for (idx = 0; idx < 42; idx += 7) {
                     // The strict > keeps the first of equal records. angle2 ends on the largest
                     // offset 2; pageCount holds the previous leader, or 35 if record 0 leads.
                     if (columnState[idx + 2] > columnState[angle2 + 2]) {
                        pageCount = angle2;
                        angle2 = idx;
                     }
                  }

                  pendingMessage = -1;
                  animTimer = 0;
                  // The default step scrolls at 960 until dropCount reaches 5. This method never
                  // increments it.
                  dropCount = -8;
                  cameraY = 0;
                  alternate = true;
                  return;
               default:
                  if (bound < 144) {
                     ++bound;
                  }

                  if (dropCount < 5) {
                     cameraX = 960;

                     for (idx = 0; idx < 42; idx += 7) {
                        columnState[idx + 2] += cameraX;
                     }

                     alarmTimer = 0;
                     if (columnState[angle2 + 2] >= 40960) {
                        this.updateColumn(angle2);
                        pageCount = angle2;
                        if ((angle2 += 7) >= 42) {
                           angle2 = 0;
                        }
                     }
                     break;
                  }

                  cameraX = 640;
                  pendingFlag = false;
                  pendingMessage = -1;
                  // Enters state 11 without setting bossFlag.
                  this.switchScreen(11);
                  return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Clears the session flags. Bit 0 of difficulty marks a new best, and bestScore only ever
    * rises.
    */
   private void showResult() {
      autoSteer = false;
      continueAllowed = false;
      exitRequested = false;
      difficulty = 0;
      String resultLabel;
      if (anchorX > bestScore) {
         resultLabel = this.describeItem(361);
         difficulty = (byte)(difficulty | 1);
         bestScore = anchorX;
      } else {
         resultLabel = this.describeItem(360);
      }

      currentScore = anchorX;
      statusText = this.describeItem(315) + "\n" + resultLabel + " " + bestScore + "\n" + this.describeItem(355) + " "
              + lastScore;
      this.runCommand(1073741828);
   }
}
