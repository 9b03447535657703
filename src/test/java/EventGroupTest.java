import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** handleEvent's group rules, with only the arrays they index and the message texts set. */
public class EventGroupTest
{
	@BeforeClass
	public static void device()
	{
		Emulator.start();
		for (int id : new int[] { 74, 78, 88, 99, 100, 123 })
			if (BattleCanvas.strings[id] == null) BattleCanvas.strings[id] = "text %1";
	}

	@Before
	public void freshBall()
	{
		BattleCanvas.eventStates = new byte[144];
		BattleCanvas.eventQueue = new int[96];
		BattleCanvas.eventQueueCount = 0;
		BattleCanvas.levelValues = new int[19];
		BattleCanvas.levelValues[17] = 1;
		BattleCanvas.score = 0;
		BattleCanvas.extraBalls = 0;
		BattleCanvas.initMessages();
	}

	private static byte[] slots()
	{
		return BattleCanvas.eventStates;
	}

	/** Object 33, edges 4 to 6: slots 56 to 58 of group 10. */
	@Test
	public void fillingGroupTenPaysAndMakesTheBonusReady()
	{
		assertTrue(BattleCanvas.handleEvent(0, 33, 4));
		assertEquals(1, slots()[56]);
		assertEquals(1000, BattleCanvas.score);
		BattleCanvas.handleEvent(0, 33, 4);
		assertEquals(1000, BattleCanvas.score);
		BattleCanvas.handleEvent(0, 33, 6);
		assertEquals(0, BattleCanvas.levelValues[10]);
		BattleCanvas.handleEvent(0, 33, 5);
		assertEquals(5000, BattleCanvas.score);
		assertEquals(1, BattleCanvas.levelValues[10]);
		// the group blinks and event 55 (bonus round ready) is queued
		assertEquals(2, slots()[55]);
		assertEquals(2, slots()[57]);
		assertEquals(4, BattleCanvas.eventQueueCount);
	}

	/** Object 20: action 5 - i lights slot 95 + i; a full row raises levelValues[3]. */
	@Test
	public void fullRowRaisesTheLevel()
	{
		Arrays.fill(slots(), 95, 99, (byte) 1);
		slots()[19] = 2;
		BattleCanvas.handleEvent(0, 20, 1);
		assertEquals(1, BattleCanvas.levelValues[3]);
		// 500 for the slot, then 1500 + 1500 * level
		assertEquals(3500, BattleCanvas.score);
		assertEquals(1, slots()[19]);
		for (int i = 95; i < 100; i++) assertEquals(2, slots()[i]);
	}

	/** At level 5 a row queues event 18; the next row with event 18 queued gives level 10. */
	@Test
	public void rowsAtLevelFiveLeadToLevelTen()
	{
		BattleCanvas.levelValues[3] = 5;
		for (int row = 0; row < 2; row++)
		{
			Arrays.fill(slots(), 95, 99, (byte) 1);
			slots()[99] = 0;
			BattleCanvas.handleEvent(0, 20, 1);
		}
		assertEquals(10, BattleCanvas.levelValues[3]);
		assertEquals(1, slots()[18]);
		assertEquals(2 * 500 + 9000 + 16500, BattleCanvas.score);
	}
}
