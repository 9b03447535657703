import static org.junit.Assert.*;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ball-play jobs on the table of block b0: a new game from the name editor through the camera
 * sweep, the plunger, the flippers, nudge and tilt, the scoring objects, the bonus round and the
 * drain. Keys go through onKeyPressed/onKeyReleased and frames through updateGame, as the game
 * loop sends them; positions are table units (the ball is at (245, 445) on the plunger).
 */
public class PlayTest
{
	static final int FIRE = -5 + 63, PLUNGER = 116, LEFT_FLIPPERS = 112, RIGHT_FLIPPERS = 114, NUDGE_LEFT = -3 + 63;

	@BeforeClass
	public static void loadTable()
	{
		Emulator.start();
		if (BattleCanvas.instance == null) BattleCanvas.instance = new BattleCanvas();
		BattleCanvas.loadGameData();
		BattleCanvas.initialized = false;
		BattleCanvas.initGame();
		BattleCanvas.options[1] = 0; // no vibration: there is no display to vibrate
		BattleCanvas.handleKeyInput(BattleCanvas.dataShorts[10]); // leaves the intro
	}

	/** The name editor's Start row runs item 31; the game loop then calls newGame. */
	@Before
	public void newGame()
	{
		BattleCanvas.gameInProgress = false;
		BattleCanvas.updateMenu();
		BattleCanvas.openMenu(21);
		BattleCanvas.handleKeyInput(BattleCanvas.dataShorts[4]);
		assertTrue("item 31 closes the menu", BattleCanvas.menuClosed);
		BattleCanvas.newGame();
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			BattleCanvas.avrFrameDt = 20;
			BattleCanvas.updateGame();
		}
	}

	static boolean framesUntil(BooleanSupplier done)
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) frames(1);
		return done.getAsBoolean();
	}

	static void play()
	{
		BattleCanvas.onKeyPressed(FIRE);
		assertEquals(2, BattleCanvas.gameState);
	}

	static void drop(int x, int y, int vx, int vy)
	{
		BattleCanvas.setBall(0, x << 8, y << 8, vx, vy, -1, false);
	}

	static int x() { return BattleCanvas.entities[0] >> 8; }

	static int y() { return BattleCanvas.entities[1] >> 8; }

	@Test
	public void newGameSweepsTheCameraUntilTheStartKey()
	{
		assertEquals(1500, BattleCanvas.gameState);
		assertEquals(245, x());
		assertEquals(445, y());
		int camera = BattleCanvas.cameraY;
		frames(20);
		assertNotEquals("the camera sweeps", camera, BattleCanvas.cameraY);
		play();
		assertFalse("the start key does not pull the plunger", BattleCanvas.plungerPulled);
	}

	@Test
	public void plungerChargesAndLaunchesTheBallOutOfItsLane()
	{
		play();
		BattleCanvas.onKeyPressed(PLUNGER);
		frames(50);
		assertTrue("the ball sinks with the plunger", y() > 455);
		assertTrue(BattleCanvas.offsets[17] > 0);
		BattleCanvas.onKeyReleased(PLUNGER);
		assertTrue("launched", BattleCanvas.entities[3] <= -7000);
		assertTrue("the ball leaves the lane at the top", framesUntil(() -> x() < 232) && y() < 60);
	}

	@Test
	public void flippersKickTheBallUpAndFallBack()
	{
		play();
		int[][] cases = { { 95, LEFT_FLIPPERS, 10 }, { 145, RIGHT_FLIPPERS, 12 } };
		for (int[] c : cases)
		{
			drop(c[0], 428, 0, 0);
			BattleCanvas.onKeyPressed(c[1]);
			assertTrue("raised", BattleCanvas.objectEnabled[c[2] + 1] && !BattleCanvas.objectEnabled[c[2]]);
			assertTrue("kicked up", BattleCanvas.entities[3] < -5000);
			frames(20);
			assertTrue(y() < 350);
			BattleCanvas.onKeyReleased(c[1]);
			assertTrue("back at rest", BattleCanvas.objectEnabled[c[2]] && !BattleCanvas.objectEnabled[c[2] + 1]);
		}
	}

	@Test
	public void everyKindOfObjectPays()
	{
		play();
		int[][] shots = {
			{ 95, 80, 0, 0 }, // bumper 6
			{ 45, 345, -3000, 0 }, // slingshot 35
			{ 80, 20, 0, 0 }, // top lane (object 20)
			{ 30, 138, -3000, 0 }, // side target (object 40)
			{ 210, 164, 3000, 0 }, // side target (object 23)
			{ 45, 250, 0, 0 }, // lane pair (object 32)
			{ 136, 190, 0, 0 }, // ramp: layer 1 and back (objects 30 and 29)
		};
		for (int[] s : shots)
		{
			int score = BattleCanvas.score;
			drop(s[0], s[1], s[2], s[3]);
			assertTrue("a hit at " + s[0] + "," + s[1] + " pays", framesUntil(() -> BattleCanvas.score > score));
			frames(40);
			assertEquals("back on the table's layer", 0, BattleCanvas.entities[4]);
		}
	}

	@Test
	public void holeStartsTheBonusRoundWhichPaysWhenItsTimeIsUp()
	{
		play();
		drop(200, 270, 0, 0);
		assertTrue(framesUntil(() -> BattleCanvas.bonusRoundActive));
		assertEquals("the hole holds the ball and throws it out", 43, x());
		int bonus = BattleCanvas.bonus;
		BattleCanvas.setBall(0, 196 << 8, 91 << 8, 0, 0, 70000, false); // held in the target zone
		frames(3100);
		assertFalse(BattleCanvas.bonusRoundActive);
		assertEquals("3000 a second in the zone", bonus + 180000, BattleCanvas.bonus, 3000);
	}

	@Test
	public void drainEndsTheBall()
	{
		play();
		drop(120, 470, 0, 0);
		assertTrue("results", framesUntil(() -> BattleCanvas.gameState == 3));
		assertTrue("the next ball waits", framesUntil(() -> BattleCanvas.gameState == 1));
		assertEquals(2, BattleCanvas.ballsLeft);
	}

	/** playSound: a sound of a lower mask waits until the one playing has had its time. */
	@Test
	public void quieterSoundWaitsForTheLouderOne()
	{
		BattleCanvas.elapsedTicks = 1000;
		BattleCanvas.playSound(10, 200, 1); // ball lost
		BattleCanvas.playSound(9, 140, 1); // ball set up
		assertEquals(10, BattleCanvas.playedSndId);
		BattleCanvas.elapsedTicks += BattleCanvas.dataInts[169 + 10];
		BattleCanvas.playSound(9, 140, 1);
		assertEquals(9, BattleCanvas.playedSndId);
		BattleCanvas.stopSound();
	}

	@Test
	public void nudgePushesAndTheThirdTiltsAndStopsTheFlippers()
	{
		play();
		drop(95, 380, 0, 0);
		BattleCanvas.onKeyPressed(NUDGE_LEFT);
		assertTrue("pushed left", BattleCanvas.entities[2] < 0);
		BattleCanvas.onKeyPressed(NUDGE_LEFT);
		assertFalse(BattleCanvas.tilted);
		BattleCanvas.onKeyPressed(NUDGE_LEFT);
		assertTrue(BattleCanvas.tilted);
		drop(95, 428, 0, 0);
		BattleCanvas.onKeyPressed(LEFT_FLIPPERS);
		assertTrue("the flipper stays down", BattleCanvas.objectEnabled[10] && !BattleCanvas.objectEnabled[11]);
		assertEquals(0, BattleCanvas.entities[3]);
	}
}
