/*
 * Drives the menus through handleKeyInput, the entry the game loop uses. It checks which menu is
 * on top of menuStack, the selected item, the confirmations and what reaches the record store.
 * StartTest.startMidlet starts the MIDlet once. Each test first returns to main menu 15 with no
 * game, confirmation or splash screen active, so no test depends on another.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu job: the menus opened and answered through the menu key handler. */
public class MenuTest
{
	// MIDP key codes as MicroEmulator's default device sends them
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -6;

	@BeforeClass
	public static void start()
	{
		StartTest.startMidlet();
	}

	/** Back at the main menu, as after the intro. */
	@Before
	public void mainMenu()
	{
		// Clearing gameInProgress matters: a test that leaves it set would make updateMenu open
		// in-game menu 17 instead of 15.
		BattleCanvas.gameInProgress = false;
		BattleCanvas.confirmActive = false;
		BattleCanvas.splashScreen = false;
		BattleCanvas.updateMenu();
	}

	/**
	 * handleKeyInput takes key codes shifted by 63, so SELECT (-5) arrives as 58, the same value
	 * as PlayTest's FIRE.
	 */
	private static void keys(int... codes)
	{
		for (int code : codes)
			BattleCanvas.handleKeyInput(code + 63);
	}

	private static int menu()
	{
		return BattleCanvas.menuStack[BattleCanvas.menuDepth];
	}

	@Test
	public void mainMenuItemsOpenTheirMenusAndBackReturns()
	{
		assertEquals(15, menu());
		assertEquals(5, BattleCanvas.itemCount); // no saved game: Continue is left out
		keys(UP);
		assertEquals(4, BattleCanvas.selectedItem); // wraps to Exit
		keys(DOWN);
		assertEquals(0, BattleCanvas.selectedItem);
		// BACK must keep the selection, so after each return one DOWN reaches the next item to
		// open.
		int[] opens = { 21, 19, 16, 18 }; // new game, score table, options, help
		for (int i = 0; i < opens.length; i++)
		{
			keys(SELECT);
			assertEquals(opens[i], menu());
			keys(BACK);
			assertEquals(15, menu());
			assertEquals(i, BattleCanvas.selectedItem);
			keys(DOWN);
		}
	}

	@Test
	public void confirmationAnsweredNoThenYes()
	{
		keys(BACK); // at the root: exit, which asks first
		assertTrue(BattleCanvas.confirmActive);
		assertEquals("Exit?", BattleCanvas.confirmText);
		keys(BACK);
		assertFalse(BattleCanvas.confirmActive);
		assertEquals(15, menu());
		// Deleting the store first lets the null read after No show that nothing was saved.
		BattleCanvas.deleteRecordStore("4200");
		// From main item 0, two DOWNs reach Options, and inside it two DOWNs reach the reset item.
		keys(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT); // options, reset scores
		assertEquals("Reset scores?", BattleCanvas.confirmText);
		keys(BACK);
		assertNull(BattleCanvas.readRecord("4200"));
		keys(SELECT);
		assertTrue("asked again", BattleCanvas.confirmActive);
		keys(SELECT);
		assertFalse(BattleCanvas.confirmActive);
		assertNotNull("the score table was reset and saved", BattleCanvas.readRecord("4200"));
	}

	@Test
	public void optionTogglesAreSaved()
	{
		keys(DOWN, DOWN, SELECT);
		assertEquals(16, menu());
		for (int option = 0; option < 2; option++)
		{
			byte before = BattleCanvas.options[option];
			keys(SELECT);
			assertEquals(1 - before, BattleCanvas.options[option]);
			// Each toggle is written at once to the ropt record, at the option's index.
			assertEquals(1 - before, BattleCanvas.readRecord("ropt")[option]);
			keys(SELECT, DOWN);
			assertEquals(before, BattleCanvas.readRecord("ropt")[option]);
		}
	}

	@Test
	public void helpPageScrollsAndCloses()
	{
		// UP twice from item 0 wraps through Exit (4) to Help (3).
		keys(UP, UP, SELECT);
		assertEquals(18, menu());
		assertEquals(1, BattleCanvas.menuType);
		assertTrue(BattleCanvas.menuText.endsWith(BattleCanvas.strings[2]));
		assertTrue("longer than a page", BattleCanvas.maxScroll > 0);
		// One press more than maxScroll shows the scroll stops at maxScroll.
		for (int i = 0; i <= BattleCanvas.maxScroll; i++)
			keys(DOWN);
		assertEquals(BattleCanvas.maxScroll, BattleCanvas.textScroll);
		keys(UP);
		assertEquals(BattleCanvas.maxScroll - 1, BattleCanvas.textScroll);
		keys(SELECT);
		assertEquals(15, menu());
	}

	@Test
	public void nameEditorCountRowAndStart()
	{
		keys(SELECT);
		assertEquals(21, menu());
		// -2 is the Start row and -1 the player count row. LEFT from 1 wraps to maxPlayers, and
		// SELECT there wraps back to 1.
		assertEquals(-2, BattleCanvas.nameCursor);
		keys(DOWN);
		assertEquals(-1, BattleCanvas.nameCursor);
		BattleCanvas.playerCount = 1;
		keys(RIGHT);
		assertEquals(2, BattleCanvas.playerCount);
		keys(LEFT, LEFT);
		assertEquals(BattleCanvas.maxPlayers, BattleCanvas.playerCount);
		keys(SELECT);
		assertEquals(1, BattleCanvas.playerCount);
		keys(RIGHT, UP, SELECT); // two players, then the Start row
		assertTrue(BattleCanvas.menuClosed);
		assertEquals(2, BattleCanvas.gamePlayers);
		assertEquals(2, BattleCanvas.readRecord("mrgdefnames")[0]);
	}

	@Test
	public void inGameMenuResumesOnBack()
	{
		BattleCanvas.gameInProgress = true;
		BattleCanvas.updateMenu();
		assertEquals(17, menu());
		assertEquals("Resume", BattleCanvas.strings[BattleCanvas.dataShorts[247 + 4 * BattleCanvas.menuItems[0] + 3]]);
		keys(BACK);
		assertTrue(BattleCanvas.menuClosed);
	}
}
