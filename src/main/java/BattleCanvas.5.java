/*
 * Runs the in-level logic, menu drawing and save handling of a ball-launching game, with all of it
 * kept in static fields that every method reads and writes directly. Key presses go to handleKeys
 * and key releases to handleFire: armAction starts charging, updateFrame sinks the ball into the
 * ground strip while charging, and finishTurn turns that depth into an upward launch. updateFrame
 * also runs the millisecond countdowns held in levelValues and settles a bonus round when its
 * timer runs out. loadState must read the achievementData bytes and eight ints in the same order
 * that saveState writes them. drawFade, drawHeader and updateParticles paint the screen
 * transitions and the menu backdrop on the shared graphics context.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: rendering, input, game states and level logic.
 */
public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener {

    public static short[][] colorPaletteCache;
    public static boolean $DEBUG_MODE = false;
    public static byte[] spriteBytes = new byte[72603];
    public static Image[] spriteCache = new Image[122];
    public static int currentFrameNumber = 0;
    public static int gameTimeElapsed = 0;

    /** Default font used in the game. */
    public static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** Default font used in the game, in a larger size. */
    public static Font largeFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_LARGE);

    /** Default font used in the game, in smaller size. */
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static int menuOffset = 0;

    /** The screen width. */
    public static int screenWidth = 0x84;
    public static int elapsedTicks;
    public static boolean screenChanged;
    public static int deltaTime;
    public static byte[] continueLevelBytes;
    public static short[] continueLevelShortCache;
    public static boolean inBackground;
    public static DataInputStream resourceInput;

    /** Array of language codes. */
    public static String[] langCodeArray = new String[]{
        "EN", "RU", "DE", "FR", "IT", "ES"
    };

    /** The strings used for various texts in the game. */
    public static String[] texts = new String[142];
    public static int[] sequenceBuffer = new int[20];
    public static boolean[] stateFlags = new boolean[188];
    public static int keysPressed = 0;
    public static boolean imagesLoaded;
    public static Graphics graphics;
    public static boolean objectsAdded = false;
    public static boolean dataLoaded;
    public static ByteArrayOutputStream saveStream;
    public static DataOutputStream saveOutput;
    public static DataInputStream saveInput;
    public static boolean gameStarted;
    public static boolean gameResumed;
    public static boolean gamePaused;
    public static boolean gameRunning;
    public static boolean gamePausedForResume;
    public static int menuMode;
    public static int[] menuStack = new int[5];
    public static int[] menuItems = new int[8];
    public static int menuStackDepth;
    public static int selectedItem;
    public static int menuStyle;
    public static int menuTitle;
    public static int selectionY;
    public static String[] worldNames;
    public static int itemValue;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollSpeed;
    public static boolean pointerPressed;
    public static boolean pointerDragged;
    public static boolean charging;
    public static int chargePower;
    public static int jumpCount;
    public static boolean cheatEnabled;
    public static boolean altIcon;
    public static boolean inTargetZone;
    public static boolean bonusRoundActive;
    public static int pullX;
    public static int pullY;
    public static int groundContact;
    public static int fadeStartTime;
    public static boolean frameUpdated;
    /**
     * Particle arrays hold 20 entries each. initParticles fills them, and updateParticles advances
     * and draws them.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleType;
    public static int activeParticle;
    public static int viewX;
    public static int viewY;
    public static boolean levelReady;
    public static int score;
    public static int pendingBonus;
    /**
     * Starts at 500000 on a new game and is shown in the message when the levelValues[9] countdown
     * ends.
     */
    public static int balance;
    public static int timer;
    public static boolean[] controlFlags;
    /**
     * Slot 17 is shifted right by 8 and added to tilePositions[44] to decide whether the charge
     * offset may still grow.
     */
    public static int[] objectPositions;
    /**
     * One byte per slot. Bit 0x2 marks a slot as locked for rotateSlots and as completed for the
     * bonus checks, and saveState collapses any byte with that bit into exactly 2.
     */
    public static byte[] achievementData;
    public static short[] tilePositions;
    public static boolean changed;
    public static int ballCount;
    /**
     * Records of six ints per ball in 8.8 fixed point. Slots 0 and 1 hold the position, slots 2
     * and 3 hold the velocity that launches and pulls change, and slot 4 must be 0 for the ball to
     * count as inside the target zone.
     */
    public static int[] ballData;
    public static int levelIndex;
    public static int worldCount;
    public static int currentWorld;

    /** Current game state that is displayed on screen. */
    public static int gameState;
    /**
     * Per-level counters. Slots 7, 8, 9 and 15 are countdowns in milliseconds, slot 18 builds up
     * bonus points, and slots 10 to 13 hold a state per bonus slot where 2 counts as completed and
     * 1 triggers resetBonus.
     */
    public static int[] levelValues;
    public static int playerLevelType;
    public static int penaltyCount;
    public static int currentTime;
    public static int menuAnimStart;

    /**
     * Starts a charge. Clearing controlFlags[37] here pairs with finishTurn setting it again, so
     * the flag is false exactly while a charge is held.
     */
    public static final void armAction() {
        charging = true;
        if (gameState != 2) {
            gameState = 2;
        }
        controlFlags[37] = false;
    }

    /**
     * Releases a charged jump.
     */
    public static final void finishTurn() {
        // Without a prior armAction nothing happens, so releasing the key without having pressed
        // it, or entering through the gameState 4 path in handleKeys, cannot launch the ball.
        if (!charging) {
            return;
        }
        // The launch applies only while the ball sits on the ground. Power is clamped to
        // 1500..9000 and stored as a negative vertical velocity. For example, a sink of 20 pixels
        // gives 2*(20<<8)=10240, which clamps to 9000.
        if (groundContact > 0) {
            if (chargePower > 9000) {
                chargePower = 9000;
            }
            if (chargePower < 1500) {
                chargePower = 1500;
            }
            ballData[3] = -chargePower;
        }
        // Only the very first turn starts the 5000 ms countdown in levelValues[15]. When
        // updateFrame sees it reach zero, it clears levelValues[16].
        if (jumpCount == 0) {
            levelValues[15] = 5000;
            if (playerLevelType == 3) {
                showDefaultMessage(texts[102]);
            } else {
                showDefaultMessage(new StringBuffer().append(score).toString());
            }
        }
        jumpCount++;
        charging = false;
        groundContact = 0;
        controlFlags[37] = true;
    }

    /**
     * Shows the remaining time in seconds.
     */
    public static final void showTimer(int paramInt) {
        // The message is queued only when the queue is empty, so calling this every frame does not
        // pile up duplicates. Milliseconds become whole seconds, for example 4999 shows as 4.
        if (isQueueEmpty()) {
            showPositionedMessage(replacePlaceholder(
                    texts[101], "" + (paramInt / 1000), 1), 1000, -1);
        }
    }

    /**
     * Updates the current frame.
     */
    public static final void updateFrame(int inputDeltaTime) {
        if (!frameUpdated) {
            frameUpdated = true;
        }
        // The ball position shifted right by 8 gives whole pixels, measured against the point
        // (196, 91). The zone test takes isqrt of the squared offset, shifts it right by 4 and
        // compares the result with 50. That only counts when ball slot 4 is 0.
        int i = 196 - (ballData[0] >> 8);
        int j = 91 - (ballData[1] >> 8);
        int k;
        if ((k = isqrt(i * i + j * j) >> 4) < 50 &&
                (ballData[4] == 0)) {
            // The pull is zeroed only on entry to the zone, so the stale pull from an earlier
            // visit is not subtracted again below.
            if (!inTargetZone) {
                pullX = 0;
                pullY = 0;
            }
            inTargetZone = true;
        } else {
            inTargetZone = false;
        }
        // Events 15 to 17 are reset every frame. During a bonus round exactly one of them is then
        // unqueued, cycling every 100 time units over a 300 period: currentTime 1250 gives
        // 1250%300=50, 50/100=0, so event 15.
        resetEvent(15);
        resetEvent(16);
        resetEvent(17);
        if (bonusRoundActive) {
            unqueueEvent(15 + currentTime % 300 / 100);
        }
        if (levelValues[8] > 0) {
            levelValues[8] -= inputDeltaTime;
        }
        if (levelValues[15] > 0) {
            levelValues[15] -= inputDeltaTime;
            if (levelValues[15] <= 0) {
                levelValues[16] = 0;
            }
        }
        // The remaining time is shown before it is decremented. When the countdown crosses zero,
        // events 34 to 39 are reset once and the balance is announced.
        if (levelValues[9] > 0) {
            showTimer(levelValues[9]);
            levelValues[9] -= inputDeltaTime;
            if (levelValues[9] <= 0) {
                resetEvent(34);
                resetEvent(35);
                resetEvent(36);
                resetEvent(37);
                resetEvent(38);
                resetEvent(39);
                showDefaultMessage(replacePlaceholder(texts[106],
                        "" + balance, 1));
            }
        }
        if (levelValues[7] > 0) {
            showTimer(levelValues[7]);
            levelValues[7] -= inputDeltaTime;
            // Bonus points build up at 3000 per second while in the zone. A 50 ms frame adds
            // 3000*50/1000=150. Integer division keeps per-frame rounding at the millisecond
            // level.
            if (inTargetZone) {
                levelValues[18] += 3000 * inputDeltaTime / 1000;
            }
        } else {
            // This else branch runs every frame once levelValues[7] is not positive. Clearing
            // bonusRoundActive afterwards makes the payout below happen only once per round.
            if (bonusRoundActive) {
                addBonus(levelValues[18]);
                int i2 = 0;
                String str1 = "\n" +
                        replacePlaceholder(texts[92], new StringBuffer().
                        append(levelValues[18]).toString(), 1);
                levelValues[18] = 0;
                // Counts how many of the four bonus slots 10 to 13 are completed. All four sets
                // levelValues[14] to 1; otherwise the message names the number still missing.
                for (int m = 10; m <= 13; m++) {
                    if (levelValues[m] == 2) {
                        i2++;
                    }
                }
                String str2;
                if (i2 == 4) {
                    str2 = str1 + '\n' + texts[79];
                    levelValues[14] = 1;
                } else {
                    str2 = str1 + '\n' +
                            replacePlaceholder(texts[104], new StringBuffer().
                            append(4 - i2).toString(), 1);
                }
                // Only the first matching slot group in the order 56, 42, 47, 51 gets its own
                // message and has its events unqueued. The group ranges differ: three events for
                // 56 and 42, four for 47 and 51.
                if (((achievementData[56] & 0x2) == 2) &&
                        (levelValues[10] == 2)) {
                    showDefaultMessage(texts[84] + str2);
                    for (int n = 56; n <= 58; n++) {
                        unqueueEvent(n);
                    }
                } else if (((achievementData[42] & 0x2) == 2) &&
                        (levelValues[11] == 2)) {
                    showDefaultMessage(texts[87] + str2);
                    for (int i1 = 42; i1 <= 44; i1++) {
                        unqueueEvent(i1);
                    }
                } else if (((achievementData[47] & 0x2) == 2) &&
                        (levelValues[12] == 2)) {
                    showDefaultMessage(texts[85] + str2);
                    for (int i1 = 47; i1 <= 50; i1++) {
                        unqueueEvent(i1);
                    }
                } else if (((achievementData[51] & 0x2) == 2) &&
                        (levelValues[13] == 2)) {
                    showDefaultMessage(texts[86] + str2);
                    for (int i1 = 51; i1 <= 54; i1++) {
                        unqueueEvent(i1);
                    }
                } else {
                    showDefaultMessage(texts[91] + str2);
                }
                if ((levelValues[10] == 1)
                        || (levelValues[13] == 1)
                        || (levelValues[11] == 1)
                        || (levelValues[12] == 1)) {
                    resetBonus();
                } else {
                    resetEvent(55);
                }
            }
            bonusRoundActive = false;
        }
        // Steers the ball toward the zone point. The previous frame's pull is removed before the
        // new one is added, so only the current pull stays in the velocity. For example,
        // ballData[1]=22296 gives (23296-22296)*10/40=250 added to slot 2.
        if ((inTargetZone) && (bonusRoundActive)) {
            int i1 = (23296 - ballData[1]) * 10 / 40;
            int i3 = (ballData[0] - 50176) * 10 / 40;
            ballData[2] -= pullX;
            ballData[3] -= pullY;
            ballData[2] += i1;
            ballData[3] += i3;
            pullX = i1;
            pullY = i3;
        }
        // While charging, the ball sinks by inputDeltaTime<<2 in fixed point each frame. No
        // sinking happens below 469 pixels, and the offsets stop once tile 44 plus object 17
        // exceeds 305. The early return skips the landing code below.
        if (charging) {
            int i3 = inputDeltaTime << 2;
            if (ballData[1] > 469 << 8) {
                i3 = 0;
            }
            // The ground strip is x over 232 pixels or x between 3 and 23 pixels, with y below 444
            // pixels. Power is twice the depth beneath the rest height of 445 pixels: 10 pixels
            // down gives 2*2560=5120.
            if (((ballData[0] > 59392) ||
                    (((ballData[0] > 768) && (ballData[0] < 5888))))
                    && (ballData[1] > 113664)) {
                ballData[1] += i3;
                ballData[3] = 0;
                ballData[2] = 0;
                chargePower = 2 * (ballData[1] - 113920);
                groundContact = 1;
            }
            if (tilePositions[44] + (objectPositions[17] >> 8) >
                    305) {
                i3 = 0;
            }
            shiftOffset(9, 0, i3);
            shiftOffset(8, 0, i3);
            return;
        }
        // When not charging, the power and the offsets for 8 and 9 are reset every frame, and
        // groundContact is recomputed from scratch.
        chargePower = 0;
        resetOffset(9);
        resetOffset(8);
        groundContact = 0;
        // Landing on the strip while moving down (slot 3 positive) snaps the ball back to 445
        // pixels and stops it. A ball moving up passes through, so a fresh launch is not
        // cancelled.
        if ((((ballData[0] > 59392) ||
                (((ballData[0] > 768) && (ballData[0] < 5888))))) &&
                (ballData[1] > 113920) &&
                (ballData[3] > 0)) {
            ballData[1] = 113920;
            ballData[3] = 0;
            groundContact = 1;
        }
    }

    /**
     * Returns the image index of the icon to show.
     */
    public static final int getKeyCode(int paramInt) {
        // The argument is not used; the result depends only on altIcon.
        if (altIcon) {
            return 88;
        }
        return 87;
    }

    /**
     * Draws image 86 for slot 7.
     */
    public static final void drawHud(int paramInt1, int paramInt2, int paramInt3) {
        // Only slot 7 draws anything; the other arguments are not read.
        if (paramInt1 == 7) {
            drawImage(86, 5, 166, 20, 0);
        }
    }

    public static final void showMenu() {
        resetMenu();
        playSound(9, 140, 1);
    }

    /**
     * Returns the turn state to a grounded, uncharged ball with no cheat and no bonus round.
     * Setting fadeStartTime to -1 makes the next drawFade restart its timing.
     */
    public static final void resetState2() {
        charging = false;
        groundContact = 1;
        chargePower = 0;
        cheatEnabled = false;
        altIcon = false;
        inTargetZone = false;
        bonusRoundActive = false;
        jumpCount = 0;
        fadeStartTime = -1;
        loadStrings(4);
        loadSounds(0);
        loadStrings(2);
        levelValues[18] = 0;
        levelValues[16] = 0;
        controlFlags[27] = false;
        controlFlags[37] = true;
        pullX = 0;
        pullY = 0;
        frameUpdated = false;
    }

    /**
     * Reloads the menu image groups and shows the menu.
     */
    public static final void clearLevel() {
        fadeStartTime = -1;
        loadImageGroup(8);
        loadImageGroup(7);
        loadImageGroup(5);
        loadImageGroup(4);
        loadImageGroup(3);
        loadImageGroup(2);
        loadImageGroup(1);
        loadImageGroup(0);
        showMenu();
    }

    /**
     * Updates and refreshes the view.
     */
    public static final void refreshView() {
        redrawView();
    }

    /**
     * Rotates a range of slots by one place, unless one of them is marked.
     */
    public static final void rotateSlots(int startIndex, int countOfSlots,
                                    int rotationFlag) {
        // If any slot in the range has bit 0x2 set, the whole rotation is refused.
        int temp = 0;
        for (int i = startIndex; i < startIndex + countOfSlots; i++) {
            if ((achievementData[i] & 0x2) == 2) {
                temp++;
            }
        }
        if (temp > 0) {
            return;
        }
        // A flag of 1 moves every byte one place up and wraps the last to the front: [a,b,c,d,e]
        // becomes [e,a,b,c,d]. A flag of -1 does the reverse. Any other value leaves the range
        // unchanged.
        if (rotationFlag == 1) {
            byte saveByte = achievementData[(startIndex + countOfSlots - 1)];
            for (int i = startIndex + countOfSlots - 1; i > startIndex; i--) {
                achievementData[i] = achievementData[(i - 1)];
            }
            achievementData[startIndex] = saveByte;
        } else if (rotationFlag == -1) {
            byte saveByte = achievementData[startIndex];
            for (int i = startIndex; i < startIndex + countOfSlots - 1; i++) {
                achievementData[i] = achievementData[(i + 1)];
            }
            achievementData[(startIndex + countOfSlots - 1)] = saveByte;
        }
    }

    /**
     * Handles key presses during play.
     */
    public static final void handleKeys(int keyCode) {
        // Leaving gameState 4 ends the turn first. finishTurn returns at once unless a charge is
        // held.
        if (gameState == 4) {
            gameState = 2;
            finishTurn();
        }
        // Keys 112 and 114 rotate slots 95 to 99 in opposite directions, subject to the lock bit
        // checked in rotateSlots.
        if (keyMatches(keyCode, 112)) {
            rotateSlots(95, 5, -1);
        }
        if (keyMatches(keyCode, 114)) {
            rotateSlots(95, 5, 1);
        }
        if (keyMatches(keyCode, 116)) {
            armAction();
            // With the cheat on, each press while airborne subtracts 2048 from vertical velocity
            // slot 3, allowing repeated boosts in mid-air.
            if ((cheatEnabled) && (groundContact == 0)) {
                ballData[3] -= 2048;
            }
        }
        if (keyMatches(keyCode, 131092)) {
            applyTilt(0);
        }

        if (keyMatches(keyCode, 131094)) {
            applyTilt(1);
        }
        if (keyMatches(keyCode, 131096)) {
            applyTilt(2);
        }
        if (keyMatches(keyCode, 131098)) {
            applyTilt(3);
        }
    }

    /**
     * Handles key releases during play.
     */
    public static final void handleFire(int keyCode) {
        if (keyMatches(keyCode, 116)) {
            finishTurn();
        }
    }

    /**
     * When level is loaded, this sets up the state variables to default.
     */
    public static final void initDefaults() {
        levelValues[0] = 1;
        levelValues[1] = 1;
        levelValues[2] = 1;
        levelValues[4] = 0;
        levelValues[5] = 0;
        levelValues[6] = 0;
        levelValues[10] = 0;
        levelValues[11] = 0;
        levelValues[12] = 0;
        levelValues[13] = 0;
        levelValues[14] = 0;
        levelValues[3] = 0;
        levelValues[17] = 1;
        jumpCount = 0;
        // The loop uses the ball count from before the reset, so every record used so far goes
        // back to 245 pixels by 445 pixels at rest. Only then is the count set to 1.
        for (int i = 0; i < ballCount; i++) {
            ballData[(i * 6)] = 62720;
            ballData[(i * 6 + 1)] = 113920;
            ballData[(i * 6 + 2)] = 0;
            ballData[(i * 6 + 3)] = 0;
            ballData[(i * 6 + 4)] = 0;
        }
        ballCount = 1;
        levelReady = true;
        charging = false;
        groundContact = 1;
        changed = false;
    }

    /**
     * Resets the game and, unless a new game is started, reads the saved
     * progress.
     */
    public static final void loadState(boolean newGame) {
        // initDefaults runs before the saved values are read, so any field not overwritten by the
        // read keeps its default.
        try {
            resetLevel();
            setFocusIndex(0);
            initDefaults();
            if (!newGame) {
                // The number of bytes read follows achievementData.length, so the array must have
                // the same length as when saveState wrote it. Any exception is caught and ignored,
                // which ends the read where it failed.
                for (int i = 0; i < achievementData.length; i++) {
                    achievementData[i] = saveInput.readByte();
                }
                levelValues[3] = saveInput.readInt();
                levelValues[10] = saveInput.readInt();
                levelValues[11] = saveInput.readInt();
                levelValues[12] = saveInput.readInt();
                levelValues[13] = saveInput.readInt();
                levelValues[16] = saveInput.readInt();
                levelValues[17] = saveInput.readInt();
                levelValues[14] = saveInput.readInt();

                // This repeats the bonus-slot check from updateFrame so the restored state queues
                // the same events as a live round.
                if ((levelValues[10] == 1)
                        || (levelValues[13] == 1)
                        || (levelValues[11] == 1)
                        || (levelValues[12] == 1)) {
                    resetBonus();
                } else {
                    resetEvent(55);
                }
                // Slot 18 chooses the layout: 1 uses layoutRowsA, and 2 uses layoutRowsB and
                // queues event 18. Any other value queues each of events 19 to 24 whose byte is
                // exactly 2.
                if (achievementData[18] == 1) {
                    layoutRowsA();
                } else if (achievementData[18] == 2) {
                    layoutRowsB();
                    queueEvent(18, 0, 4194303);
                } else {
                    for (int i = 19; i < 25; i++) {
                        if (achievementData[i] == 2) {
                            queueEvent(i, 5, 4194303);
                        }
                    }
                }
                // Counts the completed slots 34 to 39 while queueing them. All six completed
                // triggers setupDefaults.
                int temp2 = 0;
                for (int i = 34; i < 40; i++) {
                    if (achievementData[i] == 2) {
                        queueEvent(i, 0, 4194303);
                        temp2++;
                    }
                }
                if (temp2 == 6) {
                    setupDefaults();
                }
            } else {
                score = 0;
                balance = 500000;
                pendingBonus = 0;
                resetLayout();
            }
            // These are set on both paths so a loaded game starts with no active bonus round and
            // with pointer input cleared.
            controlFlags[27] = false;
            inTargetZone = false;
            bonusRoundActive = false;
            levelValues[7] = 0;
            setEdgeFlag(0, 1);
            clearEdgeFlag(0, 2);
            controlFlags[2] = false;
            controlFlags[1] = true;
            pointerPressed = false;
            pointerDragged = false;
        } catch (Exception localException) {
        }
    }

    /**
     * Writes the current progress.
     */
    public static final void saveState() {
        try {
            for (int i = 0; i < achievementData.length; i++) {
                // Any byte with bit 0x2 becomes exactly 2 in memory as well as in the stream. That
                // is why loadState compares slot values with 2 directly.
                if ((achievementData[i] & 0x2) == 2) {
                    achievementData[i] = 2;
                }
                saveOutput.writeByte(achievementData[i]);
            }
            // The eight ints go out in the order 3, 10, 11, 12, 13, 16, 17, 14, which loadState
            // reads back in the same order.
            saveOutput.writeInt(levelValues[3]);
            saveOutput.writeInt(levelValues[10]);
            saveOutput.writeInt(levelValues[11]);
            saveOutput.writeInt(levelValues[12]);
            saveOutput.writeInt(levelValues[13]);
            saveOutput.writeInt(levelValues[16]);
            saveOutput.writeInt(levelValues[17]);
            saveOutput.writeInt(levelValues[14]);
        } catch (Exception localException) {
        }
    }

    /**
     * Calculate score and display popup with results of level just completed.
     */
    public static final void showResults() {
        String str = "";

        // With a multiplier in levelValues[3], the award is pendingBonus times twice that value,
        // and one line is listed per step. pendingBonus 100 with multiplier 2 awards 400 and lists
        // 100, 200, 300 and 400. A multiplier of 10 lists only the final 2000.
        if (pendingBonus > 0) {
            if (levelValues[3] == 0) {
                awardPoints(pendingBonus);
                str = replacePlaceholder(texts[136], pendingBonus + "", 1) + '\n';
            } else {
                awardPoints(pendingBonus * levelValues[3] * 2);
                if (levelValues[3] != 10) {
                    for (int i = 1; i <= levelValues[3] * 2; i++) {
                        str = str +
                                replacePlaceholder(texts[136], "" +
                                (pendingBonus * i), 1) +
                                '\n';
                    }
                } else {
                    str = str + replacePlaceholder(texts[136], "" +
                            (pendingBonus * (levelValues[3] * 2)), 1) +
                            '\n';
                }
            }
        }
        pendingBonus = 0;
        String str2;
        if (penaltyCount > 0) {
            str2 = "\n" + texts[111];
        } else {
            str2 = "";
        }
        // Success needs playerLevelType at most 1 and no penalties. It plays sound 12 on the last
        // world and sound 10 otherwise. Every other case uses texts[113] and texts[109] instead of
        // texts[108] and texts[110].
        if ((playerLevelType <= 1) && (penaltyCount <= 0)) {
            if (currentWorld >= worldCount - 1) {
                playSound(12, 200, 1);
            } else {
                playSound(10, 200, 1);
            }
            showTimedMessage(texts[108] +
                    '\n' +
                    worldNames[currentWorld] +
                    '\n' + str + replacePlaceholder(texts[110], "" +
                    score, 1) +
                    str2, 0);
            return;
        }
        playSound(10, 200, 1);
        showTimedMessage(texts[113] +
                '\n' +
                worldNames[currentWorld] +
                '\n' + str + replacePlaceholder(texts[109], "" +
                score, 1) +
                str2, 0);
    }

    /**
     * Draws the fade; returns true once it is over.
     */
    public static final boolean drawFade() {
        // A value of -1 means no fade is running, so the first call records the start time.
        if (fadeStartTime == -1) {
            fadeStartTime = currentTime;
        }

        int time = currentTime - fadeStartTime;
        int color = 0x0D0230;

        if (gameState == 5) {
            showTimedMessage(texts[108], 0);
        } else if (gameState == 6) {
            showTimedMessage(texts[69], 0);
        }
        setLevelNameRow(1);
        drawMessageBar(false);
        setClip(0, getFontHeight(8192) + 4, 132,
                176 - (getFontHeight(8192) + 4));
        // Over 1024 time units each channel falls from 256 toward the background 0x0D0230. At time
        // 1020, time/4 is 255, so red is 256-255*243/256=14, green 3 and blue 49.
        if ((time >= 0) && (time < 1024)) {
            int red = 256 - time / 4 * 243 / 256;
            int green = 256 - time / 4 * 254 / 256;
            int blue = 256 - time / 4 * 208 / 256;
            if (red >= 256) {
                red = 256;
            }
            if (red <= 0) {
                red = 256;
            }
            if (green >= 256) {
                green = 256;
            }
            if (green <= 0) {
                green = 256;
            }
            if (blue >= 256) {
                blue = 256;
            }
            if (blue <= 0) {
                blue = 256;
            }
            color = red << 16 | green << 8 | blue;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, 132, 176);
        // The fade reports completion only once more than 1024 units have passed since it started.
        // Later frames keep filling with the final color.
        if (fadeStartTime + 1024 < currentTime) {
            return true;
        }
        return false;
    }

    /**
     * Toggles the cheat when its key sequence was entered.
     */
    public static final void checkCheatCode() {
        int[] cheatList =
                {118, 115, 117, 113, 113, 116, 116, 118};

        // A match flips the cheat flag, so entering the sequence again turns it off.
        if (matchesRecentKeys(cheatList)) {
            if (!cheatEnabled) {
                cheatEnabled = true;
                return;
            }
            cheatEnabled = false;
        }
    }

    /**
     * Move and draw particle emitters.
     */
    public static final void updateParticles(int paramInt) {
        for (int i = 0; i < 20; i++) {
            // The phase advances by paramInt/512 and wraps at 6. Phases 0 and 3 draw image 83, 1
            // and 4 draw image 84, and 2 draws image 85. Phase 5 draws nothing and respawns the
            // particle at a random position with a new phase from 0 to 4.
            particleType[i] =
                    ((particleType[i] + paramInt / 512) %
                            6);
            if ((particleType[i] != 0) &&
                    (particleType[i] != 3)) {
                if ((particleType[i] != 1) &&
                        (particleType[i] != 4)) {
                    if (particleType[i] == 2) {
                        drawImage(85, particleX[i],
                                particleY[i], 3, 0);
                    } else if (particleType[i] == 5) {
                        particleX[i] = (nextRandomPositive() % 132);
                        particleY[i] =
                                (nextRandomPositive() % 176);
                        particleType[i] =
                                (nextRandomPositive() % 5);
                    }
                } else {
                    drawImage(84, particleX[i], particleY[i],
                            3, 0);
                }
            } else {
                drawImage(83, particleX[i], particleY[i], 3, 0);
            }
        }
    }

    /**
     * Draws the menu background, the header and the selection box.
     */
    public static final void drawHeader() {
        graphics.setColor(0x0D0230);
        graphics.fillRect(0, 0, 132, 176);
        // If the tick count is behind the recorded start, the animation start is moved to now so
        // the bar sizes below never go negative from that gap.
        if (menuAnimStart > elapsedTicks) {
            menuAnimStart = elapsedTicks;
        }
        if (activeParticle != -1) {
            updateParticles(elapsedTicks);
        }
        // An item counts as muted when its shorts entry (four shorts per item, starting at index
        // 247) equals 4, or when menu 21 is on top with itemValue above -2. Muted items get image
        // 7 and a wider selection box.
        boolean isMutedMenu = ((continueLevelShortCache[247 + menuItems[selectedItem] * 4] == 4)
                || ((menuStack[menuStackDepth] == 21) && (itemValue > -2)));
        int top;
        int bottom;
        int right;
        if (menuAnimStart == -1) {
            top = 0;
            bottom = 0;
            right = 0;
        } else {
            // The bars grow one pixel every 10 ticks up to 22, and the separator line width lags
            // them up to 132. After 100 ticks, top is 10 and right is 25-12=13. The title appears
            // only once the top bar is full.
            bottom = top = (elapsedTicks - menuAnimStart) / 10;
            right = (elapsedTicks - menuAnimStart) / 4 - (22 - top);
            if (top > 22) {
                top = 22;
            }
            if (bottom > 22) {
                bottom = 22;
            }
            if (right > 132) {
                right = 132;
            }
        }
        graphics.setColor(0x070120);
        graphics.fillRect(0, 0, 132, top);
        graphics.setColor(0x070120);
        graphics.fillRect(0, 176 - bottom, 132, 22);
        if (texts[menuTitle] != null && top >= 22) {
            graphics.setColor(0x051530);
            graphics.fillRect(132 - right, top, 132, 1);
            graphics.fillRect(0, 176 - bottom, right, 1);
            graphics.setColor(0xE000FF);
            drawText(1, texts[menuTitle], 66, 2, 17);
        }
        if (menuStyle != 1) {
            if (isMutedMenu) {
                drawImage(7, 66, 166, 3, 0);
            } else {
                drawImage(6, 66, 166, 3, 0);
            }
        }
        if (((!gameStarted) || ((!gameResumed) && (gameStarted))) &&
                (!gamePausedForResume) &&
                (!gameRunning) &&
                ((menuStyle == 0) || (menuStyle == 3))) {
            // Half the width of the selected label sets the box size. Muted items add half of " :
            // " plus a value text, where items 23 and 25 use texts[49] when their
            // continueLevelBytes flag is 1. Style 3 adds the width of "< ".
            int length = getTextWidth(0, texts[continueLevelShortCache[247 + (menuItems[selectedItem] * 4 + 3)]]) / 2;
            if (isMutedMenu) {
                int valueWidth = getTextWidth(0, texts[50]);
                if ((menuItems[selectedItem] == 23) &&
                        (continueLevelBytes[0] == 1)) {
                    valueWidth = getTextWidth(0, texts[49]);
                } else if ((menuItems[selectedItem] == 25) &&
                        (continueLevelBytes[1] == 1)) {
                    valueWidth = getTextWidth(0, texts[49]);
                }
                length += (getTextWidth(0, " : ") + valueWidth) / 2;
            } else if (menuStyle == 3) {
                length += getTextWidth(0, "< ");
            }
            graphics.setColor(0x051530);
            // A darker box offset by one pixel is drawn first as a shadow, then the lit box, both
            // centered on x 66 and one font height plus one pixel tall.
            graphics.fillRoundRect(66 - (length + 6) + 1, selectionY - 1 + 1, length * 2 + 12,
                    selectionY + getFontHeight(0) - selectionY +
                            1, 5, 5);
            graphics.setColor(0x2375BF);
            graphics.fillRoundRect(66 - (length + 6),
                    selectionY - 1, length * 2 + 12, selectionY + getFontHeight(0) - selectionY + 1, 5,
                    5);
        }
    }

    /**
     * Set up the particle system.
     */
    public static final void initParticles() {
        // activeParticle -1 makes drawHeader skip particle updates. Positions are random values
        // reduced modulo the 132 by 176 screen, and starting phases are limited to 0 to 4.
        activeParticle = -1;
        particleX = new int[20];
        particleY = new int[20];
        particleType = new int[20];

        for (int i = 0; i < 20; i++) {
            particleX[i] = (nextRandomPositive() % 132);
            particleY[i] = (nextRandomPositive() % 176);
            particleType[i] = (nextRandomPositive() % 5);
        }
        loadImageGroup(12);
        loadImageGroup(11);
        playSound(8, 128, 1);
    }

}
