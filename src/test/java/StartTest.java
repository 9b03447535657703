import static org.junit.Assert.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start job: the MIDlet loads the data files, shows the intro and, after a key, the main menu. */
public class StartTest
{
	private static Graphics screen;

	/**
	 * Starts the MIDlet as the emulator does and runs its game thread, painting whenever the thread
	 * waits for a paint as the shown screen would: the intro, then the key the intro presses when
	 * it ends, then the main menu. Stops the thread there (once per test run).
	 */
	static void startMidlet()
	{
		if (screen != null) return;
		Emulator.start();
		screen = Image.createImage(132, 176).getGraphics();
		new MainMidlet().startApp();
		Thread gameThread = BattleCanvas.gameThread;
		assertTrue("the intro shows", runUntil(() -> BattleCanvas.splashShown));
		MainMidlet.gameCanvas.keyPressed(BattleCanvas.dataShorts[4] - 63);
		assertTrue("the main menu shows", runUntil(() -> !BattleCanvas.splashScreen && BattleCanvas.cursorY > 0));
		BattleCanvas.stopGame();
		assertTrue(runUntil(() -> !gameThread.isAlive()));
	}

	private static boolean runUntil(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			if (BattleCanvas.repaintRequested) MainMidlet.gameCanvas.paint(screen);
			Thread.yield();
		}
		return done.getAsBoolean();
	}

	@BeforeClass
	public static void start()
	{
		startMidlet();
	}

	@Test
	public void midletLoadsTheIndexStringsAndImages()
	{
		assertEquals(383, BattleCanvas.dataShorts.length);
		assertEquals("Loading", BattleCanvas.strings[58]);
		assertEquals("Pinball", BattleCanvas.strings[10]);
		assertNotNull("menu icon", BattleCanvas.images[6]);
		assertNotNull("intro picture", BattleCanvas.images[80]);
		assertNotNull("ball", BattleCanvas.images[87]);
	}

	@Test
	public void everyLanguageLoadsEveryGroupsStrings()
	{
		String[] english = null;
		String locale = System.getProperty("microedition.locale");
		try
		{
			for (int language = 0; language < 6; language++)
			{
				System.setProperty("microedition.locale", BattleCanvas.languageCodes[language].toLowerCase() + "-XX");
				BattleCanvas.loadOptions();
				assertEquals(language, BattleCanvas.options[3]);
				Arrays.fill(BattleCanvas.strings, null);
				for (int group : new int[] { 1, 3, 0, 4, 2 })
					BattleCanvas.loadStrings(group);
				if (english == null) english = BattleCanvas.strings.clone();
				assertArrayEquals(english, BattleCanvas.strings);
			}
		}
		finally
		{
			if (locale == null) System.clearProperty("microedition.locale");
			else System.setProperty("microedition.locale", locale);
			BattleCanvas.loadOptions();
		}
		assertFalse(Arrays.asList(english).contains(null));
		assertEquals("Loading", english[58]);
		assertEquals("OK", english[140]);
		assertEquals("Players: 3", BattleCanvas.replacePlaceholder(english[8], "3", 1));
	}

	@Test
	public void everyImageDecodesToTheSizeTheIndexGives()
	{
		int count = 0;
		for (int block = 0; block < 15; block++)
		{
			BattleCanvas.loadImageGroup(block);
			for (int i = 0; i < BattleCanvas.dataShorts[46 + block]; i++)
			{
				int id = BattleCanvas.dataShorts[61 + block] + i;
				assertNotNull("image " + id, BattleCanvas.images[id]);
				assertEquals("image " + id, BattleCanvas.dataInts[30 + id],
					5 + BattleCanvas.getImageWidth(id) * BattleCanvas.getImageHeight(id));
				count++;
			}
		}
		assertTrue(count > 80);
		assertEquals(8, BattleCanvas.getImageWidth(87));
	}
}
