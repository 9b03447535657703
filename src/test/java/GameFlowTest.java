import static org.junit.Assert.*;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game-flow jobs after the ball: the drain's results and the next player, game over with both
 * ranking screens and the score-table rows, the in-game menu (resume with the hold state 4, end the
 * game), the saved game and Continue, the cheat. Menu keys go through handleKeyInput, game keys
 * through onKeyPressed/onKeyReleased and frames through updateGame, as the game loop sends them.
 */
public class GameFlowTest
{
	static final int PLUNGER = 116, LEFT_FLIPPERS = 112;
	static int select, leave, start, next, up;

	@BeforeClass
	public static void loadTable()
	{
		PlayTest.loadTable();
		select = BattleCanvas.dataShorts[4];
		leave = BattleCanvas.dataShorts[36];
		start = BattleCanvas.dataShorts[18];
		next = BattleCanvas.dataShorts[10];
		up = BattleCanvas.dataShorts[0];
	}

	/** The main menu, then the name editor's Start row with this many players. */
	static void newGame(int players)
	{
		BattleCanvas.gameInProgress = false;
		BattleCanvas.updateMenu();
		BattleCanvas.openMenu(21);
		BattleCanvas.playerCount = players;
		BattleCanvas.handleKeyInput(select);
		enterGame();
		assertEquals(1500, BattleCanvas.gameState);
	}

	/** What the game loop does once a menu has closed. */
	static void enterGame()
	{
		assertFalse("the menu closed", BattleCanvas.prepareMenu());
		BattleCanvas.inGame = true;
		if (!BattleCanvas.gameInProgress)
		{
			BattleCanvas.gameInProgress = true;
			BattleCanvas.newGame();
		}
	}

	/** What the game loop does when updateGame returns false. */
	static void leaveGame()
	{
		BattleCanvas.releaseLoadBuffer();
		BattleCanvas.gameInProgress = false;
		BattleCanvas.inGame = false;
		BattleCanvas.updateMenu();
	}

	static boolean framesUntil(BooleanSupplier done)
	{
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++)
		{
			BattleCanvas.avrFrameDt = 20;
			BattleCanvas.updateGame();
		}
		return done.getAsBoolean();
	}

	/** Plays one ball that scores points and drains; returns once the results are over. */
	static void ball(int points)
	{
		BattleCanvas.onKeyPressed(start);
		assertEquals(2, BattleCanvas.gameState);
		BattleCanvas.addPoints(points);
		BattleCanvas.setBall(0, 120 << 8, 470 << 8, 0, 0, -1, false); // into the drain
		assertTrue("results", framesUntil(() -> BattleCanvas.gameState == 3));
		assertTrue(framesUntil(() -> BattleCanvas.gameState != 3));
	}

	static int menu()
	{
		return BattleCanvas.menuStack[BattleCanvas.menuDepth];
	}

	@Test
	public void afterADrainTheNextPlayerIsUpWithHisOwnScore()
	{
		newGame(2);
		ball(1200);
		assertEquals(1, BattleCanvas.gameState);
		assertEquals(1, BattleCanvas.currentPlayer);
		assertEquals(1200, BattleCanvas.playerScores[0]);
		assertEquals(0, BattleCanvas.score);
		assertEquals(3, BattleCanvas.ballsLeft);
		assertEquals("the ball is back on the plunger", 445, BattleCanvas.entities[1] >> 8);
		ball(30);
		assertEquals("the first player's second ball", 0, BattleCanvas.currentPlayer);
		assertEquals(1200, BattleCanvas.score);
		assertEquals(30, BattleCanvas.playerScores[1]);
		assertEquals(2, BattleCanvas.ballsLeft);
	}

	@Test
	public void lastBallEndsTheGameWithBothRankingsAndScoreTableRows()
	{
		BattleCanvas.runAction(22); // the default table: 5,000,000 down to 500,000
		newGame(2);
		ball(1100000);
		ball(2600000);
		for (int i = 0; i < 3; i++) ball(0);
		assertEquals(1, BattleCanvas.gameState);
		ball(0);
		assertEquals(5, BattleCanvas.gameState);
		String[] names = BattleCanvas.playerNames;
		assertTrue(BattleCanvas.dialogText.contains(BattleCanvas.replacePlaceholders(BattleCanvas.strings[65], new String[] { "1", names[1], "2600000" })));
		assertTrue(BattleCanvas.dialogText.contains(BattleCanvas.replacePlaceholders(BattleCanvas.strings[65], new String[] { "2", names[0], "1100000" })));
		assertEquals("no game to continue", 2, BattleCanvas.dataShorts[309]);
		assertNull(BattleCanvas.readRecord("flicontinue"));
		BattleCanvas.onKeyPressed(next);
		assertEquals(6, BattleCanvas.gameState);
		BattleCanvas.loadRecords(0); // the rows were saved
		assertEquals(names[1], BattleCanvas.recordTexts[5]);
		assertEquals(2600000, BattleCanvas.recordValues[5]);
		assertEquals(names[0], BattleCanvas.recordTexts[9]);
		assertEquals(1100000, BattleCanvas.recordValues[9]);
		String row6 = BattleCanvas.replacePlaceholders(BattleCanvas.strings[65], new String[] { "6", names[1], "2600000" });
		assertTrue("this game's rows are marked", BattleCanvas.dialogText.contains("\u0018" + row6));
		java.util.List<String> shown = java.util.Arrays.asList(BattleCanvas.lines).subList(0, BattleCanvas.lineCount);
		assertTrue("this game's row is laid out", shown.contains(row6));
		BattleCanvas.onKeyPressed(next);
		assertFalse("the game ends", BattleCanvas.updateGame());
	}

	/** The message bar: a full queue of 20 lines shows each in turn as the one before expires. */
	@Test
	public void fullMessageQueueRunsDownLineByLine()
	{
		StringBuffer text = new StringBuffer("1");
		for (int i = 2; i <= 20; i++) text.append('\n').append(i);
		BattleCanvas.showMessage(text.toString(), 100, 0);
		assertEquals(20, BattleCanvas.messageCount);
		for (int i = 2; i <= 20; i++)
		{
			BattleCanvas.updateMessages(101);
			assertEquals("" + i, BattleCanvas.messageTexts[0]);
		}
		BattleCanvas.updateMessages(101);
		assertTrue(BattleCanvas.hasNoMessages());
	}

	@Test
	public void inGameMenuResumesIntoAHoldUntilAKey()
	{
		newGame(1);
		BattleCanvas.onKeyPressed(start);
		BattleCanvas.onKeyPressed(leave);
		assertFalse(BattleCanvas.inGame);
		assertEquals(17, menu());
		BattleCanvas.handleKeyInput(select); // Resume
		enterGame();
		assertEquals(4, BattleCanvas.gameState);
		int y = BattleCanvas.entities[1];
		framesUntil(() -> false);
		assertEquals("nothing moves", y, BattleCanvas.entities[1]);
		assertEquals(BattleCanvas.strings[137], BattleCanvas.messageTexts[0]);
		BattleCanvas.onKeyPressed(LEFT_FLIPPERS);
		assertEquals(2, BattleCanvas.gameState);
		assertTrue("the key still works the flippers", BattleCanvas.objectEnabled[11]);
	}

	@Test
	public void gameEndedFromTheMenuContinuesWithItsScores()
	{
		newGame(2);
		ball(5000);
		ball(700);
		BattleCanvas.onKeyPressed(start);
		BattleCanvas.addPoints(40);
		BattleCanvas.onKeyPressed(leave);
		BattleCanvas.handleKeyInput(up); // End game, the last item
		BattleCanvas.handleKeyInput(select);
		BattleCanvas.handleKeyInput(select); // yes
		enterGame();
		assertFalse(BattleCanvas.updateGame());
		leaveGame();
		// as after a restart: the first menu reads the save
		BattleCanvas.currentPlayer = 1;
		BattleCanvas.playerScores = new int[8];
		BattleCanvas.menuInitDone = false;
		BattleCanvas.updateMenu();
		assertEquals("Continue is the first item", 15, BattleCanvas.menuItems[0]);
		BattleCanvas.handleKeyInput(select);
		enterGame();
		assertEquals(0, BattleCanvas.currentPlayer);
		assertEquals(5000, BattleCanvas.score);
		assertEquals(700, BattleCanvas.playerScores[1]);
		assertEquals(2, BattleCanvas.ballsLeft);
		assertTrue(framesUntil(() -> BattleCanvas.angle > 70000)); // the camera sweep runs again
		ball(0);
		assertEquals(1, BattleCanvas.currentPlayer);
		assertEquals(700, BattleCanvas.score);
	}

	@Test
	public void gameEndedDuringTheResultsLeavesTheNextGameItsFirstBall()
	{
		newGame(1);
		BattleCanvas.onKeyPressed(start);
		BattleCanvas.setBall(0, 120 << 8, 470 << 8, 0, 0, -1, false); // into the drain
		assertTrue(framesUntil(() -> BattleCanvas.gameState == 3));
		BattleCanvas.onKeyPressed(leave);
		BattleCanvas.handleKeyInput(up); // End game
		BattleCanvas.handleKeyInput(select);
		BattleCanvas.handleKeyInput(select); // yes
		enterGame();
		assertFalse(BattleCanvas.updateGame());
		leaveGame();
		newGame(1);
		BattleCanvas.onKeyPressed(start);
		framesUntil(() -> false);
		assertEquals("still the first ball", 3, BattleCanvas.ballsLeft);
	}

	@Test
	public void cheatSequenceTogglesTheMidAirPlunger()
	{
		newGame(1);
		for (int key : new int[] { 118, 115, 117, 113, 113, 116, 116, 118 })
		{
			BattleCanvas.onKeyPressed(key);
			BattleCanvas.onKeyReleased(key);
		}
		assertTrue(BattleCanvas.cheatEnabled);
		BattleCanvas.setBall(0, 120 << 8, 200 << 8, 0, 0, -1, false);
		BattleCanvas.groundContact = 0;
		BattleCanvas.onKeyPressed(PLUNGER);
		assertEquals(-2048, BattleCanvas.entities[3]);
		for (int key : new int[] { 118, 115, 117, 113, 113, 116, 116, 118 })
			BattleCanvas.onKeyPressed(key);
		assertFalse(BattleCanvas.cheatEnabled);
	}
}
