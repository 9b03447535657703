import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The per-player save block that nextTurn writes with saveTurnState. */
public class SaveStateTest
{
	@BeforeClass
	public static void device()
	{
		Emulator.start();
	}

	@Test
	public void blockOfThePlayerHoldsSlotsThenEightCounters() throws Exception
	{
		BattleCanvas.saveData = new byte[1604];
		BattleCanvas.eventStates = new byte[144];
		BattleCanvas.levelValues = new int[19];
		for (int i = 0; i < 19; i++) BattleCanvas.levelValues[i] = 100 + i;
		BattleCanvas.eventStates[5] = 1;
		BattleCanvas.eventStates[6] = 3;
		BattleCanvas.currentPlayer = 2;
		BattleCanvas.saveTurnState();
		// a blinking slot (bit 2) is stored, and kept, as 2
		assertEquals(2, BattleCanvas.eventStates[6]);
		byte[] data = BattleCanvas.saveData;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 404, 200));
		for (int i = 0; i < 144; i++) assertEquals(i == 5 ? 1 : i == 6 ? 2 : 0, in.readByte());
		for (int i : new int[] { 3, 10, 11, 12, 13, 16, 17, 14 }) assertEquals(100 + i, in.readInt());
		for (int i = 0; i < 1604; i++) if (i < 404 || i >= 604) assertEquals(0, data[i]);
	}

	/** As nextTurn does between players; loadState resets the table, so this needs the data files. */
	@Test
	public void playerGetsBackHisBlock()
	{
		if (BattleCanvas.instance == null) BattleCanvas.instance = new BattleCanvas();
		BattleCanvas.loadGameData();
		BattleCanvas.initialized = false;
		BattleCanvas.initGame();
		BattleCanvas.currentPlayer = 0;
		BattleCanvas.loadTurnState(true);
		BattleCanvas.eventStates[95] = 1;
		BattleCanvas.eventStates[20] = 3;
		BattleCanvas.levelValues[3] = 2;
		BattleCanvas.levelValues[10] = 1;
		BattleCanvas.levelValues[14] = 1;
		BattleCanvas.saveTurnState();
		BattleCanvas.currentPlayer = 1;
		BattleCanvas.loadTurnState(true);
		assertEquals(0, BattleCanvas.eventStates[95]);
		assertEquals(0, BattleCanvas.levelValues[3]);
		BattleCanvas.currentPlayer = 0;
		BattleCanvas.loadTurnState(false);
		assertEquals(1, BattleCanvas.eventStates[95]);
		assertEquals(2, BattleCanvas.levelValues[3]);
		assertEquals(1, BattleCanvas.levelValues[10]);
		assertEquals(1, BattleCanvas.levelValues[14]);
		// blinking slots and a group ready for the bonus round are queued again
		assertEquals(2, BattleCanvas.eventStates[20]);
		assertEquals(2, BattleCanvas.eventStates[55]);
	}
}
