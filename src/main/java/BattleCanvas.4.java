/*
 * Turns a control id and an action code into changes to shared static game state. It updates
 * scores, slot groups, counters and flags, shows messages, and schedules, queues or clears
 * numbered events. Most cases follow one pattern: fill or clear a slot index, test whether its
 * group is complete with isFilled or countFilled, then take either a partial-progress or a
 * completion branch. The branch chosen depends on the per-slot achievements bytes and the
 * gameState counters. Some cases pick a sound index and volume, which is played once after the
 * switch unless soundMuted is set. The returned flag tells the caller whether to keep posting the
 * event.
 */
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener
{

    public static short[][] shortTables;
    /**
     * Allocated with a fixed length when the class loads, so anything copied into it must fit in
     * 72603 bytes or the write throws.
     */
    public static byte[] resourceData = new byte[72603];
    public static int startValue = 0;
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static Graphics3D graphics3D;

    public static byte[] fileData;

    public static int[] dataInts;

    /**
     * Entries start as null; handleEvent reads templates at indices 70 through 123, so those must
     * be filled before any event is dispatched.
     */
    public static String[] strings = new String[142];

    public static boolean[] flags = new boolean[188];

    /**
     * The initializer applies only to readyFlag; stateFlag starts false because static booleans
     * default to false.
     */
    public static boolean stateFlag, readyFlag = false;

    public static ByteArrayOutputStream byteBuffer;

    public static boolean updateFlag, drawFlag, inputFlag;

    public static int[] slots = new int[8];

    public static int stepCount, tickCount;

    /**
     * handleEvent toggles firstDone (cases 0 and 38) and busy (cases 2 and 38) as a pair of
     * activations, sets modeSwitch in cases 4 and 5, and sets specialActive in case 21, where it
     * also blocks the payout path.
     */
    public static boolean firstDone, busy, modeSwitch, layoutFlag, specialActive;

    /**
     * Case 21 pays out the current bonus and then sets it back to 500000.
     */
    public static int delayValue, levelValue, bonus;

    /**
     * handleEvent writes indices 1, 2 and 27, so the array must be allocated with at least 28
     * entries before events arrive.
     */
    public static boolean[] flagTable;

    /**
     * One byte per slot index: handleEvent treats 0 as an empty slot, counts entries equal to
     * exactly 1 in case 20, and tests the value-2 bit with (x & 2) == 2 to choose boosted or
     * completion branches.
     */
    public static byte[] achievements;

    /**
     * When true, handleEvent skips its single playSound call even if a case picked a sound.
     */
    public static boolean soundMuted;

    // Entity records hold six ints each.
    public static int[] entities;

    /**
     * Indices used by handleEvent: 0 to 2 are counters capped at 4 by case 40; 3 is a level that
     * rises to 5 and may be set to 10; 4, 5 and 6 are armed flags set by cases 27, 33 and 32 and
     * consumed by cases 26, 28 and 32; 7 and 9 receive 60000 and 45000; 8 is set to 3000 by case
     * 23 and gates case 32; 10 to 13 hold group states 0, 1 or 2; 14, 15 and 16 drive the payouts
     * in cases 21 and 6.
     */
    public static int[] gameState;

    /**
     * entityIndex selects a six-int record in entities and is read only by cases 21, 23, 26, 28,
     * 29, 30, 31, 38 and 39. An unknown controlId falls to default, changes nothing and returns
     * true.
     */
    public static final boolean handleEvent(int entityIndex, int controlId, int action)
    {
        // Only action 1 of cases 3, 21 and 38 clears this; every other path returns true.
        boolean postEvent = true;

        // A value of -1 means no sound; only cases 21 and 38 pick one.
        int soundIndex = -1;

        // Used only when soundIndex is set; cases 21 and 38 override it with 160, 130 or 120.
        int soundVolume = 128;
        int messageIndex = 0;
        switch (controlId)
        {
            default:
                break;

            // Turns off the activation that case 38 makes through busy: the flagTable entries are
            // swapped back, and event 12 is reset while event 66 is scheduled. The case is ignored
            // while busy is false.
            case 2:
            {
                if (!busy)
                    break;

                if (action == 1)
                {
                    flagTable[2] = false;
                    flagTable[1] = true;
                    busy = false;
                    // When both slots 45 and 46 are filled, both are rescheduled and event 140 is
                    // queued as well.
                    if (isFilled(45, 2))
                    {
                        scheduleEvent(45, 0, 500, false);
                        scheduleEvent(46, 0, 500, false);
                        queueEvent(140, 3, 4194303);
                    }
                    scheduleEvent(66, 0, 1000, false);
                    resetEvent(12);
                }
                break;
            }

            // Matches case 2 but for firstDone, reacting to action 3 and using the edge flags on
            // index 0 in place of flagTable.
            case 0:
            {
                if (!firstDone || !(action == 3))
                    break;

                clearEdgeFlag(0, 2);
                setEdgeFlag(0, 1);
                firstDone = false;
                if (isFilled(45, 2))
                {
                    scheduleEvent(45, 0, 500, false);
                    scheduleEvent(46, 0, 500, false);
                    queueEvent(140, 3, 4194303);
                }
                scheduleEvent(65, 0, 1000, false);
                resetEvent(11);
                break;
            }

            // When gameState[15] is positive, it pays an escalating reward after incrementing
            // gameState[16] (5000 the first time, 10000 the second) and skips the normal payout.
            case 6:
            {
                vibrate(60);
                if (gameState[15] > 0)
                {
                    gameState[16]++;
                    showDefaultMessage(strings[114]);
                    awardPoints(5000 * gameState[16]);
                    gameState[15] = 0;
                } else
                {
                    // The boost applies when group 10 or group 13 is in state 2 and its first slot
                    // has the 2 bit set. With gameState[0] = 3 it pays 1500 extra on top of the
                    // 300 below, plus two addBonus(100) calls.
                    if (gameState[10] == 2 && (achievements[56] & 2) == 2 || gameState[13] == 2 && (achievements[51] & 2) == 2)
                    {
                        awardPoints(5 * (100 * gameState[0]));
                        addBonus(100);
                    }
                    awardPoints(100 * gameState[0]);
                    addBonus(100);
                }
                // Schedules events 81 to 83; the last argument is true only for i below
                // gameState[0] - 1, so gameState[0] = 2 passes true only for event 81.
                for (int i = 0; i < 3; i++)
                {
                    scheduleEvent(81 + i, 7 + i, 0, i < gameState[0] - 1);

                }
                break;
            }

            // Same payout as the normal branch of case 6 but driven by gameState[1] and events 85
            // to 87; it clears gameState[15] without ever paying the escalating reward.
            case 7:
            {
                vibrate(60);
                gameState[15] = 0;
                if (gameState[10] == 2 && (achievements[56] & 2) == 2 || gameState[13] == 2 && (achievements[51] & 2) == 2)
                {
                    awardPoints(5 * (100 * gameState[1]));
                    addBonus(100);
                }
                awardPoints(100 * gameState[1]);
                addBonus(100);
                for (int i = 0; i < 3; i++)
                {
                    scheduleEvent(85 + i, 7 + i, 0, i < gameState[1] - 1);
                }
                break;
            }

            // Same pattern again for gameState[2] and events 89 to 91.
            case 8:
            {
                vibrate(60);
                gameState[15] = 0;
                if (gameState[10] == 2 && (achievements[56] & 2) == 2 || gameState[13] == 2 && (achievements[51] & 2) == 2)
                {
                    awardPoints(5 * (100 * gameState[2]));
                    addBonus(100);
                }
                awardPoints(100 * gameState[2]);
                addBonus(100);
                for (int i = 0; i < 3; i++)
                {
                    scheduleEvent(89 + i, 7 + i, 0, i < gameState[2] - 1);

                }
                break;
            }

            // Five slots, 95 to 99, are hit in reverse order of the action: action 5 takes slot 95
            // and action 1 takes slot 99. Hitting an empty slot clears its event and pays 500, or
            // 2500 when group 12 or group 11 is boosted; every other empty slot is rescheduled
            // with 750.
            case 20:
            {
                int num = 0;
                for (int i = 0; i < 5; i++)
                {
                    if (action == 5 - i && achievements[95 + i] == 0)
                    {
                        unqueueEvent(95 + i);
                        // The placeholder gets the number of slots still open, computed as 5 minus
                        // countFilled(95, 5) and turned into text.
                        showDefaultMessage(replacePlaceholder(strings[123], (new StringBuffer()).append(5 - countFilled(95, 5)).toString(), 1));
                        if (gameState[12] == 2 && (achievements[47] & 2) == 2 || gameState[11] == 2 && (achievements[42] & 2) == 2)
                        {
                            awardPoints(2500);
                        } else
                        {
                            awardPoints(500);
                        }
                    } else if (achievements[95 + i] == 0)
                    {
                        scheduleEvent(95 + i, 0, 750, false);

                    }
                    // num counts slots whose byte is exactly 1, not merely those with the 2 bit
                    // set.
                    if (achievements[95 + i] == 1)
                    {
                        num++;
                    }
                }
                // With exactly one such slot and the level not already at 10, one more empty slot
                // is filled automatically.
                if (num == 1 && gameState[3] != 10)
                {
                    fillFirstEmpty();
                }
                // On a full row, all five slots are rescheduled with 1500 and the level advances.
                // Going from 2 to 3 clears event 21 and shows 6 (the level times 2) in the
                // message.
                if (isFilled(95, 5))
                {
                    for (int j = 95; j < 100; j++)
                    {
                        scheduleEvent(j, 1, 1500, false);

                    }
                    if (gameState[3] < 5)
                    {
                        unqueueEvent(19 + gameState[3]);
                        gameState[3]++;
                        showTimedMessage(replacePlaceholder(strings[88], (new StringBuffer()).append(gameState[3] * 2).toString(), 1), 0);
                    } else
                    {
                        // The order matters here: when achievements[18] has the 2 bit set, the
                        // level jumps to 10, so the level-5 branch below cannot also run in the
                        // same call.
                        if ((achievements[18] & 2) == 2)
                        {
                            unqueueEvent(18);
                            layoutRowsA();
                            gameState[3] = 10;
                            showTimedMessage(strings[99], 0);
                        }
                        if (gameState[3] == 5)
                        {
                            layoutRowsB();
                            queueEvent(18, 0, 4194303);
                            showTimedMessage(strings[100], 0);
                        }
                    }
                    // Uses the level after it was updated: level 3 pays 1500 + 4500 = 6000, and
                    // level 10 pays 16500.
                    awardPoints(1500 + 1500 * gameState[3]);
                }
                break;
            }

            // Action 1 only, and the event is never posted further. While specialActive is set,
            // only message 90 is shown.
            case 21:
            {
                if (action == 1)
                {
                    int l = 0;
                    postEvent = false;
                    if (!specialActive)
                    {
                        // Pays the accumulated bonus, clears gameState[14] and all four group
                        // states so the groups can be completed again, and reschedules every group
                        // slot. The value returned by the message call is used as the third
                        // argument of each scheduleEvent, of updateRows and of setEntity.
                        if (gameState[14] == 1)
                        {
                            soundIndex = 11;
                            awardPoints(bonus);
                            l = showTimedMessage(replacePlaceholder(strings[103], (new StringBuffer()).append(bonus).toString(), 1), 0);
                            bonus = 500000;
                            gameState[14] = 0;
                            for (int i1 = 10; i1 <= 13; i1++)
                            {
                                gameState[i1] = 0;
                            }

                            // Group slots: state 10 owns 56 to 58, state 11 owns 42 to 44, state
                            // 12 owns 47 to 50 and state 13 owns 51 to 54. The second argument
                            // counts up from 7 for groups 10 and 12 and down from 10 for groups 11
                            // and 13.
                            for (int k1 = 56; k1 <= 58; k1++)
                            {
                                scheduleEvent(k1, 7 + (k1 - 56), l, false);

                            }

                            for (int l1 = 42; l1 <= 44; l1++)
                            {
                                scheduleEvent(l1, 10 - (l1 - 42), l, false);

                            }

                            for (int i2 = 47; i2 <= 50; i2++)
                            {
                                scheduleEvent(i2, 7 + (i2 - 47), l, false);

                            }

                            for (int j2 = 51; j2 <= 54; j2++)
                            {
                                scheduleEvent(j2, 10 - (j2 - 51), l, false);

                            }

                            updateRows(l);
                        } else
                        {
                            // specialActive is set even when no group turns out to be in state 1.
                            specialActive = true;
                            gameState[7] = 60000;
                            // Only the first group found in state 1 is activated: it gets its
                            // sound, message and queued slots, moves to state 2, and the break
                            // ends the scan.
                            for (int j1 = 10; j1 <= 13; j1++)
                            {
                                if (gameState[j1] == 1)
                                {
                                    if (j1 == 10)
                                    {
                                        soundIndex = 5;
                                        soundVolume = 160;
                                        l = showDefaultMessage(strings[80]);
                                        for (int k2 = 56; k2 <= 58; k2++)
                                        {
                                            queueEvent(k2, 0, 4194303);
                                        }

                                        updateRows(60000);
                                        unqueueEvent(55);
                                    } else
                                    if (j1 == 11)
                                    {
                                        soundIndex = 3;
                                        soundVolume = 160;
                                        l = showDefaultMessage(strings[83]);
                                        for (int l2 = 42; l2 <= 44; l2++)
                                        {
                                            queueEvent(l2, 0, 4194303);
                                        }

                                        updateRows(60000);
                                        unqueueEvent(55);
                                    } else
                                    if (j1 == 12)
                                    {
                                        soundIndex = 4;
                                        soundVolume = 160;
                                        l = showDefaultMessage(strings[81]);
                                        for (int i3 = 47; i3 <= 50; i3++)
                                        {
                                            queueEvent(i3, 0, 4194303);
                                        }

                                        updateRows(60000);
                                        unqueueEvent(55);
                                    } else
                                    if (j1 == 13)
                                    {
                                        soundIndex = 6;
                                        soundVolume = 160;
                                        l = showDefaultMessage(strings[82]);
                                        for (int j3 = 51; j3 <= 54; j3++)
                                        {
                                            queueEvent(j3, 0, 4194303);
                                        }

                                        updateRows(60000);
                                        unqueueEvent(55);
                                    }
                                    gameState[j1] = 2;
                                    break;
                                }
                                // The fallback sound and message 89 fire only when the scan
                                // reaches index 13 with gameState[13] at 0, so no group was in
                                // state 1. If group 13 is in state 2, nothing is shown and l stays
                                // 0.
                                if (j1 == 13 && gameState[j1] == 0)
                                {
                                    soundIndex = 7;
                                    soundVolume = 130;
                                    l = showTimedMessage(strings[89], 0);
                                }
                            }

                        }
                    } else
                    {
                        l = showTimedMessage(strings[90], 0);
                    }
                    // The same entity call is used on every action-1 path, with l as its sixth
                    // argument; case 38 makes a matching call with other constants.
                    setEntity(entityIndex, 11136, 47232, 1500, 0x1f4, l, false);
                }
                break;
            }

            case 23:
            {
                // The multiplier is 5 while group 11 is in state 2 and slot 42 has the 2 bit set;
                // otherwise it is 1.
                int j = 1;
                if (gameState[11] == 2 && (achievements[42] & 2) == 2)
                {
                    j = 5;
                }
                // Actions 1 and 2 each take slot 40 or 41 once, while its byte is still 0. Filling
                // the second of the pair pays 3000 times the multiplier and sets flagTable[27].
                if (action == 1 && achievements[40] == 0)
                {
                    unqueueEvent(40);
                    if (isFilled(40, 2))
                    {
                        flagTable[27] = true;
                        showTimedMessage(strings[71], 0);
                        awardPoints(3000 * j);
                        unqueueEvent(10);
                    } else
                    {
                        showDefaultMessage(strings[70]);
                        awardPoints(1000 * j);
                    }
                } else
                if (action == 2 && achievements[41] == 0)
                {
                    unqueueEvent(41);
                    if (isFilled(40, 2))
                    {
                        flagTable[27] = true;
                        showTimedMessage(strings[71], 0);
                        awardPoints(3000 * j);
                        unqueueEvent(10);
                    } else
                    {
                        showDefaultMessage(strings[70]);
                        awardPoints(1000 * j);
                    }
                } else
                if (action == 3)
                {
                    gameState[8] = 3000;
                    awardPoints(250 * j);
                }
                // The check is repeated after every action, so flagTable[27] is set whenever both
                // slots are filled, whichever action arrived.
                if (isFilled(40, 2))
                {
                    flagTable[27] = true;
                    unqueueEvent(10);
                }
                if (action == 4)
                {
                    // An arithmetic shift by 3 divides by 8 rounding toward negative infinity: 100
                    // becomes 12 and -9 becomes -2.
                    entities[entityIndex * 6 + 2] = entities[entityIndex * 6 + 2] >> 3;
                    entities[entityIndex * 6 + 3] = entities[entityIndex * 6 + 3] >> 3;
                }
                break;
            }

            case 25:
            {
                if (action == 1)
                {
                    placeInEmpty(62, 3, 0);
                    if ((achievements[64] & 2) == 2)
                    {
                        awardPoints(400);
                        showTimedMessage(strings[116], 0);
                    } else
                    if (isFilled(62, 3))
                    {
                        for (int k = 0; k < 3; k++)
                        {
                            scheduleEvent(k + 62, k + 7, 2000, true);
                        }

                        awardPoints(1200);
                        showTimedMessage(strings[117], 0);
                    } else
                    {
                        awardPoints(400);
                        showDefaultMessage(strings[115]);
                    }
                }
                break;
            }

            // Action 1 disarms gameState[4]; so case 27 must arm it and be followed by action 2
            // here, with no action 1 in between, for the slot logic to run.
            case 26:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 0;
                    gameState[4] = 0;
                }
                if (action == 2)
                {
                    // Action 2 first undoes the completion that case 23 made: slots 40 and 41 and
                    // event 10 are reset and flagTable[27] is cleared.
                    resetEvent(40);
                    resetEvent(41);
                    flagTable[27] = false;
                    resetEvent(10);
                    entities[entityIndex * 6 + 4] = 1;
                    // A shift by 16 keeps only the high half: 196608 becomes 3.
                    entities[entityIndex * 6 + 2] = entities[entityIndex * 6 + 2] >> 16;
                    entities[entityIndex * 6 + 3] = entities[entityIndex * 6 + 3] >> 16;
                    if (gameState[4] == 1)
                    {
                        gameState[4] = 0;
                        int l = 0;
                        // The slot is placed before the completion test so that isFilled sees it.
                        // The first completion sets group 11 to state 1 and calls resetBonus; a
                        // partial fill shows how many slots remain out of 3 and pays 2000; a group
                        // already started pays 5000.
                        placeInEmpty(42, 3, -1);
                        if (isFilled(42, 3) && gameState[11] == 0)
                        {
                            scheduleEvent(42, 10, 2000, true);
                            scheduleEvent(43, 9, 2000, true);
                            scheduleEvent(44, 8, 2000, true);
                            showTimedMessage(strings[77], 0);
                            awardPoints(5000);
                            gameState[11] = 1;
                            resetBonus();
                        } else
                        if (gameState[11] == 0)
                        {
                            showDefaultMessage(replacePlaceholder(strings[78], (new StringBuffer()).append(3 - countFilled(42, 3)).toString(), 1));
                            awardPoints(2000);
                        } else
                        {
                            awardPoints(5000);
                        }
                        // When group 11 is in state 2, only the first slot with the 2 bit set is
                        // queued and pays 10000; the break limits this to one slot per call.
                        for (int i2 = 0; i2 < 3; i2++)
                        {
                            if ((achievements[42 + i2] & 2) == 2 && gameState[11] == 2)
                            {
                                queueEvent(42 + i2, 7 + i2, 4194303);
                                awardPoints(10000);
                                break;
                            }
                        }

                    }
                }
                break;
            }

            // Arms case 26 and sets entity field 4 to 2.
            case 27:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 2;
                    gameState[4] = 1;
                }
                break;
            }

            // Follows case 26 for group 12 (slots 47 to 50) and the flag gameState[5], which case
            // 33 action 2 arms. Unlike case 26, it neither resets slots 40 and 41 nor shifts the
            // entity fields.
            case 28:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 0;
                }
                if (action == 2)
                {
                    entities[entityIndex * 6 + 4] = 1;
                    if (gameState[5] == 1)
                    {
                        gameState[5] = 0;
                        int i1 = 0;
                        placeInEmpty(47, 4, -1);
                        if (isFilled(47, 4) && gameState[12] == 0)
                        {
                            scheduleEvent(47, 10, 2000, true);
                            scheduleEvent(48, 9, 2000, true);
                            scheduleEvent(49, 8, 2000, true);
                            scheduleEvent(50, 7, 2000, true);
                            showTimedMessage(strings[75], 0);
                            awardPoints(5000);
                            gameState[12] = 1;
                            resetBonus();
                        } else
                        if (gameState[12] == 0)
                        {
                            showDefaultMessage(replacePlaceholder(strings[78], (new StringBuffer()).append(4 - countFilled(47, 4)).toString(), 1));
                            awardPoints(2000);
                        } else
                        {
                            awardPoints(5000);
                        }
                        for (int j2 = 0; j2 < 4; j2++)
                        {
                            if ((achievements[47 + j2] & 2) == 2 && gameState[12] == 2)
                            {
                                queueEvent(47 + j2, 7 + j2, 4194303);
                                awardPoints(10000);
                                break;
                            }
                        }

                    }
                }
                break;
            }

            // The slot is placed before the tests. While achievements[61] has the 2 bit set, each
            // hit pays a flat 3000; otherwise a full group of 59 to 61 is scheduled and pays 9000,
            // and a partial group pays 3000.
            case 29:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 0;
                    entities[entityIndex * 6 + 2] = entities[entityIndex * 6 + 2] >> 16;
                    entities[entityIndex * 6 + 3] = entities[entityIndex * 6 + 3] >> 16;
                    placeInEmpty(59, 3, 0);
                    if ((achievements[61] & 2) == 2)
                    {
                        awardPoints(3000);
                        showTimedMessage(strings[119], 0);
                    } else
                    if (isFilled(59, 3))
                    {
                        for (int k1 = 0; k1 < 3; k1++)
                        {
                            scheduleEvent(k1 + 59, k1 + 7, 2000, true);
                        }

                        awardPoints(9000);
                        showTimedMessage(strings[120], 0);
                    } else
                    {
                        awardPoints(3000);
                        showDefaultMessage(strings[118]);
                    }
                }
                if (action == 2)
                {
                    entities[entityIndex * 6 + 4] = 1;
                }
                break;
            }

            // Only field 4 of the entity changes; nothing else is touched.
            case 30:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 1;
                }
                break;
            }

            case 31:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 0;
                }
                if (action == 2)
                {
                    entities[entityIndex * 6 + 4] = 3;
                }
                break;
            }

            // Actions come in pairs that select three consecutive events: 1 and 2 select 104 to
            // 106, 23 and 24 select 107 to 109, and for action a from 3 to 22 the first event is
            // 110 + 3 * ((a - 3) / 2). For example a = 21 gives 137. Any other action schedules
            // nothing.
            case 34:
            {
                if (action == 2 || action == 1)
                {
                    scheduleEvent(104, 12, 0, false);
                    scheduleEvent(105, 13, 0, false);
                    scheduleEvent(106, 14, 0, false);
                    break;
                }
                if (action == 23 || action == 24)
                {
                    scheduleEvent(107, 12, 0, false);
                    scheduleEvent(108, 13, 0, false);
                    scheduleEvent(109, 14, 0, false);
                    break;
                }
                if (action == 3 || action == 4)
                {
                    scheduleEvent(110, 12, 0, false);
                    scheduleEvent(111, 13, 0, false);
                    scheduleEvent(112, 14, 0, false);
                    break;
                }
                if (action == 5 || action == 6)
                {
                    scheduleEvent(113, 12, 0, false);
                    scheduleEvent(114, 13, 0, false);
                    scheduleEvent(115, 14, 0, false);
                    break;
                }
                if (action == 7 || action == 8)
                {
                    scheduleEvent(116, 12, 0, false);
                    scheduleEvent(117, 13, 0, false);
                    scheduleEvent(118, 14, 0, false);
                    break;
                }
                if (action == 9 || action == 10)
                {
                    scheduleEvent(119, 12, 0, false);
                    scheduleEvent(120, 13, 0, false);
                    scheduleEvent(121, 14, 0, false);
                    break;
                }
                if (action == 11 || action == 12)
                {
                    scheduleEvent(122, 12, 0, false);
                    scheduleEvent(123, 13, 0, false);
                    scheduleEvent(124, 14, 0, false);
                    break;
                }
                if (action == 13 || action == 14)
                {
                    scheduleEvent(125, 12, 0, false);
                    scheduleEvent(126, 13, 0, false);
                    scheduleEvent(127, 14, 0, false);
                    break;
                }
                if (action == 15 || action == 16)
                {
                    scheduleEvent(128, 12, 0, false);
                    scheduleEvent(129, 13, 0, false);
                    scheduleEvent(130, 14, 0, false);
                    break;
                }
                // The last three branches use else-if instead of break but also end at the case's
                // final break.
                if (action == 17 || action == 18)
                {
                    scheduleEvent(131, 12, 0, false);
                    scheduleEvent(132, 13, 0, false);
                    scheduleEvent(133, 14, 0, false);
                } else
                if (action == 19 || action == 20)
                {
                    scheduleEvent(134, 12, 0, false);
                    scheduleEvent(135, 13, 0, false);
                    scheduleEvent(136, 14, 0, false);
                } else
                if (action == 21 || action == 22)
                {
                    scheduleEvent(137, 12, 0, false);
                    scheduleEvent(138, 13, 0, false);
                    scheduleEvent(139, 14, 0, false);
                }
                break;
            }

            // Action 2 arms gameState[5] for case 28. Actions 1 and 3 fill slots 45 and 46 once
            // each, and when both are set they are queued and 3000 is paid.
            case 33:
            {
                if (action == 2)
                {
                    entities[entityIndex * 6 + 4] = 2;
                    gameState[5] = 1;
                } else if (action == 1 && achievements[45] == 0)
                {
                    unqueueEvent(45);
                    if (isFilled(45, 2))
                    {
                        queueEvent(45, 3, 4194303);
                        queueEvent(46, 4, 4194303);
                        showTimedMessage(strings[73], 0);
                        awardPoints(3000);
                    } else
                    {
                        showDefaultMessage(strings[72]);
                        awardPoints(1000);
                    }
                } else if (action == 3 && achievements[46] == 0)
                {
                    unqueueEvent(46);
                    if (isFilled(45, 2))
                    {
                        queueEvent(45, 3, 4194303);
                        queueEvent(46, 4, 4194303);
                        showTimedMessage(strings[73], 0);
                        awardPoints(3000);
                    } else
                    {
                        showDefaultMessage(strings[72]);
                        awardPoints(1000);
                    }
                }
                // Actions 4, 5 and 6 map to slots 56, 57 and 58 of group 10. An empty slot is
                // cleared and then the completion test runs (3000 and state 1 on first completion,
                // 1000 with the remaining count otherwise). A slot with the 2 bit set while the
                // group is in state 2 is queued and pays 5000.
                for (int l1 = 0; l1 < 3; l1++)
                {
                    if (action == 4 + l1)
                    {
                        if (achievements[56 + l1] == 0)
                        {
                            unqueueEvent(56 + l1);
                            if (isFilled(56, 3) && gameState[10] == 0)
                            {
                                scheduleEvent(56, 9, 2000, true);
                                scheduleEvent(57, 8, 2000, true);
                                scheduleEvent(58, 7, 2000, true);
                                showTimedMessage(strings[74], 0);
                                awardPoints(3000);
                                gameState[10] = 1;
                                resetBonus();
                            } else
                            if (gameState[10] == 0)
                            {
                                showDefaultMessage(replacePlaceholder(strings[78], (new StringBuffer()).append(3 - countFilled(56, 3)).toString(), 1));
                                awardPoints(1000);
                            } else
                            {
                                awardPoints(3000);
                            }
                        } else
                        if ((achievements[56 + l1] & 2) == 2 && gameState[10] == 2)
                        {
                            queueEvent(56 + l1, 7 + l1, 4194303);
                            awardPoints(5000);
                        }
                    }
                }

                break;
            }

            // Action 1 arms gameState[6], and action 2 consumes it for group 13 (slots 51 to 54)
            // in the same way as case 28.
            case 32:
            {
                if (action == 1)
                {
                    gameState[6] = 1;
                } else if (action == 2)
                {
                    if (gameState[6] == 1)
                    {
                        gameState[6] = 0;
                        int j1 = 0;
                        placeInEmpty(51, 4, -1);
                        if (isFilled(51, 4) && gameState[13] == 0)
                        {
                            scheduleEvent(51, 10, 2000, true);
                            scheduleEvent(52, 9, 2000, true);
                            scheduleEvent(53, 8, 2000, true);
                            scheduleEvent(54, 7, 2000, true);
                            showTimedMessage(strings[76], 0);
                            awardPoints(5000);
                            gameState[13] = 1;
                            resetBonus();
                        } else
                        if (gameState[13] == 0)
                        {
                            showDefaultMessage(replacePlaceholder(strings[78], (new StringBuffer()).append(4 - countFilled(51, 4)).toString(), 1));

                            awardPoints(2000);
                        } else
                        {
                            awardPoints(5000);
                        }
                        for (int k2 = 0; k2 < 4; k2++)
                        {
                            if ((achievements[51 + k2] & 2) == 2 && gameState[13] == 2)
                            {
                                queueEvent(51 + k2, 7 + k2, 4194303);
                                awardPoints(10000);
                                break;
                            }
                        }

                    }
                } else if (action == 3 && gameState[8] > 0 && gameState[9] <= 0)
                {
                    boolean flag1 = false;
                    // The scan stops at the first of slots 34 to 39 that is either empty or has
                    // the 2 bit set. The first kind is queued and sets flag1; the second kind is
                    // unqueued and leaves flag1 false.
                    for (int l2 = 0; l2 < 6; l2++)
                    {
                        if (achievements[34 + l2] == 0)
                        {
                            queueEvent(34 + l2, 0, 4194303);
                            flag1 = true;
                            break;
                        }
                        if ((achievements[34 + l2] & 2) == 2)
                        {
                            unqueueEvent(34 + l2);
                            flag1 = false;
                            break;
                        }
                    }

                    if (isFilled(34, 6))
                    {
                        gameState[9] = 45000;
                        setupDefaults();
                        awardPoints(500 * countFilled(34, 6));
                        showTimedMessage(strings[121], 0);
                        updateRows(45000);
                    } else
                    {
                        // With 2 filled slots and flag1 true the message shows 12 - 5 = 7. The
                        // payout is computed as (500 * count) / 2 + 500, so 3 filled slots pay
                        // 1250.
                        int i3 = 12 - (2 * countFilled(34, 6) + (flag1 ? 1 : 0));
                        int j3 = 500 + 500 * countFilled(34, 6) / 2;
                        showDefaultMessage(replacePlaceholder(strings[122], (new StringBuffer()).append(i3).toString(), 1));
                        awardPoints(j3);
                    }
                    // gameState[8] is always cleared, so every use of this branch needs case 23
                    // action 3 to arm it again.
                    gameState[8] = 0;
                }

                break;
            }

            // Cases 36 and 35 are the same except for the event they schedule (14 here, 13 below).
            case 36:
            {
                if (action == 1)
                {
                    vibrate(60);
                    awardPoints(100);
                    addBonus(50);
                    scheduleEvent(14, 11, 150, false);

                }
                break;
            }

            case 35:
            {
                if (action == 1)
                {
                    vibrate(60);
                    awardPoints(100);
                    addBonus(50);
                    scheduleEvent(13, 11, 150, false);

                }
                break;
            }

            // Activates firstDone first, then busy, and only while slot 45 has the 2 bit set. j
            // records the outcome: 1 for a new activation, 2 when both were already on, 0
            // otherwise.
            case 38:
            {
                if (action == 1)
                {
                    int k = 0;
                    int j = 0;
                    int i = 0;
                    if (!firstDone && (achievements[45] & 2) == 2)
                    {
                        setEdgeFlag(0, 2);
                        clearEdgeFlag(0, 1);
                        unqueueEvent(65);
                        unqueueEvent(11);
                        firstDone = true;
                        j = 1;
                        k = showTimedMessage(strings[95], 0);
                        if (!specialActive)
                        {
                            soundIndex = 13;
                            soundVolume = 120;
                        }
                        scheduleEvent(140, 6, k, false);
                    } else
                    if (!busy && (achievements[45] & 2) == 2)
                    {
                        flagTable[2] = true;
                        flagTable[1] = false;
                        unqueueEvent(66);
                        unqueueEvent(12);
                        busy = true;
                        j = 1;

                        k = showTimedMessage(strings[96], 0);
                        if (!specialActive)
                        {
                            soundIndex = 13;
                            soundVolume = 120;
                        }
                        scheduleEvent(140, 6, k, false);
                    } else if (firstDone && busy)
                    {
                        j = 2;

                        k = showDefaultMessage(strings[98]);
                        scheduleEvent(140, 0, k, true);
                    } else if (!firstDone || !busy)
                    {
                        scheduleEvent(140, 0, 0, false);
                        j = 0;
                        k = showDefaultMessage(strings[97]);
                    }
                    // The payout grows with the square of j: 500, 1000 or 2500.
                    awardPoints(500 + 500 * j * j);
                    // Once both activations are on, slots 45 and 46 are unqueued; otherwise they
                    // are reset, which is what the isFilled(45, 2) checks in cases 0 and 2 look at
                    // later.
                    if (firstDone && busy)
                    {
                        unqueueEvent(45);
                        unqueueEvent(46);
                    } else
                    {
                        resetEvent(45);
                        resetEvent(46);
                    }
                    setEntity(entityIndex, 30336, 7552, -1500, 0x1f4, k, false);
                    postEvent = false;
                }
                break;
            }

            case 39:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 0;
                    // A shift by 6 divides by 64, rounding toward negative infinity.
                    entities[entityIndex * 6 + 3] = entities[entityIndex * 6 + 3] >> 6;
                    entities[entityIndex * 6 + 2] = entities[entityIndex * 6 + 2] >> 6;
                }
                if (action == 2)
                {
                    entities[entityIndex * 6 + 4] = 2;
                }
                break;
            }

            case 40:
            {
                // Holds the two placeholder values for message 93: which counter changed, and its
                // new level.
                String as[] = {
                    "", ""
                };

                if (action == 1)
                {
                    // Each counter stops at 4. An upgrade clears the events tied to the current
                    // level and pays 500 * (1 + level) / 2 before the increment: level 1 pays 500,
                    // level 2 pays 750 and level 3 pays 1000.
                    if (gameState[0] < 4)
                    {
                        unqueueEvent(25 + gameState[0] - 1);
                        unqueueEvent(81 + gameState[0] - 1);
                        awardPoints(500 * (1 + gameState[0]) / 2);
                        gameState[0]++;
                        as[0] = "1";
                        as[1] = (new StringBuffer()).append(gameState[0]).toString();
                        showTimedMessage(replacePlaceholders(strings[93], as), 0);
                    }
                } else if (action == 2)
                {
                    if (gameState[1] < 4)
                    {
                        unqueueEvent(28 + gameState[1] - 1);
                        unqueueEvent(85 + gameState[1] - 1);
                        awardPoints(500 * (1 + gameState[1]) / 2);
                        gameState[1]++;
                        as[0] = "2";
                        as[1] = (new StringBuffer()).append(gameState[1]).toString();
                        showTimedMessage(replacePlaceholders(strings[93], as), 0);
                    }
                } else if (action == 3 && gameState[2] < 4)
                {
                    unqueueEvent(31 + gameState[2] - 1);
                    unqueueEvent(89 + gameState[2] - 1);
                    awardPoints(500 * (1 + gameState[2]) / 2);
                    gameState[2]++;
                    as[0] = "3";
                    as[1] = (new StringBuffer()).append(gameState[2]).toString();
                    showTimedMessage(replacePlaceholders(strings[93], as), 0);
                }
                // Because this case caps each counter at 4, a sum of 12 means all three are at 4.
                // The check runs on every call, so the nine events are queued again each time,
                // while message 94 is gated on achievements[25].
                if (gameState[0] + gameState[1] + gameState[2] == 12)
                {
                    if ((achievements[25] & 2) != 2)
                    {
                        showTimedMessage(strings[94], 0);
                    }
                    for (int i2 = 0; i2 < 3; i2++)
                    {
                        queueEvent(25 + i2, 7 + i2, 4194303);
                        queueEvent(28 + i2, 10 - i2, 4194303);
                        queueEvent(31 + i2, 8 + i2, 4194303);
                    }

                }
                break;
            }

            // The view is rebuilt only after the layout reset, and the event is not posted
            // further.
            case 3:
            {
                if (action == 1)
                {
                    resetLayout();
                    refreshView();
                    postEvent = false;
                }
                break;
            }

            case 4:
                modeSwitch = true;
                break;

            case 5:
                modeSwitch = false;
                break;

        }
        // Whichever case picked a sound, it is played once here, after all state changes.
        if (!soundMuted && soundIndex >= 0)
        {
            playSound(soundIndex, soundVolume, 1);
        }
        return postEvent;
    }
}
