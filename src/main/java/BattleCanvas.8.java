/*
 * Runs a game on a canvas whose state is held entirely in static fields, so only one canvas is in
 * play at a time. updateGame advances timers, entities, sprite animations and the camera for the
 * current gameState, and render draws map objects and entities shifted by that camera. Key input
 * enters through onKeyPressed, handleKeyHold and onKeyEvent, which move gameState between play
 * (2), the state-4 hold, results (3), the two ranking screens (5 and 6) and a camera-sweep mode
 * (1500). Progress across several slots lives in saveData, with a 4-byte header plus a 200-byte
 * block per slot; nextPage saves and restores these blocks and saveGame writes the whole array to
 * the "flicontinue" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas
        extends GameCanvas
        implements Runnable, CommandListener {
    public static short[][] paletteTable;
    public static boolean debugEnabled = false;
    public static byte[] resourceData = new byte[72603];
    public static Image[] images = new Image[122];
    public static int frameCounter = 0;
    public static boolean[] soundLoaded;
    /**
     * Both fonts use the MIDP constants for a proportional face in bold style; size 0 is medium
     * and size 16 is large.
     */
    public static Font font = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 1, 16);
    public static int clipY = 0;
    /**
     * Only used here as a field; the drawing code below uses the literal 132 for the screen width
     * and 176 for its height.
     */
    public static int screenWidth = 132;
    /**
     * Every later numeric field is shared through static access by the methods below, so any
     * method can change any of them between frames.
     */
    public static int frameCount;
    public static int elapsedTicks;
    public static int frameDelta2;
    public static boolean needsRedraw;
    public static boolean isLoaded;
    public static int frameDelta;
    public static byte[] dataBuffer;
    public static short[] dataShorts;
    public static boolean hidden2;
    /**
     * Two-letter language codes; the chosen entry is not read by the methods shown.
     */
    public static String[] languageCodes = {"EN", "RU", "DE", "FR", "IT", "ES"};
    public static String[] strings = new String[142];
    public static int keyCount = 0;
    public static Graphics graphics;
    public static boolean dirty2 = false;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataReader;
    public static boolean changed;
    public static boolean dirty;
    public static MainMidlet appHost;
    public static Thread gameThread;
    public static BattleCanvas instance;
    public static boolean keyPending;
    public static boolean finished3;
    public static int keyState;
    /**
     * Fixed at 8 entries, which matches the 8 names and scores that saveGame and loadGame always
     * write and read.
     */
    public static int[] slots = new int[8];
    public static int inputCount;
    public static String[] levelNames;
    public static int counterB;
    public static int counterD;
    public static int[] pageScores;
    public static String[] pageTitles;
    public static int cursorY2;
    public static String[] lineValues = new String[100];
    public static int viewX;
    public static int viewY;
    public static int fontId;
    public static int frameTime;
    public static boolean firstDone;
    public static int activeParticle;
    /**
     * Sine values scaled so 16384 stands for 1.0, indexed by whole degrees 0 to 359.
     */
    public static short[] sinTable;
    public static String[] labels = new String[20];
    public static boolean finished2;
    public static boolean blinkOn;
    public static int coins2;
    public static int counterE;
    public static int mapWidth;
    public static int mapHeight;
    public static int endX;
    public static int currentMenu;
    /**
     * The layouts of candidateList, frameTable, bitData, objectTable and arrayB are set by how the
     * methods below index them; the comments there give each layout.
     */
    public static short[][] gridCells;
    public static short[] edgeData;
    public static int[] offsets;
    public static int activeSprites;
    public static int[] candidateList;
    public static byte[] achievements;
    public static byte[] byteRows;
    public static int[] frameTable;
    public static short[] scrollPoints;
    public static byte[] bitData;
    public static short[] objectTable;
    public static int lastDirection;
    public static int actionTimer;
    public static int hitTimer;
    public static boolean flagD;
    public static int activeEntityCount;
    public static int[] arrayB;
    public static int bonusCount2;
    public static int[] arrayE;
    public static byte[] byteTable;
    public static int[] arrayC;
    public static int levelCount;
    public static int levelIndex3;
    /**
     * Values seen in this code are 1, 2, 3, 4, 5, 6 and 1500; updateGame, render and the key
     * handlers branch on them.
     */
    public static int gameState;
    /**
     * Besides a cursor, it holds the state to return to after the state-4 hold ends on the next
     * key press.
     */
    public static int cursorY;
    public static int difficulty;
    /**
     * Camera center x in 8.8 fixed point (pixels shifted left by 8); cacheSlot is the matching y.
     */
    public static int cameraX2;
    public static int cacheSlot;
    public static boolean cameraDirty;
    public static int targetX;
    public static int targetY;
    public static boolean flagF;
    public static boolean flagG;
    public static boolean flagH;
    public static boolean exitRequested;
    public static int bonusCount;
    public static int elapsedTime;
    public static int cameraX;
    /**
     * Sweep angle in degrees times 256, kept below 92160 (360 × 256) so angle >> 8 always indexes
     * sinTable within 0 to 359.
     */
    public static int angle;
    /**
     * Byte 0 slot count, byte 1 current slot, byte 2 rounds left, byte 3 bonus count, then one
     * 200-byte state block per slot.
     */
    public static byte[] saveData;
    public static int[] arrayH;
    public static boolean flagJ;
    public static boolean exiting;
    public static int pauseCountdown;
    public static int[] arrayG;
    public static int queueHead;
    public static int scrollOriginX;
    public static int scrollOriginY;
    public static int lastKey;
    public static boolean demoMode;

    /**
     * Handles a single key press by first feeding the cheat-code ring buffer and then dispatching
     * on gameState, so cheat detection sees every key, even those the current state ignores.
     */
    public static final void onKeyPressed(int key) {
        // Remember the last 8 keys in a ring buffer
        BattleCanvas.arrayG[queueHead++] = key;
        if (queueHead >= 8) {
            queueHead = 0;
        }
        // Runs after the key is stored so the check sees the newest key as part of the last eight.
        BattleCanvas.checkCheatCode();
        // Any key ends the state-4 hold and returns to the state that onKeyEvent saved in cursorY;
        // the same key is then still handled in that restored state.
        if (BattleCanvas.gameState == 4) {
            BattleCanvas.clearMessages();
            BattleCanvas.gameState = BattleCanvas.cursorY;
        }
        // The two keys tested here reset the game through resetState in every state except the
        // ranking screens 5 and 6, where they fall through to normal handling.
        if (!BattleCanvas.keyMatches(key, 131110)
                && !BattleCanvas.keyMatches(key, 131108)
                || BattleCanvas.gameState == 5
                || BattleCanvas.gameState == 6) {
            if (BattleCanvas.gameState == 5 || BattleCanvas.gameState == 6) {
                if (BattleCanvas.keyMatches(key, 131100)) {
                    BattleCanvas.moveScroll(4);
                }
                if (BattleCanvas.keyMatches(key, 131102)) {
                    BattleCanvas.moveScroll(2);
                }
                // On the first ranking screen (5) this key moves to the table screen (6); pressed
                // on screen 6 it calls markFinished instead.
                if (BattleCanvas.keyMatches(key, 262154)) {
                    BattleCanvas.clearKeys();
                    if (BattleCanvas.gameState == 5) {
                        BattleCanvas.gameState = 6;
                        BattleCanvas.showRanking();
                        return;
                    }
                    BattleCanvas.markFinished();
                }
                return;
            }
            // This key leaves state 1 or the camera sweep (1500) and starts play (2); any other
            // state is left as it is.
            if (BattleCanvas.keyMatches(key, 131090)) {
                if (BattleCanvas.gameState == 1500) {
                    BattleCanvas.gameState = 2;
                } else if (BattleCanvas.gameState == 1) {
                    BattleCanvas.gameState = 2;
                }
            }
            if (BattleCanvas.gameState != 2) {
                return;
            }
            // bitData[0] counts the first group and bitData[1] the second, with the group members'
            // indices stored from bitData[2] on, first group before second. A move is not tried
            // while flagJ or flagD is set.
            if (BattleCanvas.keyMatches(key, 112)
                    && !BattleCanvas.flagJ
                    && !BattleCanvas.flagD) {
                int n = 0;
                for (int i = 2; i < BattleCanvas.bitData[0] + 2; ++i) {
                    BattleCanvas.tryMoveUnit(BattleCanvas.bitData[i]);
                }
            }
            if (BattleCanvas.keyMatches(key, 114)
                    && !BattleCanvas.flagJ
                    && !BattleCanvas.flagD) {
                for (int i = 2 + BattleCanvas.bitData[0]; i < 2 + BattleCanvas.bitData[0] + BattleCanvas.bitData[1]; ++i) {
                    BattleCanvas.tryMoveUnit(BattleCanvas.bitData[i]);
                }
            }
            BattleCanvas.handleKeys(key);
            return;
        }
        BattleCanvas.resetState();
    }

    /**
     * Runs the same two group checks as onKeyPressed, but calls refreshUnit and does not test
     * flagJ or flagD, then passes the key to handleFire.
     */
    public static final void handleKeyHold(int key) {
        if (BattleCanvas.keyMatches(key, 112)) {
            for (int i = 2; i < 2 + BattleCanvas.bitData[0]; ++i) {
                BattleCanvas.refreshUnit(BattleCanvas.bitData[i]);
            }
        }
        if (BattleCanvas.keyMatches(key, 114)) {
            for (int i = 2 + BattleCanvas.bitData[0]; i < 2 + BattleCanvas.bitData[0] + BattleCanvas.bitData[1]; ++i) {
                BattleCanvas.refreshUnit(BattleCanvas.bitData[i]);
            }
        }
        BattleCanvas.handleFire(key);
    }

    /**
     * Advances the game by one frame and returns false once exitRequested is set, so the caller's
     * loop can stop.
     */
    public static final boolean updateGame() {
        // Clamp the frame delta to [1, 150]
        int n = Math.max(1, BattleCanvas.frameDelta2);
        n = Math.min(n, 150);
        BattleCanvas.elapsedTime += n;
        BattleCanvas.updateMessages(n);
        switch (BattleCanvas.gameState) {
            default: {
                break;
            }
            case 2: {
                BattleCanvas.updateFrame(n);
                if (!BattleCanvas.flagJ) {
                    for (int i = 0; i < BattleCanvas.activeEntityCount; ++i) {
                        // arrayE is a per-entity countdown: a positive value counts down and plays
                        // the entity's sound (arrayC, if not negative) on the frame it reaches
                        // zero or below.
                        if (BattleCanvas.arrayE[i] > 0) {
                            // Entities with bit value 2 in byteTable count down by the raw
                            // frameDelta2, bypassing the clamp; for example a 400 ms stall takes
                            // 400 from them but only 150 from the others.
                            if ((BattleCanvas.byteTable[i] & 2) != 0) {
                                int[] nArray = BattleCanvas.arrayE;
                                int n2 = i;
                                nArray[n2] = nArray[n2] - BattleCanvas.frameDelta2;
                            } else {
                                int[] nArray = BattleCanvas.arrayE;
                                int n3 = i;
                                nArray[n3] = nArray[n3] - n;
                            }
                            if (BattleCanvas.arrayE[i] <= 0 && BattleCanvas.arrayC[i] >= 0) {
                                BattleCanvas.playSound(BattleCanvas.arrayC[i], 128, 1);
                            }
                        } else {
                            // A timer that has already expired moves its entity each frame; a
                            // value of exactly 0 is pushed negative once here, so the sound check
                            // above never fires again for it.
                            if (BattleCanvas.arrayE[i] >= 0) {
                                if ((BattleCanvas.byteTable[i] & 2) != 0) {
                                    int[] nArray = BattleCanvas.arrayE;
                                    int n4 = i;
                                    nArray[n4] = nArray[n4] - BattleCanvas.frameDelta2;
                                } else {
                                    int[] nArray = BattleCanvas.arrayE;
                                    int n5 = i;
                                    nArray[n5] = nArray[n5] - n;
                                }
                            }
                            BattleCanvas.moveEntity(i, n);
                        }
                    }
                    BattleCanvas.updateSprites(n);
                    // Only rows 0 to 4 are checked, and only those whose byteRows value is 2 are
                    // refreshed.
                    for (int i = 0; i < 5; ++i) {
                        if (BattleCanvas.byteRows[i] != 2) continue;
                        BattleCanvas.refreshUnit(i);
                    }
                } else if ((pauseCountdown -= n) <= 0) {
                    BattleCanvas.resumeGame();
                }
                // flagH, set by markLevelEnded, switches to the results state 3 within the same
                // frame, after the frame's entity updates.
                if (BattleCanvas.flagH) {
                    BattleCanvas.gameState = 3;
                    BattleCanvas.clearMessages();
                    BattleCanvas.showResults();
                }
                BattleCanvas.updateCamera(n);
                // Each timer shrinks faster on longer frames: with n = 100, actionTimer drops by
                // 100 >> 5 + 1 = 4 and hitTimer by 100 >> 4 + 1 = 7.
                if (BattleCanvas.actionTimer >= 0) {
                    BattleCanvas.actionTimer -= (n >> 5) + 1;
                }
                if (BattleCanvas.hitTimer < 0) break;
                BattleCanvas.hitTimer -= (n >> 4) + 1;
                break;
            }
            case 1500: {
                BattleCanvas.updateCamera(n);
                BattleCanvas.updateFrame(n);
                BattleCanvas.updateSprites(n);
                break;
            }
            case 1: {
                BattleCanvas.updateCamera(n);
                break;
            }
            case 3: {
                // The results screen stays until the message queue is empty; nextPage is then
                // called once, as the state changes to 1 first.
                if (BattleCanvas.isQueueEmpty()) {
                    BattleCanvas.gameState = 1;
                    BattleCanvas.nextPage();
                }
                BattleCanvas.updateCamera(n);
            }
        }
        // Marks the frame for redraw in every state, including those with no update work.
        dirty = true;
        return !exitRequested;
    }

    /**
     * Ends the current slot's turn: stores its score, chooses the next slot, and either sets up
     * that slot or, once no rounds are left, records every slot's score and shows the final
     * ranking.
     */
    public static final void nextPage() {
        BattleCanvas.flagH = false;
        if (!BattleCanvas.flagD) {
            BattleCanvas.savePageState();
        }
        // coins2 is the working score of the current slot; it is copied back here and reloaded
        // from arrayH for the new slot at the end.
        BattleCanvas.arrayH[BattleCanvas.levelIndex3] = coins2;
        // While bonusCount is above zero it is decremented and the same slot plays again; at zero
        // or below the turn moves on. For example, bonusCount 1 gives one more turn on this slot
        // before advancing.
        boolean bl = BattleCanvas.bonusCount-- <= 0;
        if (bl) {
            // Passing the last slot wraps to slot 0 and uses up one round from difficulty.
            bl = ++BattleCanvas.levelIndex3 >= BattleCanvas.levelCount;
            if (bl) {
                BattleCanvas.levelIndex3 = 0;
                --BattleCanvas.difficulty;
            }
            BattleCanvas.bonusCount = 0;
            // Passing true makes loadPageState build a fresh state instead of reading the saved
            // block; this only happens on a turn change while difficulty is still 3, the value
            // onKeyEvent sets at a new start.
            bl = BattleCanvas.difficulty == 3;
        } else {
            bl = false;
        }
        // With no rounds left, every slot's score goes to insertRecord, the continue record is
        // deleted, and ranking screen 5 is shown; nothing is loaded or saved for another turn.
        if (BattleCanvas.difficulty <= 0) {
            for (int i = 0; i < BattleCanvas.levelCount; ++i) {
                BattleCanvas.insertRecord(BattleCanvas.cameraX, levelNames[i], BattleCanvas.arrayH[i], 0, 0, null);
            }
            BattleCanvas.clearSave();
            BattleCanvas.dataShorts[309] = 2;
            BattleCanvas.gameState = 5;
            BattleCanvas.showRanking();
            return;
        }
        // Order matters: the level is reset, then the slot's state is loaded, and only then is the
        // full save written, so the record always reflects the slot about to be played.
        BattleCanvas.resetLevel();
        BattleCanvas.loadPageState(bl);
        BattleCanvas.saveGame();
        BattleCanvas.coins2 = BattleCanvas.arrayH[BattleCanvas.levelIndex3];
        BattleCanvas.showMenu();
    }

    /**
     * Builds the text for ranking screen 5 (the current slots ordered by score) or screen 6 (ten
     * stored entries) and hands it to layoutTextBox.
     */
    public static final void showRanking() {
        // Indices sorted by score, highest first
        byte[] byArray = new byte[BattleCanvas.levelCount];
        // Insertion sort on slot indices, highest score first. The test is strict, so equal scores
        // keep slot order: scores {5, 9, 7} give order 1, 2, 0, and {4, 4} keep 0, 1.
        for (int i = 0; i < BattleCanvas.levelCount; ++i) {
            int n;
            byArray[i] = (byte) i;
            for (n = i; n > 0 && BattleCanvas.arrayH[byArray[n - 1]] < BattleCanvas.arrayH[i]; --n) {
                byte by = byArray[n - 1];
                byArray[n - 1] = byArray[n];
                byArray[n] = by;
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (BattleCanvas.gameState == 5) {
            stringBuffer.append("\n");
            for (int i = 0; i < BattleCanvas.levelCount; ++i) {
                byte by = byArray[i];
                // Rank, name and score fill the placeholders of template strings[65] in that
                // order.
                String string = new StringBuffer().append(i + 1).toString();
                String string2 = new StringBuffer().append(BattleCanvas.arrayH[by]).toString();
                String[] stringArray = new String[]{string, levelNames[by], string2};
                stringBuffer.append(BattleCanvas.replacePlaceholders(strings[65], stringArray));
                if (i + 1 >= BattleCanvas.levelCount) continue;
                stringBuffer.append("\n");
            }
        } else {
            stringBuffer.append("\n");
            for (int i = 0; i < 10; ++i) {
                // pageScores holds two runs of ten: entry i + 10 fills the first placeholder and
                // entry i the third.
                String string3 = new StringBuffer().append(pageScores[i + 10]).toString();
                String string4 = new StringBuffer().append(pageScores[i]).toString();
                String[] stringArray = new String[]{string3, pageTitles[i], string4};
                // Mark entries made in this session
                for (int j = 0; j < BattleCanvas.levelCount; ++j) {
                    // An entry is marked only when both its title and its score match a current
                    // slot; the match stops at the first hit, so a line gets at most one marker.
                    if (!pageTitles[i].equals(levelNames[j]) || pageScores[i] != BattleCanvas.arrayH[j]) continue;
                    stringBuffer.append('\u0018');
                    break;
                }
                stringBuffer.append(BattleCanvas.replacePlaceholders(strings[65], stringArray));
                if (i + 1 >= 10) continue;
                stringBuffer.append("\n");
            }
        }
        // The list is drawn at y 26 in a 124 by 120 box, below the top rows of the 176-pixel
        // screen.
        BattleCanvas.layoutTextBox(0, stringBuffer.toString(), 0, 26, 124, 120, 8, 8, 8, true);
    }

    /**
     * Advances every active sprite animation by delta ms and writes each sprite's current on/off
     * bit into achievements for render to test.
     */
    public static final void updateSprites(int delta) {
        for (int i = 0; i < BattleCanvas.activeSprites; ++i) {
            // Each sprite uses two ints. The first holds the object index (bits 20 and up),
            // elapsed time in the current frame (bits 6 to 19) and the frame number (bits 0 to 5).
            // The second holds a flag (sign bit), an animation id (bits 22 to 29) and the
            // remaining lifetime (bits 0 to 21).
            int n = BattleCanvas.candidateList[i << 1] >> 20;
            int n2 = BattleCanvas.candidateList[(i << 1) + 1] >> 22 & 0xFF;
            int n3 = BattleCanvas.candidateList[i << 1] >> 6 & 0x3FFF;
            int n4 = BattleCanvas.candidateList[i << 1] & 0x3F;
            int n5 = BattleCanvas.candidateList[(i << 1) + 1] & 0x3FFFFF;
            boolean bl = (BattleCanvas.candidateList[(i << 1) + 1] & Integer.MIN_VALUE) != 0;
            // frameTable holds two ints per animation: the first packs the frame count (low 6
            // bits) and the per-frame duration (the rest), and the second is a bitmask with one
            // bit per frame.
            int n6 = BattleCanvas.frameTable[(n2 << 1) + 1];
            int n7 = BattleCanvas.frameTable[n2 << 1] & 0x3F;
            int n8 = BattleCanvas.frameTable[n2 << 1] >> 6;
            // 0x3FFFFF means the sprite never expires
            if (n5 < 0x3FFFFF && (n5 -= delta) < 0) {
                if (bl) {
                    BattleCanvas.unqueueEvent(n);
                } else {
                    BattleCanvas.resetEvent(n);
                }
                --i;
                continue;
            }
            // Surplus time rolls into whole frames: elapsed 10, delta 50 and duration 20 give 60,
            // then 40, 20 and 0, so the frame number rises by 3.
            int n9 = n3 + delta;
            while (n9 >= n8) {
                n9 -= n8;
                ++n4;
            }
            // The frame number wraps modulo the frame count, so the animation loops.
            while (n4 >= n7) {
                n4 -= n7;
            }
            // The mask is read most significant bit first, so with 4 frames, frame 1 tests bit 2.
            // The stored value is 2 or 3, and its low bit is the visibility bit that render
            // checks.
            BattleCanvas.achievements[n] = (byte) (2 + ((n6 & 1L << n7 - 1 - n4) > 0L ? 1 : 0));
            // Repacks the new time and frame; the lifetime in the second word is written back each
            // frame, while the object index and animation id stay unchanged.
            BattleCanvas.candidateList[i << 1] = n << 20 | n9 << 6 | n4;
            BattleCanvas.candidateList[(i << 1) + 1] = (bl ? Integer.MIN_VALUE : 0) | n2 << 22 | n5;
        }
    }

    /**
     * Picks the camera target from targetX/targetY or from entity 0's position, keeps it within
     * the scroll area, and sets cameraX2 and cacheSlot, using a sine sweep in state 1500.
     */
    public static final void updateCamera(int delta) {
        BattleCanvas.cameraDirty = true;
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        if (BattleCanvas.flagF) {
            n3 = BattleCanvas.targetX;
            n4 = BattleCanvas.targetY;
        } else {
            int n5 = 0;
            // Entity coordinates become 8.8 pixel values by scaling by 160 / 256, the same
            // conversion that render and setScrollOrigin use.
            n3 = BattleCanvas.arrayB[0] * 320 / 2 >> 8;
            n4 = BattleCanvas.arrayB[1] * 320 / 2 >> 8;
        }
        if (!BattleCanvas.flagF || BattleCanvas.flagG) {
            // Horizontally the camera center is held at least half a screen (66 px) from each area
            // edge relative to scrollOriginX. With endX = 300, a center of 20 becomes 66 and one
            // of 280 becomes 234. When the area is narrower than the screen the two bounds swap,
            // and at exactly 132 nothing is clamped.
            if (132 > BattleCanvas.endX) {
                if (-((n3 >> 8) - BattleCanvas.scrollOriginX) + BattleCanvas.endX > 66) {
                    n3 = BattleCanvas.scrollOriginX + BattleCanvas.endX - 66 << 8;
                } else if (66 - ((n3 >> 8) - BattleCanvas.scrollOriginX) < 0) {
                    n3 = 66 + BattleCanvas.scrollOriginX << 8;
                }
            } else if (132 < BattleCanvas.endX) {
                if (-((n3 >> 8) - BattleCanvas.scrollOriginX) + BattleCanvas.endX < 66) {
                    n3 = BattleCanvas.scrollOriginX + BattleCanvas.endX - 66 << 8;
                } else if (66 - ((n3 >> 8) - BattleCanvas.scrollOriginX) > 0) {
                    n3 = 66 + BattleCanvas.scrollOriginX << 8;
                }
            }
            // The vertical bound works the same way, using the play height (176 minus the top bar
            // of text height + 4) in place of 132 and currentMenu in place of endX.
            if (176 - (BattleCanvas.getTextHeight(8192) + 4) > BattleCanvas.currentMenu) {
                if (-((n4 >> 8) - BattleCanvas.scrollOriginY) + BattleCanvas.currentMenu > 176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) {
                    n4 = BattleCanvas.scrollOriginY + BattleCanvas.currentMenu - (176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) << 8;
                } else if ((176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) - ((n4 >> 8) - BattleCanvas.scrollOriginY) < 0) {
                    n4 = (176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) + BattleCanvas.scrollOriginY << 8;
                }
            } else if (176 - (BattleCanvas.getTextHeight(8192) + 4) < BattleCanvas.currentMenu) {
                if (-((n4 >> 8) - BattleCanvas.scrollOriginY) + BattleCanvas.currentMenu < 176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) {
                    n4 = BattleCanvas.scrollOriginY + BattleCanvas.currentMenu - (176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) << 8;
                } else if ((176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) - ((n4 >> 8) - BattleCanvas.scrollOriginY) > 0) {
                    n4 = (176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) + BattleCanvas.scrollOriginY << 8;
                }
            }
            BattleCanvas.targetX = n3;
            BattleCanvas.targetY = n4;
        }
        if (BattleCanvas.cameraDirty) {
            if (BattleCanvas.gameState == 1500) {
                // Attract mode: sweep the camera along a sine path
                short s = sinTable[((BattleCanvas.angle * 2 >> 8) + 180) % 360];
                int n6 = s < 0 ? -1 : 1;
                n2 = 16384 - BattleCanvas.absValue(s);
                int n7 = (16384 - (n2 * n2 >> 14)) * n6;
                BattleCanvas.cameraX2 = 16896 + ((n7 + 16384 >> 7) * (BattleCanvas.endX - 132));
                n6 = BattleCanvas.sinTable[BattleCanvas.angle >> 8];
                // Starts y at half the play height in 8.8 (height << 7), then adds a sine-driven
                // share of the spare height, so y sweeps across the area's vertical range.
                BattleCanvas.cacheSlot = 176 - (BattleCanvas.getTextHeight(8192) + 4) << 7;
                BattleCanvas.cacheSlot += (n6 + 16384 >> 7) * (BattleCanvas.currentMenu - 176 + (BattleCanvas.getTextHeight(8192) + 4));
                // The angle grows by 8 units per ms, about 1.1 degrees every 36 ms.
                BattleCanvas.angle += delta << 3;
                BattleCanvas.angle %= 92160;
            } else {
                BattleCanvas.cameraX2 = n3;
                BattleCanvas.cacheSlot = n4;
            }
            BattleCanvas.cameraDirty = false;
            return;
        }
        if (BattleCanvas.gameState == 1500) {
            BattleCanvas.cameraX2 += delta;
            BattleCanvas.cacheSlot += delta;
        } else {
            BattleCanvas.cameraX2 += (n3 - BattleCanvas.cameraX2) * delta >> 8 << 8 >> 8;
            BattleCanvas.cacheSlot += (n4 - BattleCanvas.cacheSlot) * delta >> 8 << 8 >> 8;
        }
    }

    /**
     * Draws one frame: the ranking text on screens 5 and 6, otherwise the map, the objects of
     * layer 0 and of the focused layer, and the entities in depth order, all offset by the camera.
     */
    public static final void render() {
        if (BattleCanvas.gameState == 5 || BattleCanvas.gameState == 6) {
            // The ranking text and its controls are drawn only once drawFade returns true.
            if (BattleCanvas.drawFade()) {
                BattleCanvas.graphics.setColor(12450047);
                BattleCanvas.drawTextLines(fontId, viewX, viewY, frameTime);
                BattleCanvas.drawSoftKeys(64, -1);
                boolean bl = false;
                // The up and down arrows show only when frameTime can still move in that
                // direction, from 0 up to cursorY2.
                if (frameTime > 0) {
                    bl = true;
                }
                boolean bl2 = false;
                if (frameTime < cursorY2) {
                    bl2 = true;
                }
                BattleCanvas.drawArrows2(bl, bl2);
            }
            return;
        }
        // While flagJ is set only the HUD overlay is drawn, unless exiting is also set, in which
        // case the full scene is drawn below it.
        if (BattleCanvas.flagJ) {
            BattleCanvas.drawHud(268435456, 0, 0);
            if (!BattleCanvas.exiting) {
                return;
            }
        }
        // Converts the 8.8 camera center into the screen position of the map's top-left corner, so
        // the center sits at x 66 and at mid play height below the top bar.
        int n = 66 - (BattleCanvas.cameraX2 >> 8);
        int n2 = (176 - (BattleCanvas.getTextHeight(8192) + 4) >> 1) - (BattleCanvas.cacheSlot >> 8) + (BattleCanvas.getTextHeight(8192) + 4);
        // A map narrower than the screen is centered; otherwise the offset stays within [132 -
        // mapWidth, 0] so no area outside the map shows. The same rule applies vertically below
        // the top bar.
        if (132 > BattleCanvas.mapWidth) {
            n = 132 - BattleCanvas.mapWidth >> 1;
        } else if (n > 0) {
            n = 0;
        } else if (n < 132 - BattleCanvas.mapWidth) {
            n = 132 - BattleCanvas.mapWidth;
        }
        if (176 - (BattleCanvas.getTextHeight(8192) + 4) > BattleCanvas.mapHeight) {
            n2 = (176 - (BattleCanvas.getTextHeight(8192) + 4) - BattleCanvas.mapHeight >> 1) + (BattleCanvas.getTextHeight(8192) + 4);
        } else if (n2 > BattleCanvas.getTextHeight(8192) + 4) {
            n2 = BattleCanvas.getTextHeight(8192) + 4;
        } else if (n2 < 176 - BattleCanvas.mapHeight) {
            n2 = 176 - BattleCanvas.mapHeight;
        }
        // The play area is cleared to black only when the scroll area fits within the screen in at
        // least one direction.
        if (132 >= BattleCanvas.endX || 176 - (BattleCanvas.getTextHeight(8192) + 4) >= BattleCanvas.currentMenu) {
            BattleCanvas.graphics.setColor(0);
            BattleCanvas.graphics.fillRect(0, BattleCanvas.getTextHeight(8192) + 4, 132, 176 - (BattleCanvas.getTextHeight(8192) + 4));
        }
        BattleCanvas.setClip(0, BattleCanvas.getTextHeight(8192) + 4, 132, 176 - (BattleCanvas.getTextHeight(8192) + 4));
        if (BattleCanvas.actionTimer > 0) {
            // Shake the view while the action timer runs
            int n3 = (BattleCanvas.actionTimer & 7) >> 1;
            n += BattleCanvas.lastDirection == 0 ? -n3 : (BattleCanvas.lastDirection == 1 ? n3 : 0);
            n2 += BattleCanvas.lastDirection == 2 ? -n3 : (BattleCanvas.lastDirection == 3 ? n3 : 0);
        }
        BattleCanvas.drawHud(-1, n, n2);
        // Draws the objects of layer 0 first, unless layer 0 is the focused layer, which is drawn
        // below interleaved with the entities.
        for (int i = 0; i >= 0; --i) {
            int n5;
            if (i == BattleCanvas.counterE) continue;
            // objectTable[layer] is the layer's first object and objectTable[layer + 1] its count.
            // Each object is five shorts from index 2: image, x, y, transform and depth. Negative
            // images and objects whose achievements low bit is clear are skipped.
            for (n5 = BattleCanvas.objectTable[i]; n5 < BattleCanvas.objectTable[i] + BattleCanvas.objectTable[1 + i]; ++n5) {
                if (BattleCanvas.objectTable[2 + n5 * 5] < 0 || (BattleCanvas.achievements[n5] & 1) != 1) continue;
                int n12 = n + BattleCanvas.objectTable[2 + n5 * 5 + 1] + (160 * BattleCanvas.offsets[n5 * 2] >> 16);
                int n6 = n2 + BattleCanvas.objectTable[2 + n5 * 5 + 2] + (160 * BattleCanvas.offsets[n5 * 2 + 1] >> 16);
                // Objects wholly off the 132 by 176 screen are skipped before drawing.
                if (n12 >= 132 || n6 >= 176 || n12 + BattleCanvas.getImageWidth(BattleCanvas.objectTable[2 + n5 * 5]) <= 0 || n6 + BattleCanvas.getImageHeight(BattleCanvas.objectTable[2 + n5 * 5]) <= 0) continue;
                BattleCanvas.drawImage(BattleCanvas.objectTable[2 + n5 * 5], n12, n6, 4 | 16, BattleCanvas.objectTable[2 + n5 * 5 + 3]);
            }
        }
        // Draw the focused layer's objects and the entities layer by layer
        int n7 = BattleCanvas.objectTable[BattleCanvas.counterE];
        int n8 = 0;
        while (true) {
            if (n8 > 7) {
                if (BattleCanvas.finished2) {
                    BattleCanvas.drawMessageBar(blinkOn);
                }
                return;
            }
            // The focused layer's objects are consumed in order while their depth >> 1 matches the
            // current bucket, so they must be sorted by depth; an object with a lower bucket than
            // the one before it is never drawn.
            while (n7 < BattleCanvas.objectTable[BattleCanvas.counterE] + BattleCanvas.objectTable[BattleCanvas.counterE + 1] && n8 == BattleCanvas.objectTable[2 + n7 * 5 + 4] >> 1) {
                if (BattleCanvas.objectTable[2 + n7 * 5] >= 0 && (BattleCanvas.achievements[n7] & 1) == 1) {
                    int n9 = n + BattleCanvas.objectTable[2 + n7 * 5 + 1] + (160 * BattleCanvas.offsets[n7 * 2] >> 16);
                    int n10 = n2 + BattleCanvas.objectTable[2 + n7 * 5 + 2] + (160 * BattleCanvas.offsets[n7 * 2 + 1] >> 16);
                    if (n9 < 132 && n10 < 176 && n9 + BattleCanvas.getImageWidth(BattleCanvas.objectTable[2 + n7 * 5]) > 0 && n10 + BattleCanvas.getImageHeight(BattleCanvas.objectTable[2 + n7 * 5]) > 0) {
                        BattleCanvas.drawImage(BattleCanvas.objectTable[2 + n7 * 5], n9, n10, 4 | 16, BattleCanvas.objectTable[2 + n7 * 5 + 3]);
                    }
                }
                ++n7;
            }
            BattleCanvas.drawHud(n8, n, n2);
            if (BattleCanvas.gameState != 3 || BattleCanvas.gameState != 1500) {
                for (int i = 0; i < BattleCanvas.activeEntityCount; ++i) {
                    // Entities use six ints each in arrayB: x, y and, at offset 4, the depth
                    // bucket they are drawn in.
                    if (BattleCanvas.arrayB[i * 6 + 4] != n8) continue;
                    int n11 = BattleCanvas.getEntityFrame(i);
                    // An entity whose byteTable has bit value 1 is hidden while its arrayE timer
                    // is 200 or more; a negative frame from getEntityFrame is never drawn.
                    if (BattleCanvas.arrayE[i] < 200 || (BattleCanvas.byteTable[i] & 1) == 0) {
                        if (n11 < 0) continue;
                        // Subtracting image width << 7 (half the width in 8.8) before the final >>
                        // 8 centers the image on the entity's position.
                        BattleCanvas.drawImage(n11, n + ((BattleCanvas.arrayB[i * 6] * 320 / 2 >> 8) - (BattleCanvas.getImageWidth(n11) << 7) >> 8), n2 + ((BattleCanvas.arrayB[i * 6 + 1] * 320 / 2 >> 8) - (BattleCanvas.getImageHeight(n11) << 7) >> 8), 4 | 16, 0);
                    }
                }
            }
            ++n8;
        }
    }

    /**
     * Converts map coordinates to pixels with the same ×160 / 256 scale as entity positions; for
     * example x = 512 becomes 320.
     */
    public static final void setScrollOrigin(int x, int y) {
        BattleCanvas.scrollOriginX = x * 320 / 2 >> 8;
        BattleCanvas.scrollOriginY = y * 320 / 2 >> 8;
    }

    /**
     * Changing the focused layer also moves the scroll origin to that layer's point in
     * scrollPoints; asking for the current layer does nothing, so the origin is not reset.
     */
    public static final void setFocusIndex(int index) {
        if (BattleCanvas.counterE == index) {
            return;
        }
        BattleCanvas.setScrollOrigin(BattleCanvas.scrollPoints[index * 2], BattleCanvas.scrollPoints[index * 2 + 1]);
        BattleCanvas.counterE = index;
    }

    public static final void markLevelEnded() {
        BattleCanvas.flagH = true;
    }

    public static final void resumeGame() {
        BattleCanvas.flagJ = false;
    }

    /**
     * Restores the current slot's state, either built fresh and then stored into its block, or
     * read from its 200-byte block in saveData.
     */
    public static final void loadPageState(boolean withMap) {
        try {
            if (withMap) {
                BattleCanvas.loadState(true);
                BattleCanvas.savePageState();
            } else {
                byte[] byArray = new byte[200];
                System.arraycopy(BattleCanvas.saveData, 4 + BattleCanvas.levelIndex3 * 200, byArray, 0, 200);
                BattleCanvas.byteIn = new ByteArrayInputStream(byArray);
                BattleCanvas.dataReader = new DataInputStream(BattleCanvas.byteIn);
                // loadState reads through the static dataReader, so the reader must be set before
                // the call and is cleared afterwards.
                BattleCanvas.loadState(false);
                BattleCanvas.byteIn = null;
                BattleCanvas.dataReader = null;
            }
        } catch (Exception exception) {
        }
        // Set even on failure, so the next updateCamera places the camera straight onto the new
        // target.
        BattleCanvas.cameraDirty = true;
    }

    /**
     * Serializes the current state through the static dataOut into the current slot's block of
     * saveData.
     */
    public static final void savePageState() {
        try {
            BattleCanvas.byteBuffer = new ByteArrayOutputStream();
            BattleCanvas.dataOut = new DataOutputStream(BattleCanvas.byteBuffer);
            BattleCanvas.saveState();
            byte[] byArray = BattleCanvas.byteBuffer.toByteArray();
            BattleCanvas.byteBuffer = null;
            BattleCanvas.dataOut = null;
            // Each page has a 200-byte slot after the 4-byte header
            System.arraycopy(byArray, 0, BattleCanvas.saveData, 4 + BattleCanvas.levelIndex3 * 200, byArray.length < 200 ? byArray.length : 200);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes the header fields into saveData, then stores the length, every saveData byte and 8
     * names with their scores as one record.
     */
    public static final void saveGame() {
        try {
            BattleCanvas.saveData[0] = (byte) BattleCanvas.levelCount;
            BattleCanvas.saveData[1] = (byte) BattleCanvas.levelIndex3;
            BattleCanvas.saveData[2] = (byte) BattleCanvas.difficulty;
            BattleCanvas.saveData[3] = (byte) BattleCanvas.bonusCount;
            BattleCanvas.byteBuffer = new ByteArrayOutputStream();
            BattleCanvas.dataOut = new DataOutputStream(BattleCanvas.byteBuffer);
            BattleCanvas.dataOut.writeInt(BattleCanvas.saveData.length);
            for (int i = 0; i < BattleCanvas.saveData.length; ++i) {
                BattleCanvas.dataOut.writeByte(BattleCanvas.saveData[i]);
            }
            for (int i = 0; i < 8; ++i) {
                BattleCanvas.dataOut.writeUTF(levelNames[i]);
                BattleCanvas.dataOut.writeInt(BattleCanvas.arrayH[i]);
            }
            BattleCanvas.writeRecord("flicontinue", BattleCanvas.byteBuffer.toByteArray());
            BattleCanvas.byteBuffer = null;
            BattleCanvas.dataOut = null;
            // Reached only when the record write did not throw, so a failed save leaves
            // dataShorts[309] as it was.
            BattleCanvas.dataShorts[309] = 0;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Reverses saveGame: it reads the stored length and bytes into saveData, restores the four
     * header values and then 8 names and scores; dataShorts[309] becomes 0 when the record exists
     * and 2 when it does not.
     */
    public static final void loadGame() {
        try {
            byte[] byArray;
            if ((byArray = BattleCanvas.readRecord("flicontinue")) != null) {
                BattleCanvas.byteIn = new ByteArrayInputStream(byArray);
                BattleCanvas.dataReader = new DataInputStream(BattleCanvas.byteIn);
                int n = BattleCanvas.dataReader.readInt();
                for (int i = 0; i < n; ++i) {
                    BattleCanvas.saveData[i] = BattleCanvas.dataReader.readByte();
                }
                BattleCanvas.levelCount = BattleCanvas.saveData[0];
                BattleCanvas.levelIndex3 = BattleCanvas.saveData[1];
                BattleCanvas.difficulty = BattleCanvas.saveData[2];
                BattleCanvas.bonusCount = BattleCanvas.saveData[3];
                // The names array is created on first load so the read below has somewhere to go.
                if (levelNames == null) {
                    levelNames = new String[8];
                }
                for (int i = 0; i < 8; ++i) {
                    BattleCanvas.levelNames[i] = BattleCanvas.dataReader.readUTF();
                    BattleCanvas.arrayH[i] = BattleCanvas.dataReader.readInt();
                }
                BattleCanvas.byteIn = null;
                BattleCanvas.dataReader = null;
                BattleCanvas.dataShorts[309] = 0;
                return;
            }
            BattleCanvas.dataShorts[309] = 2;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Deleting the record and setting dataShorts[309] to 2 leaves the same state as a load that
     * finds no record.
     */
    public static final void clearSave() {
        BattleCanvas.deleteRecordStore("flicontinue");
        BattleCanvas.dataShorts[309] = 2;
    }

    /**
     * Stores the current tick count in lastKey before reading the save.
     */
    public static final void restoreSavedGame() {
        BattleCanvas.lastKey = BattleCanvas.elapsedTicks;
        BattleCanvas.loadGame();
    }

    /**
     * Each recognised code (27, 26, 15, 31) sets keyPending; any other code changes nothing.
     */
    public static final void onKeyEvent(int key) {
        if (key == 27) {
            BattleCanvas.keyPending = true;
            BattleCanvas.markFinished();
        }
        if (key == 26) {
            // Only play (2) can enter the state-4 hold; the state is saved in cursorY so
            // onKeyPressed can return to it.
            if (BattleCanvas.gameState == 2) {
                BattleCanvas.cursorY = BattleCanvas.gameState;
                BattleCanvas.clearMessages();
                BattleCanvas.gameState = 4;
            }
            BattleCanvas.keyPending = true;
        }
        // Turns on demoMode and reloads the working score from the current slot.
        if (key == 15) {
            BattleCanvas.demoMode = true;
            BattleCanvas.coins2 = BattleCanvas.arrayH[BattleCanvas.levelIndex3];
            BattleCanvas.keyPending = true;
        }
        // Begins a new series: counterB slots, starting at slot 0 with 3 rounds, no bonus turns
        // and all 8 scores set to zero.
        if (key == 31) {
            BattleCanvas.demoMode = false;
            BattleCanvas.levelCount = BattleCanvas.counterB;
            BattleCanvas.levelIndex3 = 0;
            BattleCanvas.difficulty = 3;
            BattleCanvas.bonusCount = 0;
            for (int i = 0; i < 8; ++i) {
                BattleCanvas.arrayH[i] = 0;
            }
            BattleCanvas.keyPending = true;
            return;
        }
    }

    public BattleCanvas() {
        // Passing false to GameCanvas keeps normal key events, which the key handlers above rely
        // on.
        super(false);
    }

    /**
     * Stores the host and this instance in static fields for the static methods, and creates the
     * game thread without starting it; whoever holds the canvas must start it.
     */
    public BattleCanvas(MainMidlet host) {
        super(false);
        BattleCanvas.appHost = host;
        BattleCanvas.instance = this;
        setFullScreenMode(true);
        BattleCanvas.gameThread = new Thread(this);
    }
}
