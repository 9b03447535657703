/*
 * Static support code for a MIDP game canvas. It covers a timed intro animation, fixed-point maths
 * helpers, a queue of short text messages shown in a bar at the top of the screen, score counters,
 * and a level loader that turns packed short data into edge geometry with normals and bounding
 * boxes. Everything lives in public static fields, so all methods share one set of state.
 * initMessages must run before the showMessage overloads, which index its arrays. loadLevel fills
 * the geometry arrays and then hands off to initLevelObjects.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field below is static, so all code shares one copy of the game state; instance holds the
 * canvas itself, and drawIntro sends its key event to that object.
 */
public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener {
    public static short[][] paletteTable;
    public static boolean paused = false;
    public static Image[] images = new Image[122];
    public static int animFrame = 0;
    public static int elapsed = 0;
    public static Font font = Font.getFont(64, 1, 0);
    public static int textColor;
    public static Graphics graphicsBuffer = null;
    public static int elapsedTicks;
    public static int flipTime;
    public static int ticks;
    public static int[] slots = new int[4];
    public static short[] dataShorts;
    public static boolean active;
    public static String[] strings = new String[142];
    public static boolean[] keyFlags = new boolean[20];
    public static Graphics graphics;
    public static Command command;
    public static ByteArrayOutputStream byteBuffer;
    public static boolean inGame;
    public static BattleCanvas instance;
    public static boolean hidden;
    public static boolean mapLoaded;
    public static int[] keyStates = new int[8];
    public static int gameState;
    public static String[] levelNames;
    public static int difficulty;
    public static boolean finished;
    /**
     * Start tick of the intro; -1 means not started, and the next drawIntro call records
     * elapsedTicks here.
     */
    public static int introTimeout;
    /**
     * Sine of whole degrees 0..359, scaled so 1.0 is 16384; built once by initSinTable.
     */
    public static short[] sinTable;
    /**
     * Text of the queued message lines, kept in step with messageDurations and messageTypes; index
     * 0 is the line on screen and count is the queue length, at most 20.
     */
    public static String[] labels = new String[20];
    public static String statusText;
    public static int[] messageDurations;
    public static int[] messageTypes;
    public static int count;
    /**
     * Running sum of the durations queued by showMessage, returned to callers as the time until
     * their text is reached.
     */
    public static int messageTimeTotal;
    public static boolean messageBarDirty;
    public static boolean blinkOn;
    public static int blinkTimer;
    public static int points;
    public static int coins;
    public static int bonus;
    /**
     * Vertex coordinates as x,y pairs; vertex i sits at indices 2i and 2i+1, in units that
     * loadLevel scales up by 16.
     */
    public static short[] pointCoords;
    /**
     * Five shorts per edge: start vertex, end vertex, unit normal x, unit normal y, and a flags
     * word whose low bit loadLevel always sets.
     */
    public static short[] edgeData;
    /**
     * First objectCount entries give each object's start offset into edgeData; the next
     * objectCount entries give its edge count.
     */
    public static int[] edgeOffsets;
    public static int objectCount;
    public static short[] objectTypes;
    /**
     * Four ints per object: minX, minY, maxX, maxY in the same 16-times scaled units as the edges.
     */
    public static int[] boundingBoxes;
    /**
     * Per-object x,y offsets added to every vertex; loadLevel zeroes them, so boxes and normals
     * are built at offset 0.
     */
    public static int[] objectPositions;
    public static int[] frameTable;
    public static int[] indexData;
    public static byte[] byteData;
    public static short[] scrollPoints;
    public static byte[] bitData;
    public static short[] tileData;
    public static int[] offsets;
    public static byte[] ballData;
    public static int menuState;
    public static boolean dialogOpen;
    public static int levelIndex;
    public static int gameMode;
    public static int remainingCount;

    public static final void drawIntro() {
        // The first call after resetStartTime only records the start tick and draws nothing.
        if (introTimeout == -1) {
            introTimeout = elapsedTicks;
            return;
        }
        int delta = elapsedTicks - introTimeout;
        int unusedOffset = 0;
        int time;
        int frame;
        // time is half the elapsed ticks; frame steps every 48 units through 0..5 and is folded so
        // the sequence runs 0,1,2,3,2,1, which ping-pongs the three-frame animation at sprite
        // index 165+frame.
        if ((frame = (time = delta / 2) / 48 % 6) >= 3) {
            frame = 6 - frame;
        }
        // For the first 1500 units, a plain full-screen fill is shown with two images on top.
        if (time < 1500) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 132, 176);
            drawImage(80, 66, 88, 3, 0);
            drawImage(86, 116, 165 + frame, 20, 0);
            return;
        }
        // Between 1500 and 3548 units comes the second phase; after that the intro ends by sending
        // a key press.
        if (time >= 1500 && time < 3548) {
            int unusedColor = 0;
            int fillColor = 852528;
            if (time >= 1500 && time < 2012) {
                int red0 = 0;
                int green0 = 0;
                int blue0 = 0;
                // Over 1500..2012 each channel fades from 256 toward a channel-specific floor. At
                // time 1756, for example, (256/2)=128 gives r=256-121=135, g=256-127=129 and
                // b=256-104=152.
                int r = 256 - (time - 1500) / 2 * 243 / 256;
                int gr = 256 - (time - 1500) / 2 * 254 / 256;
                int b = 256 - (time - 1500) / 2 * 208 / 256;
                // Each channel is clamped to 256 at the top, and a value at or below 0 is also
                // forced to 256.
                if (r >= 256) {
                    r = 256;
                }
                if (r <= 0) {
                    r = 256;
                }
                if (gr >= 256) {
                    gr = 256;
                }
                if (gr <= 0) {
                    gr = 256;
                }
                if (b >= 256) {
                    b = 256;
                }
                if (b <= 0) {
                    b = 256;
                }
                fillColor = b | gr << 8 | r << 16;
            }
            graphics.setColor(fillColor);
            graphics.fillRect(0, 0, 132, 176);
            // Particles start only after 2208 units, once the sliding image has reached its
            // resting band.
            if (time > 2208) {
                updateParticles(time);
            }
            int y;
            // Vertical position of the sliding image: from 1952 to 2208 it moves up fast from 214
            // to about 87, then drifts from 82 to 50 by 3232, then moves fast again to about -78
            // by 3488. Outside those ranges it parks at 396, below the 176-pixel screen.
            if (time >= 1952 && time < 2208) {
                y = 214 - (time - 1952) / 2;
            } else if (time >= 2208 && time < 3232) {
                y = 82 - (time - 2208) / 32;
            } else if (time >= 3232 && time < 3488) {
                y = 50 - (time - 3232) / 2;
            } else {
                y = 396;
            }
            drawImage(82, y, 14, 17, 0);
            // The second image is mirrored about the screen's vertical middle, so it moves
            // opposite to the first.
            drawImage(81, 132 - y, 128, 17, 0);
            drawImage(86, 116, 165 + frame, 20, 0);
            return;
        }
        // Once the intro has run its course, a key press is synthesised on the canvas with a code
        // taken from dataShorts[4] minus 63, so the normal key handling moves the game on.
        instance.keyPressed(dataShorts[4] - 63);
    }

    public static final void resetStartTime() {
        introTimeout = -1;
    }

    public static final void refreshMenu(int start, int selected) {
        waitForPaint();
    }

    public static final void drawLoadingScreen() {
        // The progress bar cycles through 17 steps, one every 64 ticks, growing 8 pixels per step
        // up to 128 pixels along row 174.
        int l = (elapsedTicks >> 6) % 17;
        graphics.setColor(852528);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(14680319);
        drawText(0, new StringBuffer().append(strings[58]).toString(), 0, 176 - getFontHeight(1), 20);
        graphics.fillRect(0, 174, l * 8, 1);
    }

    /**
     * Builds a 360 entry cosine table by recurrence, scaled to 16384.
     */
    public static final void initSinTable() {
        Object unusedObject = null;
        // The table is built once; later calls return at once.
        if (sinTable != null) {
            return;
        }
        int[] table = new int[360];
        // prev and curr hold the first two values in 2^30 fixed point; shifting right by 14 stores
        // them in a table where 1.0 is 65536.
        long prev = 1073741824L;
        long curr = 1073578287L;
        table[0] = (int) (prev >> 14);
        table[1] = (int) (curr >> 14);
        for (int angle = 2; angle < 90; angle++) {
            // Two-term recurrence next = k*curr - prev, with k in 2^30 fixed point; this fills
            // degrees 2..89 using only multiplies and subtracts.
            long next = (curr * 2147156574L >> 30) - prev;
            table[angle] = (int) (next >> 14);
            prev = curr;
            curr = next;
        }
        // The second quadrant mirrors the first with its sign flipped, and the third and fourth
        // mirror about 180, so only 0..89 is computed.
        table[90] = 0;
        for (int angle = 89; angle > 0; angle--) {
            table[angle + 90] = -table[90 - angle];
        }
        table[180] = -65536;
        for (int angle = 179; angle > 0; angle--) {
            table[angle + 180] = table[180 - angle];
        }
        sinTable = new short[360];
        for (int angle = 0; angle < 360; angle++) {
            // Shifting the index by 270 degrees turns the cosine values into sine, and >>2
            // rescales from 65536 to 16384; for example, angle 90 reads table[0]=65536, giving
            // 16384, and angle 0 reads table[270]=0.
            sinTable[angle] = (short) (table[(angle + 270) % 360] >> 2);
        }
    }

    public static final int min(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    public static final int max(int first, int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    /**
     * Fixed-point square root (8 fractional bits).
     */
    public static final int sqrt(int value) {
        int result = 0;
        int shift = 0;
        // Large inputs are divided by 4 until they are below 2^22, so that result*result stays in
        // int range; each halving step is undone by the final left shift.
        while (value >= 4194304) {
            value >>= 2;
            shift++;
        }
        // Builds the root bit by bit from bit 14 down, keeping a bit when the square, shifted
        // right by 8, is still below value. The result is about 16*sqrt(value), i.e. the root in
        // 8-bit fixed point. The test is strict, so 256 returns 255, not 256; zero or negative
        // input returns 0.
        for (int bit = 14; bit >= 0; bit--) {
            int candidate;
            if ((candidate = result | 1 << bit) * candidate >> 8 < value) {
                result |= candidate;
            }
        }
        // Undoes the pre-scaling: each divide by 4 becomes one doubling of the root.
        return result << shift;
    }

    public static final long cross(long ax, long ay, long bx, long by) {
        // 2D cross product of two 8-bit fixed-point vectors, rescaled back to 8 fractional bits.
        return ax * by - ay * bx >> 8;
    }

    /**
     * Intersection of the line through (x1,y1)-(x2,y2) and the line through (x3,y3)-(x4,y4).
     * Stores the point in out[0], out[1]; returns false for degenerate or parallel lines.
     */
    public static final boolean intersectLines(int[] out, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (x1 == x2 && y1 == y2 || x3 == x4 && y3 == y4) {
            return false;
        }
        // Coordinates are shifted to the average of the four points, which keeps the products in
        // cross small.
        int centerX = x1 + x2 + x3 + x4 >> 2;
        int centerY = y1 + y2 + y3 + y4 >> 2;
        int ax1 = x1 - centerX;
        int ax2 = x2 - centerX;
        int bx1 = x3 - centerX;
        int bx2 = x4 - centerX;
        int ay1 = y1 - centerY;
        int ay2 = y2 - centerY;
        int by1 = y3 - centerY;
        int by2 = y4 - centerY;
        long crossA = cross((long) ax1, (long) ay1, (long) ax2, (long) ay2);
        long crossB = cross((long) bx1, (long) by1, (long) bx2, (long) by2);
        long denominator;
        // A zero denominator means the direction vectors are parallel; in that case out is left
        // untouched.
        if ((denominator = cross((long) (ax1 - ax2), (long) (ay1 - ay2), (long) (bx1 - bx2), (long) (by1 - by2))) == 0L) {
            return false;
        }
        // Cramer's-rule form of the intersection, still relative to the centre. Example:
        // (0,0)-(256,256) and (0,256)-(256,0) give centre (128,128), crossA=crossB=0 and
        // denominator -512, so out is (128,128).
        out[0] = (int) ((cross(crossA, ax1 - ax2, crossB, bx1 - bx2) << 8) / denominator);
        out[1] = (int) ((cross(crossA, ay1 - ay2, crossB, by1 - by2) << 8) / denominator);
        out[0] += centerX;
        out[1] += centerY;
        return true;
    }

    /**
     * Quadratic curve through three values, t in 0..256.
     */
    public static final int bezierPoint(int start, int middle, int end, int t) {
        // Quadratic through start at t=0 and middle at t=256; end only enters through the
        // curvature term. Example: start 0, middle 256, end 0, t=128 gives 0+128+((-32*-512)>>8) =
        // 192.
        return start + (t * (middle - start) >> 8) + ((t * (t - 256) >> 9) * (end - middle - middle + start) >> 8);
    }

    public static final void initMessages() {
        // Allocates the 20-slot queue arrays and resets the queue and blink state; this is needed
        // before any showMessage call.
        messageDurations = new int[20];
        messageTypes = new int[20];
        count = 0;
        messageBarDirty = false;
        blinkOn = true;
        blinkTimer = 100;
        messageTimeTotal = 0;
    }

    public static final int showMessage(String text) {
        int unusedFirst = 0;
        int unusedSecond = 0;
        // Queues text with a duration of 750 and type -1, replacing the current queue.
        return showMessage(text, 750, -1, 0);
    }

    public static final int showMessage(String text, int duration) {
        int unusedFirst = 0;
        int unusedSecond = 0;
        // The second argument is passed on as the message type, not as a duration; the duration
        // stays 750.
        return showMessage(text, 750, duration, 0);
    }

    public static final int showMessage(String text, int duration, int type) {
        int unusedValue = 0;
        return showMessage(text, duration, type, 0);
    }

    public static final int showMessage(String text, int duration, int type, int append) {
        return showMessage(text, duration, type, append, 0);
    }

    public static final int showMessage(String text, int duration, int type, int append, int depth) {
        int totalTime = 0;
        // Only the outermost call clears the queue, unless append is non-zero, and resets the
        // blink timer. The recursive pieces, at depth 1, leave the queue as it is.
        if (depth == 0) {
            if (append == 0) {
                clearMessages();
            }
            blinkTimer = 100;
        }
        int indexOf;
        // Text is split at each newline, and both halves are queued in order; the value returned
        // is the one for the last piece.
        if ((indexOf = text.indexOf(10)) >= 0) {
            showMessage(text.substring(0, indexOf), duration, type, append, 1);
            totalTime = showMessage(text.substring(indexOf + 1), duration, type, append, 1);
        } else if (getTextWidth(8192, text) > 128) {
            // break the line at the last space that fits
            int lastIndexOf;
            // A line wider than 128 pixels is searched backwards for the last space whose prefix
            // fits. The loop stops at that space, or at -1 when none fits.
            for (lastIndexOf = text.lastIndexOf(32); lastIndexOf != -1 && getTextWidth(8192, text.substring(0, lastIndexOf)) > 128; lastIndexOf = text.lastIndexOf(32,
                    lastIndexOf - 1)) {}
            // A line with no usable space, or whose only break is at index 0, is not queued and
            // returns 0.
            if (lastIndexOf > 0) {
                showMessage(text.substring(0, lastIndexOf), duration, type, append, 1);
                totalTime = showMessage(text.substring(lastIndexOf + 1), duration, type, append, 1);
            }
        } else if (count < 20) {
            messageTimeTotal += duration;
            totalTime = messageTimeTotal;
            // When the queue was empty, the new line shows at once, the running total goes back to
            // 0 after being returned, and the bar is marked for redraw.
            if (count == 0) {
                messageDurations[count] = duration;
                messageTypes[count] = type;
                labels[count++] = text;
                messageTimeTotal = 0;
                messageBarDirty = true;
            } else {
                messageDurations[count] = duration;
                messageTypes[count] = type;
                labels[count++] = text;
            }
        }
        return totalTime;
    }

    public static final void updateMessages(int delta) {
        // The head line's duration counts down by delta; once it goes below 0, the queue shifts
        // left one slot and the next line takes over.
        if (count > 0 && (messageDurations[0] -= delta) < 0) {
            for (int i = 0; i < count - 1; i++) {
                labels[i] = labels[i + 1];
                messageTypes[i] = messageTypes[i + 1];
                messageDurations[i] = messageDurations[i + 1];
            }
            if (messageTypes[count] != -1) {
                blinkOn = !blinkOn;
            }
            messageBarDirty = true;
            count--;
            return;
        }
        // With nothing queued, an idle status is rebuilt from gameMode. Mode 1 shows level name,
        // remaining count (or the single-remaining text), points and strings[112]; mode 1500 drops
        // the remaining line; mode 4 shows strings[137]. Other modes leave the bar empty.
        if (count == 0) {
            if (gameMode == 1) {
                if (remainingCount > 1) {
                    statusText = formatString(strings[134], new StringBuffer().append(remainingCount).toString(), 1);
                } else {
                    statusText = strings[135];
                }
                showMessage(new StringBuffer().append(levelNames[levelIndex]).append('\n').append(statusText).append('\n')
                        .append(formatString(strings[109], new StringBuffer().append(points).toString(), 1)).append('\n').append(strings[112])
                        .toString(), -1);
                messageBarDirty = true;
            } else if (gameMode == 1500) {
                showMessage(new StringBuffer().append(levelNames[levelIndex]).append('\n')
                        .append(formatString(strings[109], new StringBuffer().append(points).toString(), 1)).append('\n').append(strings[112])
                        .toString(), -1);
            } else if (gameMode == 4) {
                showMessage(strings[137]);
                messageBarDirty = true;
            }
            return;
        }
        // Lines whose type is not -1 blink: the bar is redrawn every update, and blinkOn flips
        // each time 100 units of delta have passed.
        if (messageTypes[0] != -1) {
            messageBarDirty = true;
            if ((blinkTimer -= delta) <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 100;
            }
        }
    }

    public static final void clearMessages() {
        for (int i = 0; i < count - 1; i++) {
            labels[i] = "";
            messageDurations[i] = 0;
            messageTypes[i] = -1;
        }
        count = 0;
        messageBarDirty = true;
    }

    public static final boolean hasNoMessages() {
        if (count > 0) {
            return false;
        }
        return true;
    }

    public static final void drawMessageBar(boolean highlight) {
        int type = -1;
        String text;
        // Text priority: an open dialog shows strings[131], except in modes 3, 5, 6 and 1500; then
        // the head of the queue; then the score, except in modes 1 and 4; otherwise nothing.
        if (dialogOpen && gameMode != 3 && gameMode != 5 && gameMode != 6 && gameMode != 1500) {
            text = strings[131];
        } else if (count > 0) {
            text = labels[0];
            type = messageTypes[0];
        } else if (gameMode != 1 && gameMode != 4) {
            text = new StringBuffer().append(points).toString();
        } else {
            text = "";
        }
        // Drawing is clipped to the bar, which is one small-font line plus 4 pixels tall across
        // the full 132-pixel width.
        setClip(0, 0, 132, getFontHeight(8192) + 4);
        if (highlight) {
            if (type != -1 && type != 1 && type != 3) {
                if (type == 0) {
                    graphics.setColor(12450047);
                } else if (type == 2) {
                    graphics.setColor(12450047);
                } else {
                    graphics.setColor(12450047);
                }
            } else {
                graphics.setColor(0);
            }
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, 132, getFontHeight(8192) + 4);
        if (highlight) {
            if (type != -1 && type != 1 && type != 3) {
                if (type == 0) {
                    graphics.setColor(12450047);
                } else if (type == 2) {
                    textColor = 6133919;
                } else {
                    graphics.setColor(12450047);
                }
            } else {
                graphics.setColor(74557);
            }
        } else {
            graphics.setColor(74557);
        }
        int line = 0;
        while (true) {
            // Horizontal lines are drawn on odd rows 1, 3, 5 and so on, over the bar height; with
            // a font height of 12 the bar is 16 tall and gets 8 lines.
            if (line >= (getFontHeight(8192) + 4) / 2) {
                if (highlight) {
                    if (type != -1 && type != 3) {
                        textColor = 12450047;
                    } else {
                        textColor = 6133919;
                    }
                } else {
                    textColor = 6133919;
                }
                // The text is drawn twice at x=66, the screen's horizontal middle: first with font
                // selector 9216 after textColor is set, then with 8192 in the current graphics
                // colour.
                drawText(9216, text, 66, 2, 17);
                if (highlight) {
                    if (type == -1) {
                        graphics.setColor(12450047);
                    } else if (type != 0 && type != 3) {
                        if (type == 1) {
                            graphics.setColor(0);
                        } else if (type == 2) {
                            graphics.setColor(6133919);
                        } else {
                            graphics.setColor(6133919);
                        }
                    } else {
                        graphics.setColor(6133919);
                    }
                } else {
                    graphics.setColor(12450047);
                }
                drawText(8192, text, 66, 2, 17);
                messageBarDirty = false;
                return;
            }
            graphics.drawLine(0, 1 + line * 2, 132, 1 + line * 2);
            line++;
        }
    }

    public static final void addCoins(int amount) {
        coins += amount;
    }

    public static final void addPoints(int amount) {
        points += amount;
        // The new score is shown as a message only while the queue is empty, so it never replaces
        // queued text.
        if (count < 1) {
            showMessage(new StringBuffer().append(points).toString());
        }
    }

    public static final void addBonus(int amount) {
        bonus += amount;
    }

    public static final int getHighScore(int table, int position) {
        // Scores are computed, not stored: position 0 gives 5,000,000, and each lower position is
        // 500,000 less; table is ignored.
        return 5000000 - 500000 * position;
    }

    public static final String getHighScoreName(int table, int position) {
        return "Mr.G";
    }

    /**
     * Always returns -1 whatever the table or score, and getHighScoreName always returns the same
     * string.
     */
    public static final int getHighScoreRank(int table, int score) {
        return -1;
    }

    public static final void loadTables() {
        // Fills the shared lookup arrays; code that reads byteData, scrollPoints, bitData,
        // tileData, offsets, indexData or ballData needs this to run first.
        byteData = loadBytes(0, 195, 13, (byte[]) null);
        scrollPoints = loadShorts(0, 208, 4, (short[]) null);
        bitData = loadBytes(0, 0, 7, (byte[]) null);
        tileData = loadShorts(0, 412, 1444, (short[]) null);
        offsets = loadInts(0, 7, 188, (int[]) null);
        indexData = loadInts(0, 212, 200, (int[]) null);
        ballData = loadBytes(0, 12532, 16, (byte[]) null);
    }

    public static final void loadLevel(short[] data) {
        int pos = 0;
        pos++;
        short vertexCount;
        // Layout: data[0] is the vertex count, followed by that many x,y pairs, then the object
        // count, then per object its type, its edge count, and groups of (segment count, first
        // vertex, then flags and next vertex for each segment).
        pointCoords = new short[(vertexCount = data[0]) << 1];
        for (int i = 0; i < vertexCount << 1; i++) {
            pointCoords[i] = data[pos++];
        }
        objectCount = data[pos++];
        // edgeData is a fixed 6450 shorts, room for 1290 edges over all objects; frameTable is
        // likewise a fixed size.
        edgeData = new short[6450];
        edgeOffsets = new int[objectCount * 2];
        objectTypes = new short[objectCount];
        boundingBoxes = new int[objectCount * 4];
        objectPositions = new int[objectCount * 2];
        frameTable = new int[288];
        for (int i = objectCount * 2 - 1; i >= 0; i--) {
            objectPositions[i] = 0;
        }
        int edgeOffset = 0;
        for (int obj = 0; obj < objectCount; obj++) {
            objectTypes[obj] = data[pos++];
            short edgeCount = data[pos++];
            // Records where this object's edges start and how many it has, so later code can walk
            // them without the level data.
            edgeOffsets[obj] = edgeOffset;
            edgeOffsets[obj + objectCount] = edgeCount;
            int edge = 0;
            while (edge < edgeCount) {
                // Each group is a polyline: the end vertex of one segment becomes the start of the
                // next.
                short segmentCount = data[pos++];
                short point = data[pos++];
                for (int segment = 0; segment < segmentCount; segment++) {
                    // The flags word is stored with its low bit forced on.
                    edgeData[edgeOffset + edge * 5 + 4] = data[pos++];
                    edgeData[edgeOffset + edge * 5 + 4] |= 1;
                    edgeData[edgeOffset + edge * 5] = point;
                    edgeData[edgeOffset + edge * 5 + 1] = point = data[pos++];
                    // edge normal, normalised to 16384
                    int normalX = -((pointCoords[(edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectPositions[obj * 2 + 1]
                            - ((pointCoords[(edgeData[edgeOffsets[obj] + edge * 5] << 1) + 1] << 4) + objectPositions[obj * 2 + 1]));
                    // The normal is the edge direction turned a quarter turn, (-(y2-y1), x2-x1),
                    // in 16-times scaled units.
                    int normalY = (pointCoords[edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1] << 4) + objectPositions[obj * 2]
                            - ((pointCoords[edgeData[edgeOffsets[obj] + edge * 5] << 1] << 4) + objectPositions[obj * 2]);
                    int length;
                    // The length comes from sqrt on the squared length shifted down by 8, which
                    // gives the plain Euclidean length. Example: an edge 10 vertex units along x
                    // gives normal (0,160), sqrt(100) returns 159, and the stored y is
                    // 160*16384/159 = 16487.
                    if ((length = sqrt(normalX * normalX + normalY * normalY >> 8)) == 0) {
                        // A zero-length edge gets a zero normal instead of dividing by zero.
                        edgeData[edgeOffsets[obj] + edge * 5 + 2] = 0;
                        edgeData[edgeOffsets[obj] + edge * 5 + 3] = 0;
                    } else {
                        // Components are scaled so a unit normal is about 16384; a component must
                        // stay below 131072 for the shift by 14 to fit in an int.
                        edgeData[edgeOffsets[obj] + edge * 5 + 2] = (short) ((normalX << 14) / length);
                        edgeData[edgeOffsets[obj] + edge * 5 + 3] = (short) ((normalY << 14) / length);
                    }
                    edge++;
                }
            }
            if (edgeCount > 0) {
                // bounding box: minX, minY, maxX, maxY
                int boxIndex = obj * 4;
                int[] minBoxes = boundingBoxes;
                int[] maxBoxes = boundingBoxes;
                // The box starts at the first edge's start point, then grows to include both ends
                // of every edge; objects with no edges keep a box of zeros.
                int startX = (pointCoords[edgeData[edgeOffsets[obj]] << 1] << 4) + objectPositions[obj * 2];
                maxBoxes[boxIndex + 2] = startX;
                minBoxes[boxIndex] = startX;
                int[] minBoxesY = boundingBoxes;
                int[] maxBoxesY = boundingBoxes;
                int startY = (pointCoords[(edgeData[edgeOffsets[obj]] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
                maxBoxesY[boxIndex + 3] = startY;
                minBoxesY[boxIndex + 1] = startY;
                for (int e = 0; e < edgeCount; e++) {
                    int x1 = (pointCoords[edgeData[edgeOffsets[obj] + e * 5] << 1] << 4) + objectPositions[obj * 2];
                    int y1 = (pointCoords[(edgeData[edgeOffsets[obj] + e * 5] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
                    int x2 = (pointCoords[edgeData[edgeOffsets[obj] + e * 5 + 1] << 1] << 4) + objectPositions[obj * 2];
                    int y2 = (pointCoords[(edgeData[edgeOffsets[obj] + e * 5 + 1] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
                    if (x1 < boundingBoxes[boxIndex]) {
                        boundingBoxes[boxIndex] = x1;
                    }
                    if (x1 > boundingBoxes[boxIndex + 2]) {
                        boundingBoxes[boxIndex + 2] = x1;
                    }
                    if (x2 < boundingBoxes[boxIndex]) {
                        boundingBoxes[boxIndex] = x2;
                    }
                    if (x2 > boundingBoxes[boxIndex + 2]) {
                        boundingBoxes[boxIndex + 2] = x2;
                    }
                    if (y1 < boundingBoxes[boxIndex + 1]) {
                        boundingBoxes[boxIndex + 1] = y1;
                    }
                    if (y1 > boundingBoxes[boxIndex + 3]) {
                        boundingBoxes[boxIndex + 3] = y1;
                    }
                    if (y2 < boundingBoxes[boxIndex + 1]) {
                        boundingBoxes[boxIndex + 1] = y2;
                    }
                    if (y2 > boundingBoxes[boxIndex + 3]) {
                        boundingBoxes[boxIndex + 3] = y2;
                    }
                }
            }
            // Moves the write offset past this object's five-short edge records, so objects are
            // packed back to back.
            edgeOffset += edgeCount * 5;
        }
        // Only after all geometry is built does object setup run, so it can rely on the edge, box
        // and type arrays.
        initLevelObjects();
    }
}
