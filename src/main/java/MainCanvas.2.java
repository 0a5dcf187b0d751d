import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas
implements PlayerListener, Runnable, CommandListener {
	public static int status;
	public static boolean musicEnabled;
	public static boolean paused;
	public static boolean soundEnabled;
	public static boolean gameOver;
	public static boolean gameOver2;
	public static boolean gameOver3;
	public static int menuIndex;
	public static int keyFlags;
	public static int pendingKeysHigh;
	public static int animFrame;
	public static int scrollOffset;
	public static int frameCounter;
	public static int countdown;
	public static short[] shortTable;
	public static String[] menuLabels;
	public static final int[] labelIds;
	public static Image bannerLeft;
	public static Image arrowImage;
	public static Image frameBorderImage;
	public static Image background;
	public static int pauseDelay;
	public static byte loadState;
	public static byte currentRecord;
	public static Image logoImage;
	private static byte flags;
	public static int animFrame2;
	public static int animPhase;
	public static int cursorY;
	public static String[] helpTexts;
	public static String[] fallbackLabels;
	private static boolean destroyed;
	public boolean playingSound;
	public boolean fullScreenFlag;
	public long lastTime;
	public static boolean debugMode;
	public static int cursorPosition;
	public static int cursorSpeed;
	public static int focusCounter;
	public static int cameraX;
	public static int boardWidth;
	public static int boardHeight;
	public static int fieldCol;
	public static int endTime;
	public static int anchorX;
	public static int anchorY;
	public static int fxA;
	public static int attempts;
	public static Font labelFont;
	public static int lineHeight;
	public static int blinkCounter;
	public static boolean hitFlag;
	public static byte activeMask;
	public static byte pendingSaveMask;
	public static String statusText;
	public static byte difficulty;
	public static final int[] pressedKeys;
	public static boolean backPressed;
	public static boolean autoSteer;
	public static boolean exitRequested;
	public static boolean continueAllowed;
	public static boolean fullVersion;
	public static boolean canAdvance;
	public static boolean hardMode;
	public static int aimAngle;
	public boolean fullRepaint;
	public int[] enemyStates;
	public int currentScreen;
	public int cursorIndex;
	public int[] enemyXs;
	public int currentLevel;
	public int[] commandQueue;
	public long elapsedMs;
	public long frameFlags;
	public long clearFlags;
	public long elapsedNanos;
	public int actionFlags;
	public Image screenshot;
	public Image blankImage;
	public int commandFlags;
	public GameMidlet store;

	private void runCommand(int dest) {
		hitFlag = false;

		int cmd = dest;

		// Commands with bit 30 set are matched by exact value. All others are matched on their
		// upper 16 bits, with the lower 16 bits as argument.
		if((dest & 0x40000000) != 0) {
			switch(dest) {
			case 0x40000000:
				stopSound();
				animFrame2 = 37;
				animPhase = (lineHeight + 1) << 8;
				cursorY = 60;
				pauseDelay = -1;
				openScreen(336);
				break;

			case 0x40000001:
				resetState();

				pressedKeys[0] = 0;
				pressedKeys[1] = 0;
				pressedKeys[2] = 0;
				pressedKeys[3] = 0;

				fullRepaint = true;
				showPrompt(true);
				setState(8192);
				if((activeMask&1) != 0) {
					switchScreen(pickFirstSlot());
				} else if((activeMask&2) != 0) {
					switchScreen(prepareMode2());
				} else if((activeMask&4) != 0) {
					switchScreen(prepareMode3());
				}
				break;

			case 0x40000002:
				fullRepaint = true;

				resetState();

				if((activeMask&1) != 0) restartLevel3();
				else if((activeMask&2) != 0) restartLevel();
				else if((activeMask&4) != 0) restartLevel2();

				stopSound();
				showPrompt(true);
				break;

			case 0x40000003:
				pauseDelay = -1;
				writeSaveRecord(false);
				break;

			case 0x40000004:
				if ((difficulty&1) != 0) {
					stopSound();
					playTrack(237);
				} else {
					stopSound();
					playTrack(238);
				}
				openScreen(384);
				break;

			case 0x40000005:
				resetAllModes();

				activeMask = 7;
				soundEnabled = true;
				gameOver = true;
				openScreen(244);
				break;

			case 0x40000006:
				if(loadState >= 3) {
					currentRecord = 0;
					unloadScreen(-1);
					if(logoImage == null) {
						loadWapLink();
					}
					if(loadState == 4) {
						openScreen(308);
						break;
					}
					openScreen(296);
					break;
				}
				if(loadState == 2 || loadState == 4) {
					openScreen(228);
				} else {
					openScreen(212);
				}
				break;

			case 0x40000007:
				if(countdown == 0) {
					popState();
				} else {
					countdown--;

					// Two history entries are dropped so openScreen replaces the current screen
					// instead of stacking it.
					currentLevel -= 2;

					openScreen(180);
				}
				break;

			case 0x40000008:
				if(countdown == 1) {
					popState();
					popState();
				} else {
					countdown++;
					openScreen(180);
				}
				break;

			case 0x40000009:
				pauseDelay = -1;
				writeSaveRecord(true);
				break;

			case 0x4000000a:
				// Without save data this behaves like 0x40000009.
				if (hasSaveData()) {
					openScreen(0);
				} else {
					runCommand(0x40000009);
				}
				break;

			case 0x4000000b:
				writeSaveRecord(true);
				break;

			case 0x4000000c:
				// Settings 5, 6 and 7 are packed into bits 0, 1 and 2, the layout flags uses; an
				// unchanged set just returns.
				if (flags == (byte) ((store.getSetting(5) << 0) | (store.getSetting(6) << 1) | (store.getSetting(7) << 2))) {
					popState();
				} else {
					openScreen(112);
				}
				break;

			case 0x4000000d:
				pendingSaveMask = activeMask;
				gameOver3 = true;
				activeMask = 0;

				// Only the modes whose setting differs from the stored flags are marked in
				// activeMask and reset.
				if (canAdvance != ((flags & 0x01) > 0)) {
					activeMask |= 1;
					attempts = -1;
				}

				if (fullVersion != ((flags & 0x02) > 0)) {
					activeMask |= 2;
					fxA = -1;
				}

				if (hardMode != ((flags & 0x04) > 0)) {
					activeMask |= 4;
					clearSave();
				}

				flags = (byte) ((store.getSetting(5) << 0) | (store.getSetting(6) << 1) | (store.getSetting(7) << 2));

				// Three history entries are dropped before openScreen pushes the new screen.
				currentLevel -= 3;

				gameOver = true;
				openScreen(140);
				break;

			case 0x4000000e:
				canAdvance = (flags & 0x01) > 0;
				fullVersion = (flags & 0x02) > 0;
				hardMode = (flags & 0x04) > 0;

				store.setSetting(5, canAdvance ? 1 : 0);
				store.setSetting(6, fullVersion ? 1 : 0);
				store.setSetting(7, hardMode ? 1 : 0);

				currentLevel -= 3;

				gameOver = false;
				openScreen(140);
				break;

			case 0x4000000f:
				gameOver2 = true;
				openScreen(244);
				break;

			case 0x40000010:
				resetState();

				if((activeMask&1) != 0) attempts = -1;
				else if((activeMask&4) != 0) clearSave();
				else if((activeMask&2) != 0) fxA = -1;

				soundEnabled = true;
				gameOver = true;
				openScreen(244);
				break;

			case 0x40000011:
				if ((activeMask&1) != 0 && attempts == -2) {
					attempts = -1;

					soundEnabled = true;
					gameOver = true;

					openScreen(244);
				}
				else openScreen(352);
				break;

			case 0x40000012:
				openUrl(helpTexts[2]);
				break;

			case 0x40000013:
				currentRecord = (byte) -1;
				if (loadState == 3) {
					openScreen(244);
				} else {
					openScreen(244);
				}
				break;

			case 0x40000014:
				openUrl(helpTexts[2]);
				break;

			case 0x40000015:
				if (currentRecord != -1) {
					// Clearing the sign bit keeps the record index while leaving -1 as the marker
					// for none.
					currentRecord &= 127;
				}
				popState();
				break;

			default:
				// commands from 0x40000032 on select a language by index
				if (cmd >= 0x40000032) {
					int prev = aimAngle;

					aimAngle = cmd - 0x40000032;

					store.setLocale(menuLabels[aimAngle]);

					soundEnabled = true;

					labelIds[0] = 0;
					labelIds[1] = 0;

					loadState = -1;

					if (prev == -1) {
						setState(1);
					} else {
						openScreen(244);
					}

				}
			}

			return;
		}

		switch(cmd&0xffff0000) {
		case 0x10000:
			store.setSetting(1, cmd&1);
			setState(2);
			break;

		case 0x40000:
			openScreen(cmd&0xffff);
			break;

		case 0x80000:
			popState();
			break;

		case 0x100000:
			// A zero argument keeps the current cursor.
			if((cmd&0xffff) > 0) cursorIndex = cmd&0xffff;
			applyStateArg(cursorIndex);
			break;

		case 0x800000:
			releaseResources();
			exitApplication();
			break;

		case 0x4000000:
			// Bits 8-15 carry the setting id; 0x4000600 gives id 6 and toggles fullVersion.
			int id = (cmd&0xff00)>>8;
			if(id == 1) changeTrack(-1, false);
			if(id == 5) canAdvance = !canAdvance;
			if(id == 6) fullVersion = !fullVersion;
			if(id == 7) hardMode = !hardMode;
			store.setSetting(id, store.isSettingOff(id));
			paused = true;
			if(currentScreen != 336) {
				soundEnabled = true;
			}
			break;
		}

	}

	private int openScreen(int index) {
		elapsedNanos = 0L;
		clearFlags = 0L;
		frameFlags = 0L;
		// Outside screen states the screen stack is cleared before the new screen is entered.
		if((commandFlags&0xf000) != 0x1000) {
			clearStack();
		}

		// Only the low 12 bits of the index fit in the state; 336 gives 0x1150.
		setState(0x1000|(index&0xfff));
		currentScreen = index;

		enemyStates = buildMenuItems(currentScreen);

		cursorIndex = enemyStates[3];
		int type = enemyStates[1];
		int n = enemyStates[2];
		// Screens without type bit 0x1000 are pushed onto the enemyXs history at currentLevel,
		// which the back commands rewind.
		if((type&0x1000) == 0) {
			enemyXs[currentLevel++] = index;
		}

		resetState();

		if ((type & 0xf00) == 0x100) {
			switch (type & 0xff) {

			case 3:
				queueCommand(12, 2, 0, 0x80000);
				break;

			default:
				// A back key is only offered when there is an earlier screen in the history.
				if (currentLevel > 1) {
					queueCommand(44, 1, 0, 0x100000);
					queueCommand(12, 2, 0, 0x80000);
				} else {
					queueCommand(44, 1, 0, 0x100000);
				}
			}
		} else if ((type & 0xf00) == 0x200) {
			// The buildMenuItems array holds type at [1], item count at [2], initial cursor at
			// [3], then four ints per item from [4]. The two soft-key entries follow the last
			// item, so with n = 3 they start at 16.
			int c = 4 + n * 4;

			queueCommand(enemyStates[c + 0], enemyStates[c + 1], enemyStates[c + 2], enemyStates[c + 3]);
			queueCommand(enemyStates[c + 4], enemyStates[c + 5], enemyStates[c + 6], enemyStates[c + 7]);
		}

		if((commandFlags&0xf0000000) == 0x20000000) {
			setSoundEnabled(true);
		}

		return index;
	}

	private boolean activateSlot(int p) {
		hitFlag = false;

		// Slots are only acted on in states whose top nibble is 0x2.
		if((commandFlags&0xf0000000) != 0x20000000) return false;

		// Slot p's command is its fourth field, at 4+p*4+3; zero marks an empty slot.
		int type = commandQueue[4+p*4+3];
		if(type == 0) return false;

		runCommand(type);
		return true;
	}

	private void handleInput(long keyDown_, int keyCode_, long keyHeld_, long keyPressed_) {
		if(keyCode_ == 1) {
			openScreen(32);
			restart();
			return;
		}

		if((keyCode_&0xf000) != 0x1000 && keyCode_ != 0x20000001 && keyCode_ != 0x20000005) {
			switch(keyCode_) {

			case 0:
				startTask(-1);
				return;

			case 2:
				startTask(-5);
				elapsedMs = 0;
				return;

			case 3:
				startTask(1);
				return;

			case 4:
				startTask(-2);
				return;

			case 5:
				openScreen(128);
				restart();
				return;

			case 6:
				startTask(6);
				return;

			case 0x20000000:

				switch(aimAngle) {
				case -1:
					soundEnabled = true;
					setState(5);
					break;

				default:
					store.setLocale(menuLabels[aimAngle]);
					setState(1);
				}
				return;

			case 0x20000002:
				if(elapsedMs <= 3000) return;
				setState(3);
				return;

			case 0x20000003:
				setState(6);
				return;

			case 0x20000004:
				if((commandQueue[7] == 0) && (commandQueue[11] == 0)) {
					queueCommand(322, 1, 0, 0x40000|244);

					setSoundEnabled(true);
				}
				break;

			case 0x20000006:
				if(elapsedMs <= 6000) return;
				setState(4);
				return;
			}
			return;
		}

		switch(keyCode_&0xf0000000) {
		case 0:
			if(soundEnabled && (currentScreen == 244 || currentScreen == 140)) {
				startTask(5);
				return;
			}

			if(gameOver2 && currentScreen == 244) {
				startTask(7);
				return;
			}

			restart();
			break;

		case 0x20000000:
			if(currentScreen == 244 && !playingSound) {
				changeTrack(233, false);
			}

			if(cursorIndex < 0) {
				if((keyHeld_&0x80100L) != 0) {
					scrollOffset += 960;
					frameCounter = 40;
				}
				else if((keyHeld_&0x40004L) != 0) {
					scrollOffset -= 960;
					frameCounter = 40;
				}
				else if(frameCounter == 0) scrollOffset += 360;
				else frameCounter--;
				return;
			}

			if((keyPressed_&0x40004L) != 0 || (keyPressed_&0x80100L) != 0) {
				int dir = (keyPressed_&0x80100L) != 0 ? 1 : -1;

				// skip disabled or unavailable entries
				do {
					// Adding the item count before the modulo keeps the index non-negative when
					// stepping back from the first entry; with 5 items, index 0 and dir -1 give
					// (0-1+5)%5 = 4.
					cursorIndex = (cursorIndex+dir+enemyStates[2])%enemyStates[2];

					if(enemyStates[4+cursorIndex*4+2] == 0) {
						if(canPlay(enemyStates[4+cursorIndex*4+0])) break;
					}
				} while(true);
			}

			if(currentScreen == 244) {
				if((keyPressed_&0x10010L) != 0) {
					// Shifting cycles the single mode bit 1, 2, 4 and back: 4<<1 masked with 7 is
					// 0, which wraps to 1.
					activeMask = (byte)((activeMask<<1)&7);

					if(activeMask == 0) {
						activeMask = 1;
					}

					// The 750 ms delay counts down by each step's length in milliseconds.
					pauseDelay = 750;
					openScreen(244);
				} else if((keyPressed_&0x20040L) != 0) {
					// 1>>1 is 0, which wraps to 4.
					activeMask = (byte)((activeMask>>1)&7);

					if(activeMask == 0) {
						activeMask = 4;
					}

					pauseDelay = 750;
					openScreen(244);
				}

				if(pauseDelay < -10) {
					pauseDelay = -1;
					return;
				}
				if(pauseDelay > -1) pauseDelay -= keyDown_;
			}
		}

	}

	private synchronized void stepFrames(long dt, int state, long keyHeld_, long keyPressed_) {
		menuIndex += dt;
		// Below one 50 ms step, keys are kept in keyFlags and pendingKeysHigh so presses between
		// steps are not lost.
		if(menuIndex < 50) {
			keyFlags |= keyHeld_;
			pendingKeysHigh |= keyPressed_;
			return;
		}

		keyHeld_ |= keyFlags;
		keyPressed_ |= pendingKeysHigh;
		keyFlags = 0;
		pendingKeysHigh = 0;

		int i = 0;
		hitFlag = true;

		// run fixed 50 ms steps, at most two while hitFlag stays set
		do {
			menuIndex -= 50;

			if(i == 0 || (hitFlag && i < 2)) {
				updateFrame(50, state, keyHeld_, keyPressed_);
				// A press is delivered to one step only, so a second step cannot act on it again.
				keyPressed_ = 0;
			}

			i++;

		} while(menuIndex >= 50);
	}

	private void updateFrame(long l, int i, long k, long k1) {
		if(debugMode) processInput();

		if(destroyed) return;

		int j = i&0xfff;
		blinkCounter++;

		if((i&0xf0000000) == 0x10000000) return;

		// A held key after frame 60 skips ahead to 120; otherwise the frame cycles through 0-159.
		if(k != 0 && animFrame > 60) {
			animFrame = 120;
		}
		else animFrame = (animFrame+1)%160;
		if((i&0xf000) == 0x1000) animFrame = 10;
		if((k1&(0x100000|0x20)) != 0 && (i&0xf000) != 0x2000 && (i&0xf0000000) == 0x20000000) {
			if(commandQueue[5] == 1 || commandQueue[9] == 1) activateSlot(0);
		}

		if((i&0xf000f000) == 0x20002000) {
			// Each action bit is cleared as it is handled, so each request is acted on once.
			if((actionFlags&1) != 0) {
				actionFlags &= ~1;
				exitRequested = true;
			}
			if((actionFlags&2) != 0) {
				actionFlags &= ~2;
				continueAllowed = true;
			}
			if((actionFlags&4) != 0) {
				actionFlags &= ~4;
				autoSteer = !autoSteer;
			}
			if((actionFlags&8) != 0) {
				actionFlags &= ~8;
				backPressed = true;
			}

			// This is a one-shot request: it is cleared before command 0x40000000 runs.
			if(musicEnabled) {
				clearInputFlags();
				musicEnabled = false;
				runCommand(0x40000000);
				return;
			}

			if((commandQueue[7] == 0) && (commandQueue[11] == 0)) {
				queueCommand(321, 2, 0, 0x40000000);
				queueCommand(321, 1, 0, 0x40000000);

				setSoundEnabled(true);
			}

			if((activeMask&1) != 0) {
				updateState3(l, j, k, k1);
				return;
			}
			if((activeMask&2) != 0) {
				updateState2(l, j, k, k1);
				return;
			}
			if((activeMask&4) != 0) {
				updateState(l, j, k, k1);
			}

			return;
		}

		musicEnabled = false;

		handleInput(l, i, k, k1);
	}

	private synchronized void paintScreen(Graphics g, int i) {
		if(g == null) return;

		// This count advances on every non-null paint, even after destroy.
		lastTime++;

		if(destroyed) return;

		int k = i&0xfff;
		g.setClip(0, 0, 240, 299);
		g.setFont(labelFont);

		if((i&0xf0000000) == 0x10000000 || fullScreenFlag) {
			drawLoadingBar(g);
			return;
		}
		if((i&0xf0000000) != 0) {
			switch(i&0xf000) {
			case 0:
				if (k == 1 || k == 5) {
					drawScreen(g);
				} else if (i == 0x20000004 && elapsedMs > 3000 && blankImage != null) {
					drawSplash(g, blankImage, 0xff000000);
					screenshot = null;
				} else {
					drawSplash(g, screenshot, 0xffffff);

					if (i != 0x20000004) {
						drawLoadingBar(g);
					}
				}
				break;

			case 4096:
				drawScreen(g);
				break;

			case 8192:
				if (fullRepaint) {
					clearCanvas(g);
				}
				if((activeMask&1) != 0) {
					paintScene(g, k);
				}
				else if((activeMask&2) != 0) {
					drawScene2(g, k);
				}
				else if((activeMask&4) != 0) {
					drawScene(g, k);
				}
				break;
			}

			if((i&0xf000) != 0x2000) {
				if(commandQueue[4] != 0) drawSlide(g, commandQueue[4], false);
				if(commandQueue[8] != 0) drawSlide(g, commandQueue[8], true);
			}

			return;
		}
	}

	private static void drawSlide(Graphics g, int i, boolean flag) {
		if(animFrame < 60) {
			int j = frameBorderImage.getHeight()+3;

			// Frames 0-9 slide the banner in, 10-49 hold it in place, 50-59 slide it out, and from
			// 60 nothing is drawn. At frame 5 the offset is half of the height plus 3.
			if(animFrame < 10) j = j*(10-animFrame)/10;
			else if(animFrame < 50) j = 0;
			else if(animFrame < 60) j = j*(animFrame-50)/10;
			int dy = j*1;

			int k = frameBorderImage.getHeight();
			int dx = flag ? 0 : 165;

			int frame = 1;

			switch(i) {
			case 0x140:
				frame = 0;
				break;

			case 325:
			case 327:
			case 328:
				frame = 2;
				break;

			case 326:
				frame = 3;
				break;
			}

			// The border image holds four frames side by side. The clip shows one frame width, and
			// the image is shifted left by frame*frameWidth to select it.
			int frameWidth = frameBorderImage.getWidth()/4;

			if(flag) {
				g.drawImage(bannerLeft, 75, 299-k+dy-1, 24);

				g.setClip(dx+(72-frameWidth)/2, 299-k+dy-1, frameWidth, 299);
				g.drawImage(frameBorderImage, dx+(72-frameWidth)/2-frame*frameWidth, 299-k+dy-1+3, 20);
				g.setClip(0, 0, 240, 299);
			} else {
				g.drawImage(arrowImage, 165, 299-k+dy-1, 20);

				g.setClip(dx+(78-frameWidth)/2, 299-k+dy-1, frameWidth, 299);
				g.drawImage(frameBorderImage, dx+(78-frameWidth)/2-frame*frameWidth, 299-k+dy-1+3, 20);
				g.setClip(0, 0, 240, 299);
			}
		}
	}

	private void loadConfig() {
		if (loadState == -1) {
			loadState = 0;

			helpTexts = new String[3];

			if (fallbackLabels == null) {
				String wapLink;
				if ((wapLink = getWapLink()) != null) {
					try {
						InputStream inputStream;
						if ((inputStream = getClass().getResourceAsStream("/url.dat")) != null) {
							// header byte: bit 7 = one link per entry, bits 4-6 = entry count, bits 0-3 = load state
							int flags, var = ((flags = inputStream.read()) & 128) >> 7, count = (flags & 112) >> 4;

							loadState = (byte) (flags & 15);

							if (count > 0) {
								for (int n = 0; n < count; n++) {
									String label = readText(inputStream, 2);
									// The first entry is the default. A later entry whose 2-byte
									// label equals the current language label replaces it.
									int mask = (n == 0 || (menuLabels != null && label.equals(menuLabels[aimAngle])) ? 0xffffffff : 0);

									String text = readText(inputStream, -1);
									if ((mask & 0xffffffff) != 0) {
										helpTexts[0] = text;
									}

									text = readText(inputStream, -1);
									if ((mask & 0xffffffff) != 0) {
										helpTexts[1] = text;
									}

									if (var == 1) {
										text = readText(inputStream, -1);

										if ((mask & 0xffffffff) != 0) {
											helpTexts[2] = text;
										}
									}
								}

								// Without the per-entry link flag, one shared link follows all
								// entries.
								if (var == 0) {
									String text = readText(inputStream, -1);

									helpTexts[2] = text;
								}
							}

							inputStream.close();
						}
					} catch (Exception e) {
					}
				}

				// Header states 5-8 are folded onto 2-4; 7 and 8 both become 4.
				switch (loadState) {
				case 5:
					loadState = 2;
					break;
				case 6:
					loadState = 3;
					break;
				case 7:
					loadState = 4;
					break;
				case 8:
					loadState = 4;
				}
			}

			loadWapLink();
		}
	}

	// a length of zero or less means the length is read from the stream first
	private static String readText(InputStream inputStream, int length) throws IOException {
		int n;
		// A prefix length is one unsigned byte, 0-255.
		byte[] bytes = new byte[length = (length <= 0 ? inputStream.read() : length)];
		int total = 0;

		// The loop reads until the buffer is full or the stream ends; a short stream leaves the
		// remaining bytes zero.
		for (; total != length && (n = inputStream.read(bytes, total, bytes.length - total)) != -1; total += n) {
		}

		// ISO8859_1 maps each byte to one character.
		return new String(bytes, "ISO8859_1");
	}

	private static void clearCanvas(Graphics g) {
		g.setClip(0, 0, 240, 299);
		g.setColor(0);
		g.fillRect(0, 0, 240, 299);
	}
}
