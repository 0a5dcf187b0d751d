import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas
implements PlayerListener, Runnable, CommandListener {
	public static int difficulty;
	public static boolean enabled;
	public static boolean active;
	public static boolean visible;
	public static int phase;
	public static String[] menuLabels;
	public static Image bannerLeft;
	public static Image arrowImage;
	public static byte currentRecord;
	public static Image logoImage;
	public static int savedX, savedY;
	public int tick;
	public static int savedZ;
	public static int animPhase;
	public static int[] actorData;
	public static final int[] colorTable;
	public static int[] valueTable;
	public static int statusFlags;
	public static int statusValue;
	public static int pitch;
	public static int bgColor;
	public static int shakeAmount;
	public static int volume;
	public static int scrollX;
	public static int aimX, aimY;
	public static int cursorIndex;
	public static int alpha;
	public static int[] layoutData;
	public static Font labelFont;
	public static String[][] textLines;
	public static String statusText;
	public static byte difficultyMode;

	public int[] menuData;
	public int selectedItem;
	public int[] menuStack;
	public int[] selectionStack;
	public int menuDepth;

	public int[] levelData1;
	public int[] commandQueue;

	public static final String[] fileExtensions;
	public static final String[] mimeTypes;

	private Player[] players;
	private InputStream[] playerStreams;
	private int[] playerFormats;
	private short[] playerIds;
	private short[] playerPitches;
	private boolean[] playerActive;
	private int prefetchedCount;
	private int loadedBytes;
	public int soundVolume;
	private int fadeCounter;
	public int hoverSlot;
    private long lastPlayTime;
    public long elapsedMs;
	public boolean running;
	public boolean menuVisible;
	public boolean hidden;
    private int pendingCommand;
	public Thread gameThread;
	public Object lock;
	public boolean startPending;
	private int hitTimer;
	private boolean firing;

	private static final int[] bitMasks = {
				1, 2, 4,
				8, 16, 32,
				64, 128, 256,
				512, 1024, 2048,
				4096, 8192, 16384,
				32768, 65536, 131072,
				262144, 524288, 1048576,
				2097152, 4194304, 8388608,
				16777216, 33554432};

	private int[] keyCodes2;
	public long frameFlags, clearFlags, pressedFlags;
	private int[] keyCodes;
	private int colorIndex;
    public int nextDelay;
	public boolean soundOn;
	public boolean quitRequested;
    private static int[] crcTable;
	public int commandFlags;
	public GameMidlet store;
	private Graphics backBuffer;
	public int viewX, viewY;

	private static int readInt(byte[] bytes, int offset) {
		int result = (bytes[offset] & 255) << 24;
		result += (bytes[offset + 1] & 255) << 16;
		result += (bytes[offset + 2] & 255) << 8;
		result += (bytes[offset + 3] & 255);
		return result;
	}

	private static void writeInt(OutputStream stream, int value) throws IOException {
		stream.write(value >> 24 & 0xff);
		stream.write(value >> 16 & 0xff);
		stream.write(value >> 8 & 0xff);
		stream.write(value & 0xff);
	}

	/**
	 * The first int is a count, but when arr is passed its own length decides how many ints are
	 * read. The caller's offset is not advanced.
	 */
	private static int[] readIntArray(byte[] data, int offset, int[] arr) {
		int arrSize;
		arrSize = readInt(data, offset);
		offset += 4;
		if (arr == null)
			arr = new int[arrSize];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = readInt(data, offset);
			offset += 4;
		}
		return arr;
	}

	private void setSoundEnabled(boolean a) {
		if (soundOn == a) return;
		
		soundOn = a;
	}

	private void initCanvas() {
		this.setFullScreenMode(true);
		setView(0, 0, 240, 300 - 1);
		backBuffer = getGraphics();
        
		GameMidlet.loadResourceFile(1);

		colorIndex = 0;
		keyCodes = new int[10];
		keyCodes[colorIndex++] = 5384068;
		keyCodes[colorIndex++] = 337718;
		keyCodes[colorIndex++] = 488323;
		keyCodes[colorIndex++] = 492419;
		hitTimer = 0;
		firing = false;
		startPending = false;

		this.levelData1 = GameMidlet.loadIntArray(239);

		resetState();
        
		setSoundEnabled(true);
	}

	private void resetState() {
		setSoundEnabled(false);

		if (commandQueue == null) {
			commandQueue = new int[12];
		} else {
            for (int i=0; i < commandQueue.length; i++)
                commandQueue[i] = 0;
        }
	}

	public final void commandAction(Command c, Displayable d) {
	}

	private int openMenu(int menuId, int selection) {
		showMenu(menuId);
		this.selectedItem = selection;
		return menuId;
	}

	/**
	 * Needs at least two levels. The depth drops by two, and the entry at the new depth is
	 * reopened with its saved selection.
	 */
	private void popMenu() {
		if (menuDepth > 1) {
			menuDepth--;
			menuDepth--;
			openMenu(menuStack[menuDepth], selectionStack[menuDepth]);
		}
	}

	private void clearMenuStack() {
		menuDepth = 0;
	}

	/**
	 * Items start at menuData[4], four ints each, with the action last. Item 2 reads menuData[15].
	 */
	private void selectMenuItem(int index) {
		// remember the selection unless the menu has flag 0x1000 set
		if ((menuData[1] & 0x1000) == 0) {
			selectionStack[menuDepth - 1] = index;
		}
		runMenuAction(menuData[4 + index * 4 + 3]);
	}

	private void queueSound(int i, int soundId, int repeat, boolean vibrate) {
		startSound(i, soundId, repeat, soundVolume);
	}
    
    private void startSound(int dataIndex, int fileId, int repeat, int volume) {
        // toggleB gates slot 0 sounds and toggleA gates the others.
        if ((dataIndex == 0 && !store.toggleB) || (dataIndex >= 1 && !store.toggleA) || (!store.toggleB && !store.toggleA))
            return;
        
        if (hidden) return;
        
        if (volume <= 0) return;

        try {
            // Every start first stops and closes all players, so only one sound plays at a time.
            stopSound();
            
            int slot = acquirePlayer(fileId);
            
            playerActive[slot] = true;
            // The loop count is mirrored here. playerUpdate counts it down and frees the slot at
            // zero. A value of -1 loops forever and ignores END_OF_MEDIA.
            fadeCounter = repeat;
            
            players[slot].setLoopCount(repeat);
            
            if (volume < 100)
                try {
                    ((VolumeControl)((Controllable)players[slot]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {}
            try {
                players[slot].setMediaTime(0);
            } catch (Exception e) {
            }
            players[slot].start();
            
            // Counts starts since the slot was acquired. The eviction loop closes the lowest count
            // first.
            playerPitches[slot]++;
            
        } catch (Exception e) {
        }
    }

	public final void stopAllPlayers() {
		// With the counter at 0, the STOPPED events that follow fall through and release their
		// slots.
		fadeCounter = 0;
		
		for (int i = 0; i < 6; i++) {
			if (players[i] == null) continue;
			try {
				players[i].stop();
			} catch (Exception e) {}
		}
		releaseAllPlayers();
	}

	public final void stopSound() {
		stopAllPlayers();
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		int i = 0;
		for (i = 0; i < 6; i++)
			if (players[i] == player)
				break;
		if (i == 6)
			i = -1;
		
		if (i != -1) {
			event.equals(PlayerListener.STARTED);
		}
		if (event.equals(PlayerListener.END_OF_MEDIA) 
				|| event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.DEVICE_UNAVAILABLE) 
				|| event.equals(PlayerListener.CLOSED)
			){
			if (i != -1 && playerActive[i]) {
				if (event.equals(PlayerListener.END_OF_MEDIA) && fadeCounter == -1) {
					return;
				}

				if (--fadeCounter > 0) {
					return;
				}

				playerActive[i] = false;
				releasePlayer(playerIds[i]);
			}
		}
	}

	/**
	 * Slot id 0 means free. A known fileId reuses its slot. With all six slots taken, s stays -1
	 * and the array access below throws.
	 */
	private int acquirePlayer(int fileId) throws IOException {
		int s = -1;
		for (int i = 0; i < 6; i++) {
			if (playerIds[i] == fileId) {
				s = i;
				break;
			}
		}
		
        if (s == -1) {
            for (s = 0; s < 6; s++)
                if (playerIds[s] == 0) break;
            
            if (s == 6) s = -1;
        }
		
		if (players[s] == null) {
			InputStream i = playerStreams[s];
			if (i == null) {
				byte[] j = GameMidlet.loadObjectBytes(fileId);
				int q;
				if (j != null) {
					q = GameMidlet.getResourceFlags() - 3;
				} else {
					q = 0;
					while (q < fileExtensions.length) {
						j = GameMidlet.readResource(GameMidlet.buildResourcePath(fileId, fileExtensions[q]));
						if (j != null)
							break;
						q++;
					}
				}

				if (j == null)
					throw new IOException();
				
				int k = j.length;
				i = new ByteArrayInputStream(j);
				playerFormats[s] = q;
				loadedBytes += k;
			}
			// Rewinds the cached stream, so a closed player is rebuilt from bytes already in
			// memory without reloading them.
			i.reset();
			try {
				// Format 6 is a tone sequence. The player must be realized before getControl can
				// return the ToneControl that takes the bytes.
				if (playerFormats[s] == 6) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int toRead;
					while ((toRead = i.read()) != -1) {
						buffer.write(toRead);
					}
					
					players[s] = Manager.createPlayer("device://tone");
					players[s].realize();
					ToneControl c = ((ToneControl)((Controllable)players[s]).getControl("ToneControl"));
					c.setSequence(buffer.toByteArray());
				} else {
					players[s] = Manager.createPlayer(i, mimeTypes[playerFormats[s]]);
				}
			} catch (MediaException e) {
				throw new IOException(e.toString());
			}
			
			playerStreams[s] = i;
			
			players[s].addPlayerListener(this);
		}
		
		playerIds[s] = (short)fileId;
		playerPitches[s] = 0;
		
		boolean prefetched = (players[s].getState() == Player.PREFETCHED) || (players[s].getState() == Player.STARTED);
		
		if (!prefetched) {
			// close the least used players until there is room for another prefetched one
			while ((prefetchedCount >= 1) || (loadedBytes > 1024 * 256)) {
				{
					int d = Integer.MAX_VALUE;
					int g = -1;
					for (int j = 0; j < 6; j++) {
						if ((s != j) && (players[j] != null) && 
								(((players[j].getState() == Player.PREFETCHED) 
										|| (players[j].getState() == Player.STARTED)) || loadedBytes > 1024 * 256) && 
										(playerPitches[j] < d)) {
							g = j;
							d = playerPitches[j];
						}
					}
					if (g == -1)
						break;
					
					Player player = players[g];
					
					if (player != null) {
						boolean prefetched2 = (player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED);
						player.close();
						
						// prefetchedCount drops only when close actually left the prefetched
						// states.
						if (player.getState() == Player.CLOSED) {
							if (prefetched2 && !((player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED))) {
								prefetchedCount--;
							}
							players[g] = null;
							playerPitches[g] = 0;
						}
					}
				}
			}

			try {
				players[s].prefetch();
				prefetchedCount++;
			} catch (Exception exception) {
			}
		}

		// Loading time is kept out of the next frame's deltaMs.
		resetTimer();
		return s;
	}

	/**
	 * Closing keeps playerIds and playerStreams, so the slot can be refilled without reloading.
	 */
	private void releasePlayer(int id) {
		int s = -1;
		for (int i = 0; i < 6; i++) {
			if (playerIds[i] == id) {
				s = i;
				break;
			}
		}
		if (s == -1)
			return;
		
		try {
			Player player = players[s];
			if (player == null) {
				return;
			}
			boolean pref = (player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED);
			player.close();

			if (player.getState() != Player.CLOSED) {
				return;
			}
			
			if (pref && !((player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED))) {
				prefetchedCount--;
			}
			players[s] = null;
			playerPitches[s] = 0;
		} catch (Exception exception) {
		}
	}
	
	public final void releaseAllPlayers() {
		for (int i = 0; i < playerIds.length; i++) {
			if (playerIds[i] == 0)
				continue;
			
			releasePlayer(playerIds[i]);
		}
	}

	public final void startThread() {
		if (GameMidlet.gameThread == null) {
			GameMidlet.gameThread = new Thread(this);
			GameMidlet.gameThread.setPriority(Thread.MIN_PRIORITY);
			GameMidlet.gameThread.start();
		}
	}

	public static void stopThread() {
		GameMidlet.gameThread = null;
	}
    
    /**
     * The thread in GameMidlet.gameThread runs the frame loop. Any other thread is a task that
     * runs loadStage once.
     */
    public final void run() {
        long currentTimeMillis;

        if (Thread.currentThread() == GameMidlet.gameThread) {
            lastPlayTime = System.currentTimeMillis();
            
            while (true) {
                if (GameMidlet.gameThread == null) {
                    return;
                }
                
                currentTimeMillis = System.currentTimeMillis();
                
                long deltaMs = (int) ((currentTimeMillis) - lastPlayTime);
                
                lastPlayTime = currentTimeMillis;

                elapsedMs += deltaMs;

                // A pending state is applied only once no task thread is alive. A queued task
                // thread is started only after that.
                if (!isTaskAlive()) {
                    if (firing) {
                        hoverSlot = commandFlags;
                        commandFlags = hitTimer;
                        hitTimer = 0;
                        firing = false;
                        handleFlags(hoverSlot, commandFlags);
                        if (startPending) {
                            startPending = false;
                            gameThread.start();
                        }
                    }
                }
                
                // Keys marked in clearFlags are dropped after the frame that saw them.
                frameFlags &= clearFlags ^ -1L;
                clearFlags = 0;

                if (menuVisible && processInput()) {
                    menuVisible = false;
                    continue;
                }

                // Frames with a negative delta or one of 500 ms or more skip input and update but
                // still paint.
                if ((deltaMs >= 0) && (deltaMs < 500)) {
                    try {
                        long heldFlags = frameFlags;
                        long newPresses = pressedFlags;
                        pressedFlags = 0;

                        if (handleKeyFlags(newPresses)) {
                            continue;
                        }
                        if (!hidden) {
                            stepFrames(deltaMs, commandFlags, heldFlags, newPresses);
                        }
                    } catch (Exception exception) {
                        continue;
                    }
                }

                if (!hidden) {
                    flushScreen();
                }
                sleep(5);
            }
        } else {
            menuVisible = false;

            try {
                loadStage(pendingCommand);
            } catch (IOException ioe) {
            }

            // A stopped task returns without restarting. Otherwise it switches to state
            // 0x20000000.
            if (quitRequested) {
                quitRequested = false;
                return;
            }

            nextDelay = 100;
            gameThread = null;
            restart();
        }
    }
    
	private boolean handleKeyFlags(long flags2) {
		if ((flags2 & 16384) != 0L && this.soundOn) {
			return activateSlot(0);
        }
        if ((flags2 & 0x8000L) != 0L && this.soundOn) {
            return activateSlot(1);
        }
        return false;
    }

	private static void sleep(long l) {
		try {
			Thread.sleep(l);
		} catch (Exception exception) {
		}
	}

	/**
	 * Paints at once only when called from outside the frame loop thread.
	 */
	private void setDelay(int delay) {
		nextDelay = delay;
		if (Thread.currentThread() != GameMidlet.gameThread) {
			flushScreen();
		}
	}
	
	private void resetTimer() {
		lastPlayTime = System.currentTimeMillis();
	}
    
    /**
     * A change in the low 16 bits resets the command queue. A still-pending state is committed
     * first, and leaving a 0x10000000 state stops its task. The new state is applied later by the
     * frame loop.
     */
    public final void setState(int state) {
        if ((commandFlags & 65535) != (state & 65535)) {
            resetState();
        }

        if (firing) {
            hoverSlot = hitTimer;
            commandFlags = hitTimer;
        }
        
        if ((commandFlags & 0xf0000000) == 268435456) {
            stopTask();
        }
        
        hitTimer = state;
        firing = true;
        
        resetRunFlag();
    }

	private void setStateMasked(int state) {
		if (firing) {
			hoverSlot = hitTimer;
			commandFlags = hitTimer;
		}
		// Replaces only the low 12 bits.
		setState(commandFlags & ~0xfff | state);
	}
	
	private final void setStateWithFlag(int state) {
		if (firing) {
			hoverSlot = hitTimer;
			commandFlags = hitTimer;
		} else {
			hoverSlot = commandFlags;
		}
		// Keeps the low 28 bits and sets the top nibble from state.
		setState(commandFlags & 0xfffffff | state);
	}

	private void restart() {
		clearInputFlags();
		setStateWithFlag(536870912);
	}

	/**
	 * A key code at index i maps to 1 << i. keyCodes2 may hold at most 26 entries.
	 */
	private int getBitMask(int keyCode) {
		int retval = 0;
		int[] keyCodes = keyCodes2;
		int[] bitMasks2 = bitMasks;
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			if (keyCode == keyCodes[i]) {
				retval |= bitMasks2[i];
			}
		}
		return retval;
	}
	
	private void clearInputFlags() {
		clearFlags = 0;
		pressedFlags = 0;
		frameFlags = 0;
	}

	private void destroy() {
		running = false;
		setSoundEnabled(false);
		store.destroyApp(true);
	}
	
	public final void showNotify() {
		hidden = false;
	}

	public final void hideNotify() {
		if (hidden)
			return;
		
		hidden = true;
		stopSound();
		// Makes the frame loop call processInput when it resumes.
		menuVisible = true;
	}

	/**
	 * The thread is created but not started here. The frame loop starts it once the previous task
	 * has ended.
	 */
	private void startTask(int command) {
		synchronized (lock) {
			if (quitRequested) {
				return;
			}

            pendingCommand = command;
            nextDelay = 0;
            setStateWithFlag(268435456);
            gameThread = new Thread(this);
            gameThread.setPriority(5);
            startPending = true;
		}
	}

	/**
	 * Asks a running task to quit and cancels any start still pending.
	 */
	private void stopTask() {
		synchronized (lock) {
			if (isTaskAlive()) {
				quitRequested = true;
			}
			startPending = false;
		}
	}
	
	private boolean isTaskAlive() {
		if ((gameThread != null) && (gameThread.isAlive())) {
			return true;
		}
		return false;
	}

	private String describeItem(int itemId) {
		return store.getString(itemId);
	}
    
    /**
     * Covers the size bytes that end just before pos, not the bytes starting at pos. The table is
     * built once, on first use, from the reflected polynomial 0xEDB88320.
     */
    private static int crc32(byte[] buff, int pos, int size) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int j = 0; j < 8; j++) {
                    if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
                    else c >>>= 1;
                }
                crcTable[i] = c;
            }
        }
        
        int crc = 0xFFFFFFFF;
        for (int p = pos - size; p < pos; p++)
            crc = crcTable[(crc ^ buff[p]) & 0xFF] ^ (crc >>> 8);
        return ~crc;
    }
    
    /**
     * Writes big-endian and returns the position after the fourth byte.
     */
    private static int putInt(byte[] buff, int pos, int val) {
        buff[pos++] = (byte)(val >> 24);
        buff[pos++] = (byte)(val >> 16);
        buff[pos++] = (byte)(val >> 8);
        buff[pos++] = (byte)val;
        return pos;
    }

	public final int getHeight() {
		return 300 - 1;
	}

	public final int getWidth() {
		return 240;
	}

	public final void setFullScreenMode(boolean value) {
		super.setFullScreenMode(value);
	}

	private void flushScreen() {
		try {
            paintScreen(backBuffer, commandFlags);
			flushGraphics();
		} catch (Exception e) {
			// Fetches the off-screen Graphics again after a failed paint.
			backBuffer = getGraphics();
		}
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	private void setView(int i, int y, int width, int height) {
		viewX = width;
		viewY = height;
	}
    
    private void vibrate2(long time) {
        try {
            if (!store.flagTwo) return;
            Display.getDisplay(store).vibrate((int)time);
        } catch (Exception e) {
        }
    }

    // Builds a paletted PNG in memory, wrapping the pixel rows in stored (uncompressed) deflate blocks
    public static Image createPngImage(int width, int height, int bpp, byte[] rawRgbData,
            int rawRgbDataLength, byte[] palette, int transparentColor, int anotherOption) {
        // Bytes per packed row, rounded up to whole bytes. For example, width 10 at 4 bits gives
        // (40 + 7) >> 3 = 5 bytes.
        int lineLen = (width * bpp + 7) >> 3;
        int rawSize;
        if ((anotherOption & 1) != 0) rawSize = rawRgbDataLength;
        else rawSize = (lineLen + 1) * height;
        int deflatedFullChunkSize = 64000;
        // Each stored deflate block holds a whole number of rows, each row one filter byte plus
        // lineLen, so no row is split and the block length fits 16 bits. A 5-byte row gives 64000
        // / 6 * 6 = 63996. A row of 64000 bytes or more makes this 0 and the divisions below
        // throw.
        int deflatedChunkSize = (deflatedFullChunkSize / (lineLen + 1)) * (lineLen + 1);
        
        int outPos;
        // 33 covers the signature and the IHDR chunk. Then come PLTE, tRNS, and IDAT with 18 bytes
        // of length, type, zlib header, Adler-32 and CRC plus 5 header bytes per stored block. The
        // last 12 bytes end the file.
        byte[] out = new byte[33 + (8 + palette.length + 4) + (8 + palette.length / 3 + 4) + (18 + rawSize + 5 * ((rawSize + deflatedChunkSize - 1) / deflatedChunkSize)) + (8 + 4)];
        System.arraycopy(pngImageData, 0, out, 0, 29);
        
        // Only the low 16 bits of width and height are written into the template's IHDR, so sizes
        // must stay below 65536.
        out[18] = (byte)(width >> 8);
        out[19] = (byte)width;
        out[22] = (byte)(height >> 8);
        out[23] = (byte)height;
        out[24] = (byte)bpp;

        outPos = 29;
        // crc32 takes the end position, so this covers bytes 12 to 28: the IHDR type and its 13
        // data bytes.
        outPos = putInt(out, outPos, crc32(out, 29, 17));
        outPos = putInt(out, outPos, palette.length);
        outPos = putInt(out, outPos, 'P' << 24 | 'L' << 16 | 'T' << 8 | 'E');
        System.arraycopy(palette, 0, out, outPos, palette.length);
        outPos += palette.length;
        outPos = putInt(out, outPos, crc32(out, outPos, palette.length + 4));
        
        outPos = putInt(out, outPos, palette.length / 3);
        outPos = putInt(out, outPos, 't' << 24 | 'R' << 16 | 'N' << 8 | 'S');
        // Option bit 4 gives entry 0 an alpha of 0. Every other palette entry gets
        // transparentColor.
        if ((anotherOption & 4) != 0) out[outPos++] = 0;
        else out[outPos++] = (byte)transparentColor;
        for (int i = 1; i < palette.length / 3; i++)
            out[outPos++] = (byte)transparentColor;
        outPos = putInt(out, outPos, crc32(out, outPos, palette.length / 3 + 4));
        
        // Option bit 1 means rawRgbData is written as the IDAT payload as given, with no row or
        // deflate wrapping.
        if ((anotherOption & 1) != 0) {
            outPos = putInt(out, outPos, rawRgbDataLength);
            outPos = putInt(out, outPos, 0x49444154);
            System.arraycopy(rawRgbData, 0, out, outPos, rawRgbDataLength);
            outPos += rawRgbDataLength;
            outPos = putInt(out, outPos, crc32(out, outPos, 4 + 4 + rawSize));
        } else {
            outPos = putInt(out, outPos, 2 + rawSize + 5 * ((rawSize + deflatedChunkSize - 1) / deflatedChunkSize) + 4);
            outPos = putInt(out, outPos, 'I' << 24 | 'D' << 16 | 'A' << 8 | 'T');
            // The zlib header is 0x78 0xDA. The pair is a multiple of 31, as the zlib header check
            // requires.
            out[outPos++] = (byte)0x78;
            out[outPos++] = (byte)0xDA;
            for (int deflatedINdex = 0; deflatedINdex < rawSize; deflatedINdex += deflatedChunkSize) {
                int bs = rawSize - deflatedINdex;
                if (bs > deflatedChunkSize) bs = deflatedChunkSize;
                // Stored block header: BFINAL is set only on the last block. LEN and its one's
                // complement NLEN follow, little-endian.
                out[outPos++] = (byte)(deflatedINdex + bs == rawSize ? 1 : 0);
                out[outPos++] = (byte)bs;
                out[outPos++] = (byte)(bs >> 8);
                out[outPos++] = (byte)~bs;
                out[outPos++] = (byte)(~bs >> 8);
                // Source rows are packed with no filter bytes, so rawRgbData needs at least
                // lineLen * height bytes. Each output row gets filter type 0 first.
                for (int j = deflatedINdex / (lineLen + 1); j < (deflatedINdex + bs) / (lineLen + 1); j++) {
                    out[outPos++] = (byte)0;
                    System.arraycopy(rawRgbData, j * lineLen, out, outPos, lineLen);
                    outPos += lineLen;
                }
            }

            // Adler-32 over the stored data, skipping the 5-byte block headers
            int p = outPos;
            // The span starts after the first block header. The loop skips each later 5-byte
            // header after deflatedChunkSize data bytes.
            int rawSizeWithHeaders = rawSize + 5 * ((rawSize - 1) / deflatedChunkSize);
            int s1 = 1, s2 = 0;
            for (int i = outPos - rawSizeWithHeaders, j = deflatedChunkSize; i < outPos; i++) {
                s1 = (s1 + (out[i] & 0xFF)) % 65521;
                s2 = (s2 + s1) % 65521;
                if (--j == 0) {
                    i += 5;
                    j = deflatedChunkSize;
                }
            }
            outPos = putInt(out, p, (s2 << 16) + s1);
            // The CRC covers type 4, zlib header 2, rawSize, one 5-byte header per block and Adler
            // 4. That sums to 15 + rawSize + 5 * (blocks - 1).
            outPos = putInt(out, outPos, crc32(out, outPos, 15 + rawSize + 5
                    * ((rawSize - 1) / deflatedChunkSize)));
        }

        // The 12 template bytes after the 29-byte header close the file.
        System.arraycopy(pngImageData, 29, out, outPos, 8 + 4);
        Image image = Image.createImage(out, 0, out.length);
        return image;
    }
	
}
