/*
 * Static helpers that set per-index slot states by calling resetEvent, queueEvent, unqueueEvent
 * and scheduleEvent over fixed index ranges. They read slot values from achievements and mode
 * values from arrayF, and resetLayout also writes flagTable, so all three arrays must be allocated
 * before these methods run. Elsewhere in this code a slot value of 1 counts as filled and 0 as
 * empty.
 */
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class BattleCanvas extends GameCanvas implements Runnable
  , CommandListener {

  public static short[][] shortTable;
  public static boolean enabled = false;
  public static byte[] resourceData = new byte[72603];
  public static int cursor = 0;
  public static Font boldFont = Font.getFont(64, 1, 0);
  public static Graphics3D graphics3D;
  public static byte[] rawData;
  public static String[] strings = new String[142];
  public static boolean ready = false;
  public static ByteArrayOutputStream outputStream;
  public static boolean running;
  public static boolean visible;
  public static boolean refreshed;
  public static int stage;
  public static boolean active;
  public static boolean locked;
  public static int step;
  public static int tick;
  public static int coins;
  public static int bonus;
  public static boolean[] flagTable;
  public static byte[] achievements;
  public static int arrayF[];
  public static int bonusCount;

  public static final void resetLayout() {
    flagTable[27] = false;
    int i = 0;
    resetEvent(40);
    resetEvent(41);
    resetEvent(10);

    // Each pass resets one index from each of six ranges of three. For example, i = 2 touches 27,
    // 30, 33, 83, 87 and 91, and each pass sets one of arrayF[0..2] to 1.
    while (i < 3) {
      resetEvent(i + 25);
      resetEvent(i + 28);
      resetEvent(i + 31);
      resetEvent(i + 81);
      resetEvent(i + 85);
      resetEvent(i + 89);
      arrayF[i] = 1;
      i++;
    }

    i = 0;
    while (i < 3) {
      resetEvent(i + 59);
      resetEvent(i + 62);
      i++;
    }

    resetEvent(45);
    resetEvent(46);

    // Each call ties a slot range to the arrayF entry (10 to 13) that decides its state; for
    // example, slots 56 to 58 follow arrayF[10].
    syncSlots(56, 3, 10);
    syncSlots(42, 3, 11);
    syncSlots(47, 4, 12);
    syncSlots(51, 4, 13);

    // Indices 34 to 39 are reset only while arrayF[9] is positive, and clearing arrayF[9] makes
    // later calls skip this block.
    if (arrayF[9] > 0) {
      for (i = 34; i < 40; i++) {
        resetEvent(i);
      }
      arrayF[9] = 0;
    }

    resetEvent(66);
    resetEvent(65);
    resetEvent(12);
    resetEvent(11);
    resetEvent(67);
    resetEvent(68);
    resetEvent(69);
    resetEvent(70);
    resetEvent(71);
  }

  public static final void setupDefaults() {
    queueEvent(34, 10, 0x3fffff);
    queueEvent(35, 9, 0x3fffff);
    queueEvent(36, 8, 0x3fffff);
    queueEvent(37, 7, 0x3fffff);
    queueEvent(38, 10, 0x3fffff);
    queueEvent(39, 9, 0x3fffff);
  }

  public static final void updateRows(int i) {
    int idx = 0;

    do {
      scheduleEvent(67 + idx, 20 + idx, i, false);
    } while (++idx < 5);
  }

  // Applies the state stored in arrayF[k] to the j slots starting at i,
  // but only when slot i is in state 2.
  public static final void syncSlots(int i, int j, int k) {
    if (achievements[i] == 2) {
      if (arrayF[k] == 0) {
        for (int l = 0; l < j; l++) {
          resetEvent(i + l);
        }
        return;
      }
      if (arrayF[k] == 1) {
        for (int i1 = 0; i1 < j; i1++) {
          unqueueEvent(i + i1);
        }
        return;
      }
      if (arrayF[k] == 2) {
        for (int j1 = 0; j1 < j; j1++) {
          unqueueEvent(i + j1);
        }
        // A mode of 2 acts like 1 once and then drops to 1. Any other value leaves the slots
        // untouched.
        arrayF[k] = 1;
        return;
      }
    }
  }

  public static final void fillFirstEmpty() {
    int i = 0;
    do {
      // Only the first of indices 19 to 24 that is not 1 gets queued; if all six are 1, nothing
      // happens.
      if(achievements[19 + i] != 1 ) {
          queueEvent(19 + i, 5, 0x3fffff);
          return;
      }
    } while (++i < 6);
  }

  public static final boolean isFilled(int i, int j) {
    int k = 0;

    for (int l = i; l < i + j; l++) {
      if (achievements[l] == 1) {
        k++;
      }
    }

    // With j of zero, both the count and j are zero, so the result is true.
    return (k == j);
  }

  public static final int countFilled(int i, int j) {
    int k = 0;

    for (int l = i; l < i + j; l++) {
      if (achievements[l] == 1) {
        k++;
      }
    }

    return k;
  }

  public static final void placeInEmpty(int i, int j, int k) {
    for (int l = i; l < i + j; l++) {
      // Only the first slot in the range holding 0 is acted on, and k of -1 unqueues it instead of
      // scheduling.
      if (achievements[l] == 0) {
        if (k == -1) {
          unqueueEvent(l);
        } else {
          scheduleEvent(l, k, 1000, true);
        }

        break;
      }
    }
  }

  public static final void awardPoints(int i) {
    if (arrayF[9] > 0) {
      // A positive arrayF[9] also skips the coin-threshold check below.
      addCombo(i * 3);
      showDefaultMessage(replacePlaceholder(strings[105], bonus + "", 1));
      addPoints(i);
      return;
    }
    addPoints(i);
    // The threshold scales with arrayF[17]. For example, with it at 2, coins of at least 2000000
    // raise it to 3, and the message shows 3000000.
    if (coins >= 1000000 * arrayF[17] && bonusCount < 1) {
      bonusCount += 1;
      arrayF[17]++;
      i = 1000000 * arrayF[17];
      showTimedMessage(replacePlaceholder(strings[107], i + "", 1), 0);
    }
  }

  public static final void layoutRowsA() {
    int i = 0;

    do {
      // The values cycle through i % 4, giving 10, 9, 8, 7, 10, 9 for indices 19 to 24.
      queueEvent(19 + i, 10 - i % 4, 0x3fffff);
    } while (++i < 6);
  }

  public static final void layoutRowsB() {
    int i = 0;

    do {
      // This gives 7, 8, 9, 10, 7, 8 for indices 19 to 24.
      queueEvent(19 + i, 7 + i % 4, 0x3fffff);
    } while (++i < 6);
  }

  public static final void resetBonus() {
    queueEvent(55, 5, 0x3fffff);
  }

}
