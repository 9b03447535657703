import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The score table: addRecord's order, ties and one row per player, and the record store. */
public class ScoreTableTest
{
	@BeforeClass
	public static void device()
	{
		Emulator.start();
	}

	/** Item 22 of the menu: the default table 5,000,000 down to 500,000, ranks 1 to 10. */
	@Before
	public void resetTable()
	{
		BattleCanvas.runAction(22);
	}

	@Test
	public void newScoreGoesBelowAnEqualOneAndDropsTheLast()
	{
		assertEquals(2, BattleCanvas.addRecord(0, "Ann", 4500000, 0, 0, null));
		int[] v = BattleCanvas.recordValues;
		assertEquals("Mr.G", BattleCanvas.recordTexts[1]);
		assertEquals("Ann", BattleCanvas.recordTexts[2]);
		assertEquals(4500000, v[2]);
		assertEquals(4000000, v[3]);
		assertEquals(1000000, v[9]);
		// scoreBy 0: a tie does not share the rank
		assertEquals(2, v[11]);
		assertEquals(3, v[12]);
		assertEquals(-1, BattleCanvas.addRecord(0, "Low", 500000, 0, 0, null));
	}

	@Test
	public void playerKeepsOneRowAndTiedPlayersShareTheRank()
	{
		assertEquals(2, BattleCanvas.addRecord(0, "Bob", 4200000, 0, 7, null));
		assertEquals(1, BattleCanvas.addRecord(0, "Bob", 4700000, 0, 7, null));
		// a lower score than the player's own row is not stored
		assertEquals(-1, BattleCanvas.addRecord(0, "Bob", 4600000, 0, 7, null));
		int[] v = BattleCanvas.recordValues;
		int rows = 0;
		for (int i = 0; i < 10; i++) if (v[40 + i] == 7) rows++;
		assertEquals(1, rows);
		assertEquals(4700000, v[1]);
		assertEquals(4500000, v[2]);
		assertEquals(4000000, v[3]);
		assertEquals(3, BattleCanvas.addRecord(0, "Cy", 4500000, 0, 9, null));
		assertEquals(3, v[12]);
		assertEquals(3, v[13]);
		assertEquals(5, v[14]);
	}

	@Test
	public void tableIsReadBackFromTheRecordStore()
	{
		BattleCanvas.addRecord(0, "Dee", 4800000, 3, 5, "hard");
		int[] values = BattleCanvas.recordValues.clone();
		String[] texts = BattleCanvas.recordTexts.clone();
		// as after a restart: nothing in memory, no table current
		BattleCanvas.recordValues = null;
		BattleCanvas.recordTexts = null;
		BattleCanvas.loadedRecordTable = -1;
		assertTrue(BattleCanvas.getRecordsList(0).startsWith("\u00141 Mr.G\u00155000000\u00142 Dee\u00154800000"));
		assertArrayEquals(values, BattleCanvas.recordValues);
		assertArrayEquals(texts, BattleCanvas.recordTexts);
	}
}
