import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Nearly all state is static, so it is shared by every instance of this screen.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public static int selectedIndex;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean gameOver3;
    public static int frameCounter;
    public static int countdown;
    public static Image backgroundImage2;
    public static Image background;
    public static Image logoImage;
    public static Image overlayImage;
    public static String[] helpTexts;
    public long lastTime;
    public static byte[][] frameData;
    public static int[][] frameTable;
    public static byte[] rawData;
    public static int angle2;
    public static int pageCount;
    /**
     * Groups of 7 ints starting at 0, 7, 14 and 21. Offset +0 holds flags (1 visible, 2 mirrored,
     * 128/256/512 clip band), +1 the sprite id, +2 animation<<16|frame, +4 x<<16|y with y measured
     * from 117, +5 the drawSprite anchor and +6 the animation timer.
     */
    public static int[] carStates;
    public static byte[][] levelValues;
    public static int[] attributes;
    public static int[] levelBonuses;
    public static int[] balanceLimits;
    public static byte[] commandTypes;
    public static int currentLevel2;
    public static int commandIndex;
    public static int commandPos;
    public static int scrollX;
    public static int maxSampleRate;
    public static int maxSpeed;
    public static int bufferSize;
    public static int barOffset;
    public static int startStage;
    public static int delayTimer;
    public static int level;
    public static int bonusCount;
    public static int balance;
    public static int elapsedMillis;
    public static int delay;
    public static int loopCount;
    public static int enemyCount;
    public static int currentState;
    public static int collectedMask;
    public static int health;
    public static boolean soundReady;
    public static int[] noteBuffer;
    public static int attempts;
    public static int bestScore2;
    public static Font labelFont;
    public static int currentScore;
    public static String statusText;
    public static byte resultFlags;
    public static final int[] debugFlags;
    public static int[] frameBase;
    public static boolean autoSteer;
    public static boolean exitRequested;
    public static boolean continueAllowed;
    public static boolean canAdvance;
    public static int aimAngle;
    private Player[] players;

    private static void configureLevel()
    {
        int flags = levelBonuses[currentLevel2] & 0x3f9c0;
        int index = -1;
        // Record 1 defaults. 589824 = 9<<16, animation 9 frame 0. Likewise 458752 = 7<<16 and
        // 524288 = 8<<16.
        carStates[12] = 36;
        carStates[13] = 0;
        carStates[10] = -988965470;
        carStates[9] = 589824;
        // Only a single bit of the mask matches a case, with 64, 128 and 256 sharing one. Any
        // other combination falls to default and hides record 1.
        switch (flags)
        {
            case 16384:
                carStates[8] = 1;
                carStates[9] = 458752;
                // index becomes the first balanceLimits entry that reaches currentLevel2.
                for (index = 0; index < 32; ++index)
                {
                    if (balanceLimits[index] >= currentLevel2)
                        break;
                }
                break;
            case 32768:
                carStates[8] = 2;
                carStates[9] = 458752;
                for (index = 0; index < 32; ++index)
                {
                    if (balanceLimits[index] >= currentLevel2)
                        break;
                }
                break;
            case 65536:
                carStates[8] = 3;
                for (index = 0; index < 32; ++index)
                {
                    if (balanceLimits[index] >= currentLevel2)
                        break;
                }
                break;
            case 131072:
                carStates[8] = 4;
                for (index = 0; index < 32; ++index)
                {
                    if (balanceLimits[index] >= currentLevel2)
                        break;
                }
                break;
            case 4096:
                carStates[8] = 5;
                break;
            case 2048:
                carStates[9] = 524288;
                carStates[12] = 33;
                carStates[10] = -2147447902;
                carStates[8] = 6;
                break;
            case 128:
            case 256:
            case 64:
                // bonusCount sets the spacing of the extra sprite-7 copies in paintScene. Bit 1024
                // roughly doubles both values.
                bonusCount = 25;
                balance = 6862;
                carStates[8] = 7;
                if ((levelBonuses[currentLevel2] & 512) == 0)
                    carStates[9] = 458752;
                if ((levelBonuses[currentLevel2] & 1024) != 0)
                {
                    bonusCount = 50;
                    balance = 13725;
                    break;
                }
                break;
            case 8192:
                carStates[8] = 8;
                break;
            default:
                carStates[7] = 0;
                index = -2;
                break;
        }
        // index -1 (no lookup) always shows record 1 and -2 always hides it. A looked-up index
        // shows it only if that bit of collectedMask is set.
        if (index != -1 && (index <= -1 || (collectedMask & 1 << index) == 0))
            carStates[7] = 0;
        else
            carStates[7] = 1;
        adjustSlot(carStates, 11, carStates, 10);
        // Record 2 (14..20) is used only when bits 0 and 1 are clear and currentLevel2 is not 255.
        int bonuses = levelBonuses[currentLevel2] & 3;
        if (bonuses == 0 && currentLevel2 != 255)
        {
            carStates[15] = 9;
            carStates[19] = 33;
            carStates[20] = 0;
            carStates[14] = 1;
            carStates[17] = -2147419196;
            carStates[16] = 589824;
            adjustSlot(carStates, 18, carStates, 17);
        }
        else
            carStates[14] = 0;
        // Record 3 (21..27) appears only on level commandPos while canAdvance holds and
        // commandIndex is not 207.
        if (currentLevel2 == commandPos && canAdvance && commandIndex != 207)
        {
            carStates[21] = 1;
            // Flag bit 2 mirrors the sprite. Types 0 and 2 are mirrored, 1 and 3 are not.
            switch (commandTypes[commandIndex] & 3)
            {
                case 1:
                    carStates[21] &= -3;
                    carStates[24] = -481494076;
                    break;
                case 2:
                    carStates[21] |= 2;
                    carStates[24] = 678136738;
                    break;
                case 3:
                    carStates[21] &= -3;
                    carStates[24] = -481522782;
                    break;
                default:
                    carStates[21] |= 2;
                    carStates[24] = 678165444;
                    break;
            }
            delay = 14;
            carStates[22] = 14;
            carStates[26] = 33;
            carStates[27] = 0;
            // 655360 = 10<<16, animation 10 frame 0.
            carStates[23] = 655360;
            adjustSlot(carStates, 25, carStates, 24);
        }
        else
            carStates[21] = 0;
    }

    // 슬롯의 애니메이션 프레임을 진행, 프레임이 넘어가면 true
    private static boolean stepAnimation(int slot, int interval, long elapsed) {
        // The high 16 bits pick the animation and the low 16 bits the frame. The frame wraps to 0
        // at the end of levelValues[anim].
        int anim = carStates[slot + 2] >> 16 & 0xffff;
        int frame = carStates[slot + 2] & 0xffff;
        // Time past the interval is dropped, so one long step advances at most one frame.
        carStates[slot + 6] += elapsed;
        boolean advanced = false;
        if (carStates[slot + 6] > interval) {
            advanced = true;
            carStates[slot + 6] = 0;
            frame++;
            if (frame >= levelValues[anim].length) {
                frame = 0;
            }
        }
        carStates[slot + 2] = anim << 16 | frame;
        return advanced;
    }

    private static void updateTimers(long elapsed) {
        // Timers jump to a negative start instead of subtracting, so overshoot is lost.
        // maxSampleRate spends 2500 ms below zero, then 1800 ms above.
        maxSampleRate += elapsed;
        if (maxSampleRate > 1800) {
            maxSampleRate = -2500;
        }
        // One step per call, not per millisecond. It falls while maxSampleRate is positive, rises
        // while negative, and stays within 0..attributes.length.
        barOffset += maxSampleRate > 0 ? -1 : 1;
        if (barOffset > attributes.length) {
            barOffset = attributes.length;
        }
        if (barOffset < 0) {
            barOffset = 0;
        }
        scrollX += elapsed;
        if (scrollX > 2300) {
            scrollX = -2300;
        }
        startStage += elapsed;
        if (startStage > 2100) {
            startStage = -2100;
        }
        // With bit 0x800, record 1 swaps between animation 8 (startStage ≥ 0) and 7 every 2100 ms,
        // with its frame held at 0.
        if ((levelBonuses[currentLevel2] & 0x800) != 0) {
            if (startStage >= 0) {
                carStates[9] = 524288;
                return;
            }
            carStates[9] = 458752;
        }
    }

    /**
     * State 0 is play and state 1 waits on message 352 before results. State 2 is a scripted
     * sequence stepped by enemyCount, with loopCount as its timer or counter.
     */
    private void updateGame(long elapsed, int state, long pressed, long held) {
        currentState = state;
        stateSwitch: switch (state) {
            case 0:
                if (exitRequested) {
                    enterPhase(2);
                    return;
                }
                if (soundReady) {
                    if (!waitForMessage(elapsed, 351, 1000, 5000, pressed != 0L)) {
                        return;
                    }
                    soundReady = false;
                    if (attempts == -1) {
                        attempts = 2;
                    }
                }
                // delayTimer counts calls, not ms. At 0 the setup runs once and the timer is
                // parked at -1.
                if (delayTimer > 0) {
                    delayTimer--;
                    return;
                }
                if (delayTimer == 0) {
                    if ((carStates[0] & 0x100) != 0) {
                        carStates[3] = 327696384;
                    } else {
                        carStates[3] = 327726037;
                        carStates[17] = -2147419196;
                    }
                    delayTimer = -1;
                    // With no attempts left play ends; otherwise one attempt is used up.
                    if (attempts == 0) {
                        enterPhase(1);
                        delayTimer = -1;
                        return;
                    }
                    attempts--;
                }
                // The clock runs only after the countdown.
                elapsedMillis += elapsed;
                updatePlay(elapsed, state, pressed, held);
                updateTimers(elapsed);
                return;
            case 1:
                // Dismissal needs some key held and neither 16384 nor 0x8000 among them.
                if (waitForMessage(elapsed, 352, 1000, 5000, held != 0L && (held & 16384) == 0L && (held & 0x8000L) == 0L)) {
                    if (continueAllowed) {
                        // One above the best makes showResult take the new-best branch.
                        health = bestScore2 + 1;
                    }
                    showResult();
                }
                break;
            case 2:
                switch (enemyCount) {
                    case 0:
                        // Phases 0 and 3 drive updatePlay with fixed input masks instead of keys.
                        updatePlay(elapsed, state, 131136L, 131136L);
                        if (currentLevel2 == 255) {
                            enemyCount = 1;
                            loopCount = 0;
                            return;
                        }
                        break stateSwitch;
                    case 1:
                        loopCount += elapsed;
                        if (carStates[3] >> 16 < 7819) {
                            updatePlay(elapsed, state, 131136L, 131136L);
                        } else {
                            carStates[2] = 262144;
                        }
                        // loopCount is in ms and >>4 divides by 16, so this phase ends at 1872 ms
                        // (117 << 4). paintScene grows the black bars from the same value.
                        if (loopCount >> 4 >= 117 && loopCount >> 4 >= 50) {
                            carStates[2] = 262144;
                            loopCount = 0;
                            enemyCount = 2;
                            resetParticles();
                            return;
                        }
                        break stateSwitch;
                    case 2:
                        // 파티클 이동, 화면 밖으로 나가면 다시 생성
                        for (int p = 0; p < 56; p += 8) {
                            // Per particle, 0 is the sprite kind 1..7, 2/3 acceleration, 4/5
                            // velocity and 6/7 position, all 16.16 offsets from (120,183).
                            // Position moves before velocity is updated.
                            noteBuffer[p + 6] += noteBuffer[p + 4];
                            noteBuffer[p + 7] += noteBuffer[p + 5];
                            noteBuffer[p + 4] += noteBuffer[p + 2];
                            noteBuffer[p + 5] += noteBuffer[p + 3];
                            // A particle respawns when it leaves x 0..240 or falls more than 19 px
                            // below y 183. This respawn must match resetParticles.
                            if (120 + (noteBuffer[p + 6] >> 16) < 0 || 120 + (noteBuffer[p + 6] >> 16) > 240
                                    || 183 + (noteBuffer[p + 7] >> 16) > 202) {
                                noteBuffer[p + 6] = 0;
                                noteBuffer[p + 7] = 0;
                                // At 90..269 degrees cos is zero or negative, so launches go up or
                                // sideways. sin spreads them left and right.
                                int angle = GameMain.random(180) + 90;
                                noteBuffer[p + 4] = sinDeg(angle) * 148 + sinDeg(angle) * GameMain.random(128);
                                // Vertical speed has twice the base and random range of horizontal
                                // speed, so bursts rise more than they spread.
                                noteBuffer[p + 5] = cosDeg(angle) * 148 * 2 + cosDeg(angle) * GameMain.random(256);
                                noteBuffer[p + 2] = 0;
                                // 32768 is 0.5 in 16.16, a constant downward pull on every update.
                                noteBuffer[p + 3] = 32768;
                                noteBuffer[p + 0] = 1 + GameMain.random(7);
                            }
                        }
                        loopCount += elapsed;
                        if (loopCount > 10000) {
                            loopCount = 0;
                            enemyCount = 3;
                            return;
                        }
                        break stateSwitch;
                    case 3:
                        updatePlay(elapsed, state, 1048608L, 1048608L);
                        // Counts calls with level in 1251..1777 (1777·180>>8 = 1249). The fourth
                        // such call ends the phase.
                        if (level * 180 >> 8 < 1250 && level > 1250) {
                            loopCount++;
                        }
                        if (loopCount > 3) {
                            loopCount = 0;
                            enemyCount = 4;
                            // Bars restart from attributes.length and step back in, one per call,
                            // for about 800 ms.
                            maxSampleRate = 0;
                            barOffset = attributes.length;
                            return;
                        }
                        break stateSwitch;
                    case 4:
                        loopCount += elapsed;
                        // Checked before updateTimers adds elapsed, so the phase ends when the
                        // next step would reach 800.
                        if (maxSampleRate + elapsed >= 800) {
                            loopCount = 0;
                            // 720896 = 11<<16, animation 11 frame 0.
                            carStates[2] = 720896;
                            carStates[6] = 0;
                            enemyCount = 5;
                            return;
                        }
                        updateTimers(elapsed);
                        return;
                    case 5:
                        // At 100 ms per frame, the phase ends on the 11th frame advance.
                        loopCount += stepAnimation(0, 100, elapsed) ? 1 : 0;
                        if (loopCount > 10) {
                            loopCount = 0;
                            enemyCount = 6;
                            // 0x80 clips record 0 to y below 181 for the next phase.
                            carStates[0] |= 0x80;
                            return;
                        }
                        break stateSwitch;
                    case 6:
                        carStates[3] += 1250;
                        adjustSlot(carStates, 4, carStates, 3);
                        loopCount += elapsed;
                        if ((carStates[3] & 0xffff) > 48537) {
                            loopCount = 0;
                            enemyCount = 7;
                            return;
                        }
                        break stateSwitch;
                    case 7:
                        loopCount += elapsed;
                        if (loopCount > 500) {
                            attempts = -2;
                            loopCount = 0;
                            showResult();
                            break;
                        }
                        break stateSwitch;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    private void showResult() {
        autoSteer = false;
        continueAllowed = false;
        exitRequested = false;
        resultFlags = 0;
        String title;
        // Strictly greater: equal health keeps the old best and text 360.
        if (health > bestScore2) {
            title = getText(361);
            resultFlags |= 1;
            bestScore2 = health;
        } else {
            title = getText(360);
        }
        currentScore = health;
        int remaining = 0;
        // Counts clear bits across all 32 of collectedMask.
        for (int bit = 0; bit < 32; bit++) {
            if ((collectedMask & 1 << bit) == 0) {
                remaining++;
            }
        }
        statusText = new StringBuffer().append(getText(314)).append("\n").append(title).append(" ").append(bestScore2).append("\n")
                .append(getText(354)).append(" ").append(remaining).toString();
        setScreen(1073741828);
    }

    private void paintScene(Graphics g, int cmd) {
        int theme = levelBonuses[currentLevel2];
        // The screen is 240×299. The play area is y 117..238 (121 px).
        g.setClip(0, 0, 240, 299);
        g.setColor(-16777216);
        g.fillRect(0, 0, 240, 299);
        drawSprite(g, 15, 0, 120, 117, 33, false);
        g.setColor(-16777216);
        g.fillRect(0, 238, 240, 61);
        drawSprite(g, 16, 0, 120, 249, 17, false);
        drawSprite(g, 17, 0, 4, 241, 20, false);
        g.setClip(0, 117, 240, 121);
        paintHud(g, 117);
        g.setClip(0, 0, 240, 299);

        if ((theme & 0xc) != 0 || enemyCount >= 4) {
            g.setColor((theme & 8) != 0 ? -14062180 : -16777216);
            int shift = (theme & 0x10) == 0 ? 0 : barOffset;
            for (int bar = 0; bar < attributes.length; bar++) {
                // An attribute of 256 gives 106 px. Height 11 − 2·(bar+shift) draws only while
                // bar+shift ≤ 5, giving heights 11, 9, …, 1, centred in a 15 px row at y 172.
                int width = 106 * attributes[bar] >> 8;
                if (enemyCount >= 4) {
                    shift = barOffset;
                    int halfWidth = width / 2;
                    int height;
                    if ((height = 11 - (bar + shift << 1)) >= 0) {
                        // Half-width bars centre on x 28: (240−w)/2 − 92 = 28 − w/2.
                        g.fillRect((240 - halfWidth >> 1) - 120 + 28, 172 + (15 - height >> 1), halfWidth, height);
                    }
                } else {
                    int height;
                    if ((height = 11 - (bar + shift << 1)) >= 0) {
                        g.fillRect((240 - width >> 1), 172 + (15 - height >> 1), width, height);
                    }
                }
            }
        }

        // draw direction line
        if((levelBonuses[currentLevel2] & 0x20) != 0)
        {
            g.setColor(-13279464);
            // maxSpeed and bufferSize are 16.16 fractions of the area: 65536 reaches x 240 or y
            // 238. The second line, 1 px right, thickens it.
            g.drawLine(120, 117, (maxSpeed * 240) >> 16, 117 + ((bufferSize * 121) >> 16));
            g.drawLine(121, 117, ((maxSpeed * 240) >> 16) + 1, 117 + ((bufferSize * 121) >> 16));
        }

        paintGround(g, 117);

        for(int j2 = 0; j2 < carStates.length; j2+=7)
        {
            if((carStates[j2 + 0] & 1) == 0)
                continue;
            int k2 = (carStates[j2 + 2] >> 16) & 0xFFFF;
            int l2 = carStates[j2 + 2] & 0xFFFF;
            int i3 = (carStates[j2 + 4] >> 16) & 0xFFFF;
            int j3 = (carStates[j2 + 4] & 0xffff) + 117;
            int k3 = carStates[j2 + 1];
            boolean flag = (carStates[j2 + 0] & 2) != 0;
            // Flags 128/256/512 clip to y 0..181, 147..268 and 201..322. 896 covers all three, so
            // the full clip is restored after any of them.
            if((carStates[j2 + 0] & 128) != 0)
                g.setClip(0, 0, 240, 181);
            if((carStates[j2 + 0] & 256) != 0)
                g.setClip(0, 147, 240, 121);
            if((carStates[j2 + 0] & 512) != 0)
                g.setClip(0, 201, 240, 121);
            drawSprite(g, k3, levelValues[k2][l2], i3, j3, carStates[j2 + 5], flag);
            if((carStates[j2 + 0] & 896) != 0)
                g.setClip(0, 0, 240, 299);
            if(k3 == 0)
            {
                if((carStates[0] & 112) != 0)
                {
                    g.setColor(-4474059);
                    g.fillRect(48, 183, 144, 4);
                }
            } else if(k3 == 7)
            {
                if((levelBonuses[currentLevel2] & 1024) == 0)
                    bonusCount = 25;
                else
                    bonusCount = 50;
                if((levelBonuses[currentLevel2] & 128) != 0)
                {
                    int j4;
                    // Copies shift by bonusCount and wrap back 240 px past the right edge.
                    if((j4 = i3 + bonusCount) > 240)
                        j4 -= 240;
                    drawSprite(g, k3, levelValues[k2][l2], j4, j3, carStates[j2 + 5], flag);
                } else
                if((levelBonuses[currentLevel2] & 256) != 0)
                {
                    int k4;
                    if((k4 = i3 + bonusCount) > 240)
                        k4 -= 240;
                    drawSprite(g, k3, levelValues[k2][l2], k4, j3, carStates[j2 + 5], flag);
                    int l4;
                    if((l4 = k4 + bonusCount) > 240)
                        l4 -= 240;
                    drawSprite(g, k3, levelValues[k2][l2], l4, j3, carStates[j2 + 5], flag);
                }
            } else
            if(k3 == 6)
            {
                // Sprite 6 gets extra copies 28 px to each side.
                drawSprite(g, k3, levelValues[k2][l2], i3 - 28, j3, carStates[j2 + 5], flag);
                drawSprite(g, k3, levelValues[k2][l2], i3 + 28, j3, carStates[j2 + 5], flag);
            }
        }

        if(enemyCount <= 0) {

            drawNumber2(g, 25, 123, 84, health, 0);

            g.setColor(-2697514);
            int l1 = 5;

            int kick1 = attempts;

            // attempts -1 (before the first message) shows 2 marks unless cmd is 1.
            if(attempts == -1 && cmd != 1)
            {
                kick1 = 2;
            }
            for(int k2 = 0; k2 < kick1; k2++)
            {
                g.fillRect(l1, 100, 3, 14);
                l1 += 6;
            }

            // mm:ss display. Below 10, a leading zero is drawn 16 px to the left.
            int k1 = elapsedMillis / 60000;
            int l2 = elapsedMillis / 1000 % 60;
            drawNumber2(g, 25, 123, 100, l2, 0);
            drawNumber2(g, 25, 75, 100, k1, 0);

            if(l2 < 10)
                drawNumber2(g, 25, 107, 100, 0, 0);
            if(k1 < 10)
                drawNumber2(g, 25, 59, 100, 0, 0);
            int ii = frameBase[50];
            int ix = GameMain.objectTable[ii + 7];
            int i11 = GameMain.frameOffsets[ix][22];
            int i12 = GameMain.frameOffsets[ix][23];
            // 24 is Graphics.TOP|Graphics.RIGHT, so the image's right edge sits at 91 − i11.
            g.drawImage(GameMain.imageTable[ix][11], 91-i11 , 100 + i12, 24);

        }
        if(enemyCount > 0)
        {
            g.setColor(-16777216);
            if(enemyCount <= 1 && (loopCount >> 4) < 92)
                g.fillRect(0, 0, 240, loopCount >> 4);
            else
                g.fillRect(0, 0, 240, 92);
            if(enemyCount <= 1 && (loopCount >> 4) < 50)
                g.fillRect(0, 299 - (loopCount >> 4), 240, 299);
            else
                g.fillRect(0, 249, 240, 299);
            if(currentLevel2 == 255)
                drawSprite(g, 18, 0, 120, 183, 33, false);
            if(enemyCount == 2)
            {
                for(int i2 = 0; i2 < 56; i2 += 8)
                    if(noteBuffer[i2 + 0] > 4)
                        drawSprite(g, 19, (noteBuffer[i2 + 0] - 4) - 1, 120 + (noteBuffer[i2 + 6] >> 16), 183 + (noteBuffer[i2 + 7] >> 16), 33, false);
                    else
                        drawSprite(g, noteBuffer[i2 + 0], 0, 120 + (noteBuffer[i2 + 6] >> 16), 183 + (noteBuffer[i2 + 7] >> 16), 33, false);
            }
        }
        if(cmd == 1)
            drawSprite(g, 20 + aimAngle, 0, 120, 149, 3, false);
        if(debugFlags[2] != 0)
            drawDialog(g, 26, 0, -9528254, 0);

    }

    private void paintHud(Graphics g, int i) {
        int attrs = levelBonuses[currentLevel2];
        // Bands stack upward from 238: 4+32+15+15+55 = 121 px, ending exactly at 117.
        i += 121;
        i = fillBand(g, i, 4, -7961059);
        i = fillBand(g, i, 32, 0xFF000000);

        if((attrs & 0x80000) != 0)
                drawSprite(g, 10, 0, 210, i, 17, false);
            if((attrs & 0x40000) != 0)
                drawSprite(g, 10, 0, 29, i, 17, false);

        i = fillBand(g, i, 15, -7961059);
        if((attrs & 3) != 0)
        {
            g.setColor(0xff000000);
            g.fillRect(113, i, 14, 15);
            drawSprite(g, 11, 0, 120, i + 15 + 32, 33, false);
            if((attrs & 2) != 0)
            {
                g.fillRect(68, i, 15, 15);
                g.fillRect(156, i, 15, 15);
            }

        }
        i = fillBand(g, i, 15, -4474059);
        if((attrs & 3) != 0)
        {
            g.setColor(0xff000000);
            g.fillRect(113, i + 15 - 5 - 4, 14, 5);
            if((attrs & 2) != 0)
            {
                g.fillRect(68, i + 15 - 5 - 4, 15, 5);
                g.fillRect(156, i + 15 - 5 - 4, 15, 5);
            }
        }

        i = fillBand(g, i, 55, -9528254);

        int cnt = (attrs >> 24) & 0xF;
        // Posts sit cnt·1724/65536 of the width from centre: cnt 1 gives 6 px, cnt 15 gives 94.
        // Bits 24-27 set the inner pair; bits 28-31 are added for the outer pair.
        drawSprite(g, 12, 0, 120 - cnt * 1724 * 240 / 65536, i, 17, false);
        drawSprite(g, 12, 0, 120 + cnt * 1724 * 240 / 65536, i, 17, false);
        int outer = cnt + ((attrs >> 28) & 0xF);
        drawSprite(g, 12, 0, 120 - outer * 1724 * 240 / 65536, i, 17, false);
        drawSprite(g, 12, 0, 120 + outer * 1724 * 240 / 65536, i, 17, false);
    }

    private void paintGround(Graphics g, int i)
    {
        // Tiling starts left by the same offset as the outer posts.
        int xImg = 0 - (((levelBonuses[currentLevel2] >> 28) & 0xF)
                + ((levelBonuses[currentLevel2] >> 24) & 0xF)) * 1724 * 240 / 65536;
        do
        {
            if(xImg >= 240) return;
            drawSprite(g, 13, 0, xImg, i, 20, false);
            int frameIdx = frameBase[26];
            // This tile width must be non-zero or the loop never ends.
            xImg += GameMain.objectTable[frameIdx + 4] & 0xFFFF;
        } while(true);
    }

    // 아래쪽 y에서 위로 height 만큼 칠하고 새 위쪽 y를 반환
    private static int fillBand(Graphics g, int bottom, int height, int color) {
        int top = bottom - height;
        g.setColor(color);
        g.fillRect(0, top, 240, height);
        return top;
    }

    // 각도(도)의 사인값 x1024, 테일러 급수
    private static int sinDeg(int degrees) {
        // Folding into -180..180 caps x near ±3217, so the series converges in these few terms and
        // term*x stays far inside int range.
        for (; degrees > 180; degrees -= 360) {}
        for (; degrees < -180; degrees += 360) {}
        // Degrees become radians in 10-bit fixed point: 143/8 = 17.875, about 1024·π/180, so 90
        // gives 1608, about 1.5708 × 1024.
        int x = degrees * 143 >> 3;
        int sum = 0;
        int term = x;
        int sign = 1;
        for (int n = 1; n < 10; n++) {
            if ((n & 1) == 1) {
                sum += term * sign;
                sign = -sign;
            }
            // Each pass turns x^n/n! into x^(n+1)/(n+1)!, rescaled by >>10. Odd powers are summed
            // with alternating sign: x − x³/6 + x⁵/120 − …, still scaled by 1024.
            term = term * x / (n + 1) >> 10;
        }
        return sum;
    }

    // 각도(도)의 코사인값 x1024, 테일러 급수
    private static int cosDeg(int degrees) {
        for (; degrees > 180; degrees -= 360) {}
        for (; degrees < -180; degrees += 360) {}
        int x = degrees * 143 >> 3;
        int sum = 1024;
        int term = x;
        int sign = 1;
        // Starts from 1 × 1024. The sign flips on odd n before each even power is added, giving
        // 1024 − x²/2 + x⁴/24 − … .
        for (int n = 1; n < 10; n++) {
            if ((n & 1) == 1) {
                sign = -sign;
            } else {
                sum += term * sign;
            }
            term = term * x / (n + 1) >> 10;
        }
        return sum;
    }

    /**
     * Same respawn as in the phase-2 update. It always returns true.
     */
    private static boolean resetParticles() {
        for (int p = 0; p < 56; p += 8) {
            noteBuffer[p + 6] = 0;
            noteBuffer[p + 7] = 0;
            int angle = GameMain.random(180) + 90;
            noteBuffer[p + 4] = sinDeg(angle) * 148 + sinDeg(angle) * GameMain.random(128);
            noteBuffer[p + 5] = cosDeg(angle) * 148 * 2 + cosDeg(angle) * GameMain.random(256);
            noteBuffer[p + 2] = 0;
            noteBuffer[p + 3] = 32768;
            noteBuffer[p + 0] = 1 + GameMain.random(7);
        }
        return true;
    }
}
