/*
 * Static helpers for a MIDP game canvas. They load packed data from JAR resources through one
 * shared stream: index tables, RGB565 palettes, palette-indexed images and MIDI or tone sounds.
 * They also draw text, images, clipped areas and filled triangles on a shared Graphics, keep a
 * smoothed frame clock, and store options in the record store. loadGameData must run first,
 * because the image and sound loaders look up counts, ids, sizes and offsets in its dataShorts
 * and dataInts tables. Loaders call updateFrame between items so the timer and loading screen
 * keep moving. graphics must be set before any draw helper is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * All state is static, so helpers can be called without an instance; the field instance holds the canvas,
 * which is used only to locate resources.
 */
public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener
{

	/** Array of language codes. */
	/**
	 * Two-letter language codes; the chosen entry is not read by the methods shown.
	 */
	public static String[] languageCodes = {"EN", "RU", "DE", "FR", "IT", "ES"};
	/**
	 * Localised strings; strings[58] is the label shown on the loading box.
	 */
	/**
	 * Entries start as null; handleEvent reads templates at indices 70 through 123, so those must
	 * be filled before any event is dispatched.
	 */
	/** The strings used for various texts in the game. */
	public static String[] strings = new String[142];
	/**
	 * Circular use is not made of the queue: up to 20 events are appended in arrival order, with
	 * keyQueuePressed holding press (true) or release (false) for the same slot.
	 */
	public static int[] keyQueue = new int[20];
	/**
	 * Indexed by key code plus 63, so codes -63 to 124 map to 0 to 187.
	 */
	public static boolean[] keyStates = new boolean[188];
	public static boolean[] keyQueuePressed = new boolean[20];
	public static int keyQueueCount = 0;
	/**
	 * The initializer applies only to repaintRequested; inputArrived starts false because static booleans
	 * default to false.
	 */
	public static boolean inputArrived;
	public static boolean repaintRequested = false;
	public static boolean painted;
	public static boolean textInputActive = false;
	public static Command okCommand;
	public static ByteArrayOutputStream byteBuffer;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataReader;
	public static boolean gameInProgress;
	public static boolean inGame;
	public static boolean waitingForPaint;
	public static boolean paused;
	public static boolean needsRepaint;
	public static MainMidlet midlet;
	public static boolean resumePending = false;
	public static boolean menuClosed;
	public static boolean splashScreen;
	public static boolean confirmActive;
	public static boolean splashShown;
	public static boolean menuInitDone;
	public static int confirmItem;
	public static String confirmText;
	/**
	 * menuStack holds menu ids from the root at index 0 up to menuDepth; menuSelectionStack keeps
	 * each level's selectedItem so closeMenu can restore it.
	 */
	public static int[] menuStack = new int[5];
	public static int[] menuSelectionStack = new int[5];
	/**
	 * Fixed at 8 entries, which matches the 8 names and scores that saveGame and loadGame always
	 * write and read.
	 */
	/**
	 * Item numbers of the current list: list row i uses record menuItems[i] of dataShorts, and
	 * screen type 3 takes its title from menuItems[0].
	 */
	public static int[] menuItems = new int[8];
	public static int menuDepth;
	public static int selectedItem;
	public static int itemCount;
	public static int menuType;
	public static int menuParam;
	public static int scrollOffset;
	public static String menuText;
	public static int pendingMenu;
	public static int resumeMenu;
	public static int textScroll;
	public static int visibleItems;
	public static int cursorY;
	public static byte[] savedOptions;
	public static String[] playerNames;
	public static int nameCursor;
	public static int cursorX;
	public static int firstVisibleEntry;
	public static int visibleNames;
	public static int playerCount;
	public static int maxPlayers;
	public static int confirmSelection;
	/**
	 * Id of the score table now held in recordValues; it also forms the record name, and
	 * saveRecords writes nothing while it is negative.
	 */
	public static int loadedRecordTable;
	/**
	 * Five columns of ten ints: score at 0..9, shown rank at 10..19, the rankDelta or default slot
	 * value at 20..29, save time in seconds at 30..39 and the scoreBy id at 40..49.
	 */
	public static int[] recordValues;
	/**
	 * Names at 0..9 and difficulty strings at 10..19; every slot must be non-null for saveRecords
	 * to succeed, since writeUTF rejects null.
	 */
	public static String[] recordTexts;
	/**
	 * Lines per page, set by setText as the page height divided by the font height, never below 1.
	 */
	public static int linesPerPage;
	public static int lineCount;
	/**
	 * Pages needed for lineCount lines at linesPerPage lines per page, rounded up.
	 */
	public static int pageCount;
	public static int maxScroll;
	/**
	 * The four line tables share an index and hold at most 100 wrapped lines; lineAnchors holds a
	 * Graphics anchor, or -65535 for a two-column line whose right-hand value is in lineValues.
	 */
	public static int[] lineAnchors = new int[100];
	public static String[] lines = new String[100];
	public static String[] lineValues = new String[100];
	public static int[] lineParagraphs = new int[100];
	public static boolean textReady;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int textX;
	public static int textY;
	/**
	 * Widest line measured by setText; layoutTextBox uses it to narrow the box.
	 */
	public static int maxLineWidth;
	public static int boxFont;
	public static int scrollLine;
	public static int lineWidth;
	public static int dialogFont;
	public static int dialogWidth;
	public static int dialogHeight;
	public static String dialogText;
	public static Random random;
	/**
	 * handleEvent toggles firstDone (cases 0 and 38) and busy (cases 2 and 38) as a pair of
	 * activations, sets altIcon in cases 4 and 5, and sets bonusRoundActive in case 21, where it
	 * also blocks the payout path.
	 */
	public static boolean firstDone;
	public static boolean busy;
	public static boolean plungerPulled;
	public static int plungerPower;
	public static int launchCount;
	public static boolean cheatEnabled;
	public static boolean altIcon;
	public static boolean inTargetZone;
	public static boolean bonusRoundActive;
	public static int pullX;
	public static int pullY;
	public static int groundContact;
	public static int fadeStartTime;
	public static boolean frameUpdated;
	/**
	 * Particle arrays hold 20 entries each. initParticles fills them, and updateParticles advances
	 * and draws them.
	 */
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleType;
	/**
	 * Start tick of the intro; -1 means not started, and the next drawIntro call records
	 * elapsedTicks here.
	 */
	public static int introStartTime;
	/**
	 * Sine of whole degrees 0..359, scaled so 1.0 is 16384; built once by initSinTable.
	 */
	/**
	 * Sine values scaled so 16384 stands for 1.0, indexed by whole degrees 0 to 359.
	 */
	public static short[] sinTable;
	/**
	 * Text of the queued message lines, kept in step with messageDurations and messageTypes; index
	 * 0 is the line on screen and messageCount is the queue length, at most 20.
	 */
	public static String[] messageTexts = new String[20];
	public static String statusText;
	public static int[] messageDurations;
	public static int[] messageTypes;
	public static int messageCount;
	/**
	 * Running sum of the durations queued by showMessage, returned to callers as the time until
	 * their text is reached.
	 */
	public static int messageTimeTotal;
	public static boolean messageBarDirty;
	public static boolean blinkOn;
	public static int blinkTimer;
	public static int score;
	public static int pendingBonus;
	/**
	 * Case 21 pays out the current bonus and then sets it back to 500000.
	 */
	/**
	 * Starts at 500000 on a new game and is shown in the message when the levelValues[9] countdown
	 * ends.
	 */
	public static int bonus;
	public static int focusLayer;
	public static int mapWidth;
	public static int mapHeight;
	public static int scrollWidth;
	public static int scrollHeight;
	/**
	 * The layouts of eventQueue, frameTable, flipperUnits, objectTable and entities are set by how the
	 * methods below index them; the comments there give each layout.
	 */
	/**
	 * One entry per grid cell, in row-major order at row * gridColumns + col. Each entry holds the
	 * edges that cross that cell, packed as obj << 8 | edge, or is null when no edge crosses it.
	 */
	public static short[][] gridCells;
	public static int gridColumns;
	public static int gridRows;
	/**
	 * Vertex coordinates as x,y pairs; vertex i sits at indices 2i and 2i+1, in units that
	 * loadLevel scales up by 16.
	 */
	/**
	 * Vertex x, y pairs; every use scales them by 16 and adds the owning object's position from
	 * objectPositions.
	 */
	/**
	 * x,y pairs. Vertex v sits at [v << 1] and [(v << 1) + 1], and every use shifts it left by 4
	 * into world units, so a stored 100 becomes 1600.
	 */
	public static short[] pointCoords;
	/**
	 * Five shorts per edge: start vertex, end vertex, unit normal x, unit normal y, and a flags
	 * word whose low bit loadLevel always sets.
	 */
	/**
	 * Five shorts per edge: [0] start vertex, [1] end vertex, and [4] with an id in the high byte
	 * and a flag in bit 0.
	 */
	// Each edge takes five shorts: start vertex, end vertex, normal x, normal y and flags.
	public static short[] edgeData;
	/**
	 * First objectCount entries give each object's start offset into edgeData; the next
	 * objectCount entries give its edge count.
	 */
	/**
	 * Entry [obj] is where an object's edges start in edgeData, and entry [objectCount + obj] is
	 * how many it has.
	 */
	/**
	 * The first objectCount entries give each object's start offset in edges. The next objectCount
	 * entries give its edge count.
	 */
	public static int[] edgeOffsets;
	public static int objectCount;
	/**
	 * An edge counts for a ball only when its object's value here equals the ball's slot 4 in
	 * entities.
	 */
	public static short[] objectTypes;
	/**
	 * handleEvent writes indices 1, 2 and 27, so the array must be allocated with at least 28
	 * entries before events arrive.
	 */
	public static boolean[] objectEnabled;
	/**
	 * Four ints per object: minX, minY, maxX, maxY in the same 16-times scaled units as the edges.
	 */
	/**
	 * Four ints per object: min x, min y, max x, max y. objectPositions is added to them before they
	 * are compared.
	 */
	public static int[] boundingBoxes;
	/**
	 * Per-object x,y offsets added to every vertex; loadLevel zeroes them, so boxes and normals
	 * are built at offset 0.
	 */
	/**
	 * One x, y pair per object, added to each of its vertices.
	 */
	/**
	 * An x,y pair per object, added to every one of its vertices. A nonzero pair makes
	 * findCollision test the object by its bounds instead of through the grid.
	 */
	public static int[] objectPositions;
	/**
	 * Slot 17 is shifted right by 8 and added to objectTable[44] to decide whether the charge
	 * offset may still grow.
	 */
	/**
	 * An x, y pair per index; tryMoveUnit acts only while the pair for the unit's first event
	 * index is (0, 0).
	 */
	public static int[] offsets;
	public static int eventQueueCount;
	/**
	 * Two ints per queued event: the event number shifted up by 20, then urgent flag, slot and
	 * delay packed as in scheduleEvent.
	 */
	public static int[] eventQueue;
	/**
	 * One byte per slot index: handleEvent treats 0 as an empty slot, counts entries equal to
	 * exactly 1 in case 20, and tests the value-2 bit with (x & 2) == 2 to choose boosted or
	 * completion branches.
	 */
	/**
	 * One byte per slot. Bit 0x2 marks a slot as locked for rotateSlots and as completed for the
	 * bonus checks, and saveState collapses any byte with that bit into exactly 2.
	 */
	/**
	 * Per-event state: 2 while it has a queue entry, 1 after unqueueEvent, 0 after resetEvent.
	 */
	/**
	 * One byte per static edge, set by resetTable from bit 0 of that edge's flags.
	 */
	public static byte[] eventStates;
	public static int[] unitZones;
	/**
	 * Per-unit group, 0 or 1; it chooses which side a pushed entity snaps to and the sense of its
	 * sideways motion.
	 */
	public static byte[] unitSides;
	/**
	 * Per-unit state: 0 ready, 1 after tryMoveUnit, 2 when refreshUnit finds any entity inside the
	 * zone.
	 */
	public static byte[] unitStates;
	public static int[] frameTable;
	public static byte[] resourceIds;
	public static short[] scrollPoints;
	/**
	 * Bytes [0] and [1] are counts, followed by that many unit indices for group 0 and then for
	 * group 1.
	 */
	public static byte[] flipperUnits;
	public static short[] objectTable;
	/**
	 * From offset 2, nine ints per unit: centre x, y, object A, object B, two event indices, edge
	 * ids for A and B, and a velocity factor in eighths.
	 */
	public static int[] unitData;
	public static byte[] flipperCurves;
	public static int nudgeDirection;
	public static int nudgeTimer;
	public static int tiltLevel;
	/**
	 * When true, handleEvent skips its single playSound call even if a case picked a sound.
	 */
	public static boolean tilted;
	public static int activeEntityCount;
	// Entity records hold six ints each.
	/**
	 * Records of six ints per ball in 8.8 fixed point. Slots 0 and 1 hold the position, slots 2
	 * and 3 hold the velocity that launches and pulls change, and slot 4 must be 0 for the ball to
	 * count as inside the target zone.
	 */
	/**
	 * Six ints per entity; the code uses x, y, velocity x, velocity y and a type at offset 4.
	 */
	/**
	 * Six ints per ball: x, y, vx, vy, then at [4] the layer that is compared with objectTypes.
	 */
	public static int[] entities;
	/**
	 * -1 means the path is free, -2 means handleEvent refused the first hit, and any other value is
	 * the squared distance of the blocking hit.
	 */
	public static int collisionResult;
	public static int hitEdge;
	public static int hitObject;
	/**
	 * Receives the two-int point written by intersectLines.
	 */
	public static int[] intersection;
	/**
	 * Triples of squared distance, object and edge, sorted by distance. initTable gives it room
	 * for 32 triples.
	 */
	public static int[] hits;
	public static int hitCount;
	public static int[] ballTimers;
	/**
	 * Bit 0 is set for an active ball and bit 1 for a flagged one, both by setBall.
	 */
	public static byte[] ballFlags;
	public static int[] ballSounds;
	public static int gamePlayers;
	public static int currentPlayer;
	/** Current game state that is displayed on screen. */
	/**
	 * Values seen in this code are 1, 2, 3, 4, 5, 6 and 1500; updateGame, render and the key
	 * handlers branch on them.
	 */
	public static int gameState;
	/**
	 * Besides a cursor, it holds the state to return to after the state-4 hold ends on the next
	 * key press.
	 */
	public static int savedState;
	/**
	 * Indices used by handleEvent: 0 to 2 are counters capped at 4 by case 40; 3 is a level that
	 * rises to 5 and may be set to 10; 4, 5 and 6 are armed flags set by cases 27, 33 and 32 and
	 * consumed by cases 26, 28 and 32; 7 and 9 receive 60000 and 45000; 8 is set to 3000 by case
	 * 23 and gates case 32; 10 to 13 hold group states 0, 1 or 2; 14, 15 and 16 drive the payouts
	 * in cases 21 and 6.
	 */
	/**
	 * Per-level counters. Slots 7, 8, 9 and 15 are countdowns in milliseconds, slot 18 builds up
	 * bonus points, and slots 10 to 13 hold a state per bonus slot where 2 counts as completed and
	 * 1 triggers resetBonus.
	 */
	public static int[] levelValues;
	public static int ballsLeft;
	/**
	 * Camera center x in 8.8 fixed point (pixels shifted left by 8); cameraY is the matching y.
	 */
	public static int cameraX;
	public static int cameraY;
	public static boolean cameraDirty;
	public static int targetX;
	public static int targetY;
	public static boolean cameraOnTarget;
	public static boolean clampTarget;
	public static boolean levelEnded;
	public static boolean exitRequested;
	public static int extraBalls;
	public static int elapsedTime;
	public static int gameRecordTable;
	/**
	 * Sweep angle in degrees times 256, kept below 92160 (360 × 256) so angle >> 8 always indexes
	 * sinTable within 0 to 359.
	 */
	public static int angle;
	/**
	 * Byte 0 slot count, byte 1 current slot, byte 2 rounds left, byte 3 bonus count, then one
	 * 200-byte state block per slot.
	 */
	public static byte[] saveData;
	public static int[] playerScores;
	public static boolean playPaused;
	public static boolean exiting;
	public static int pauseCountdown;
	/**
	 * A ring of eight keys that matchesKeyHistory reads starting at keyHistoryPos.
	 */
	public static int[] keyHistory;
	public static int keyHistoryPos;
	public static int scrollOriginX;
	public static int scrollOriginY;
	public static int headerStartTime;
	public static boolean continuing;
	public static boolean menuChanged;
	public static int selectionTime;
	public static boolean initialized;
	public static boolean hideArrows;

	public static short paletteTable[][];

	public static boolean palettesLoaded = false;
	/**
	 * Scratch buffer for one image's palette-index bytes, overwritten by every readImage call; an
	 * image with more bytes than its length throws inside readImage and is silently left unloaded.
	 */
	/**
	 * Allocated with a fixed length when the class loads, so anything copied into it must fit in
	 * 72603 bytes or the write throws.
	 */
	public static byte[] imageData = new byte[72603];
	/**
	 * Resource "p" holds an unsigned palette count, then for each palette an unsigned colour count
	 * followed by colourCount-1 shorts. Entry 0 stays zero because readImage treats index 0 as
	 * transparent. palettesLoaded is set only after a complete read, so it works as a loaded flag: later
	 * calls return at once, and a failed read is retried on the next call.
	 */
	public static final void loadPalettes()
	{
		if (palettesLoaded) return;
		try
		{
			openResource("p", 0);
			int paletteCount = dataIn.readByte();
			// readByte is signed, so adding 256 maps -128..-1 onto 128..255; a byte 0xC8 reads as
			// -56 and becomes 200.
			if (paletteCount < 0) paletteCount += 256;
			paletteTable = new short[paletteCount][];

			for (int i = 0; i < paletteCount; i++)
			{
				int colorCount = dataIn.readByte();
				if (colorCount < 0) colorCount += 256;
				paletteTable[i] = new short[colorCount];

				// Starts at 1 because the stream stores no entry for the transparent index 0.
				for (int j = 1; j < colorCount; j++)
				{
					paletteTable[i][j] = dataIn.readShort();
				}
			}
			palettesLoaded = true;
		} catch (Exception ie) { }
	}

	/**
	 * Slots indexed by image id; a slot is null until its group loads, and the size getters report
	 * 0 for such slots.
	 */
	public static javax.microedition.lcdui.Image[] images = new javax.microedition.lcdui.Image[122]; 
	public static final int getImageHeight(int imageIndex) {return ( images[imageIndex] == null ? 0 : images[imageIndex].getHeight()); }
	public static final int getImageWidth(int imageIndex) { return ( images[imageIndex] == null ? 0 : images[imageIndex].getWidth()); }
	/**
	 * The block index selects the image count and first image id from dataShorts. The images are
	 * decoded from resource "g" plus the index (block 3 reads "/g3") into consecutive slots
	 * starting at that id. updateFrame(2, id) runs before each image so a long load still advances
	 * the timer and loading screen.
	 */
	public static final void loadImageGroup(int imageBlockIndex)
	{
		short imageCount = dataShorts[46 + imageBlockIndex];
		int imageId = dataShorts[61 + imageBlockIndex];
		loadPalettes();
		// Only the first slot is tested, so a group counts as loaded once its first image exists.
		if (images[imageId] != null) return;
		try
		{
			openResource("g" + imageBlockIndex, 0);
			for (int imageIndex = 0; imageIndex < imageCount; imageIndex++)
			{
				updateFrame(2, imageId);
				readImage(imageId++);
			}
			closeResource();
		} catch (Exception ie) 
		{
		}
	}
	public static int dataInts[];



	/**
	 * Record layout: unsigned short width, unsigned short height, unsigned byte palette index,
	 * then one palette index per pixel. The size taken from dataInts includes those 5 header
	 * bytes, hence the subtraction.
	 */
	public static final void readImage(int imageIndex) 
	{
		try
		{
			int imageByteSize = dataInts[30 + imageIndex];
			int imageWidth = dataIn.readUnsignedShort();
			int imageHeight = dataIn.readUnsignedShort();
			int paletteIndex = dataIn.readUnsignedByte();
			
			readBytes(0, imageByteSize - 5, imageData);

			boolean hasAlpha = false;

			int[] pixels = new int[imageWidth * imageHeight];
			for (int i = 0; i < imageWidth * imageHeight; i++)
			{
				int colorIndex = imageData[i];
				// Palette indices are unsigned; without this, indices 128..255 would be negative
				// array indices.
				if (colorIndex < 0) colorIndex += 256;
				short rgb16 = paletteTable[paletteIndex][colorIndex];
				int r, g, b;
				int rgb = 0;
				// colour index 0 is transparent, the others are RGB565 palette entries
				if (colorIndex != 0)
				{
					// Expands RGB565 to 8 bits per channel by shifting: 0xF800 gives r = 31<<3 =
					// 248, g = 0, b = 0, so the pixel is 0xFFF80000.
					b = (rgb16 & 0x1F) << 3;
					g = ((rgb16 >> 5) & 0x3F) << 2;
					r = ((rgb16 >> 11) & 0x1F) << 3;
					rgb = 0xff000000 | (r << 16) | (g << 8) | b;
				}
				else
				{
					// Index-0 pixels keep the value 0, which is fully transparent ARGB; the flag
					// makes createRGBImage honour alpha only for images that contain such pixels.
					hasAlpha = true;
				}
				pixels[i] = rgb;
			}
			images[imageIndex] = javax.microedition.lcdui.Image.createRGBImage(pixels, imageWidth, imageHeight, hasAlpha);
		} catch (Exception ie) { }
	}

	/**
	 * The anchor is applied by subtracting offsets, and the image is then drawn with anchor 0
	 * (top-left). For example, HCENTER|VCENTER with a 20x10 image at (66,88) draws at (56,83). A
	 * missing image has size 0 and is not drawn.
	 */
	public static final void drawImage(int imageIndex, int anchorX, int anchorY, int anchor, int flipFlags)
	{
		int imageWidth = getImageWidth(imageIndex);
		int imageHeight = getImageHeight(imageIndex);
		anchorX -= getAnchorX(anchor, imageWidth);
		anchorY -= getAnchorY(anchor, imageHeight);
		

		if (images[imageIndex] == null) return;
		
		graphics.drawImage(images[imageIndex], anchorX, anchorY, 0);
	}

	/**
	 * soundGroupLoaded marks which sound groups are loaded; soundData holds raw MIDI or tone-sequence bytes
	 * per sound id.
	 */
	public static boolean soundGroupLoaded[];
	public static byte[] soundData[];

	public static javax.microedition.media.Player player;
	/**
	 * Priority state for playSound: start time on the smoothed clock, channel mask and estimated
	 * duration of the current sound.
	 */
	public static int sndLastPlayedFr, playedSndId;
	public static int iSoundChanMask, sndLastEstDuration;

	/**
	 * Set true once initSoundState has run, so loadSounds initialises the sound state only once.
	 */
	public static boolean soundStateReady = false;

	/**
	 * Only one group flag exists, so loadSounds accepts only sound index 0; soundData has 12 slots
	 * addressed by ids taken from dataShorts.
	 */
	public static final void initSoundState()
	{
		player = null;
		playedSndId = -1;
		soundGroupLoaded = new boolean[1];
		soundData = new byte[12][];
		for (int i = 0; i < 1; i++)
		{
			soundGroupLoaded[i] = false;
		}
		soundStateReady = true;
	}

	/**
	 * The sound index gives the first sample and sample count from dataShorts, and the stream is
	 * opened on "s" at the first sample's byte offset from dataInts. Samples of type 1 (MIDI) or
	 * 11 (tone) are read into their soundData slot, unless it is already filled; those and other
	 * types are skipped so the next sample starts at the right place. The group is marked loaded
	 * only when the whole loop completes.
	 */
	public static final void loadSounds(int soundIndex)
	{
		if (!soundStateReady) initSoundState();
		if (soundGroupLoaded[soundIndex]) return;
		short firstSample = dataShorts[77 + soundIndex];
		short sampleCount = dataShorts[76 + soundIndex];
		int soundByteOffset = dataInts[152 + firstSample];
		try
		{
			openResource("s", soundByteOffset);
			for (int sampleIndex = firstSample; sampleIndex < firstSample + sampleCount; sampleIndex++)
			{
				updateFrame(3, sampleIndex);
				byte type = soundTypes[sampleIndex];
				int sampleSize = dataInts[186 + sampleIndex];
				if ((type == 1) || (type == 11))
				{
					short id = dataShorts[78 + sampleIndex];
					if (soundData[id] == null) 
					{
						soundData[id] = new byte[sampleSize];
						readBytes(0, sampleSize, soundData[id]);
					}
					else skipBytes(sampleSize);
				}
				else skipBytes(sampleSize);
			}
			soundGroupLoaded[soundIndex] = true;
		} catch (Exception ie) { }
	}

	/**
	 * No-op listener attached to every MIDI player; it ignores all events.
	 */
	public static javax.microedition.media.PlayerListener dummyListener = new javax.microedition.media.PlayerListener()
	{
		public final void playerUpdate(javax.microedition.media.Player p, String stringValue, Object oValue){}
	};

	/**
	 * Any running sound is stopped first, so only one player exists at a time. repeatCount 1 keeps
	 * the default single play, 0 becomes -1 (loop forever), and any other value is passed to
	 * setLoopCount, so 3 plays three times.
	 */
	public static final void playMidi(int midiSoundId, int repeatCount)
	{
		stopSound();
		try
		{
			player = javax.microedition.media.Manager.createPlayer(new java.io.ByteArrayInputStream(soundData[midiSoundId]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(dummyListener);
			if (repeatCount != 1)
			{
				if (repeatCount == 0) repeatCount = -1;
				player.setLoopCount(repeatCount);
			}
			player.start();
		} catch (Exception ie) { }
	}

	/**
	 * Uses the device tone generator; realize must come before getControl so the ToneControl
	 * exists to take the sequence bytes.
	 */
	public static final void playTone(int toneSoundId, int repeatCount)
	{
		stopSound();
		try
		{
			player = javax.microedition.media.Manager.createPlayer("device://tone");
			player.realize();
			javax.microedition.media.control.ToneControl tc = (javax.microedition.media.control.ToneControl)player.getControl("ToneControl");
			tc.setSequence(soundData[toneSoundId]);
			player.start();
		} catch (Exception ie) { }
	}

	/**
	 * options[0] == 0 disables all sound. A new request replaces the current sound only if its
	 * mask is at least the current mask, or if the current sound's estimated duration has elapsed
	 * on the smoothed clock. Example: mask 2 starts at 1000 with duration 500; a mask-1 request at
	 * 1400 is dropped, while one at 1500 plays.
	 */
	public static final void playSound(int soundId, int chanMask, int repeatCount)
	{
		if (options[0] == 0) return;
		if ((chanMask >= iSoundChanMask) ||
		    (elapsedTicks >= sndLastPlayedFr + sndLastEstDuration))
		{
			stopSound();
			byte type = soundTypes[soundId];
			short id = dataShorts[78 + soundId];
			if (type == 1)
			{
				playMidi(id, repeatCount);
			}
			else if (type == 11)
			{
				playTone(id, repeatCount);
			}
			// Set after the player starts, since playMidi and playTone clear them through stopSound.
			sndLastPlayedFr = elapsedTicks;
			iSoundChanMask = chanMask;
			sndLastEstDuration = dataInts[169 + soundId];
			playedSndId = soundId;
		}
	}

	/**
	 * Clearing the priority fields lets the next playSound pass its check unconditionally; the
	 * player is closed only when a sound id is recorded, and errors while stopping are ignored.
	 */
	public static final void stopSound()
	{
		sndLastPlayedFr = 0;
		iSoundChanMask = 0;
		sndLastEstDuration = 0;
		if (playedSndId != -1)
		{
			try
			{
				player.stop();
				player.close();
			}
			catch (Exception e) { }
			player = null;
			playedSndId = -1;
		}
	}
	
	/**
	 * Shared Graphics target for all draw helpers; it must be assigned before any of them run.
	 */
	public static javax.microedition.lcdui.Graphics graphics;

	/**
	 * Offset from the left edge for an anchor: HCENTER gives half the width (width 21 gives 10),
	 * RIGHT gives the full width, anything else 0. HCENTER wins if both are set.
	 */
	public static final int getAnchorX(int anchor, int width)
	{
		return
			((anchor & Graphics.HCENTER) != 0)
			 ? width >> 1
			 : ((anchor & Graphics.RIGHT) != 0) ? width : 0;
	}

	/**
	 * Same rule vertically; any anchor without VCENTER or BOTTOM, BASELINE included, is treated as
	 * top.
	 */
	public static final int getAnchorY(int anchor, int height)
	{
		return
			((anchor & Graphics.VCENTER) != 0)
			 ? height >> 1
			 : ((anchor & Graphics.BOTTOM) != 0) ? height : 0;
	}

	/**
	 * Fonts selected by the low 7 flag bits: 0 small, 1 medium, 2 large, 16 small plain system
	 * face.
	 */
	/**
	 * Standard MIDP font constants: proportional face, bold style, small size; the next two fonts
	 * use medium and large size.
	 */
	/** Default font used in the game, in smaller size. */
	/**
	 * System face, plain style, small size.
	 */
	public static Font lFontSmall     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,	Font.SIZE_SMALL);
	/** Default font used in the game. */
	/**
	 * Proportional face, bold style, medium size in MIDP's Font constants.
	 */
	/**
	 * Both fonts use the MIDP constants for a proportional face in bold style; size 0 is medium
	 * and size 16 is large.
	 */
	/**
	 * Font constants from MIDP: proportional face, bold style, medium size.
	 */
	public static Font lFont          = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,	Font.SIZE_MEDIUM);
	/** Default font used in the game, in a larger size. */
	public static Font lFontLarge     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,	Font.SIZE_LARGE);
	public static Font lTinyFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,	Font.SIZE_SMALL);

	/**
	 * Colour of the 1-pixel outline drawn by drawText.
	 */
	public static int textColor;
	/**
	 * paint resets this to -1 on every call.
	 */
	public static int iLastFontFlags = -1, iLastPreparedFrame = -1;
	public static javax.microedition.lcdui.Graphics lastFontGraphics = null;

	/**
	 * Flag 0x2000 upper-cases the text and 0x4000 lower-cases it; if both are set, lower case is
	 * applied last and wins. With flag 0x400, four copies offset by one pixel are drawn in
	 * textColor. The main text is always drawn in the colour already set on graphics, which
	 * is restored before the final drawString.
	 */
	public static final void drawText(int flags, String text, int x, int y, int anchor)
	{
		if ((flags & 0x2000) != 0) text = text.toUpperCase();
		if ((flags & 0x4000) != 0) text = text.toLowerCase();


		setFont(graphics, flags & 0x7f);
		int curColor = graphics.getColor();
		graphics.setColor(textColor);

		// outlined text
		if ((flags & 0x400) != 0)
		{
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(curColor);
		
		graphics.drawString(text, x, y, anchor);
	}

	public static final int getTextWidth(int flags, String text)
	{
		javax.microedition.lcdui.Font f;
		f = getFont(flags);
		return f.stringWidth(text);
	}
	
	/**
	 * Any font code other than 0, 1, 2 or 16 returns null, so getTextWidth would throw for such
	 * flags.
	 */
	public static final javax.microedition.lcdui.Font getFont(int flags)
	{
		switch (flags & 0x7f)
		{
			case 0: return lFontSmall;
			case 1: return lFont;
			case 2: return lFontLarge;
			case 16: return lTinyFont;
			default: return null;
		}
	}
	
	/**
	 * Skips g.setFont when the Graphics, the font code and tickCount match the last call. Because
	 * updateTimer increments tickCount, the font is re-applied at least once in every frame.
	 */
	public static final void setFont(javax.microedition.lcdui.Graphics g, int flags)
	{
		flags &= 0x7f;
		if ((lastFontGraphics != g) || (iLastPreparedFrame != tickCount) || (iLastFontFlags != flags))
		{
			lastFontGraphics = g;
			iLastPreparedFrame = tickCount;
			iLastFontFlags = flags;
			g.setFont(getFont(flags));
		}
	}

	/**
	 * Returns -1 for an unknown font code instead of null.
	 */
	public static final int getFontHeight(int flags)
	{
		switch (flags & 0x7f)
		{
			case 0: return lFontSmall.getHeight();
			case 1: return lFont.getHeight();
			case 2: return lFontLarge.getHeight();
			case 16: return lTinyFont.getHeight();
		}
		return -1;
	}

	/**
	 * Defaults cover the 132x176 screen; the stored values let applyClip restore this clip after
	 * other code changes it.
	 */
	/** The screen width. */
	/**
	 * Only used here as a field; the drawing code below uses the literal 132 for the screen width
	 * and 176 for its height.
	 */
	public static int iClipX = 0, iClipY = 0, iClipW = 132, iClipH = 176;

	public static final void setClip(int x, int y, int w, int h)
	{
		iClipX = x;
		iClipY = y;
		iClipW = w;
		iClipH = h;
		applyClip();
	}

	public static final void applyClip()
	{
		graphics.setClip(iClipX, iClipY, iClipW, iClipH);
	}

	public static Thread gameThread;

	public static BattleCanvas instance;

	/**
	 * Swaps the ends so the width is never negative; fills from x1 up to but not including x2, so
	 * equal ends draw nothing.
	 */
	public static final void drawHLine(int x1, int y, int x2)
	{
		if (x2 < x1)
		{
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	/**
	 * Three compare-and-swaps sort the vertices so that y1 <= y2 <= y3, carrying their x values
	 * with them. Triangles wholly above row 0 or below row 176 are skipped. Rows y1..y2-1 are
	 * filled between edges 1-2 and 1-3, and rows y2..y3-1 between edges 2-3 and 1-3; row y3 itself
	 * is not filled.
	 */
	public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int tmp;

		if (y2 < y1)
		{
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		if (y3 < y2)
		{
			tmp = y2;
			y2 = y3;
			y3 = tmp;
			tmp = x2;
			x2 = x3;
			x3 = tmp;
		}
		if (y2 < y1)
		{
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		if ((y3 < 0) || (y1 > 176)) return;

		int dy12 = y2 - y1, dy13 = y3 - y1, dy23 = y3 - y2;

		// edge slopes in 8.8 fixed point
		int dxdy1 = 0, dxdy2 = 0, dxdy3 = 0;
		// Slopes are x steps per row in 8.8 fixed point: from x 10 to 30 over 8 rows gives
		// (20<<8)/8 = 640, which is 2.5 pixels per row. A zero height leaves the slope at 0 and
		// avoids a division by zero.
		if (dy12 != 0) dxdy1 = ((x2 - x1) << 8) / dy12;
		if (dy13 != 0) dxdy2 = ((x3 - x1) << 8) / dy13;
		if (dy23 != 0) dxdy3 = ((x3 - x2) << 8) / dy23;

		int xa = 0, xb = 0;
		for (int y = y1; y < y2; y++)
		{
			drawHLine(x1 + (xa >> 8), y, x1 + (xb >> 8));
			xa += dxdy1;
			xb += dxdy2;
		}
		// The lower half starts its short edge at x2, so xa restarts; xb carries on along the long
		// edge 1-3 from where the upper half left it.
		xa = 0;
		for (int y = y2; y < y3; y++)
		{
			drawHLine(x2 + (xa >> 8), y, x1 + (xb >> 8));
			xa += dxdy3;
			xb += dxdy2;
		}
	}

	public static Graphics3D g3d;

	/**
	 * Graphics3D.getInstance is fetched once and reused.
	 */
	public static final void initGraphics3D()
	{
		if (g3d == null)
			g3d = Graphics3D.getInstance();
	}

	/**
	 * tickCount counts frames; curFrTime is raw milliseconds since startTime; elapsedTicks is the
	 * smoothed clock that playSound and the blink phase read.
	 */
	/**
	 * Every later numeric field is shared through static access by the methods below, so any
	 * method can change any of them between frames.
	 */
	public static int tickCount, curFrTime, lastFrTime;
	public static int[] cyclicTicks = new int[4];
	public static int lastBlinkFlip;
	public static boolean blinkPhase;
	public static int iTimeAverage = 0, iAverageAge = 0, playTime = 0;

	public static int avrFrameDt = 0, elapsedTicks = 0;
	public static boolean bPaused = false;
	public static int startTime = 0;

	/**
	 * Must run before updateTimer, because curFrTime is measured from the startTime captured
	 * here.
	 */
	public static final void resetTimer()
	{
		tickCount = 0;
		curFrTime = 0;
		lastFrTime = 0;
		iAverageAge = 0;
		startTime = (int)System.currentTimeMillis();
		avrFrameDt = 0;
		playTime = 0;
		elapsedTicks = 0;
		bPaused = false;
		for (int i = 0; i < 4; i++) cyclicTicks[i] = 0;
		blinkPhase = true;
		lastBlinkFlip = 0;
	}

	/**
	 * cyclicTicks keeps the last four raw times. The step estimate is (latest - cyclicTicks[4 -
	 * age]) / age, and it advances elapsedTicks, which is then pulled a quarter of the way toward real
	 * time. Example: elapsedTicks 100 plus a step of 30 gives 130; curFrTime 150 adds (150-130)>>2 =
	 * 5, giving 135, so avrFrameDt is 35.
	 */
	public static final void updateTimer()
	{
		tickCount++;
		lastFrTime = elapsedTicks;
		curFrTime = (int)System.currentTimeMillis() - startTime;

		// resynchronise the base time when the clock jumps by more than a second
		int err = (curFrTime - lastFrTime);
		// A jump of over a second, such as after a pause, shifts the base so the smoothed clock
		// does not lurch forward or back.
		if ((err < -1000) || (err > 1000))
		{
			startTime += err;
			curFrTime = (int)System.currentTimeMillis() - startTime;
		}


		for (int i = 0; i < 3; i++)
		{
			cyclicTicks[i] = cyclicTicks[i + 1];
		}
		cyclicTicks[3] = curFrTime;
		if (iAverageAge < 4) iAverageAge++;
		iTimeAverage = (curFrTime - cyclicTicks[4 - iAverageAge]) / (iAverageAge);
		elapsedTicks += iTimeAverage;

		// move the smoothed time a quarter of the way towards the real time
		elapsedTicks += ((curFrTime - elapsedTicks) >> 2);
		avrFrameDt = elapsedTicks - lastFrTime;

		// playTime counts game time only while in game and not paused.
		if ((inGame) && (!bPaused))
			playTime += avrFrameDt;

		// Toggles blinkPhase each time more than 300 ms of smoothed time has passed, giving a steady
		// on/off phase.
		if (elapsedTicks - lastBlinkFlip > 300)
		{
			blinkPhase = !blinkPhase;
			lastBlinkFlip = elapsedTicks;
		}
	}
	// option bytes: [0] sound, [1] vibration, [3] language
	public static byte[] options;

	/**
	 * Options live in record "ropt"; a missing record or one not exactly 4 bytes long is replaced
	 * by defaults 1, 1, 0, 0, and options[0] then enables sound. detectLocale runs after every
	 * load.
	 */
	public static final void loadOptions()
	{
		options = readRecord("ropt");
		if ((options == null) || (options.length != 4))
		{
			options = new byte[4];
			int i;
			for (i = 0; i < 4; i++)
			{
				options[i] = 0;
			}
			options[0] = 1;
			options[1] = 1;
		}
		detectLocale();
	}
	public static final void saveOptions()
	{
		writeRecord("ropt", options);
	}

	public static byte[] soundTypes;
	/**
	 * Menu item n is stored as four shorts at dataShorts[247 + 4n] through dataShorts[250 + 4n];
	 * drawCurrentScreen reads them in that order.
	 */
	public static short[] dataShorts;

	/**
	 * Resource "i" has a fixed layout: 17 bytes, then 383 big-endian shorts, then 203 ints. On an
	 * IOException the tables not yet assigned keep their previous values.
	 */
	public static final void loadGameData()
	{
		try
		{
			openResource("i", 0);
			soundTypes = new byte[17];
			readBytes(0, 17, soundTypes);
			short shorts[] = new short[383];
			// all shorts
			int i;
			for (i = 0; i < 383; i++) shorts[i] = dataIn.readShort();
			dataShorts = shorts;

			dataInts = new int[203];
			for (i = 0; i < 203; i++)
			{
				dataInts[i] = dataIn.readInt();
			}
			closeResource();
		} catch (java.io.IOException ie)
		{
		}
	}

	public static boolean tickWhileLoading;
	public static boolean loadingBoxPending;
	public static int loadingDotCount;

	/**
	 * During loading (waitingForPaint), a call after beginLoading draws a box once and clears
	 * loadingBoxPending; later calls draw drawLoadingScreen. Outside loading, the menu screens are
	 * drawn when not in game, and render otherwise.
	 */
	public static final void updateLoadingScreen()
	{
		if (waitingForPaint)
		{
			if (loadingBoxPending)
			{
				String text = strings[58];
				// Cycles the dot count: calls 0, 1, 2, 3 append 1, 2, 3, 1 dots.
				for (int i = 0; i < 1 + (loadingDotCount % 3); i++)
				{
					text = text + '.';
				}
				loadingDotCount++;

				// Width is measured with three dots so the box does not resize as the dots change;
				// wr adds a quarter for margins, and 66 and 88 are the centre of the 132x176
				// screen.
				int w = getTextWidth(0, strings[58] + "...");
				int wr = w + (w >> 2);
				int fh = lFontSmall.getHeight();
				int sy = 88 - (fh >> 1) - fh;

				// A black rectangle offset one pixel left and two down forms a shadow under the
				// filled box and its white border.
				graphics.setColor(0x000000);
				graphics.fillRect(66 - (wr >> 1) - 1, sy + 2, wr, fh << 1);
				graphics.setColor(0x0D0230);
				graphics.fillRect(66 - (wr >> 1), sy, wr, fh << 1);
				graphics.setColor(0xffffff);
				graphics.drawRect(66 - (wr >> 1), sy, wr, fh << 1);
				graphics.setColor(0xffffff);
				drawText(
					0, text,
					66 - (getTextWidth(0, strings[58] + "...") >> 1), 88, Graphics.BOTTOM | Graphics.LEFT);
				loadingBoxPending = false;
			} else
			{
				drawLoadingScreen();
			}
		} else if (!inGame)
		{
			drawCurrentScreen();
		} else render();
	}

	/**
	 * Does nothing unless tickWhileLoading is set; loaders pass a task code (2 image, 3 sound, 4
	 * resource open) and an index through to refreshMenu.
	 */
	public static final void updateFrame(int task, int index)
	{ 
		if (!tickWhileLoading) return;
		updateTimer();
		refreshMenu(task, index);
	}

	/**
	 * loadingBoxPending must be set before waitForPaint so the paint it waits for draws the loading
	 * box.
	 */
	public static final void beginLoading()
	{
		loadingBoxPending = true;
		waitForPaint();
	}


	/**
	 * Reads only record id 1. Returns null when the store does not exist (it is opened without
	 * create) or the read fails; the store is closed in either case.
	 */
	public static final byte[] readRecord(String name)
	{
		javax.microedition.rms.RecordStore store = null;
		byte[] data = null;
		try
		{
			store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);// try to find a record and read it
		}
		catch (Exception e)
		{
		}
		// record store closing
		try
		{
			if (store != null) store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		return data;
	}

	/**
	 * Creates the store if needed and adds the first record when it is empty, otherwise overwrites
	 * record 1. The ByteArrayOutputStream round trip stores a copy of data. Returns false if any
	 * step throws.
	 */
	public static final boolean writeRecord(String name, byte[] data)
	{
		javax.microedition.rms.RecordStore store = null;
		boolean err = false;
		try
		{
			store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
			byte[] itemData;
			baos.write(data, 0, data.length);
			itemData = baos.toByteArray();
			if (store.getNumRecords() == 0)
				store.addRecord(itemData, 0, itemData.length);
			else
				store.setRecord(1, itemData, 0, itemData.length);
		}
		catch (Exception e)
		{
			err = true;
		}
		// record store closing
		try
		{
			if (store != null) store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		return (!err);
	}

	/**
	 * All errors are ignored, including deleting a store that does not exist.
	 */
	public static final void deleteRecordStore(String recordStore)
	{
		try
		{
			javax.microedition.rms.RecordStore.deleteRecordStore(recordStore);
		} catch (Exception e)
		{
		}
	}


	/**
	 * The single open resource stream shared by all readers; opening another resource closes it,
	 * so loaders must not interleave.
	 */
	public static java.io.DataInputStream dataIn;
	public static final void closeResource()
	{
		if (dataIn != null)
		{
			try
			{
				dataIn.close();
			} catch (Exception ie)
			{
			}
			dataIn = null;
		}
	}
	/**
	 * Opens "/" plus the name and skips to the offset, looping because skip may move fewer bytes
	 * than asked. updateFrame runs first so each open also ticks the loading screen. On any
	 * failure dataIn is left null and later reads fail.
	 */
	public static final void openResource(String fname, long offset)
	{
		try
		{
			updateFrame(4, (int)offset);
			closeResource();
			java.io.DataInputStream dis;
			dis = new java.io.DataInputStream(
				instance.getClass().getResourceAsStream("/" + fname));
			while (offset > 0)
			{
				offset -= dis.skip(offset);
			}
			dataIn = dis;
		}catch (Exception ie)
		{
		}
	}

	/**
	 * read may return fewer bytes than requested, so the loop keeps reading and advancing offs
	 * until amt bytes have arrived.
	 */
	public static final void readBytes(int offs, int amt, byte[] sink) throws java.io.IOException
	{
		while (amt > 0)
		{
			int tmp = dataIn.read(sink, offs, amt);
			offs += tmp;
			amt -= tmp;
		}
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	public static final void skipBytes(long amt) throws java.io.IOException
	{
		while (amt > 0) amt -= dataIn.skip(amt);
	}

	/**
	 * Reuses the caller's buffer when it is large enough, otherwise allocates one. readBlock(2,
	 * 100, 64, null) returns bytes 100..163 of "/b2". The buffer is returned even if the read
	 * failed.
	 */
	public static final byte[] readBlock(int blockIndex, int offset, int length, byte[] buffer)
	{
		if ((buffer == null) || (buffer.length < length)) buffer = new byte[length];
		try
		{
			openResource("b" + blockIndex, offset);
			readBytes(0, length, buffer);
			closeResource();
		} catch (IOException ie)
		{
		}
		return buffer;
	}

	/*
	 * Runs the game's main loop on its own thread, queues key events from the system callbacks and
	 * replays them on that thread, and drives table-driven menus until a menu item hands control to
	 * the game. The menus are item lists, scrolling text pages and a player-name editor. Menu and item
	 * layouts are read from short tables in dataShorts, and text is loaded per language into strings.
	 * Nearly all state is static and shared between the platform callbacks and the game thread. paint
	 * draws only after requestRepaint has set repaintRequested. Setting gameThread to null ends the
	 * loop at its next check.
	 */


	public static final int[] readIntArray(int blockIndex, int offset, int length, int[] target)
	{
		// length is in bytes, so length >> 2 ints are read; for example, length 10 reads 2 ints and ignores
		// the last 2 bytes. A shorter or null target is replaced by a new array.
		if (target == null || target.length < length >> 2) target = new int[length >> 2];
		try
		{
			openResource("b" + blockIndex, offset);
			for (int i = 0; i < length >> 2; i++)
				target[i] = dataIn.readInt();
			closeResource();
			return target;

		}
		catch (IOException e)
		{
		}
		// On an IOException the target is returned with only the values read so far, and
		// closeResource is not called.
		return target;
	}

	public static final short[] readShortArray(int blockIndex, int offset, int length, short[] result)
	{
		// length is in bytes, so length >> 1 shorts are read; for example, length 7 reads 3
		// shorts.
		if (result == null || result.length < length >> 1) result = new short[length >> 1];
		try
		{
			openResource("b" + blockIndex, offset);
			for (int i = 0; i < length >> 1; i++)
				result[i] = dataIn.readShort();
			closeResource();
			return result;
		}
		catch (Exception e) {}
		return result;
	}

	public static final void vibrate(int time)
	{
		if (options[1] != 0) MainMidlet.display.vibrate(time);
	}

	/**
	 * Picks the language index from the platform locale; for example, "de-DE" uppercased starts
	 * with "DE" and gives index 2.
	 */
	public static final void detectLocale()
	{
		String l = System.getProperty("microedition.locale");
		if (l != null)
			for (byte i = 0; i < 6; i++)
				if (l.toUpperCase().startsWith(languageCodes[i]))
				{
					options[3] = i;
					return;
				}
		// Reached when the property is absent or matches no code, so the language falls back to
		// index 0.
		options[3] = 0;
	}

	public static final void loadStrings(int index)
	{
		// dataShorts[40 + index] is the first string slot of the group and dataShorts[41 + index]
		// the end, exclusive. A group counts as loaded once its first slot is filled.
		if (strings[dataShorts[40 + index]] != null) return;
		try
		{
			// dataInts holds 5 group offsets per language; for example, group 1 in language 2
			// starts at dataInts[11].
			openResource("l", dataInts[index + options[3] * 5]);
			for (int i = dataShorts[40 + index]; i < dataShorts[40 + (index + 1)]; i++)
				strings[i] = dataIn.readUTF();
			closeResource();
		}
		catch (Exception e) {}
	}

	public static final String replacePlaceholder(String src, String value, int id)
	{
		int pos;
		// Only the first occurrence of the placeholder is replaced.
		if ((pos = src.indexOf("%" + id)) == -1) return src;
		// Exactly two characters are cut, the percent sign and a one-digit id.
		src = src.substring(0, pos) + value + src.substring(pos + 2, src.length());
		return src;
	}

	// replaces %1, %2, ... with the given values in order
	public static final String replacePlaceholders(String src, String[] values)
	{
		// Replacement is sequential, so text inserted for %1 that itself contains %2 is
		// substituted in the next round.
		for (int i = 0; i < values.length; i++)
			src = replacePlaceholder(src, values[i], i + 1);
		return src;
	}

	public static final void clearKeys()
	{
		keyQueueCount = 0;
		for (int i = 0; i < 188; i++)
			keyStates[i] = false;
	}

	/**
	 * Runs on the platform's event thread; it only queues the event, and processKeys acts on it
	 * later on the game thread.
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		// Accepts only key codes -63 to 124, the range that fits keyStates.
		if (keyCode + 63 >= 188 | keyCode < -63) return;
		// Setting inputArrived keeps run's repaint wait spinning while input arrives.
		inputArrived = true;
		// At 19 queued events the whole queue and all key states are discarded rather than
		// dropping one event.
		if (keyQueueCount >= 19) clearKeys();
		keyCode += 63;
		// A press for a key that processKeys has already marked down is dropped, so repeats do not
		// fire again until a release is processed.
		if (isKeyDown(keyCode)) return;
		keyQueue[keyQueueCount] = keyCode;
		keyQueuePressed[keyQueueCount] = true;
		keyQueueCount++;
	}

	public final synchronized void keyReleased(int keyCode)
	{
		if (keyCode + 63 >= 188 | keyCode < -63) return;
		inputArrived = true;
		if (keyQueueCount >= 19) clearKeys();
		keyCode += 63;
		// Releases are always queued; processKeys ignores those for keys not marked down.
		keyQueue[keyQueueCount] = keyCode;
		keyQueuePressed[keyQueueCount] = false;
		keyQueueCount++;
	}

	public final void processKeys()
	{
		int key;
		for (int i = 0; i < keyQueueCount; i++)
		{
			key = keyQueue[i];
			// Presses go to the menu handler or the game handler depending on inGame; releases are
			// forwarded only while in the game.
			if (keyQueuePressed[i])
			{
				keyStates[key] = true;
				if (!inGame) handleKeyInput(key);
				else onKeyPressed(key);
			}
			else if (keyStates[key])
			{
				keyStates[key] = false;
				if (inGame) onKeyReleased(key);
			}
		}
		keyQueueCount = 0;
	}

	// values of 65536 and above encode a key group: count in the high half, table offset in the low half
	public static final boolean isKeyDown(int key)
	{
		if (key < 65536) return keyStates[key];
		// For example, 131076 is 2 << 16 | 4, so it checks dataShorts[4] and dataShorts[5].
		for (int i = 0; i < key >> 16; i++)
			if (keyStates[dataShorts[(key & 65535) + i]]) return true;
		return false;
	}

	public static final boolean keyMatches(int key, int group)
	{
		// Uses the same group encoding as isKeyDown, but compares the key code against the group
		// members instead of reading key states.
		if (group < 65536) return key == group;
		for (int i = 0; i < group >> 16; i++)
			if (dataShorts[(group & 65535) + i] == key) return true;
		return false;
	}

	public final void requestRepaint()
	{
		painted = false;
		repaintRequested = true;
		// serviceRepaints blocks until the pending paint has run, so painted is normally true
		// again on return.
		repaint();
		serviceRepaints();
	}

	public final synchronized void paint(Graphics g)
	{
		iLastFontFlags = -1;
		// Paint calls not started by requestRepaint, such as system-triggered ones, draw nothing.
		if (!repaintRequested) return;
		repaintRequested = false;
		graphics = g;
		updateLoadingScreen();
		painted = true;
	}

	public static final void waitForPaint()
	{
		// If a paint is still pending, it returns at once without requesting another.
		if (!painted) return;
		needsRepaint = false;
		waitingForPaint = true;
		instance.requestRepaint();
		do
			try
			{
				Thread.yield();
			}
			catch (Exception e) {}
		while (!painted);
		waitingForPaint = false;
	}

	public static final String promptText(String title, String text, String okLabel, int maxSize)
	{
		textInputActive = true;
		// Called on the game thread, which blocks on okCommand until commandAction notifies it.
		// textInputActive stops showNotify from forcing a resume while the text box is shown.
		TextBox box = new TextBox(title, text, maxSize, TextField.ANY);
		okCommand = new Command(okLabel, Command.OK, 0);
		box.addCommand(okCommand);
		box.setCommandListener(instance);
		MainMidlet.display.setCurrent(box);
		try
		{
			synchronized (okCommand)
			{
				okCommand.wait();
			}
		}
		catch (InterruptedException e)
		{
			textInputActive = false;
			// An interrupted wait returns an empty string and leaves the text box on screen.
			return "";
		}
		MainMidlet.display.setCurrent(instance);
		okCommand = null;
		textInputActive = false;
		// Keys pressed while the text box was shown are dropped.
		clearKeys();
		return box.getString();
	}

	public static final void initGame()
	{
		// run clears initialized before calling this, so each start of the thread initializes
		// again.
		if (initialized) return;
		loadOptions();
		loadStrings(1);
		initialized = true;
		loadImageGroup(6);
		initState();
		initTable();
	}

	public final void run()
	{
		initialized = false;
		loadedRecordTable = -1;
		painted = true;
		loadGameData();
		initGraphics3D();
		initGame();
		gameInProgress = false;
		inGame = false;
		waitingForPaint = false;
		needsRepaint = false;
		hideArrows = false;
		paused = false;
		updateMenu();
		clearKeys();
		while (true)
		{
			// stopGame nulls gameThread; the loop checks it after every step that can take time
			// and returns.
			if (gameThread == null) return;
			else
			{
				if (!paused)
				{
					if (resumePending)
					{
						// Set by showNotify when the game was interrupted: resetState leaves the
						// game, and updateMenu then opens the in-game menu.
						resetState();
						resumePending = false;
					}
					updateTimer();
					processKeys();
					if (gameThread == null) return;
					if (inGame)
					{
						// A false result ends the game: its data is released and the main menus
						// are rebuilt.
						if (!updateGame())
						{
							if (gameThread == null) return;
							releaseLoadBuffer();

							resetTimer();
							gameInProgress = false;
							inGame = false;
							needsRepaint = false;
							updateMenu();
							clearKeys();
						}
					}
					else if (!prepareMenu())
					{
						if (gameThread == null) return;
						needsRepaint = false;
						inGame = true;
						// The first entry starts a new game; later entries resume it and restore
						// the pending text through setText.
						if (!gameInProgress) {
							clearDialog();
							resetTimer(); gameInProgress = true; newGame(); } else if (dialogText != null) setText(dialogFont, dialogText, dialogWidth, dialogHeight, false);
						clearKeys();
					}
					if (gameThread == null) return;
					if (needsRepaint)
					{
						instance.requestRepaint();
						do
						{
							inputArrived = false;
							try
							{
								Thread.yield();
							}
							catch (Exception e) {}
						}
						while (!painted || inputArrived);
						needsRepaint = false;
					}
					else
					{
						if (gameThread == null) return;
						try
						{
							Thread.yield();
						}
						catch (Exception e) {}
					}
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e) {}
				}
			}
		}
	}


	public final synchronized void hideNotify()
	{
		stopSound();
		// While paused, the loop only sleeps in 100 ms steps.
		paused = true;
	}


	public final synchronized void showNotify()
	{
		clearKeys();
		needsRepaint = true;
		paused = false;
		// A text box hiding the canvas does not count as an interruption, so promptText's game
		// state is kept.
		if (inGame && !textInputActive) resumePending = true;
	}

	public static final void stopGame()
	{
		gameThread = null;
		stopSound();
		saveOptions();
	}

	public static final void exitApp()
	{
		midlet.exit();
	}

	public static final void resetState()
	{
		inGame = false;
		updateMenu();
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		// Wakes the thread blocked in promptText.
		if (cmd == okCommand) synchronized (okCommand)
		{
			okCommand.notifyAll();
		}
	}

	public static final void initState()
	{
		// savedOptions receives a copy of the four option bytes on every openMenu. For pendingMenu
		// and resumeMenu, -1 means none.
		savedOptions = new byte[4];
		splashScreen = true;
		splashShown = false;
		menuInitDone = false;
		pendingMenu = -1;
		resumeMenu = -1;
		cursorY = -1;
		confirmActive = false;
		playerCount = 1;
	}

	public static final void updateMenu()
	{
		if (splashScreen)
		{
			// While the splash is up, only its images and strings are loaded and no menu is built.
			loadImageGroup(11);
			loadStrings(3);
			return;
		}
		// For example, a line height of 15 gives 8 visible rows.
		visibleItems = 120 / getFontHeight(0);
		menuClosed = false;
		resetMenuStack();
		if (gameInProgress)
		{
			// resumeMenu is used once and then cleared; otherwise menu 17 opens.
			if (resumeMenu != -1)
			{
				openMenu(resumeMenu);
				resumeMenu = -1;
			}
			else openMenu(17);
			stopSound();
			return;
		}
		loadStrings(0);
		if (!menuInitDone)
		{
			restoreSavedGame();
			menuInitDone = true;
		}
		// Root menu 15 is pushed first, so a pending menu sits above it and Back returns to 15.
		openMenu(15);
		if (pendingMenu != -1)
		{
			openMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	public static final void clearDialog()
	{
		menuText = null;
		confirmText = null;
	}

	// returns false once the menu has been closed
	public static final boolean prepareMenu()
	{
		if (splashScreen)
		{
			// The splash is shown once, and not while a confirmation is open.
			if (!splashShown && !confirmActive)
			{
				resetStartTime();
				splashShown = true;
			}
			needsRepaint = true;
			return true;
		}
		if (menuClosed) return false;
		// Moves the window so the selection stays visible; for example, with 8 visible rows and
		// selection 10, scrollOffset goes from 0 to 3.
		while (scrollOffset > selectedItem)
			scrollOffset--;
		while (scrollOffset + visibleItems <= selectedItem)
			scrollOffset++;
		// For example, with line height 15 the third visible row gives 26 + 2 * 16 = 58.
		if (menuType == 0) cursorY = 26 + (selectedItem - scrollOffset) * (getFontHeight(0) + 1);
		else if (menuType == 3)
		{
			// The two header rows shift the names; cursor -2 maps to 26 and cursor -1 to 26 plus
			// one line. Cursors past the window are pinned to the last visible row.
			if (nameCursor < visibleNames) cursorY = 26 + (nameCursor + 2) * getFontHeight(0);
			else cursorY = 26 + (visibleNames - 1 + 2) * getFontHeight(0);
		}
		else cursorY = -1;
		if (confirmActive) cursorY = -1;
		needsRepaint = true;
		return true;
	}

	// opens a confirmation dialog for items that require one; returns true when the item may run now
	public static final boolean checkConfirm(int item)
	{
		// Each item has four shorts at 247 + item * 4: type, param, flag and label string id. The
		// confirm check reads the same field activateItem uses as param.
		short needsConfirm = dataShorts[247 + (item * 4 + 1)];
		if (!confirmActive && needsConfirm == 1)
		{
			confirmActive = true;
			confirmItem = item;
			// The confirm question is strings[42] with %1 replaced by the item's label.
			confirmText = replacePlaceholder(strings[42], strings[dataShorts[247 + (item * 4 + 3)]], 1);
			setText(0, confirmText, 124, 120, false);
			confirmSelection = 0;
			// Returning false defers the action; a later confirm activates this item again.
			return false;
		}
		return true;
	}

	public static final void activateItem(int item, int action)
	{
		short type = dataShorts[247 + item * 4];
		short param = dataShorts[247 + (item * 4 + 1)];
		// Action 1 is plain selection; actions 2 and 3 come from the two other activation key
		// groups in handleKeyInput.
		if (type == 1 && action == 1) openMenu(param);
		if (type == 4 && action == 1)
		{
			// Flips the option byte between 0 and 1 and saves it at once. Turning vibration on
			// gives a 300 ms vibration as feedback.
			options[param] = (byte) (1 - options[param]);
			saveOptions();
			if (param == 0) stopSound();
			if (param == 1 && options[1] != 0) vibrate(300);
		}
		// Type 5 items save options for every action, not only action 1.
		if (type == 5)
		{
			if (param == 0 && options[param] == 0) stopSound();
			saveOptions();
		}
		if (type == 2 && action == 1 && checkConfirm(item)) runAction(item);
		if (type == 3 && action == 1 && checkConfirm(item)) onKeyEvent(item);
	}

	public static final void runAction(int item)
	{
		// Setting menuClosed makes prepareMenu return false, so run enters the game.
		if (item == 26) menuClosed = true;
		if (item == 20) exitApp();
		if (item == 28) closeMenu();
		if (item == 29)
		{
			// confirmActive is still true here, so checkConfirm lets the deferred item run instead
			// of asking again.
			activateItem(confirmItem, 1);
			confirmActive = false;
		}
		if (item == 30) confirmActive = false;
		if (item == 22) resetCurrentRecords();
		if (item == 24) options[0] = 1;
	}

	public static final void handleKeyInput(int key)
	{
		// While a confirmation is open, keys affect only the dialog.
		if (confirmActive)
		{
			if (keyMatches(key, 131076)) activateItem(29, 1);
			if (keyMatches(key, 131078)) activateItem(30, 1);
			if (keyMatches(key, 131072) && --confirmSelection < 0) confirmSelection = 0;
			// confirmSelection is clamped to 0 through pageCount - 1.
			if (keyMatches(key, 131074) && ++confirmSelection >= pageCount - 1) confirmSelection = pageCount - 1;
			return;
		}
		if (splashScreen)
		{
			// 262154 is 4 << 16 | 10, so any key in dataShorts[10] to dataShorts[13] leaves the
			// splash.
			if (keyMatches(key, 262154))
			{
				splashScreen = false;
				updateMenu();
				clearKeys();
			}
			return;
		}
		switch (menuType)
		{
			case 0:
			{
				int step = 0;
				if (keyMatches(key, 131072)) step = -1;
				if (keyMatches(key, 131074)) step = 1;
				// move on, wrapping around, until an item with a zero flag is reached
				while (step != 0)
				{
					menuChanged = true;
					selectionTime = tickCount;
					selectedItem += step;
					if (selectedItem < 0) selectedItem = itemCount - 1;
					if (selectedItem >= itemCount) selectedItem = 0;
					// A zero flag marks a selectable item; buildMenu has already excluded items
					// with flag 2.
					if (dataShorts[247 + (menuItems[selectedItem] * 4 + 2)] == 0) step = 0;
				}
				int item = menuItems[selectedItem];
				// Keys outside the three activation groups only move the selection.
				if (!keyMatches(key, 131076) && !keyMatches(key, 131086) && !keyMatches(key, 131088)) break;
				int action = 1;
				if (!keyMatches(key, 131076))
				{
					if (keyMatches(key, 131086)) action = 2;
					else if (keyMatches(key, 131088)) action = 3;
				}
				activateItem(item, action);
				break;
			}
			case 1:
				// textScroll is clamped to 0 through maxScroll; the 131076 group closes the
				// page.
				if (keyMatches(key, 131074)) textScroll++;
				if (keyMatches(key, 131072)) textScroll--;
				if (textScroll > maxScroll) textScroll = maxScroll;
				if (textScroll < 0) textScroll = 0;
				if (keyMatches(key, 131076)) activateItem(28, 1);
				break;
			case 3:
				// name editor: cursor -2 is the confirm row, -1 the player count row, 0 and up the names
				if (cursorX == 1)
				{
					if (keyMatches(key, 131078))
					{
						activateItem(28, 1);
						return;
					}
					// On the count row (cursor -1), the 131088 group changes the count instead of
					// moving up.
					if (keyMatches(key, 131072) || nameCursor != -1 && keyMatches(key, 131088))
					{
						// Moving up from -2 wraps to the last name, playerCount - 1.
						if (--nameCursor < -2) nameCursor = playerCount - 1;
						int scroll = 0;
						// Scrolls so the cursor sits on the last visible row; for example, 5
						// visible names and cursor 6 give firstVisibleEntry 2.
						if (nameCursor - visibleNames + 1 >= 0) scroll = nameCursor - visibleNames + 1;
						firstVisibleEntry = scroll;
						menuChanged = true;
						return;
					}
					if (keyMatches(key, 131074) || nameCursor != -1 && keyMatches(key, 131086))
					{
						if (++nameCursor > playerCount - 1) nameCursor = -2;
						int scroll = 0;
						if (nameCursor - visibleNames + 1 >= 0) scroll = nameCursor - visibleNames + 1;
						firstVisibleEntry = scroll;
						menuChanged = true;
						return;
					}
					if (nameCursor == -1)
					{
						if (keyMatches(key, 131088))
						{
							// The count wraps from 1 to maxPlayers, and on increase from
							// maxPlayers back to 1.
							if (--playerCount == 0) playerCount = maxPlayers;
							menuChanged = true;
						}
						else if (keyMatches(key, 131086) || keyMatches(key, 131076))
						{
							if (++playerCount > maxPlayers) playerCount = 1;
							menuChanged = true;
						}
						return;
					}
					if (keyMatches(key, 131076))
					{
						if (nameCursor == -2)
						{
							// The record holds one byte for the count and then that many UTF
							// names. Empty names are saved as strings[68] plus the player number.
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(stream);
							try
							{
								out.writeByte(playerCount);
								for (int i = 0; i < playerCount; i++)
								{
									String name = playerNames[i];
									if ("".equals(name)) name = strings[68] + (i + 1);
									out.writeUTF(name);
								}
							}
							catch (Exception e) {}
							writeRecord("mrgdefnames", stream.toByteArray());
							// menuItems[0] is the item buildMenu read from def + 4 for this
							// editor.
							activateItem(menuItems[0], 1);
							return;
						}
						if (nameCursor >= 0)
						{
							// A default name is cleared so the text box starts empty.
							if (playerNames[nameCursor].startsWith(strings[68])) playerNames[nameCursor] = "";
							playerNames[nameCursor] = promptText(strings[9], playerNames[nameCursor], strings[140], 12);
						}
					}
				}
				// The name editor returns here, so the generic Back handling below does not apply
				// to it.
				return;
			default:
				break;
		}
		if (keyMatches(key, 131078))
		{
			// At the root, Back closes the menu during a game and exits otherwise.
			if (menuDepth == 0)
			{
				if (gameInProgress) activateItem(26, 1);
				else activateItem(20, 1);
				return;
			}
			activateItem(28, 1);
		}
	}

	public static final void resetMenuStack()
	{
		// With depth -1, the next openMenu pushes at index 0 without saving a selection.
		menuDepth = -1;
	}

	public static final void buildMenu()
	{
		int menu = menuStack[menuDepth];
		// dataShorts[222 + menu] gives the menu's definition offset. The definition at 95 + def
		// holds type, param, then an item count or text source and its entries.
		short def = dataShorts[222 + menu];
		menuType = dataShorts[95 + def];
		menuParam = dataShorts[95 + (def + 1)];
		itemCount = 0;
		scrollOffset = 0;
		if (menuType == 0)
		{
			for (int i = 3; i < dataShorts[95 + (def + 2)] + 3; i++)
			{
				short item;
				// Entries of -1 and items with flag 2 are left out of the list.
				if ((item = dataShorts[95 + (def + i)]) != -1 && dataShorts[247 + (item * 4 + 2)] != 2)
				{
					menuItems[itemCount] = item;
					itemCount++;
				}
			}
			return;
		}
		if (menuType == 1)
		{
			short source = dataShorts[95 + (def + 2)];
			short textId = dataShorts[95 + (def + 3)];
			switch (source)
			{
				case 1:
					menuText = strings[textId];
					if (menu == 18) menuText = menuText + "\n\n" + strings[2];
					break;
				case 2:
					if (textId < 256) menuText = getRecordsList(textId);
					break;
				default:
					break;
			}
			setText(0, menuText, 124, 120, false);
			textScroll = 0;
			// A text page counts as one item.
			itemCount++;
			return;
		}
		if (menuType == 3)
		{
			// The editor's definition gives the maximum player count at def + 2 and the item to
			// run on confirm at def + 4.
			maxPlayers = dataShorts[95 + (def + 2)];
			menuItems[itemCount] = dataShorts[95 + (def + 4)];
			if (playerNames == null) playerNames = new String[8];
			nameCursor = -2;
			cursorX = 1;
			firstVisibleEntry = 0;
			// Two rows are kept for the confirm row and the player count row.
			visibleNames = 120 / getFontHeight(0) - 2;
			byte count = 0;
			try
			{
				byte[] data;
				if ((data = readRecord("mrgdefnames")) != null)
				{
					ByteArrayInputStream stream = new ByteArrayInputStream(data);
					DataInputStream in;
					count = (in = new DataInputStream(stream)).readByte();
					for (int i = 0; i < count; i++)
						playerNames[i] = in.readUTF();
				}
			}
			catch (Exception e)
			{
				// After a read failure, all eight slots get default names, including any already
				// read.
				count = 0;
			}
			for (int i = count; i < 8; i++)
				playerNames[i] = strings[68] + (i + 1);
			return;
		}
	}

	public static final void openMenu(int menu)
	{
		// Saves the current level's selection before pushing the new menu.
		if (menuDepth >= 0) menuSelectionStack[menuDepth] = selectedItem;
		menuDepth++;
		menuStack[menuDepth] = menu;
		selectedItem = 0;
		buildMenu();
		for (int i = 0; i < 4; i++)
			savedOptions[i] = options[i];
	}

	public static final void closeMenu()
	{
		menuDepth--;
		// Restores the parent's selection and rebuilds it; building resets scrollOffset to 0.
		selectedItem = menuSelectionStack[menuDepth];
		buildMenu();
	}

	public static final String getExtraText(int first, int second)
	{
		// Always returns an empty string, whatever the arguments.
		return "";
	}

	// draws the up/down arrows: a black shadow first, then the coloured arrow one pixel offset
	public static final void drawScrollArrows(boolean up, boolean down)
	{
		if (hideArrows) return;
		// For example, with line height 16: y = 175 - 16 + 8 = 167 and size 8, and the triangles
		// are centred at x 66.
		int y = 175 - getFontHeight(0) + (getFontHeight(0) >> 1);
		int size = getFontHeight(0) >> 1;
		graphics.setColor(0);
		if (up) fillTriangle(66 - size, y - 1, 66, y - size - 1, 66 + size, y - 1);
		if (down) fillTriangle(66 - size, y + 1, 66, y + size + 1, 66 + size, y + 1);
		// Together with the x shift to 67, this draws the coloured arrow one pixel up and right of
		// its shadow.
		y--;
		graphics.setColor(9248683);
		if (up) fillTriangle(67 - size, y - 1, 67, y - size - 1, 67 + size, y - 1);
		if (down) fillTriangle(67 - size, y + 1, 67, y + size + 1, 67 + size, y + 1);
	}

	/*
	 * Static helpers that set per-index slot states by calling resetEvent, queueEvent, unqueueEvent
	 * and scheduleEvent over fixed index ranges. They read slot values from eventStates and mode
	 * values from levelValues, and resetLayout also writes objectEnabled, so all three arrays must be allocated
	 * before these methods run. Elsewhere in this code a slot value of 1 counts as filled and 0 as
	 * empty.
	 */


  public static final void resetLayout() {
    objectEnabled[27] = false;
    int i = 0;
    resetEvent(40);
    resetEvent(41);
    resetEvent(10);

    // Each pass resets one index from each of six ranges of three. For example, i = 2 touches 27,
    // 30, 33, 83, 87 and 91, and each pass sets one of levelValues[0..2] to 1.
    while (i < 3) {
      resetEvent(i + 25);
      resetEvent(i + 28);
      resetEvent(i + 31);
      resetEvent(i + 81);
      resetEvent(i + 85);
      resetEvent(i + 89);
      levelValues[i] = 1;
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

    // Each call ties a slot range to the levelValues entry (10 to 13) that decides its state; for
    // example, slots 56 to 58 follow levelValues[10].
    syncSlots(56, 3, 10);
    syncSlots(42, 3, 11);
    syncSlots(47, 4, 12);
    syncSlots(51, 4, 13);

    // Indices 34 to 39 are reset only while levelValues[9] is positive, and clearing levelValues[9] makes
    // later calls skip this block.
    if (levelValues[9] > 0) {
      for (i = 34; i < 40; i++) {
        resetEvent(i);
      }
      levelValues[9] = 0;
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

  public static final void updateRows(int delay) {
    int row = 0;

    do {
      scheduleEvent(67 + row, 20 + row, delay, false);
    } while (++row < 5);
  }

  // Applies the state stored in levelValues[mode] to the count slots starting at first,
  // but only when slot first is in state 2.
  public static final void syncSlots(int first, int count, int mode) {
    if (eventStates[first] == 2) {
      if (levelValues[mode] == 0) {
        for (int l = 0; l < count; l++) {
          resetEvent(first + l);
        }
        return;
      }
      if (levelValues[mode] == 1) {
        for (int i1 = 0; i1 < count; i1++) {
          unqueueEvent(first + i1);
        }
        return;
      }
      if (levelValues[mode] == 2) {
        for (int j1 = 0; j1 < count; j1++) {
          unqueueEvent(first + j1);
        }
        // A mode of 2 acts like 1 once and then drops to 1. Any other value leaves the slots
        // untouched.
        levelValues[mode] = 1;
        return;
      }
    }
  }

  public static final void fillFirstEmpty() {
    int i = 0;
    do {
      // Only the first of indices 19 to 24 that is not 1 gets queued; if all six are 1, nothing
      // happens.
      if(eventStates[19 + i] != 1 ) {
          queueEvent(19 + i, 5, 0x3fffff);
          return;
      }
    } while (++i < 6);
  }

  public static final boolean isFilled(int first, int count) {
    int filled = 0;

    for (int event = first; event < first + count; event++) {
      if (eventStates[event] == 1) {
        filled++;
      }
    }

    // With count zero, both filled and count are zero, so the result is true.
    return (filled == count);
  }

  public static final int countFilled(int first, int count) {
    int filled = 0;

    for (int event = first; event < first + count; event++) {
      if (eventStates[event] == 1) {
        filled++;
      }
    }

    return filled;
  }

  public static final void placeInEmpty(int first, int count, int slot) {
    for (int event = first; event < first + count; event++) {
      // Only the first slot in the range holding 0 is acted on, and slot -1 unqueues it instead of
      // scheduling.
      if (eventStates[event] == 0) {
        if (slot == -1) {
          unqueueEvent(event);
        } else {
          scheduleEvent(event, slot, 1000, true);
        }

        break;
      }
    }
  }

  public static final void awardPoints(int i) {
    if (levelValues[9] > 0) {
      // A positive levelValues[9] also skips the coin-threshold check below.
      addCoins(i * 3);
      showMessage(replacePlaceholder(strings[105], pendingBonus + "", 1));
      addPoints(i);
      return;
    }
    addPoints(i);
    // The threshold scales with levelValues[17]. For example, with it at 2, coins of at least 2000000
    // raise it to 3, and the message shows 3000000.
    if (score >= 1000000 * levelValues[17] && extraBalls < 1) {
      extraBalls += 1;
      levelValues[17]++;
      i = 1000000 * levelValues[17];
      showMessage(replacePlaceholder(strings[107], i + "", 1), 0);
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

	/*
	 * Turns a control id and an action code into changes to shared static game state. It updates
	 * scores, slot groups, counters and flags, shows messages, and schedules, queues or clears
	 * numbered events. Most cases follow one pattern: fill or clear a slot index, test whether its
	 * group is complete with isFilled or countFilled, then take either a partial-progress or a
	 * completion branch. The branch chosen depends on the per-slot eventStates bytes and the
	 * levelValues counters. Some cases pick a sound index and volume, which is played once after the
	 * switch unless tilted is set. The returned flag tells the caller whether to keep posting the
	 * event.
	 */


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

            // Turns off the activation that case 38 makes through busy: the objectEnabled entries are
            // swapped back, and event 12 is reset while event 66 is scheduled. The case is ignored
            // while busy is false.
            case 2:
            {
                if (!busy)
                    break;

                if (action == 1)
                {
                    objectEnabled[2] = false;
                    objectEnabled[1] = true;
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
            // index 0 in place of objectEnabled.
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

            // When levelValues[15] is positive, it pays an escalating reward after incrementing
            // levelValues[16] (5000 the first time, 10000 the second) and skips the normal payout.
            case 6:
            {
                vibrate(60);
                if (levelValues[15] > 0)
                {
                    levelValues[16]++;
                    showMessage(strings[114]);
                    awardPoints(5000 * levelValues[16]);
                    levelValues[15] = 0;
                } else
                {
                    // The boost applies when group 10 or group 13 is in state 2 and its first slot
                    // has the 2 bit set. With levelValues[0] = 3 it pays 1500 extra on top of the
                    // 300 below, plus two addBonus(100) calls.
                    if (levelValues[10] == 2 && (eventStates[56] & 2) == 2 || levelValues[13] == 2 && (eventStates[51] & 2) == 2)
                    {
                        awardPoints(5 * (100 * levelValues[0]));
                        addBonus(100);
                    }
                    awardPoints(100 * levelValues[0]);
                    addBonus(100);
                }
                // Schedules events 81 to 83; the last argument is true only for i below
                // levelValues[0] - 1, so levelValues[0] = 2 passes true only for event 81.
                for (int i = 0; i < 3; i++)
                {
                    scheduleEvent(81 + i, 7 + i, 0, i < levelValues[0] - 1);

                }
                break;
            }

            // Same payout as the normal branch of case 6 but driven by levelValues[1] and events 85
            // to 87; it clears levelValues[15] without ever paying the escalating reward.
            case 7:
            {
                vibrate(60);
                levelValues[15] = 0;
                if (levelValues[10] == 2 && (eventStates[56] & 2) == 2 || levelValues[13] == 2 && (eventStates[51] & 2) == 2)
                {
                    awardPoints(5 * (100 * levelValues[1]));
                    addBonus(100);
                }
                awardPoints(100 * levelValues[1]);
                addBonus(100);
                for (int i = 0; i < 3; i++)
                {
                    scheduleEvent(85 + i, 7 + i, 0, i < levelValues[1] - 1);
                }
                break;
            }

            // Same pattern again for levelValues[2] and events 89 to 91.
            case 8:
            {
                vibrate(60);
                levelValues[15] = 0;
                if (levelValues[10] == 2 && (eventStates[56] & 2) == 2 || levelValues[13] == 2 && (eventStates[51] & 2) == 2)
                {
                    awardPoints(5 * (100 * levelValues[2]));
                    addBonus(100);
                }
                awardPoints(100 * levelValues[2]);
                addBonus(100);
                for (int i = 0; i < 3; i++)
                {
                    scheduleEvent(89 + i, 7 + i, 0, i < levelValues[2] - 1);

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
                    if (action == 5 - i && eventStates[95 + i] == 0)
                    {
                        unqueueEvent(95 + i);
                        // The placeholder gets the number of slots still open, computed as 5 minus
                        // countFilled(95, 5) and turned into text.
                        showMessage(replacePlaceholder(strings[123], "" + (5 - countFilled(95, 5)), 1));
                        if (levelValues[12] == 2 && (eventStates[47] & 2) == 2 || levelValues[11] == 2 && (eventStates[42] & 2) == 2)
                        {
                            awardPoints(2500);
                        } else
                        {
                            awardPoints(500);
                        }
                    } else if (eventStates[95 + i] == 0)
                    {
                        scheduleEvent(95 + i, 0, 750, false);

                    }
                    // num counts slots whose byte is exactly 1, not merely those with the 2 bit
                    // set.
                    if (eventStates[95 + i] == 1)
                    {
                        num++;
                    }
                }
                // With exactly one such slot and the level not already at 10, one more empty slot
                // is filled automatically.
                if (num == 1 && levelValues[3] != 10)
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
                    if (levelValues[3] < 5)
                    {
                        unqueueEvent(19 + levelValues[3]);
                        levelValues[3]++;
                        showMessage(replacePlaceholder(strings[88], "" + (levelValues[3] * 2), 1), 0);
                    } else
                    {
                        // The order matters here: when eventStates[18] has the 2 bit set, the
                        // level jumps to 10, so the level-5 branch below cannot also run in the
                        // same call.
                        if ((eventStates[18] & 2) == 2)
                        {
                            unqueueEvent(18);
                            layoutRowsA();
                            levelValues[3] = 10;
                            showMessage(strings[99], 0);
                        }
                        if (levelValues[3] == 5)
                        {
                            layoutRowsB();
                            queueEvent(18, 0, 4194303);
                            showMessage(strings[100], 0);
                        }
                    }
                    // Uses the level after it was updated: level 3 pays 1500 + 4500 = 6000, and
                    // level 10 pays 16500.
                    awardPoints(1500 + 1500 * levelValues[3]);
                }
                break;
            }

            // Action 1 only, and the event is never posted further. While bonusRoundActive is set,
            // only message 90 is shown.
            case 21:
            {
                if (action == 1)
                {
                    int messageTime = 0;
                    postEvent = false;
                    if (!bonusRoundActive)
                    {
                        // Pays the accumulated bonus, clears levelValues[14] and all four group
                        // states so the groups can be completed again, and reschedules every group
                        // slot. The value returned by the message call is used as the third
                        // argument of each scheduleEvent, of updateRows and of setBall.
                        if (levelValues[14] == 1)
                        {
                            soundIndex = 11;
                            awardPoints(bonus);
                            messageTime = showMessage(replacePlaceholder(strings[103], "" + bonus, 1), 0);
                            bonus = 500000;
                            levelValues[14] = 0;
                            for (int i1 = 10; i1 <= 13; i1++)
                            {
                                levelValues[i1] = 0;
                            }

                            // Group slots: state 10 owns 56 to 58, state 11 owns 42 to 44, state
                            // 12 owns 47 to 50 and state 13 owns 51 to 54. The second argument
                            // counts up from 7 for groups 10 and 12 and down from 10 for groups 11
                            // and 13.
                            for (int k1 = 56; k1 <= 58; k1++)
                            {
                                scheduleEvent(k1, 7 + (k1 - 56), messageTime, false);

                            }

                            for (int l1 = 42; l1 <= 44; l1++)
                            {
                                scheduleEvent(l1, 10 - (l1 - 42), messageTime, false);

                            }

                            for (int i2 = 47; i2 <= 50; i2++)
                            {
                                scheduleEvent(i2, 7 + (i2 - 47), messageTime, false);

                            }

                            for (int j2 = 51; j2 <= 54; j2++)
                            {
                                scheduleEvent(j2, 10 - (j2 - 51), messageTime, false);

                            }

                            updateRows(messageTime);
                        } else
                        {
                            // bonusRoundActive is set even when no group turns out to be in state 1.
                            bonusRoundActive = true;
                            levelValues[7] = 60000;
                            // Only the first group found in state 1 is activated: it gets its
                            // sound, message and queued slots, moves to state 2, and the break
                            // ends the scan.
                            for (int j1 = 10; j1 <= 13; j1++)
                            {
                                if (levelValues[j1] == 1)
                                {
                                    if (j1 == 10)
                                    {
                                        soundIndex = 5;
                                        soundVolume = 160;
                                        messageTime = showMessage(strings[80]);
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
                                        messageTime = showMessage(strings[83]);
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
                                        messageTime = showMessage(strings[81]);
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
                                        messageTime = showMessage(strings[82]);
                                        for (int j3 = 51; j3 <= 54; j3++)
                                        {
                                            queueEvent(j3, 0, 4194303);
                                        }

                                        updateRows(60000);
                                        unqueueEvent(55);
                                    }
                                    levelValues[j1] = 2;
                                    break;
                                }
                                // The fallback sound and message 89 fire only when the scan
                                // reaches index 13 with levelValues[13] at 0, so no group was in
                                // state 1. If group 13 is in state 2, nothing is shown and messageTime stays
                                // 0.
                                if (j1 == 13 && levelValues[j1] == 0)
                                {
                                    soundIndex = 7;
                                    soundVolume = 130;
                                    messageTime = showMessage(strings[89], 0);
                                }
                            }

                        }
                    } else
                    {
                        messageTime = showMessage(strings[90], 0);
                    }
                    // The same entity call is used on every action-1 path, with messageTime as its sixth
                    // argument; case 38 makes a matching call with other constants.
                    setBall(entityIndex, 11136, 47232, 1500, 0x1f4, messageTime, false);
                }
                break;
            }

            case 23:
            {
                // The multiplier is 5 while group 11 is in state 2 and slot 42 has the 2 bit set;
                // otherwise it is 1.
                int multiplier = 1;
                if (levelValues[11] == 2 && (eventStates[42] & 2) == 2)
                {
                    multiplier = 5;
                }
                // Actions 1 and 2 each take slot 40 or 41 once, while its byte is still 0. Filling
                // the second of the pair pays 3000 times the multiplier and sets objectEnabled[27].
                if (action == 1 && eventStates[40] == 0)
                {
                    unqueueEvent(40);
                    if (isFilled(40, 2))
                    {
                        objectEnabled[27] = true;
                        showMessage(strings[71], 0);
                        awardPoints(3000 * multiplier);
                        unqueueEvent(10);
                    } else
                    {
                        showMessage(strings[70]);
                        awardPoints(1000 * multiplier);
                    }
                } else
                if (action == 2 && eventStates[41] == 0)
                {
                    unqueueEvent(41);
                    if (isFilled(40, 2))
                    {
                        objectEnabled[27] = true;
                        showMessage(strings[71], 0);
                        awardPoints(3000 * multiplier);
                        unqueueEvent(10);
                    } else
                    {
                        showMessage(strings[70]);
                        awardPoints(1000 * multiplier);
                    }
                } else
                if (action == 3)
                {
                    levelValues[8] = 3000;
                    awardPoints(250 * multiplier);
                }
                // The check is repeated after every action, so objectEnabled[27] is set whenever both
                // slots are filled, whichever action arrived.
                if (isFilled(40, 2))
                {
                    objectEnabled[27] = true;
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
                    if ((eventStates[64] & 2) == 2)
                    {
                        awardPoints(400);
                        showMessage(strings[116], 0);
                    } else
                    if (isFilled(62, 3))
                    {
                        for (int k = 0; k < 3; k++)
                        {
                            scheduleEvent(k + 62, k + 7, 2000, true);
                        }

                        awardPoints(1200);
                        showMessage(strings[117], 0);
                    } else
                    {
                        awardPoints(400);
                        showMessage(strings[115]);
                    }
                }
                break;
            }

            // Action 1 disarms levelValues[4]; so case 27 must arm it and be followed by action 2
            // here, with no action 1 in between, for the slot logic to run.
            case 26:
            {
                if (action == 1)
                {
                    entities[entityIndex * 6 + 4] = 0;
                    levelValues[4] = 0;
                }
                if (action == 2)
                {
                    // Action 2 first undoes the completion that case 23 made: slots 40 and 41 and
                    // event 10 are reset and objectEnabled[27] is cleared.
                    resetEvent(40);
                    resetEvent(41);
                    objectEnabled[27] = false;
                    resetEvent(10);
                    entities[entityIndex * 6 + 4] = 1;
                    // A shift by 16 keeps only the high half: 196608 becomes 3.
                    entities[entityIndex * 6 + 2] = entities[entityIndex * 6 + 2] >> 16;
                    entities[entityIndex * 6 + 3] = entities[entityIndex * 6 + 3] >> 16;
                    if (levelValues[4] == 1)
                    {
                        levelValues[4] = 0;
                        // The slot is placed before the completion test so that isFilled sees it.
                        // The first completion sets group 11 to state 1 and calls resetBonus; a
                        // partial fill shows how many slots remain out of 3 and pays 2000; a group
                        // already started pays 5000.
                        placeInEmpty(42, 3, -1);
                        if (isFilled(42, 3) && levelValues[11] == 0)
                        {
                            scheduleEvent(42, 10, 2000, true);
                            scheduleEvent(43, 9, 2000, true);
                            scheduleEvent(44, 8, 2000, true);
                            showMessage(strings[77], 0);
                            awardPoints(5000);
                            levelValues[11] = 1;
                            resetBonus();
                        } else
                        if (levelValues[11] == 0)
                        {
                            showMessage(replacePlaceholder(strings[78], "" + (3 - countFilled(42, 3)), 1));
                            awardPoints(2000);
                        } else
                        {
                            awardPoints(5000);
                        }
                        // When group 11 is in state 2, only the first slot with the 2 bit set is
                        // queued and pays 10000; the break limits this to one slot per call.
                        for (int i2 = 0; i2 < 3; i2++)
                        {
                            if ((eventStates[42 + i2] & 2) == 2 && levelValues[11] == 2)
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
                    levelValues[4] = 1;
                }
                break;
            }

            // Follows case 26 for group 12 (slots 47 to 50) and the flag levelValues[5], which case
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
                    if (levelValues[5] == 1)
                    {
                        levelValues[5] = 0;
                        placeInEmpty(47, 4, -1);
                        if (isFilled(47, 4) && levelValues[12] == 0)
                        {
                            scheduleEvent(47, 10, 2000, true);
                            scheduleEvent(48, 9, 2000, true);
                            scheduleEvent(49, 8, 2000, true);
                            scheduleEvent(50, 7, 2000, true);
                            showMessage(strings[75], 0);
                            awardPoints(5000);
                            levelValues[12] = 1;
                            resetBonus();
                        } else
                        if (levelValues[12] == 0)
                        {
                            showMessage(replacePlaceholder(strings[78], "" + (4 - countFilled(47, 4)), 1));
                            awardPoints(2000);
                        } else
                        {
                            awardPoints(5000);
                        }
                        for (int j2 = 0; j2 < 4; j2++)
                        {
                            if ((eventStates[47 + j2] & 2) == 2 && levelValues[12] == 2)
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

            // The slot is placed before the tests. While eventStates[61] has the 2 bit set, each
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
                    if ((eventStates[61] & 2) == 2)
                    {
                        awardPoints(3000);
                        showMessage(strings[119], 0);
                    } else
                    if (isFilled(59, 3))
                    {
                        for (int k1 = 0; k1 < 3; k1++)
                        {
                            scheduleEvent(k1 + 59, k1 + 7, 2000, true);
                        }

                        awardPoints(9000);
                        showMessage(strings[120], 0);
                    } else
                    {
                        awardPoints(3000);
                        showMessage(strings[118]);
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

            // Action 2 arms levelValues[5] for case 28. Actions 1 and 3 fill slots 45 and 46 once
            // each, and when both are set they are queued and 3000 is paid.
            case 33:
            {
                if (action == 2)
                {
                    entities[entityIndex * 6 + 4] = 2;
                    levelValues[5] = 1;
                } else if (action == 1 && eventStates[45] == 0)
                {
                    unqueueEvent(45);
                    if (isFilled(45, 2))
                    {
                        queueEvent(45, 3, 4194303);
                        queueEvent(46, 4, 4194303);
                        showMessage(strings[73], 0);
                        awardPoints(3000);
                    } else
                    {
                        showMessage(strings[72]);
                        awardPoints(1000);
                    }
                } else if (action == 3 && eventStates[46] == 0)
                {
                    unqueueEvent(46);
                    if (isFilled(45, 2))
                    {
                        queueEvent(45, 3, 4194303);
                        queueEvent(46, 4, 4194303);
                        showMessage(strings[73], 0);
                        awardPoints(3000);
                    } else
                    {
                        showMessage(strings[72]);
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
                        if (eventStates[56 + l1] == 0)
                        {
                            unqueueEvent(56 + l1);
                            if (isFilled(56, 3) && levelValues[10] == 0)
                            {
                                scheduleEvent(56, 9, 2000, true);
                                scheduleEvent(57, 8, 2000, true);
                                scheduleEvent(58, 7, 2000, true);
                                showMessage(strings[74], 0);
                                awardPoints(3000);
                                levelValues[10] = 1;
                                resetBonus();
                            } else
                            if (levelValues[10] == 0)
                            {
                                showMessage(replacePlaceholder(strings[78], "" + (3 - countFilled(56, 3)), 1));
                                awardPoints(1000);
                            } else
                            {
                                awardPoints(3000);
                            }
                        } else
                        if ((eventStates[56 + l1] & 2) == 2 && levelValues[10] == 2)
                        {
                            queueEvent(56 + l1, 7 + l1, 4194303);
                            awardPoints(5000);
                        }
                    }
                }

                break;
            }

            // Action 1 arms levelValues[6], and action 2 consumes it for group 13 (slots 51 to 54)
            // in the same way as case 28.
            case 32:
            {
                if (action == 1)
                {
                    levelValues[6] = 1;
                } else if (action == 2)
                {
                    if (levelValues[6] == 1)
                    {
                        levelValues[6] = 0;
                        placeInEmpty(51, 4, -1);
                        if (isFilled(51, 4) && levelValues[13] == 0)
                        {
                            scheduleEvent(51, 10, 2000, true);
                            scheduleEvent(52, 9, 2000, true);
                            scheduleEvent(53, 8, 2000, true);
                            scheduleEvent(54, 7, 2000, true);
                            showMessage(strings[76], 0);
                            awardPoints(5000);
                            levelValues[13] = 1;
                            resetBonus();
                        } else
                        if (levelValues[13] == 0)
                        {
                            showMessage(replacePlaceholder(strings[78], "" + (4 - countFilled(51, 4)), 1));

                            awardPoints(2000);
                        } else
                        {
                            awardPoints(5000);
                        }
                        for (int k2 = 0; k2 < 4; k2++)
                        {
                            if ((eventStates[51 + k2] & 2) == 2 && levelValues[13] == 2)
                            {
                                queueEvent(51 + k2, 7 + k2, 4194303);
                                awardPoints(10000);
                                break;
                            }
                        }

                    }
                } else if (action == 3 && levelValues[8] > 0 && levelValues[9] <= 0)
                {
                    boolean queued = false;
                    // The scan stops at the first of slots 34 to 39 that is either empty or has
                    // the 2 bit set. The first kind is queued and sets the queued flag; the second kind is
                    // unqueued and leaves queued false.
                    for (int l2 = 0; l2 < 6; l2++)
                    {
                        if (eventStates[34 + l2] == 0)
                        {
                            queueEvent(34 + l2, 0, 4194303);
                            queued = true;
                            break;
                        }
                        if ((eventStates[34 + l2] & 2) == 2)
                        {
                            unqueueEvent(34 + l2);
                            queued = false;
                            break;
                        }
                    }

                    if (isFilled(34, 6))
                    {
                        levelValues[9] = 45000;
                        setupDefaults();
                        awardPoints(500 * countFilled(34, 6));
                        showMessage(strings[121], 0);
                        updateRows(45000);
                    } else
                    {
                        // With 2 filled slots and queued true the message shows 12 - 5 = 7. The
                        // payout is computed as (500 * count) / 2 + 500, so 3 filled slots pay
                        // 1250.
                        int remaining = 12 - (2 * countFilled(34, 6) + (queued ? 1 : 0));
                        int payout = 500 + 500 * countFilled(34, 6) / 2;
                        showMessage(replacePlaceholder(strings[122], "" + remaining, 1));
                        awardPoints(payout);
                    }
                    // levelValues[8] is always cleared, so every use of this branch needs case 23
                    // action 3 to arm it again.
                    levelValues[8] = 0;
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

            // Activates firstDone first, then busy, and only while slot 45 has the 2 bit set. outcome
            // records the outcome: 1 for a new activation, 2 when both were already on, 0
            // otherwise.
            case 38:
            {
                if (action == 1)
                {
                    int messageTime = 0;
                    int outcome = 0;
                    if (!firstDone && (eventStates[45] & 2) == 2)
                    {
                        setEdgeFlag(0, 2);
                        clearEdgeFlag(0, 1);
                        unqueueEvent(65);
                        unqueueEvent(11);
                        firstDone = true;
                        outcome = 1;
                        messageTime = showMessage(strings[95], 0);
                        if (!bonusRoundActive)
                        {
                            soundIndex = 13;
                            soundVolume = 120;
                        }
                        scheduleEvent(140, 6, messageTime, false);
                    } else
                    if (!busy && (eventStates[45] & 2) == 2)
                    {
                        objectEnabled[2] = true;
                        objectEnabled[1] = false;
                        unqueueEvent(66);
                        unqueueEvent(12);
                        busy = true;
                        outcome = 1;

                        messageTime = showMessage(strings[96], 0);
                        if (!bonusRoundActive)
                        {
                            soundIndex = 13;
                            soundVolume = 120;
                        }
                        scheduleEvent(140, 6, messageTime, false);
                    } else if (firstDone && busy)
                    {
                        outcome = 2;

                        messageTime = showMessage(strings[98]);
                        scheduleEvent(140, 0, messageTime, true);
                    } else if (!firstDone || !busy)
                    {
                        scheduleEvent(140, 0, 0, false);
                        outcome = 0;
                        messageTime = showMessage(strings[97]);
                    }
                    // The payout grows with the square of outcome: 500, 1000 or 2500.
                    awardPoints(500 + 500 * outcome * outcome);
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
                    setBall(entityIndex, 30336, 7552, -1500, 0x1f4, messageTime, false);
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
                String values[] = {
                    "", ""
                };

                if (action == 1)
                {
                    // Each counter stops at 4. An upgrade clears the events tied to the current
                    // level and pays 500 * (1 + level) / 2 before the increment: level 1 pays 500,
                    // level 2 pays 750 and level 3 pays 1000.
                    if (levelValues[0] < 4)
                    {
                        unqueueEvent(25 + levelValues[0] - 1);
                        unqueueEvent(81 + levelValues[0] - 1);
                        awardPoints(500 * (1 + levelValues[0]) / 2);
                        levelValues[0]++;
                        values[0] = "1";
                        values[1] = "" + levelValues[0];
                        showMessage(replacePlaceholders(strings[93], values), 0);
                    }
                } else if (action == 2)
                {
                    if (levelValues[1] < 4)
                    {
                        unqueueEvent(28 + levelValues[1] - 1);
                        unqueueEvent(85 + levelValues[1] - 1);
                        awardPoints(500 * (1 + levelValues[1]) / 2);
                        levelValues[1]++;
                        values[0] = "2";
                        values[1] = "" + levelValues[1];
                        showMessage(replacePlaceholders(strings[93], values), 0);
                    }
                } else if (action == 3 && levelValues[2] < 4)
                {
                    unqueueEvent(31 + levelValues[2] - 1);
                    unqueueEvent(89 + levelValues[2] - 1);
                    awardPoints(500 * (1 + levelValues[2]) / 2);
                    levelValues[2]++;
                    values[0] = "3";
                    values[1] = "" + levelValues[2];
                    showMessage(replacePlaceholders(strings[93], values), 0);
                }
                // Because this case caps each counter at 4, a sum of 12 means all three are at 4.
                // The check runs on every call, so the nine events are queued again each time,
                // while message 94 is gated on eventStates[25].
                if (levelValues[0] + levelValues[1] + levelValues[2] == 12)
                {
                    if ((eventStates[25] & 2) != 2)
                    {
                        showMessage(strings[94], 0);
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
                altIcon = true;
                break;

            case 5:
                altIcon = false;
                break;

        }
        // Whichever case picked a sound, it is played once here, after all state changes.
        if (!tilted && soundIndex >= 0)
        {
            playSound(soundIndex, soundVolume, 1);
        }
        return postEvent;
    }

	/*
	 * Runs the in-level logic, menu drawing and save handling of a ball-launching game, with all of it
	 * kept in static fields that every method reads and writes directly. Key presses go to handleKeys
	 * and key releases to handleKeyRelease: pullPlunger starts charging, updateFrame sinks the ball into the
	 * ground strip while charging, and releasePlunger turns that depth into an upward launch. updateFrame
	 * also runs the millisecond countdowns held in levelValues and settles a bonus round when its
	 * timer runs out. loadState must read the eventStates bytes and eight ints in the same order
	 * that saveState writes them. drawFade, drawHeader and updateParticles paint the screen
	 * transitions and the menu backdrop on the shared graphics context.
	 */

	/**
	 * Game canvas: rendering, input, game states and level logic.
	 */


    /**
     * Starts a charge. Clearing objectEnabled[37] here pairs with releasePlunger setting it again, so
     * the flag is false exactly while a charge is held.
     */
    public static final void pullPlunger() {
        plungerPulled = true;
        if (gameState != 2) {
            gameState = 2;
        }
        objectEnabled[37] = false;
    }

    /**
     * Releases a charged jump.
     */
    public static final void releasePlunger() {
        // Without a prior pullPlunger nothing happens, so releasing the key without having pressed
        // it, or entering through the gameState 4 path in handleKeys, cannot launch the ball.
        if (!plungerPulled) {
            return;
        }
        // The launch applies only while the ball sits on the ground. Power is clamped to
        // 1500..9000 and stored as a negative vertical velocity. For example, a sink of 20 pixels
        // gives 2*(20<<8)=10240, which clamps to 9000.
        if (groundContact > 0) {
            if (plungerPower > 9000) {
                plungerPower = 9000;
            }
            if (plungerPower < 1500) {
                plungerPower = 1500;
            }
            entities[3] = -plungerPower;
        }
        // Only the very first turn starts the 5000 ms countdown in levelValues[15]. When
        // updateFrame sees it reach zero, it clears levelValues[16].
        if (launchCount == 0) {
            levelValues[15] = 5000;
            if (ballsLeft == 3) {
                showMessage(strings[102]);
            } else {
                showMessage("" + score);
            }
        }
        launchCount++;
        plungerPulled = false;
        groundContact = 0;
        objectEnabled[37] = true;
    }

    /**
     * Shows the remaining time in seconds.
     */
    public static final void showTimer(int milliseconds) {
        // The message is queued only when the queue is empty, so calling this every frame does not
        // pile up duplicates. Milliseconds become whole seconds, for example 4999 shows as 4.
        if (hasNoMessages()) {
            showMessage(replacePlaceholder(
                    strings[101], "" + (milliseconds / 1000), 1), 1000, -1);
        }
    }

    /**
     * Updates the current frame.
     */
    public static final void updateFrame(int inputDeltaTime) {
        if (!frameUpdated) {
            frameUpdated = true;
        }
        // The ball position shifted right by 8 gives whole pixels, measured against the point
        // (196, 91). The zone test takes sqrt of the squared offset, shifts it right by 4 and
        // compares the result with 50. That only counts when ball slot 4 is 0.
        int dx = 196 - (entities[0] >> 8);
        int dy = 91 - (entities[1] >> 8);
        int distance;
        if ((distance = sqrt(dx * dx + dy * dy) >> 4) < 50 &&
                (entities[4] == 0)) {
            // The pull is zeroed only on entry to the zone, so the stale pull from an earlier
            // visit is not subtracted again below.
            if (!inTargetZone) {
                pullX = 0;
                pullY = 0;
            }
            inTargetZone = true;
        } else {
            inTargetZone = false;
        }
        // Events 15 to 17 are reset every frame. During a bonus round exactly one of them is then
        // unqueued, cycling every 100 time units over a 300 period: elapsedTime 1250 gives
        // 1250%300=50, 50/100=0, so event 15.
        resetEvent(15);
        resetEvent(16);
        resetEvent(17);
        if (bonusRoundActive) {
            unqueueEvent(15 + elapsedTime % 300 / 100);
        }
        if (levelValues[8] > 0) {
            levelValues[8] -= inputDeltaTime;
        }
        if (levelValues[15] > 0) {
            levelValues[15] -= inputDeltaTime;
            if (levelValues[15] <= 0) {
                levelValues[16] = 0;
            }
        }
        // The remaining time is shown before it is decremented. When the countdown crosses zero,
        // events 34 to 39 are reset once and the balance is announced.
        if (levelValues[9] > 0) {
            showTimer(levelValues[9]);
            levelValues[9] -= inputDeltaTime;
            if (levelValues[9] <= 0) {
                resetEvent(34);
                resetEvent(35);
                resetEvent(36);
                resetEvent(37);
                resetEvent(38);
                resetEvent(39);
                showMessage(replacePlaceholder(strings[106],
                        "" + bonus, 1));
            }
        }
        if (levelValues[7] > 0) {
            showTimer(levelValues[7]);
            levelValues[7] -= inputDeltaTime;
            // Bonus points build up at 3000 per second while in the zone. A 50 ms frame adds
            // 3000*50/1000=150. Integer division keeps per-frame rounding at the millisecond
            // level.
            if (inTargetZone) {
                levelValues[18] += 3000 * inputDeltaTime / 1000;
            }
        } else {
            // This else branch runs every frame once levelValues[7] is not positive. Clearing
            // bonusRoundActive afterwards makes the payout below happen only once per round.
            if (bonusRoundActive) {
                addBonus(levelValues[18]);
                int completed = 0;
                String bonusLine = "\n" +
                        replacePlaceholder(strings[92], "" + levelValues[18], 1);
                levelValues[18] = 0;
                // Counts how many of the four bonus slots 10 to 13 are completed. All four sets
                // levelValues[14] to 1; otherwise the message names the number still missing.
                for (int m = 10; m <= 13; m++) {
                    if (levelValues[m] == 2) {
                        completed++;
                    }
                }
                String summary;
                if (completed == 4) {
                    summary = bonusLine + '\n' + strings[79];
                    levelValues[14] = 1;
                } else {
                    summary = bonusLine + '\n' +
                            replacePlaceholder(strings[104], "" + (4 - completed), 1);
                }
                // Only the first matching slot group in the order 56, 42, 47, 51 gets its own
                // message and has its events unqueued. The group ranges differ: three events for
                // 56 and 42, four for 47 and 51.
                if (((eventStates[56] & 0x2) == 2) &&
                        (levelValues[10] == 2)) {
                    showMessage(strings[84] + summary);
                    for (int n = 56; n <= 58; n++) {
                        unqueueEvent(n);
                    }
                } else if (((eventStates[42] & 0x2) == 2) &&
                        (levelValues[11] == 2)) {
                    showMessage(strings[87] + summary);
                    for (int i1 = 42; i1 <= 44; i1++) {
                        unqueueEvent(i1);
                    }
                } else if (((eventStates[47] & 0x2) == 2) &&
                        (levelValues[12] == 2)) {
                    showMessage(strings[85] + summary);
                    for (int i1 = 47; i1 <= 50; i1++) {
                        unqueueEvent(i1);
                    }
                } else if (((eventStates[51] & 0x2) == 2) &&
                        (levelValues[13] == 2)) {
                    showMessage(strings[86] + summary);
                    for (int i1 = 51; i1 <= 54; i1++) {
                        unqueueEvent(i1);
                    }
                } else {
                    showMessage(strings[91] + summary);
                }
                if ((levelValues[10] == 1)
                        || (levelValues[13] == 1)
                        || (levelValues[11] == 1)
                        || (levelValues[12] == 1)) {
                    resetBonus();
                } else {
                    resetEvent(55);
                }
            }
            bonusRoundActive = false;
        }
        // Steers the ball toward the zone point. The previous frame's pull is removed before the
        // new one is added, so only the current pull stays in the velocity. For example,
        // entities[1]=22296 gives (23296-22296)*10/40=250 added to slot 2.
        if ((inTargetZone) && (bonusRoundActive)) {
            int newPullX = (23296 - entities[1]) * 10 / 40;
            int newPullY = (entities[0] - 50176) * 10 / 40;
            entities[2] -= pullX;
            entities[3] -= pullY;
            entities[2] += newPullX;
            entities[3] += newPullY;
            pullX = newPullX;
            pullY = newPullY;
        }
        // While charging, the ball sinks by inputDeltaTime<<2 in fixed point each frame. No
        // sinking happens below 469 pixels, and the offsets stop once tile 44 plus object 17
        // exceeds 305. The early return skips the landing code below.
        if (plungerPulled) {
            int sink = inputDeltaTime << 2;
            if (entities[1] > 469 << 8) {
                sink = 0;
            }
            // The ground strip is x over 232 pixels or x between 3 and 23 pixels, with y below 444
            // pixels. Power is twice the depth beneath the rest height of 445 pixels: 10 pixels
            // down gives 2*2560=5120.
            if (((entities[0] > 59392) ||
                    (((entities[0] > 768) && (entities[0] < 5888))))
                    && (entities[1] > 113664)) {
                entities[1] += sink;
                entities[3] = 0;
                entities[2] = 0;
                plungerPower = 2 * (entities[1] - 113920);
                groundContact = 1;
            }
            if (objectTable[44] + (offsets[17] >> 8) >
                    305) {
                sink = 0;
            }
            offsetPoint(9, 0, sink);
            offsetPoint(8, 0, sink);
            return;
        }
        // When not charging, the power and the offsets for 8 and 9 are reset every frame, and
        // groundContact is recomputed from scratch.
        plungerPower = 0;
        resetOffset(9);
        resetOffset(8);
        groundContact = 0;
        // Landing on the strip while moving down (slot 3 positive) snaps the ball back to 445
        // pixels and stops it. A ball moving up passes through, so a fresh launch is not
        // cancelled.
        if ((((entities[0] > 59392) ||
                (((entities[0] > 768) && (entities[0] < 5888))))) &&
                (entities[1] > 113920) &&
                (entities[3] > 0)) {
            entities[1] = 113920;
            entities[3] = 0;
            groundContact = 1;
        }
    }

    /**
     * Returns the image index of the icon to show.
     */
    public static final int getBallImage(int ball) {
        // The argument is not used; the result depends only on altIcon.
        if (altIcon) {
            return 88;
        }
        return 87;
    }

    /**
     * Draws image 86 for slot 7.
     */
    public static final void drawHud(int layer, int x, int y) {
        // Only slot 7 draws anything; the other arguments are not read.
        if (layer == 7) {
            drawImage(86, 5, 166, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    public static final void startTurn() {
        resetTurn();
        playSound(9, 140, 1);
    }

    /**
     * Returns the turn state to a grounded, uncharged ball with no cheat and no bonus round.
     * Setting fadeStartTime to -1 makes the next drawFade restart its timing.
     */
    public static final void resetTurn() {
        plungerPulled = false;
        groundContact = 1;
        plungerPower = 0;
        cheatEnabled = false;
        altIcon = false;
        inTargetZone = false;
        bonusRoundActive = false;
        launchCount = 0;
        fadeStartTime = -1;
        loadStrings(4);
        loadSounds(0);
        loadStrings(2);
        levelValues[18] = 0;
        levelValues[16] = 0;
        objectEnabled[27] = false;
        objectEnabled[37] = true;
        pullX = 0;
        pullY = 0;
        frameUpdated = false;
    }

    /**
     * Reloads the menu image groups and shows the menu.
     */
    public static final void beginPlay() {
        fadeStartTime = -1;
        loadImageGroup(8);
        loadImageGroup(7);
        loadImageGroup(5);
        loadImageGroup(4);
        loadImageGroup(3);
        loadImageGroup(2);
        loadImageGroup(1);
        loadImageGroup(0);
        startTurn();
    }

    /**
     * Updates and refreshes the view.
     */
    public static final void refreshView() {
        markLevelEnded();
    }

    /**
     * Rotates a range of slots by one place, unless one of them is marked.
     */
    public static final void rotateSlots(int startIndex, int countOfSlots,
                                    int rotationFlag) {
        // If any slot in the range has bit 0x2 set, the whole rotation is refused.
        int temp = 0;
        for (int i = startIndex; i < startIndex + countOfSlots; i++) {
            if ((eventStates[i] & 0x2) == 2) {
                temp++;
            }
        }
        if (temp > 0) {
            return;
        }
        // A flag of 1 moves every byte one place up and wraps the last to the front: [a,b,c,d,e]
        // becomes [e,a,b,c,d]. A flag of -1 does the reverse. Any other value leaves the range
        // unchanged.
        if (rotationFlag == 1) {
            byte saveByte = eventStates[(startIndex + countOfSlots - 1)];
            for (int i = startIndex + countOfSlots - 1; i > startIndex; i--) {
                eventStates[i] = eventStates[(i - 1)];
            }
            eventStates[startIndex] = saveByte;
        } else if (rotationFlag == -1) {
            byte saveByte = eventStates[startIndex];
            for (int i = startIndex; i < startIndex + countOfSlots - 1; i++) {
                eventStates[i] = eventStates[(i + 1)];
            }
            eventStates[(startIndex + countOfSlots - 1)] = saveByte;
        }
    }

    /**
     * Handles key presses during play.
     */
    public static final void handleKeys(int keyCode) {
        // Leaving gameState 4 ends the turn first. releasePlunger returns at once unless a charge is
        // held.
        if (gameState == 4) {
            gameState = 2;
            releasePlunger();
        }
        // Keys 112 and 114 rotate slots 95 to 99 in opposite directions, subject to the lock bit
        // checked in rotateSlots.
        if (keyMatches(keyCode, 112)) {
            rotateSlots(95, 5, -1);
        }
        if (keyMatches(keyCode, 114)) {
            rotateSlots(95, 5, 1);
        }
        if (keyMatches(keyCode, 116)) {
            pullPlunger();
            // With the cheat on, each press while airborne subtracts 2048 from vertical velocity
            // slot 3, allowing repeated boosts in mid-air.
            if ((cheatEnabled) && (groundContact == 0)) {
                entities[3] -= 2048;
            }
        }
        if (keyMatches(keyCode, 131092)) {
            nudge(0);
        }

        if (keyMatches(keyCode, 131094)) {
            nudge(1);
        }
        if (keyMatches(keyCode, 131096)) {
            nudge(2);
        }
        if (keyMatches(keyCode, 131098)) {
            nudge(3);
        }
    }

    /**
     * Handles key releases during play.
     */
    public static final void handleKeyRelease(int keyCode) {
        if (keyMatches(keyCode, 116)) {
            releasePlunger();
        }
    }

    /**
     * When level is loaded, this sets up the state variables to default.
     */
    public static final void initDefaults() {
        levelValues[0] = 1;
        levelValues[1] = 1;
        levelValues[2] = 1;
        levelValues[4] = 0;
        levelValues[5] = 0;
        levelValues[6] = 0;
        levelValues[10] = 0;
        levelValues[11] = 0;
        levelValues[12] = 0;
        levelValues[13] = 0;
        levelValues[14] = 0;
        levelValues[3] = 0;
        levelValues[17] = 1;
        launchCount = 0;
        // The loop uses the ball count from before the reset, so every record used so far goes
        // back to 245 pixels by 445 pixels at rest. Only then is the count set to 1.
        for (int i = 0; i < activeEntityCount; i++) {
            entities[(i * 6)] = 62720;
            entities[(i * 6 + 1)] = 113920;
            entities[(i * 6 + 2)] = 0;
            entities[(i * 6 + 3)] = 0;
            entities[(i * 6 + 4)] = 0;
        }
        activeEntityCount = 1;
        messageBarDirty = true;
        plungerPulled = false;
        groundContact = 1;
        tilted = false;
    }

    /**
     * Resets the game and, unless a new game is started, reads the saved
     * progress.
     */
    public static final void loadState(boolean newGame) {
        // initDefaults runs before the saved values are read, so any field not overwritten by the
        // read keeps its default.
        try {
            resetTable();
            setFocusLayer(0);
            initDefaults();
            if (!newGame) {
                // The number of bytes read follows eventStates.length, so the array must have
                // the same length as when saveState wrote it. Any exception is caught and ignored,
                // which ends the read where it failed.
                for (int i = 0; i < eventStates.length; i++) {
                    eventStates[i] = dataReader.readByte();
                }
                levelValues[3] = dataReader.readInt();
                levelValues[10] = dataReader.readInt();
                levelValues[11] = dataReader.readInt();
                levelValues[12] = dataReader.readInt();
                levelValues[13] = dataReader.readInt();
                levelValues[16] = dataReader.readInt();
                levelValues[17] = dataReader.readInt();
                levelValues[14] = dataReader.readInt();

                // This repeats the bonus-slot check from updateFrame so the restored state queues
                // the same events as a live round.
                if ((levelValues[10] == 1)
                        || (levelValues[13] == 1)
                        || (levelValues[11] == 1)
                        || (levelValues[12] == 1)) {
                    resetBonus();
                } else {
                    resetEvent(55);
                }
                // Slot 18 chooses the layout: 1 uses layoutRowsA, and 2 uses layoutRowsB and
                // queues event 18. Any other value queues each of events 19 to 24 whose byte is
                // exactly 2.
                if (eventStates[18] == 1) {
                    layoutRowsA();
                } else if (eventStates[18] == 2) {
                    layoutRowsB();
                    queueEvent(18, 0, 4194303);
                } else {
                    for (int i = 19; i < 25; i++) {
                        if (eventStates[i] == 2) {
                            queueEvent(i, 5, 4194303);
                        }
                    }
                }
                // Counts the completed slots 34 to 39 while queueing them. All six completed
                // triggers setupDefaults.
                int temp2 = 0;
                for (int i = 34; i < 40; i++) {
                    if (eventStates[i] == 2) {
                        queueEvent(i, 0, 4194303);
                        temp2++;
                    }
                }
                if (temp2 == 6) {
                    setupDefaults();
                }
            } else {
                score = 0;
                bonus = 500000;
                pendingBonus = 0;
                resetLayout();
            }
            // These are set on both paths so a loaded game starts with no active bonus round and
            // with pointer input cleared.
            objectEnabled[27] = false;
            inTargetZone = false;
            bonusRoundActive = false;
            levelValues[7] = 0;
            setEdgeFlag(0, 1);
            clearEdgeFlag(0, 2);
            objectEnabled[2] = false;
            objectEnabled[1] = true;
            firstDone = false;
            busy = false;
        } catch (Exception localException) {
        }
    }

    /**
     * Writes the current progress.
     */
    public static final void saveState() {
        try {
            for (int i = 0; i < eventStates.length; i++) {
                // Any byte with bit 0x2 becomes exactly 2 in memory as well as in the stream. That
                // is why loadState compares slot values with 2 directly.
                if ((eventStates[i] & 0x2) == 2) {
                    eventStates[i] = 2;
                }
                dataOut.writeByte(eventStates[i]);
            }
            // The eight ints go out in the order 3, 10, 11, 12, 13, 16, 17, 14, which loadState
            // reads back in the same order.
            dataOut.writeInt(levelValues[3]);
            dataOut.writeInt(levelValues[10]);
            dataOut.writeInt(levelValues[11]);
            dataOut.writeInt(levelValues[12]);
            dataOut.writeInt(levelValues[13]);
            dataOut.writeInt(levelValues[16]);
            dataOut.writeInt(levelValues[17]);
            dataOut.writeInt(levelValues[14]);
        } catch (Exception localException) {
        }
    }

    /**
     * Calculate score and display popup with results of level just completed.
     */
    public static final void showResults() {
        String str = "";

        // With a multiplier in levelValues[3], the award is pendingBonus times twice that value,
        // and one line is listed per step. pendingBonus 100 with multiplier 2 awards 400 and lists
        // 100, 200, 300 and 400. A multiplier of 10 lists only the final 2000.
        if (pendingBonus > 0) {
            if (levelValues[3] == 0) {
                awardPoints(pendingBonus);
                str = replacePlaceholder(strings[136], pendingBonus + "", 1) + '\n';
            } else {
                awardPoints(pendingBonus * levelValues[3] * 2);
                if (levelValues[3] != 10) {
                    for (int i = 1; i <= levelValues[3] * 2; i++) {
                        str = str +
                                replacePlaceholder(strings[136], "" +
                                (pendingBonus * i), 1) +
                                '\n';
                    }
                } else {
                    str = str + replacePlaceholder(strings[136], "" +
                            (pendingBonus * (levelValues[3] * 2)), 1) +
                            '\n';
                }
            }
        }
        pendingBonus = 0;
        String str2;
        if (extraBalls > 0) {
            str2 = "\n" + strings[111];
        } else {
            str2 = "";
        }
        // A player's last ball: ballsLeft at most 1 and no extra ball due. It plays sound 12 for the last
        // player and sound 10 otherwise. Every other case uses strings[113] and strings[109] instead of
        // strings[108] and strings[110].
        if ((ballsLeft <= 1) && (extraBalls <= 0)) {
            if (currentPlayer >= gamePlayers - 1) {
                playSound(12, 200, 1);
            } else {
                playSound(10, 200, 1);
            }
            showMessage(strings[108] +
                    '\n' +
                    playerNames[currentPlayer] +
                    '\n' + str + replacePlaceholder(strings[110], "" +
                    score, 1) +
                    str2, 0);
            return;
        }
        playSound(10, 200, 1);
        showMessage(strings[113] +
                '\n' +
                playerNames[currentPlayer] +
                '\n' + str + replacePlaceholder(strings[109], "" +
                score, 1) +
                str2, 0);
    }

    /**
     * Draws the fade; returns true once it is over.
     */
    public static final boolean drawFade() {
        // A value of -1 means no fade is running, so the first call records the start time.
        if (fadeStartTime == -1) {
            fadeStartTime = elapsedTime;
        }

        int time = elapsedTime - fadeStartTime;
        int color = 0x0D0230;

        if (gameState == 5) {
            showMessage(strings[108], 0);
        } else if (gameState == 6) {
            showMessage(strings[69], 0);
        }
        updateMessages(1);
        drawMessageBar(false);
        setClip(0, getFontHeight(8192) + 4, 132,
                176 - (getFontHeight(8192) + 4));
        // Over 1024 time units each channel falls from 256 toward the background 0x0D0230. At time
        // 1020, time/4 is 255, so red is 256-255*243/256=14, green 3 and blue 49.
        if ((time >= 0) && (time < 1024)) {
            int red = 256 - time / 4 * 243 / 256;
            int green = 256 - time / 4 * 254 / 256;
            int blue = 256 - time / 4 * 208 / 256;
            if (red >= 256) {
                red = 256;
            }
            if (red <= 0) {
                red = 256;
            }
            if (green >= 256) {
                green = 256;
            }
            if (green <= 0) {
                green = 256;
            }
            if (blue >= 256) {
                blue = 256;
            }
            if (blue <= 0) {
                blue = 256;
            }
            color = red << 16 | green << 8 | blue;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, 132, 176);
        // The fade reports completion only once more than 1024 units have passed since it started.
        // Later frames keep filling with the final color.
        if (fadeStartTime + 1024 < elapsedTime) {
            return true;
        }
        return false;
    }

    /**
     * Toggles the cheat when its key sequence was entered.
     */
    public static final void checkCheatCode() {
        int[] cheatList =
                {118, 115, 117, 113, 113, 116, 116, 118};

        // A match flips the cheat flag, so entering the sequence again turns it off.
        if (matchesKeyHistory(cheatList)) {
            if (!cheatEnabled) {
                cheatEnabled = true;
                return;
            }
            cheatEnabled = false;
        }
    }

    /**
     * Move and draw particle emitters.
     */
    public static final void updateParticles(int time) {
        for (int i = 0; i < 20; i++) {
            // The phase advances by time/512 and wraps at 6. Phases 0 and 3 draw image 83, 1
            // and 4 draw image 84, and 2 draws image 85. Phase 5 draws nothing and respawns the
            // particle at a random position with a new phase from 0 to 4.
            particleType[i] =
                    ((particleType[i] + time / 512) %
                            6);
            if ((particleType[i] != 0) &&
                    (particleType[i] != 3)) {
                if ((particleType[i] != 1) &&
                        (particleType[i] != 4)) {
                    if (particleType[i] == 2) {
                        drawImage(85, particleX[i],
                                particleY[i], Graphics.HCENTER | Graphics.VCENTER, 0);
                    } else if (particleType[i] == 5) {
                        particleX[i] = (newRandom() % 132);
                        particleY[i] =
                                (newRandom() % 176);
                        particleType[i] =
                                (newRandom() % 5);
                    }
                } else {
                    drawImage(84, particleX[i], particleY[i],
                            Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            } else {
                drawImage(83, particleX[i], particleY[i], Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
    }

    /**
     * Draws the menu background, the header and the selection box.
     */
    public static final void drawHeader() {
        graphics.setColor(0x0D0230);
        graphics.fillRect(0, 0, 132, 176);
        // If the tick count is behind the recorded start, the animation start is moved to now so
        // the bar sizes below never go negative from that gap.
        if (headerStartTime > elapsedTicks) {
            headerStartTime = elapsedTicks;
        }
        if (introStartTime != -1) {
            updateParticles(elapsedTicks);
        }
        // An item counts as muted when its shorts entry (four shorts per item, starting at index
        // 247) equals 4, or when menu 21 is on top with nameCursor above -2. Muted items get image
        // 7 and a wider selection box.
        boolean isMutedMenu = ((dataShorts[247 + menuItems[selectedItem] * 4] == 4)
                || ((menuStack[menuDepth] == 21) && (nameCursor > -2)));
        int top;
        int bottom;
        int right;
        if (headerStartTime == -1) {
            top = 0;
            bottom = 0;
            right = 0;
        } else {
            // The bars grow one pixel every 10 ticks up to 22, and the separator line width lags
            // them up to 132. After 100 ticks, top is 10 and right is 25-12=13. The title appears
            // only once the top bar is full.
            bottom = top = (elapsedTicks - headerStartTime) / 10;
            right = (elapsedTicks - headerStartTime) / 4 - (22 - top);
            if (top > 22) {
                top = 22;
            }
            if (bottom > 22) {
                bottom = 22;
            }
            if (right > 132) {
                right = 132;
            }
        }
        graphics.setColor(0x070120);
        graphics.fillRect(0, 0, 132, top);
        graphics.setColor(0x070120);
        graphics.fillRect(0, 176 - bottom, 132, 22);
        if (strings[menuParam] != null && top >= 22) {
            graphics.setColor(0x051530);
            graphics.fillRect(132 - right, top, 132, 1);
            graphics.fillRect(0, 176 - bottom, right, 1);
            graphics.setColor(0xE000FF);
            drawText(1, strings[menuParam], 66, 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (menuType != 1) {
            if (isMutedMenu) {
                drawImage(7, 66, 166, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else {
                drawImage(6, 66, 166, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
        if (((!gameInProgress) || ((!inGame) && (gameInProgress))) &&
                (!confirmActive) &&
                (!paused) &&
                ((menuType == 0) || (menuType == 3))) {
            // Half the width of the selected label sets the box size. Muted items add half of " :
            // " plus a value text, where items 23 and 25 use strings[49] when their
            // options flag is 1. Style 3 adds the width of "< ".
            int length = getTextWidth(0, strings[dataShorts[247 + (menuItems[selectedItem] * 4 + 3)]]) / 2;
            if (isMutedMenu) {
                int valueWidth = getTextWidth(0, strings[50]);
                if ((menuItems[selectedItem] == 23) &&
                        (options[0] == 1)) {
                    valueWidth = getTextWidth(0, strings[49]);
                } else if ((menuItems[selectedItem] == 25) &&
                        (options[1] == 1)) {
                    valueWidth = getTextWidth(0, strings[49]);
                }
                length += (getTextWidth(0, " : ") + valueWidth) / 2;
            } else if (menuType == 3) {
                length += getTextWidth(0, "< ");
            }
            graphics.setColor(0x051530);
            // A darker box offset by one pixel is drawn first as a shadow, then the lit box, both
            // centered on x 66 and one font height plus one pixel tall.
            graphics.fillRoundRect(66 - (length + 6) + 1, cursorY - 1 + 1, length * 2 + 12,
                    cursorY + getFontHeight(0) - cursorY +
                            1, 5, 5);
            graphics.setColor(0x2375BF);
            graphics.fillRoundRect(66 - (length + 6),
                    cursorY - 1, length * 2 + 12, cursorY + getFontHeight(0) - cursorY + 1, 5,
                    5);
        }
    }

    /**
     * Set up the particle system.
     */
    public static final void initParticles() {
        // introStartTime -1 makes drawHeader skip particle updates. Positions are random values
        // reduced modulo the 132 by 176 screen, and starting phases are limited to 0 to 4.
        introStartTime = -1;
        particleX = new int[20];
        particleY = new int[20];
        particleType = new int[20];

        for (int i = 0; i < 20; i++) {
            particleX[i] = (newRandom() % 132);
            particleY[i] = (newRandom() % 176);
            particleType[i] = (newRandom() % 5);
        }
        loadImageGroup(12);
        loadImageGroup(11);
        playSound(8, 128, 1);
    }

	/*
	 * Static support code for a MIDP game canvas. It covers a timed intro animation, fixed-point maths
	 * helpers, a queue of short text messages shown in a bar at the top of the screen, score counters,
	 * and a level loader that turns packed short data into edge geometry with normals and bounding
	 * boxes. Everything lives in public static fields, so all methods share one set of state.
	 * initMessages must run before the showMessage overloads, which index its arrays. loadLevel fills
	 * the geometry arrays and then hands off to buildCollisionGrid.
	 */

	/**
	 * Every field below is static, so all code shares one copy of the game state; instance holds the
	 * canvas itself, and drawIntro sends its key event to that object.
	 */


    public static final void drawIntro() {
        // The first call after resetStartTime only records the start tick and draws nothing.
        if (introStartTime == -1) {
            introStartTime = elapsedTicks;
            return;
        }
        int delta = elapsedTicks - introStartTime;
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
            drawImage(80, 66, 88, Graphics.HCENTER | Graphics.VCENTER, 0);
            drawImage(86, 116, 165 + frame, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
        // Between 1500 and 3548 units comes the second phase; after that the intro ends by sending
        // a key press.
        if (time >= 1500 && time < 3548) {
            int fillColor = 852528;
            if (time >= 1500 && time < 2012) {
                // Over 1500..2012 each channel fades from 256 toward a channel-specific floor. At
                // time 1756, for example, (256/2)=128 gives r=256-121=135, g=256-127=129 and
                // b=256-104=152.
                int r = 256 - (time - 1500) / 2 * 243 / 256;
                int gr = 256 - (time - 1500) / 2 * 254 / 256;
                int b = 256 - (time - 1500) / 2 * 208 / 256;
                // Each channel is clamped to 255 at the top, and a value at or below 0 is also
                // forced to 255.
                if (r >= 256) {
                    r = 255;
                }
                if (r <= 0) {
                    r = 255;
                }
                if (gr >= 256) {
                    gr = 255;
                }
                if (gr <= 0) {
                    gr = 255;
                }
                if (b >= 256) {
                    b = 255;
                }
                if (b <= 0) {
                    b = 255;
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
            drawImage(82, y, 14, Graphics.TOP | Graphics.HCENTER, 0);
            // The second image is mirrored about the screen's vertical middle, so it moves
            // opposite to the first.
            drawImage(81, 132 - y, 128, Graphics.TOP | Graphics.HCENTER, 0);
            drawImage(86, 116, 165 + frame, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
        // Once the intro has run its course, a key press is synthesised on the canvas with a code
        // taken from dataShorts[4] minus 63, so the normal key handling moves the game on.
        instance.keyPressed(dataShorts[4] - 63);
    }

    public static final void resetStartTime() {
        introStartTime = -1;
    }

    public static final void refreshMenu(int task, int index) {
        waitForPaint();
    }

    public static final void drawLoadingScreen() {
        // The progress bar cycles through 17 steps, one every 64 ticks, growing 8 pixels per step
        // up to 128 pixels along row 174.
        int step = (elapsedTicks >> 6) % 17;
        graphics.setColor(852528);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(14680319);
        drawText(0, "" + strings[58], 0, 176 - getFontHeight(1), Graphics.TOP | Graphics.LEFT);
        graphics.fillRect(0, 174, step * 8, 1);
    }

    /**
     * Builds a 360 entry cosine table by recurrence, scaled to 16384.
     */
    public static final void initSinTable() {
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
        long crossA = cross(ax1, ay1, ax2, ay2);
        long crossB = cross(bx1, by1, bx2, by2);
        long denominator;
        // A zero denominator means the direction vectors are parallel; in that case out is left
        // untouched.
        if ((denominator = cross(ax1 - ax2, ay1 - ay2, bx1 - bx2, by1 - by2)) == 0L) {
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
        messageCount = 0;
        messageBarDirty = false;
        blinkOn = true;
        blinkTimer = 100;
        messageTimeTotal = 0;
    }

    public static final int showMessage(String text) {
        // Queues text with a duration of 750 and type -1, replacing the current queue.
        return showMessage(text, 750, -1, 0);
    }

    public static final int showMessage(String text, int duration) {
        // The second argument is passed on as the message type, not as a duration; the duration
        // stays 750.
        return showMessage(text, 750, duration, 0);
    }

    public static final int showMessage(String text, int duration, int type) {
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
        } else if (messageCount < 20) {
            messageTimeTotal += duration;
            totalTime = messageTimeTotal;
            // When the queue was empty, the new line shows at once, the running total goes back to
            // 0 after being returned, and the bar is marked for redraw.
            if (messageCount == 0) {
                messageDurations[messageCount] = duration;
                messageTypes[messageCount] = type;
                messageTexts[messageCount++] = text;
                messageTimeTotal = 0;
                messageBarDirty = true;
            } else {
                messageDurations[messageCount] = duration;
                messageTypes[messageCount] = type;
                messageTexts[messageCount++] = text;
            }
        }
        return totalTime;
    }

    public static final void updateMessages(int delta) {
        // The head line's duration counts down by delta; once it goes below 0, the queue shifts
        // left one slot and the next line takes over.
        if (messageCount > 0 && (messageDurations[0] -= delta) < 0) {
            for (int i = 0; i < messageCount - 1; i++) {
                messageTexts[i] = messageTexts[i + 1];
                messageTypes[i] = messageTypes[i + 1];
                messageDurations[i] = messageDurations[i + 1];
            }
            if (messageTypes[0] != -1) {
                blinkOn = !blinkOn;
            }
            messageBarDirty = true;
            messageCount--;
            return;
        }
        // With nothing queued, an idle status is rebuilt from gameState. Mode 1 shows level name,
        // remaining count (or the single-remaining text), points and strings[112]; mode 1500 drops
        // the remaining line; mode 4 shows strings[137]. Other modes leave the bar empty.
        if (messageCount == 0) {
            if (gameState == 1) {
                if (ballsLeft > 1) {
                    statusText = replacePlaceholder(strings[134], "" + ballsLeft, 1);
                } else {
                    statusText = strings[135];
                }
                showMessage(playerNames[currentPlayer] + '\n' + statusText + '\n'
                        + replacePlaceholder(strings[109], "" + score, 1) + '\n' + strings[112], -1);
                messageBarDirty = true;
            } else if (gameState == 1500) {
                showMessage(playerNames[currentPlayer] + '\n'
                        + replacePlaceholder(strings[109], "" + score, 1) + '\n' + strings[112], -1);
            } else if (gameState == 4) {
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
        for (int i = 0; i < messageCount - 1; i++) {
            messageTexts[i] = "";
            messageDurations[i] = 0;
            messageTypes[i] = -1;
        }
        messageCount = 0;
        messageBarDirty = true;
    }

    public static final boolean hasNoMessages() {
        if (messageCount > 0) {
            return false;
        }
        return true;
    }

    public static final void drawMessageBar(boolean highlight) {
        int type = -1;
        String text;
        // Text priority: an open dialog shows strings[131], except in modes 3, 5, 6 and 1500; then
        // the head of the queue; then the score, except in modes 1 and 4; otherwise nothing.
        if (tilted && gameState != 3 && gameState != 5 && gameState != 6 && gameState != 1500) {
            text = strings[131];
        } else if (messageCount > 0) {
            text = messageTexts[0];
            type = messageTypes[0];
        } else if (gameState != 1 && gameState != 4) {
            text = "" + score;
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
                drawText(9216, text, 66, 2, Graphics.TOP | Graphics.HCENTER);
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
                drawText(8192, text, 66, 2, Graphics.TOP | Graphics.HCENTER);
                messageBarDirty = false;
                return;
            }
            graphics.drawLine(0, 1 + line * 2, 132, 1 + line * 2);
            line++;
        }
    }

    public static final void addCoins(int amount) {
        pendingBonus += amount;
    }

    public static final void addPoints(int amount) {
        score += amount;
        // The new score is shown as a message only while the queue is empty, so it never replaces
        // queued text.
        if (messageCount < 1) {
            showMessage("" + score);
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
        // Fills the shared lookup arrays; code that reads resourceIds, scrollPoints, flipperUnits,
        // objectTable, offsets, frameTable or flipperCurves needs this to run first.
        resourceIds = readBlock(0, 195, 13, null);
        scrollPoints = readShortArray(0, 208, 4, null);
        flipperUnits = readBlock(0, 0, 7, null);
        objectTable = readShortArray(0, 412, 1444, null);
        unitData = readIntArray(0, 7, 188, null);
        frameTable = readIntArray(0, 212, 200, null);
        flipperCurves = readBlock(0, 12532, 16, null);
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
        // edgeData is a fixed 6450 shorts, room for 1290 edges over all objects; offsets is
        // likewise a fixed size.
        edgeData = new short[6450];
        edgeOffsets = new int[objectCount * 2];
        objectTypes = new short[objectCount];
        boundingBoxes = new int[objectCount * 4];
        objectPositions = new int[objectCount * 2];
        offsets = new int[288];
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
                // The box starts at the first edge's start point, then grows to include both ends
                // of every edge; objects with no edges keep a box of zeros.
                int startX = (pointCoords[edgeData[edgeOffsets[obj]] << 1] << 4) + objectPositions[obj * 2];
                boundingBoxes[boxIndex + 2] = startX;
                boundingBoxes[boxIndex] = startX;
                int startY = (pointCoords[(edgeData[edgeOffsets[obj]] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
                boundingBoxes[boxIndex + 3] = startY;
                boundingBoxes[boxIndex + 1] = startY;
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
        buildCollisionGrid();
    }

	/*
	 * Keeps the shared static state of a game canvas and, in the code shown, builds and uses one
	 * four-cornered zone per unit. buildUnitLinks reads each unit's record in unitData and picks a
	 * matching edge on each of two objects. It then spans a zone between those edges into unitZones, so
	 * it must run after the geometry and records are loaded and before any zone test. tryMoveUnit and
	 * refreshUnit flip a unit between two states. The first pushes entities in entities that lie inside
	 * the zone along a velocity built from flipperCurves and swaps the two objects' flags; the second swaps
	 * them back once the zone is empty. Both drive a small event queue in eventQueue, whose
	 * per-event state in eventStates is kept in step by scheduleEvent, resetEvent and unqueueEvent.
	 */


    // Builds, for each of the 5 units, a 15-int record in unitZones:
    // bounding box (0..3), four quad corners (4..11), closing corner (12..13), max radius (14).
    public static final void buildUnitLinks() {
        // The first flipperUnits[0] listed units get group 0 and the next flipperUnits[1] get group 1;
        // unlisted units keep whatever unitSides held.
        for (int i = 2; i < 2 + flipperUnits[0]; i++) {
           unitSides[flipperUnits[i]] = 0;
        }
        for (int i = 2 + flipperUnits[0]; i < 2 + flipperUnits[0] + flipperUnits[1]; i++) {
           unitSides[flipperUnits[i]] = 1;
        }
        // Turns each centre into 8-bit fixed point with a bias of 128; this rewrites unitData in
        // place, so a second run would shift the centres again.
        for (int unit = 0; unit < 5; unit++) {
            unitData[2 + unit * 9] = (unitData[2 + unit * 9] << 8) + 128;
            unitData[2 + unit * 9 + 1] = (unitData[2 + unit * 9 + 1] << 8) + 128;
        }
        unitZones = new int[75];
        for (int i = 0; i < 5; i++) {
            int objA = unitData[2 + i * 9 + 2];
            int objB = unitData[2 + i * 9 + 3];
            // Picks object A's longest edge among those whose id equals field 6 of the record.
            // Ties go to the later edge because of >=, and if none match, edge 0 is used.
            int bestA = 0, bestB = 0, bestD = 0;
            for (int k = 0; k < edgeOffsets[objectCount + objA]; k++) {
                if ((edgeData[edgeOffsets[objA] + k * 5 + 4] >> 8) == unitData[2 + i * 9 + 6]) {
                    int dx = (pointCoords[edgeData[edgeOffsets[objA] + k * 5 + 1] << 1] << 4) + objectPositions[objA * 2] - ((pointCoords[edgeData[edgeOffsets[objA] + k * 5] << 1] << 4) + objectPositions[objA * 2]);
                    int dy = (pointCoords[(edgeData[edgeOffsets[objA] + k * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objA] + k * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]);
                    int d2;
                    if ((d2 = dx * dx + dy * dy >> 8) >= bestD) {
                        bestD = d2;
                        bestA = k;
                    }
                }
            }
            int bestD2 = 0;
            // Same search on object B, using the id in field 7.
            for (int k = 0; k < edgeOffsets[objectCount + objB]; k++) {
                if ((edgeData[edgeOffsets[objB] + k * 5 + 4] >> 8) == unitData[2 + i * 9 + 7]) {
                    int dx = (pointCoords[edgeData[edgeOffsets[objB] + k * 5 + 1] << 1] << 4) + objectPositions[objB * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + k * 5] << 1] << 4) + objectPositions[objB * 2]);
                    int dy = (pointCoords[(edgeData[edgeOffsets[objB] + k * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + k * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]);
                    int d2;
                    if ((d2 = dx * dx + dy * dy >> 8) >= bestD2) {
                        bestD2 = d2;
                        bestB = k;
                    }
                }
            }
            // Gap from A's chosen edge end to B's chosen edge start, with y negated; taken as
            // (unitY, unitX), the pair is perpendicular to the gap and divided by sqrt of its
            // shifted squared length.
            int dy = -((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]));
            int dx = (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2] - ((pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2]);
            int len1 = sqrt(dy * dy + dx * dx >> 8);
            int unitY = (dy << 8) / len1;
            int unitX = (dx << 8) / len1;
            // Second perpendicular, built the same way from the gap between B's edge end and A's
            // edge start.
            int dy2 = -((pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]));
            int dx2 = (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2]);
            int len2 = sqrt(dy2 * dy2 + dx2 * dx2 >> 8);
            int unitY2 = (dy2 << 8) / len2;
            int unitX2 = (dx2 << 8) / len2;
            // maxA is the farthest any edge start vertex of either object lies along the first
            // perpendicular, measured from B's edge start and never below 0.
            int maxA = 0;
            for (int side = 0; side < 2; side++) {
                int src = side == 0 ? objA : objB;
                for (int m = 0; m < edgeOffsets[objectCount + src]; m++) {
                    int proj;
                    if ((proj = ((pointCoords[edgeData[edgeOffsets[src] + m * 5] << 1] << 4) + objectPositions[src * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2])) * unitY + ((pointCoords[(edgeData[edgeOffsets[src] + m * 5] << 1) + 1] << 4) + objectPositions[src * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1])) * unitX >> 8) > maxA) {
                        maxA = proj;
                    }
                }
            }
            // maxB does the same along the second perpendicular, measured from B's edge end.
            int maxB = 0;
            for (int side = 0; side < 2; side++) {
                int src = side == 0 ? objA : objB;
                for (int m = 0; m < edgeOffsets[objectCount + src]; m++) {
                    int proj;
                    if ((proj = ((pointCoords[edgeData[edgeOffsets[src] + m * 5] << 1] << 4) + objectPositions[src * 2] - ((pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2])) * unitY2 + ((pointCoords[(edgeData[edgeOffsets[src] + m * 5] << 1) + 1] << 4) + objectPositions[src * 2 + 1] - ((pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1])) * unitX2 >> 8) > maxB) {
                        maxB = proj;
                    }
                }
            }
            // p1 and p2 push A's edge end and B's edge start out by maxA; p3 and p4 push B's edge
            // end and A's edge start out by maxB.
            int p1x = (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2] + (maxA * unitY >> 8);
            int p1y = (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] + (maxA * unitX >> 8);
            int p2x = (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2] + (maxA * unitY >> 8);
            int p2y = (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] + (maxA * unitX >> 8);
            int p3x = (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2] + (maxB * unitY2 >> 8);
            int p3y = (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1] + (maxB * unitX2 >> 8);
            int p4x = (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2] + (maxB * unitY2 >> 8);
            int p4y = (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1] + (maxB * unitX2 >> 8);
            int base = i * 15;
            // Corner 0 pairs side p3–p4 with A's edge, corner 1 pairs p1–p2 with A's edge, and
            // corners 2 and 3 pair those sides with B's edge. This order is the polygon order that
            // isInsideHitBox walks.
            intersectLines(intersection, p3x, p3y, p4x, p4y, (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1], (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]);
            unitZones[base + 4] = intersection[0];
            unitZones[base + 4 + 1] = intersection[1];
            intersectLines(intersection, p1x, p1y, p2x, p2y, (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5] << 1) + 1] << 4) + objectPositions[objA * 2 + 1], (pointCoords[edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1] << 4) + objectPositions[objA * 2], (pointCoords[(edgeData[edgeOffsets[objA] + bestA * 5 + 1] << 1) + 1] << 4) + objectPositions[objA * 2 + 1]);
            unitZones[base + 6] = intersection[0];
            unitZones[base + 6 + 1] = intersection[1];
            intersectLines(intersection, p1x, p1y, p2x, p2y, (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1], (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]);
            unitZones[base + 8] = intersection[0];
            unitZones[base + 8 + 1] = intersection[1];
            intersectLines(intersection, p3x, p3y, p4x, p4y, (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5] << 1) + 1] << 4) + objectPositions[objB * 2 + 1], (pointCoords[edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1] << 4) + objectPositions[objB * 2], (pointCoords[(edgeData[edgeOffsets[objB] + bestB * 5 + 1] << 1) + 1] << 4) + objectPositions[objB * 2 + 1]);
            unitZones[base + 10] = intersection[0];
            unitZones[base + 10 + 1] = intersection[1];
            // Seeds both bounding-box corners and the closing corner with corner 0.
            unitZones[base] = unitZones[base + 2] = unitZones[base + 12] = unitZones[base + 4];
            unitZones[base + 1] = unitZones[base + 2 + 1] = unitZones[base + 12 + 1] = unitZones[base + 4 + 1];
            // Grow the bounding box over the remaining corners
            for (int j = 3; j < 7; j++) {
                // j from 3 to 6 gives offsets 6, 8, 10 and 12; the closing copy of corner 0 at 12
                // changes nothing.
                int off = j * 2;
                if (unitZones[base + off] < unitZones[base]) {
                    unitZones[base] = unitZones[base + off];
                }
                if (unitZones[base + off] > unitZones[base + 2]) {
                    unitZones[base + 2] = unitZones[base + off];
                }
                if (unitZones[base + off + 1] < unitZones[base + 1]) {
                    unitZones[base + 1] = unitZones[base + off + 1];
                }
                if (unitZones[base + off + 1] > unitZones[base + 2 + 1]) {
                    unitZones[base + 2 + 1] = unitZones[base + off + 1];
                }
            }
            // Field 14 becomes the largest distance from the fixed-point centre to corners 0–3
            // (offsets 4–10); it stays 0 when every distance is 0, since the array is new.
            int cx = unitData[2 + i * 9];
            int cy = unitData[2 + i * 9 + 1];
            int bestE = 0;
            for (int v = 2; v < 6; v++) {
                int ex = unitZones[base + v * 2] - cx;
                int ey = unitZones[base + v * 2 + 1] - cy;
                int e;
                if ((e = sqrt(ex * ex + ey * ey >> 8)) > bestE) {
                    bestE = e;
                    unitZones[base + 14] = bestE;
                }
            }
        }
    }

    /**
     * A point first passes a bounding-box test, min inclusive and max exclusive. It must then lie
     * on no negative side of the edges 0→1→2→3→closing copy of 0; a point exactly on an edge, with
     * cross 0, counts as inside.
     */
    public static final boolean isInsideHitBox(int px, int py, int unit) {
        int base = unit * 15;
        if (px >= unitZones[base] && px < unitZones[base + 2] && py >= unitZones[base + 1] && py < unitZones[base + 2 + 1]) {
            for (int e = 3; e < 7; e++) {
                if (cross(unitZones[base + (e - 1) * 2], unitZones[base + (e - 1) * 2 + 1], unitZones[base + e * 2], unitZones[base + e * 2 + 1], px, py) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // Sign tells on which side of the line (x1, y1)-(x2, y2) the point (x, y) lies
    public static final int cross(int x1, int y1, int x2, int y2, int x, int y) {
        // Example: line (0,0)-(10,0) with point (5,3) gives 5·0 − 10·3 = −30, while point (5,−3)
        // gives 30.
        return (x - x1) * (y2 - y1) - (x2 - x1) * (y - y1);
    }

    /**
     * Acts only when unitStates is 0 and the offset pair for the unit's first event index is (0, 0);
     * otherwise it returns false and changes nothing. Entities whose type equals object A's entry
     * in objectTypes and that lie in the zone get a new velocity and position. Returns true when
     * at least one entity matched.
     */
    public static final boolean tryMoveUnit(int unit) {
        if (unitStates[unit] > 0) {
            return false;
        } else if (offsets[unitData[2 + unit * 9 + 4] * 2] == 0 && offsets[unitData[2 + unit * 9 + 4] * 2 + 1] == 0) {
            boolean moved = false;
            for (int t = 0; t < activeEntityCount; t++) {
                if (objectTypes[unitData[2 + unit * 9 + 2]] == entities[t * 6 + 4] && isInsideHitBox(entities[t * 6], entities[t * 6 + 1], unit)) {
                    // Direction from the unit centre to the entity, scaled to an 8.8 vector (ux,
                    // uy).
                    int dxTo = entities[t * 6] - unitData[2 + unit * 9];
                    int dyTo = entities[t * 6 + 1] - unitData[2 + unit * 9 +1];
                    int dist = sqrt(dxTo * dxTo + dyTo * dyTo >> 8);
                    int ux = (dxTo << 8) / dist, uyRaw, uy = uyRaw = (dyTo << 8) / dist, nx = -ux;
                    // rawAngle is dist measured in eighths of the radius, in 8.8 form; bucket
                    // picks a band and frac, taken before the clamp, lies in 0..255. Example: at
                    // 0.6 of the radius, rawAngle is 1228, bucket 4, frac 204.
                    int rawAngle, bucket = (rawAngle = dist * 2048 / unitZones[unit * 15 + 14]) >> 8, frac = rawAngle - (bucket << 8);
                    if (bucket < 0) {
                        bucket = 0;
                    } else if (bucket > 7) {
                        bucket = 7;
                    }
                    // flipperCurves interleaves two curves per band, even bytes for rA and odd bytes
                    // for rB. This band and the next two are scaled by (band+7)/8, (band+8)/8 and
                    // (band+9)/8, and bands past 7 count as 0.
                    int ix, ixPlus = (ix = bucket << 1) + 1, c0a = flipperCurves[ix] * (bucket + 7) >> 3, c1a = 0;
                    if (bucket <= 6) {
                        c1a = flipperCurves[ix + 2] * (bucket + 8) >> 3;
                    }
                    int c2a = 0;
                    if (bucket < 6) {
                        c2a = flipperCurves[ix + 4] * (bucket + 9) >> 3;
                    }
                    // rA and rB come from bezierPoint over the three samples at frac.
                    int rA = bezierPoint(c0a, c1a, c2a, frac), c0b = flipperCurves[ixPlus] * (bucket + 7) >> 3, c1b = 0;
                    if (bucket <= 6) {
                        c1b = flipperCurves[ixPlus + 2] * (bucket + 8) >> 3;
                    }
                    int c2b = 0;
                    if (bucket < 6) {
                        c2b = flipperCurves[ixPlus + 4] * (bucket + 9) >> 3;
                    }
                    int rB = bezierPoint(c0b, c1b, c2b, frac);
                    // Group 0 ends with (ux·rA − uy·rB, uy·rA + ux·rB) and group 1 with (ux·rA +
                    // uy·rB, uy·rA − ux·rB). rA runs along the centre-to-entity direction and rB
                    // across it, in opposite senses for the two groups.
                    if (unitSides[unit] == 0) {
                        nx = -nx;
                    }
                    int vx = nx * rA - uy * rB >> 8, vy = uy * rA + nx * rB >> 8;
                    if (unitSides[unit] == 1) {
                        vx = -vx;
                    }
                    // Field 8 scales the velocity in eighths, so 8 keeps it and 4 halves it.
                    entities[t * 6 + 2] = vx * unitData[2 + unit * 9 + 8] >> 3;
                    entities[t * 6 + 3] = vy * unitData[2 + unit * 9 + 8] >> 3;
                    int base = unit * 15;
                    // The line from the entity along its new velocity is tested against the side
                    // from corner 2 to corner 3. On success the point in intersection becomes the new
                    // position; if that point falls outside side 1–2 or side 3–0, it is taken from
                    // side 1–2 for group 0 or side 3–0 for group 1 instead. On failure the
                    // position is kept.
                    if (intersectLines(intersection, entities[t * 6], entities[t * 6 + 1], entities[t * 6] + entities[t * 6 + 2], entities[t * 6 + 1] + entities[t * 6 + 3], unitZones[base + 8], unitZones[base + 8 + 1], unitZones[base + 10], unitZones[base + 10 + 1])) {
                        int px = intersection[0];
                        int py = intersection[1];
                        if (cross(unitZones[base + 6], unitZones[base + 6 + 1], unitZones[base + 8], unitZones[base + 8 + 1], px, py) < 0 || cross(unitZones[base + 10], unitZones[base + 10 + 1], unitZones[base + 12], unitZones[base + 12 + 1], px, py) < 0) {
                            if (unitSides[unit] == 0) {
                                intersectLines(intersection, entities[t * 6], entities[t * 6 + 1], entities[t * 6] + entities[t * 6 + 2], entities[t * 6 + 1] + entities[t * 6 + 3], unitZones[base + 6], unitZones[base + 6 + 1], unitZones[base + 8], unitZones[base + 8 + 1]);
                            } else {
                                intersectLines(intersection, entities[t * 6], entities[t * 6 + 1], entities[t * 6] + entities[t * 6 + 2], entities[t * 6 + 1] + entities[t * 6 + 3], unitZones[base + 10], unitZones[base + 10 + 1], unitZones[base + 12], unitZones[base + 12 + 1]);
                            }
                            px = intersection[0];
                            py = intersection[1];
                        }
                        entities[t * 6] = px;
                        entities[t * 6 + 1] = py;
                    }
                    // Counts as moved once the entity matched, even when its position was kept.
                    moved = true;
                }
            }
            // These state changes run even when no entity matched; refreshUnit reverses them.
            unitStates[unit] = 1;
            resetEvent(unitData[2 + unit * 9 + 4]);
            unqueueEvent(unitData[2 + unit * 9 + 5]);
            objectEnabled[unitData[2 + unit * 9 + 2]] = false;
            objectEnabled[unitData[2 + unit * 9 + 3]] = true;
            return moved;
        } else {
            return false;
        }
    }

    /**
     * Sets unitStates to 2 if an entity of any type lies in the zone, else 0. Only in the 0 case
     * does it reverse tryMoveUnit: first event unqueued, second reset, object A's flag set and B's
     * cleared. tryMoveUnit can act again only after this has found the zone empty.
     */
    public static final void refreshUnit(int unit) {
        unitStates[unit] = 0;
        for (int t = 0; t < activeEntityCount; t++) {
            if (isInsideHitBox(entities[t * 6], entities[t * 6 + 1], unit)) {
                unitStates[unit] = 2;
            }
        }
        if (unitStates[unit] == 0) {
            unqueueEvent(unitData[2 + unit * 9 + 4]);
            resetEvent(unitData[2 + unit * 9 + 5]);
            objectEnabled[unitData[2 + unit * 9 + 2]] = true;
            objectEnabled[unitData[2 + unit * 9 + 3]] = false;
        }
    }

    /**
     * For a queued event, removes its first entry by shifting later pairs down one slot, keeping
     * order; the event then ends in state 1 either way. Example: entries for events 3, 7 and 9
     * with 7 removed leave 3, 9 and eventQueueCount 2.
     */
    public static final void unqueueEvent(int event) {
        if ((eventStates[event] & 2) == 2) {
            for (int idx = 0; idx < eventQueueCount; idx++) {
                if (eventQueue[idx << 1] >> 20 == event) {
                    for (int j = idx + 1; j < eventQueueCount; j++) {
                        eventQueue[j - 1 << 1] = eventQueue[j << 1];
                        eventQueue[(j - 1 << 1) + 1] = eventQueue[(j << 1) + 1];
                    }
                    eventQueueCount--;
                    break;
                }
            }
        }
        eventStates[event] = 1;
    }

    /**
     * Same removal as unqueueEvent but leaves state 0; scheduleEvent calls it first so an event
     * never holds two entries.
     */
    public static final void resetEvent(int event) {
        if ((eventStates[event] & 2) == 2) {
            for (int idx = 0; idx < eventQueueCount; idx++) {
                if (eventQueue[idx << 1] >> 20 == event) {
                    for (int j = idx + 1; j < eventQueueCount; j++) {
                        eventQueue[j - 1 << 1] = eventQueue[j << 1];
                        eventQueue[(j - 1 << 1) + 1] = eventQueue[(j << 1) + 1];
                    }
                    eventQueueCount--;
                    break;
                }
            }
        }
        eventStates[event] = 0;
    }

    /**
     * A negative delay does nothing at all. Otherwise the old entry is dropped first, so a full
     * queue leaves the event reset and unqueued. A zero delay becomes the low 6 bits of the slot's
     * frameTable entry times the rest, so 323 gives 3 × 5 = 15. Delay must stay under 2^22 and
     * slot under 512 to keep the packed fields apart.
     */
    public static final void scheduleEvent(int event, int slot, int delay, boolean urgent) {
        if (delay < 0) {
            return;
        } else {
            resetEvent(event);
            // The queue holds at most 48 entries of two ints each
            if (eventQueueCount < 48) {
                if (delay == 0) {
                    delay = (frameTable[slot << 1] & 63) * (frameTable[slot << 1] >> 6);
                }
                eventQueue[eventQueueCount << 1] = event << 20;
                eventQueue[(eventQueueCount << 1) + 1] = (urgent ? Integer.MIN_VALUE : 0) | slot << 22 | delay;
                eventQueueCount++;
                eventStates[event] = 2;
            } else {
                return;
            }
        }
    }

    /**
     * Non-urgent shorthand for scheduleEvent.
     */
    public static final void queueEvent(int event, int slot, int delay) {
        scheduleEvent(event, slot, delay, false);
    }

    public static final void offsetPoint(int index, int dx, int dy) {
        offsets[index * 2] += dx;
        offsets[index * 2 + 1] += dy;
    }

    /**
     * Subtracting the current values brings the pair to exactly (0, 0).
     */
    public static final void resetOffset(int index) {
        offsetPoint(index, -offsets[index * 2], -offsets[index * 2 + 1]);
    }

    /**
     * Clears bit 0 on each edge of obj whose id equals id; the shift sign-extends, so ids of 128
     * and up compare as negative. Masking with 65534 keeps the id and the other bits.
     */
    public static final void clearEdgeFlag(int obj, int id) {
        for (int k = 0; k < edgeOffsets[objectCount + obj]; k++) {
            if (edgeData[edgeOffsets[obj] + k * 5 + 4] >> 8 == id) {
                edgeData[edgeOffsets[obj] + k * 5 + 4] &= 65534;
            }
        }
    }

    /**
     * Sets bit 0 on the same matching edges; an object with no matching id is left as it was.
     */
    public static final void setEdgeFlag(int obj, int id) {
        for (int k = 0; k < edgeOffsets[objectCount + obj]; k++) {
            if (edgeData[edgeOffsets[obj] + k * 5 + 4] >> 8 == id) {
                edgeData[edgeOffsets[obj] + k * 5 + 4] |= 1;
            }
        }
    }

	/*
	 * Runs a game on a canvas whose state is held entirely in static fields, so only one canvas is in
	 * play at a time. updateGame advances timers, entities, sprite animations and the camera for the
	 * current gameState, and render draws map objects and entities shifted by that camera. Key input
	 * enters through onKeyPressed, onKeyReleased and onKeyEvent, which move gameState between play
	 * (2), the state-4 hold, results (3), the two ranking screens (5 and 6) and a camera-sweep mode
	 * (1500). Progress across several slots lives in saveData, with a 4-byte header plus a 200-byte
	 * block per slot; nextTurn saves and restores these blocks and saveGame writes the whole array to
	 * the "flicontinue" record store.
	 */


    /**
     * Handles a single key press by first feeding the cheat-code ring buffer and then dispatching
     * on gameState, so cheat detection sees every key, even those the current state ignores.
     */
    public static final void onKeyPressed(int key) {
        // Remember the last 8 keys in a ring buffer
        BattleCanvas.keyHistory[keyHistoryPos++] = key;
        if (keyHistoryPos >= 8) {
            keyHistoryPos = 0;
        }
        // Runs after the key is stored so the check sees the newest key as part of the last eight.
        BattleCanvas.checkCheatCode();
        // Any key ends the state-4 hold and returns to the state that onKeyEvent saved in savedState;
        // the same key is then still handled in that restored state.
        if (BattleCanvas.gameState == 4) {
            BattleCanvas.clearMessages();
            BattleCanvas.gameState = BattleCanvas.savedState;
        }
        // The two keys tested here reset the game through resetState in every state except the
        // ranking screens 5 and 6, where they fall through to normal handling.
        if (!BattleCanvas.keyMatches(key, 131110)
                && !BattleCanvas.keyMatches(key, 131108)
                || BattleCanvas.gameState == 5
                || BattleCanvas.gameState == 6) {
            if (BattleCanvas.gameState == 5 || BattleCanvas.gameState == 6) {
                if (BattleCanvas.keyMatches(key, 131100)) {
                    BattleCanvas.moveScroll(4);
                }
                if (BattleCanvas.keyMatches(key, 131102)) {
                    BattleCanvas.moveScroll(2);
                }
                // On the first ranking screen (5) this key moves to the table screen (6); pressed
                // on screen 6 it calls requestStop instead.
                if (BattleCanvas.keyMatches(key, 262154)) {
                    BattleCanvas.clearKeys();
                    if (BattleCanvas.gameState == 5) {
                        BattleCanvas.gameState = 6;
                        BattleCanvas.showRanking();
                        return;
                    }
                    BattleCanvas.requestStop();
                }
                return;
            }
            // This key leaves state 1 or the camera sweep (1500) and starts play (2); any other
            // state is left as it is.
            if (BattleCanvas.keyMatches(key, 131090)) {
                if (BattleCanvas.gameState == 1500) {
                    BattleCanvas.gameState = 2;
                } else if (BattleCanvas.gameState == 1) {
                    BattleCanvas.gameState = 2;
                }
            }
            if (BattleCanvas.gameState != 2) {
                return;
            }
            // flipperUnits[0] counts the first group and flipperUnits[1] the second, with the group members'
            // indices stored from flipperUnits[2] on, first group before second. A move is not tried
            // while playPaused or tilted is set.
            if (BattleCanvas.keyMatches(key, 112)
                    && !BattleCanvas.playPaused
                    && !BattleCanvas.tilted) {
                for (int i = 2; i < BattleCanvas.flipperUnits[0] + 2; ++i) {
                    BattleCanvas.tryMoveUnit(BattleCanvas.flipperUnits[i]);
                }
            }
            if (BattleCanvas.keyMatches(key, 114)
                    && !BattleCanvas.playPaused
                    && !BattleCanvas.tilted) {
                for (int i = 2 + BattleCanvas.flipperUnits[0]; i < 2 + BattleCanvas.flipperUnits[0] + BattleCanvas.flipperUnits[1]; ++i) {
                    BattleCanvas.tryMoveUnit(BattleCanvas.flipperUnits[i]);
                }
            }
            BattleCanvas.handleKeys(key);
            return;
        }
        BattleCanvas.resetState();
    }

    /**
     * Runs the same two group checks as onKeyPressed, but calls refreshUnit and does not test
     * playPaused or tilted, then passes the key to handleKeyRelease.
     */
    public static final void onKeyReleased(int key) {
        if (BattleCanvas.keyMatches(key, 112)) {
            for (int i = 2; i < 2 + BattleCanvas.flipperUnits[0]; ++i) {
                BattleCanvas.refreshUnit(BattleCanvas.flipperUnits[i]);
            }
        }
        if (BattleCanvas.keyMatches(key, 114)) {
            for (int i = 2 + BattleCanvas.flipperUnits[0]; i < 2 + BattleCanvas.flipperUnits[0] + BattleCanvas.flipperUnits[1]; ++i) {
                BattleCanvas.refreshUnit(BattleCanvas.flipperUnits[i]);
            }
        }
        BattleCanvas.handleKeyRelease(key);
    }

    /**
     * Advances the game by one frame and returns false once exitRequested is set, so the caller's
     * loop can stop.
     */
    public static final boolean updateGame() {
        // Clamp the frame delta to [1, 150]
        int dt = Math.max(1, BattleCanvas.avrFrameDt);
        dt = Math.min(dt, 150);
        BattleCanvas.elapsedTime += dt;
        BattleCanvas.updateMessages(dt);
        switch (BattleCanvas.gameState) {
            default: {
                break;
            }
            case 2: {
                BattleCanvas.updateFrame(dt);
                if (!BattleCanvas.playPaused) {
                    for (int i = 0; i < BattleCanvas.activeEntityCount; ++i) {
                        // ballTimers is a per-entity countdown: a positive value counts down and plays
                        // the entity's sound (ballSounds, if not negative) on the frame it reaches
                        // zero or below.
                        if (BattleCanvas.ballTimers[i] > 0) {
                            // Entities with bit value 2 in ballFlags count down by the raw
                            // avrFrameDt, bypassing the clamp; for example a 400 ms stall takes
                            // 400 from them but only 150 from the others.
                            if ((BattleCanvas.ballFlags[i] & 2) != 0) {
                                BattleCanvas.ballTimers[i] -= BattleCanvas.avrFrameDt;
                            } else {
                                BattleCanvas.ballTimers[i] -= dt;
                            }
                            if (BattleCanvas.ballTimers[i] <= 0 && BattleCanvas.ballSounds[i] >= 0) {
                                BattleCanvas.playSound(BattleCanvas.ballSounds[i], 128, 1);
                            }
                        } else {
                            // A timer that has already expired moves its entity each frame; a
                            // value of exactly 0 is pushed negative once here, so the sound check
                            // above never fires again for it.
                            if (BattleCanvas.ballTimers[i] >= 0) {
                                if ((BattleCanvas.ballFlags[i] & 2) != 0) {
                                    BattleCanvas.ballTimers[i] -= BattleCanvas.avrFrameDt;
                                } else {
                                    BattleCanvas.ballTimers[i] -= dt;
                                }
                            }
                            BattleCanvas.moveBall(i, dt);
                        }
                    }
                    BattleCanvas.updateSprites(dt);
                    // Only rows 0 to 4 are checked, and only those whose unitStates value is 2 are
                    // refreshed.
                    for (int i = 0; i < 5; ++i) {
                        if (BattleCanvas.unitStates[i] != 2) continue;
                        BattleCanvas.refreshUnit(i);
                    }
                } else if ((pauseCountdown -= dt) <= 0) {
                    BattleCanvas.resumeGame();
                }
                // levelEnded, set by markLevelEnded, switches to the results state 3 within the same
                // frame, after the frame's entity updates.
                if (BattleCanvas.levelEnded) {
                    BattleCanvas.gameState = 3;
                    BattleCanvas.clearMessages();
                    BattleCanvas.showResults();
                }
                BattleCanvas.updateCamera(dt);
                // Each timer shrinks faster on longer frames: with n = 100, nudgeTimer drops by
                // 100 >> 5 + 1 = 4 and tiltLevel by 100 >> 4 + 1 = 7.
                if (BattleCanvas.nudgeTimer >= 0) {
                    BattleCanvas.nudgeTimer -= (dt >> 5) + 1;
                }
                if (BattleCanvas.tiltLevel < 0) break;
                BattleCanvas.tiltLevel -= (dt >> 4) + 1;
                break;
            }
            case 1500: {
                BattleCanvas.updateCamera(dt);
                BattleCanvas.updateFrame(dt);
                BattleCanvas.updateSprites(dt);
                break;
            }
            case 1: {
                BattleCanvas.updateCamera(dt);
                break;
            }
            case 3: {
                // The results screen stays until the message queue is empty; nextTurn is then
                // called once, as the state changes to 1 first.
                if (BattleCanvas.hasNoMessages()) {
                    BattleCanvas.gameState = 1;
                    BattleCanvas.nextTurn();
                }
                BattleCanvas.updateCamera(dt);
            }
        }
        // Marks the frame for redraw in every state, including those with no update work.
        needsRepaint = true;
        return !exitRequested;
    }

    /**
     * Ends the current slot's turn: stores its score, chooses the next slot, and either sets up
     * that slot or, once no rounds are left, records every slot's score and shows the final
     * ranking.
     */
    public static final void nextTurn() {
        BattleCanvas.levelEnded = false;
        if (!BattleCanvas.tilted) {
            BattleCanvas.saveTurnState();
        }
        // score is the working score of the current slot; it is copied back here and reloaded
        // from playerScores for the new slot at the end.
        BattleCanvas.playerScores[BattleCanvas.currentPlayer] = score;
        // While extraBalls is above zero it is decremented and the same slot plays again; at zero
        // or below the turn moves on. For example, extraBalls 1 gives one more turn on this slot
        // before advancing.
        boolean freshState = BattleCanvas.extraBalls-- <= 0;
        if (freshState) {
            // Passing the last slot wraps to slot 0 and uses up one of ballsLeft.
            freshState = ++BattleCanvas.currentPlayer >= BattleCanvas.gamePlayers;
            if (freshState) {
                BattleCanvas.currentPlayer = 0;
                --BattleCanvas.ballsLeft;
            }
            BattleCanvas.extraBalls = 0;
            // Passing true makes loadTurnState build a fresh state instead of reading the saved
            // block; this only happens on a turn change while ballsLeft is still 3, the value
            // onKeyEvent sets at a new start.
            freshState = BattleCanvas.ballsLeft == 3;
        } else {
            freshState = false;
        }
        // With no rounds left, every slot's score goes to addRecord, the continue record is
        // deleted, and ranking screen 5 is shown; nothing is loaded or saved for another turn.
        if (BattleCanvas.ballsLeft <= 0) {
            for (int i = 0; i < BattleCanvas.gamePlayers; ++i) {
                BattleCanvas.addRecord(BattleCanvas.gameRecordTable, playerNames[i], BattleCanvas.playerScores[i], 0, 0, null);
            }
            BattleCanvas.clearSave();
            BattleCanvas.dataShorts[309] = 2;
            BattleCanvas.gameState = 5;
            BattleCanvas.showRanking();
            return;
        }
        // Order matters: the level is reset, then the slot's state is loaded, and only then is the
        // full save written, so the record always reflects the slot about to be played.
        BattleCanvas.resetTable();
        BattleCanvas.loadTurnState(freshState);
        BattleCanvas.saveGame();
        BattleCanvas.score = BattleCanvas.playerScores[BattleCanvas.currentPlayer];
        BattleCanvas.startTurn();
    }

    /**
     * Builds the text for ranking screen 5 (the current slots ordered by score) or screen 6 (ten
     * stored entries) and hands it to layoutTextBox.
     */
    public static final void showRanking() {
        // Indices sorted by score, highest first
        byte[] order = new byte[BattleCanvas.gamePlayers];
        // Insertion sort on slot indices, highest score first. The test is strict, so equal scores
        // keep slot order: scores {5, 9, 7} give order 1, 2, 0, and {4, 4} keep 0, 1.
        for (int i = 0; i < BattleCanvas.gamePlayers; ++i) {
            int j;
            order[i] = (byte) i;
            for (j = i; j > 0 && BattleCanvas.playerScores[order[j - 1]] < BattleCanvas.playerScores[i]; --j) {
                byte player = order[j - 1];
                order[j - 1] = order[j];
                order[j] = player;
            }
        }
        StringBuffer text = new StringBuffer();
        if (BattleCanvas.gameState == 5) {
            text.append("\n");
            for (int i = 0; i < BattleCanvas.gamePlayers; ++i) {
                byte player = order[i];
                // Rank, name and score fill the placeholders of template strings[65] in that
                // order.
                String rank = "" + (i + 1);
                String scoreText = "" + BattleCanvas.playerScores[player];
                String[] values = new String[]{rank, playerNames[player], scoreText};
                text.append(BattleCanvas.replacePlaceholders(strings[65], values));
                if (i + 1 >= BattleCanvas.gamePlayers) continue;
                text.append("\n");
            }
        } else {
            text.append("\n");
            for (int i = 0; i < 10; ++i) {
                // recordValues holds two runs of ten: entry i + 10 fills the first placeholder and
                // entry i the third.
                String rankText = "" + recordValues[i + 10];
                String scoreText = "" + recordValues[i];
                String[] values = new String[]{rankText, recordTexts[i], scoreText};
                // Mark entries made in this session
                for (int j = 0; j < BattleCanvas.gamePlayers; ++j) {
                    // An entry is marked only when both its title and its score match a current
                    // slot; the match stops at the first hit, so a line gets at most one marker.
                    if (!recordTexts[i].equals(playerNames[j]) || recordValues[i] != BattleCanvas.playerScores[j]) continue;
                    text.append('\u0018');
                    break;
                }
                text.append(BattleCanvas.replacePlaceholders(strings[65], values));
                if (i + 1 >= 10) continue;
                text.append("\n");
            }
        }
        // The list is drawn at y 26 in a 124 by 120 box, below the top rows of the 176-pixel
        // screen.
        BattleCanvas.layoutTextBox(0, text.toString(), 0, 26, 124, 120, 8, 8, 8, true);
    }

    /**
     * Advances every active sprite animation by delta ms and writes each sprite's current on/off
     * bit into eventStates for render to test.
     */
    public static final void updateSprites(int delta) {
        for (int i = 0; i < BattleCanvas.eventQueueCount; ++i) {
            // Each sprite uses two ints. The first holds the object index (bits 20 and up),
            // elapsed time in the current frame (bits 6 to 19) and the frame number (bits 0 to 5).
            // The second holds a flag (sign bit), an animation id (bits 22 to 29) and the
            // remaining lifetime (bits 0 to 21).
            int event = BattleCanvas.eventQueue[i << 1] >> 20;
            int animation = BattleCanvas.eventQueue[(i << 1) + 1] >> 22 & 0xFF;
            int frameTime = BattleCanvas.eventQueue[i << 1] >> 6 & 0x3FFF;
            int frame = BattleCanvas.eventQueue[i << 1] & 0x3F;
            int lifetime = BattleCanvas.eventQueue[(i << 1) + 1] & 0x3FFFFF;
            boolean urgent = (BattleCanvas.eventQueue[(i << 1) + 1] & Integer.MIN_VALUE) != 0;
            // frameTable holds two ints per animation: the first packs the frame count (low 6
            // bits) and the per-frame duration (the rest), and the second is a bitmask with one
            // bit per frame.
            int litMask = BattleCanvas.frameTable[(animation << 1) + 1];
            int frameCount = BattleCanvas.frameTable[animation << 1] & 0x3F;
            int frameDuration = BattleCanvas.frameTable[animation << 1] >> 6;
            // 0x3FFFFF means the sprite never expires
            if (lifetime < 0x3FFFFF && (lifetime -= delta) < 0) {
                if (urgent) {
                    BattleCanvas.unqueueEvent(event);
                } else {
                    BattleCanvas.resetEvent(event);
                }
                --i;
                continue;
            }
            // Surplus time rolls into whole frames: elapsed 10, delta 50 and duration 20 give 60,
            // then 40, 20 and 0, so the frame number rises by 3.
            int time = frameTime + delta;
            while (time >= frameDuration) {
                time -= frameDuration;
                ++frame;
            }
            // The frame number wraps modulo the frame count, so the animation loops.
            while (frame >= frameCount) {
                frame -= frameCount;
            }
            // The mask is read most significant bit first, so with 4 frames, frame 1 tests bit 2.
            // The stored value is 2 or 3, and its low bit is the visibility bit that render
            // checks.
            BattleCanvas.eventStates[event] = (byte) (2 + ((litMask & 1L << frameCount - 1 - frame) > 0L ? 1 : 0));
            // Repacks the new time and frame; the lifetime in the second word is written back each
            // frame, while the object index and animation id stay unchanged.
            BattleCanvas.eventQueue[i << 1] = event << 20 | time << 6 | frame;
            BattleCanvas.eventQueue[(i << 1) + 1] = (urgent ? Integer.MIN_VALUE : 0) | animation << 22 | lifetime;
        }
    }

    /**
     * Picks the camera target from targetX/targetY or from entity 0's position, keeps it within
     * the scroll area, and sets cameraX and cameraY, using a sine sweep in state 1500.
     */
    public static final void updateCamera(int delta) {
        // The sweep of state 1500 places the camera every frame; in play it eases toward the
        // target, and is placed straight onto it only when cameraDirty has been set.
        BattleCanvas.cameraDirty |= BattleCanvas.gameState == 1500;
        int aimX = 0;
        int aimY = 0;
        if (BattleCanvas.cameraOnTarget) {
            aimX = BattleCanvas.targetX;
            aimY = BattleCanvas.targetY;
        } else {
            // Entity coordinates become 8.8 pixel values by scaling by 160 / 256, the same
            // conversion that render and setScrollOrigin use.
            aimX = BattleCanvas.entities[0] * 320 / 2 >> 8;
            aimY = BattleCanvas.entities[1] * 320 / 2 >> 8;
        }
        if (!BattleCanvas.cameraOnTarget || BattleCanvas.clampTarget) {
            // Horizontally the camera center is held at least half a screen (66 px) from each area
            // edge relative to scrollOriginX. With scrollWidth = 300, a center of 20 becomes 66 and one
            // of 280 becomes 234. When the area is narrower than the screen the two bounds swap,
            // and at exactly 132 nothing is clamped.
            if (132 > BattleCanvas.scrollWidth) {
                if (-((aimX >> 8) - BattleCanvas.scrollOriginX) + BattleCanvas.scrollWidth > 66) {
                    aimX = BattleCanvas.scrollOriginX + BattleCanvas.scrollWidth - 66 << 8;
                } else if (66 - ((aimX >> 8) - BattleCanvas.scrollOriginX) < 0) {
                    aimX = 66 + BattleCanvas.scrollOriginX << 8;
                }
            } else if (132 < BattleCanvas.scrollWidth) {
                if (-((aimX >> 8) - BattleCanvas.scrollOriginX) + BattleCanvas.scrollWidth < 66) {
                    aimX = BattleCanvas.scrollOriginX + BattleCanvas.scrollWidth - 66 << 8;
                } else if (66 - ((aimX >> 8) - BattleCanvas.scrollOriginX) > 0) {
                    aimX = 66 + BattleCanvas.scrollOriginX << 8;
                }
            }
            // The vertical bound works the same way, using the play height (176 minus the top bar
            // of text height + 4) in place of 132 and scrollHeight in place of scrollWidth.
            if (176 - (BattleCanvas.getFontHeight(8192) + 4) > BattleCanvas.scrollHeight) {
                if (-((aimY >> 8) - BattleCanvas.scrollOriginY) + BattleCanvas.scrollHeight > 176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) {
                    aimY = BattleCanvas.scrollOriginY + BattleCanvas.scrollHeight - (176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) << 8;
                } else if ((176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) - ((aimY >> 8) - BattleCanvas.scrollOriginY) < 0) {
                    aimY = (176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) + BattleCanvas.scrollOriginY << 8;
                }
            } else if (176 - (BattleCanvas.getFontHeight(8192) + 4) < BattleCanvas.scrollHeight) {
                if (-((aimY >> 8) - BattleCanvas.scrollOriginY) + BattleCanvas.scrollHeight < 176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) {
                    aimY = BattleCanvas.scrollOriginY + BattleCanvas.scrollHeight - (176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) << 8;
                } else if ((176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) - ((aimY >> 8) - BattleCanvas.scrollOriginY) > 0) {
                    aimY = (176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) + BattleCanvas.scrollOriginY << 8;
                }
            }
            BattleCanvas.targetX = aimX;
            BattleCanvas.targetY = aimY;
        }
        if (BattleCanvas.cameraDirty) {
            if (BattleCanvas.gameState == 1500) {
                // Attract mode: sweep the camera along a sine path
                short sineX = sinTable[((BattleCanvas.angle * 2 >> 8) + 180) % 360];
                int sign = sineX < 0 ? -1 : 1;
                int fromPeak = 16384 - BattleCanvas.absValue(sineX);
                int easedX = (16384 - (fromPeak * fromPeak >> 14)) * sign;
                BattleCanvas.cameraX = 16896 + ((easedX + 16384 >> 7) * (BattleCanvas.scrollWidth - 132));
                int sineY = BattleCanvas.sinTable[BattleCanvas.angle >> 8];
                // Starts y at half the play height in 8.8 (height << 7), then adds a sine-driven
                // share of the spare height, so y sweeps across the area's vertical range.
                BattleCanvas.cameraY = 176 - (BattleCanvas.getFontHeight(8192) + 4) << 7;
                BattleCanvas.cameraY += (sineY + 16384 >> 7) * (BattleCanvas.scrollHeight - 176 + (BattleCanvas.getFontHeight(8192) + 4));
                // The angle grows by 8 units per ms, about 1.1 degrees every 36 ms.
                BattleCanvas.angle += delta << 3;
                BattleCanvas.angle %= 92160;
            } else {
                BattleCanvas.cameraX = aimX;
                BattleCanvas.cameraY = aimY;
            }
            BattleCanvas.cameraDirty = false;
            return;
        }
        if (BattleCanvas.gameState == 1500) {
            BattleCanvas.cameraX += delta;
            BattleCanvas.cameraY += delta;
        } else {
            BattleCanvas.cameraX += (aimX - BattleCanvas.cameraX) * delta >> 8 << 8 >> 8;
            BattleCanvas.cameraY += (aimY - BattleCanvas.cameraY) * delta >> 8 << 8 >> 8;
        }
    }

    /**
     * Draws one frame: the ranking text on screens 5 and 6, otherwise the map, the objects of
     * layer 0 and of the focused layer, and, except on the results and in the sweep (states 3 and
     * 1500), the entities in depth order, all offset by the camera.
     */
    public static final void render() {
        if (BattleCanvas.gameState == 5 || BattleCanvas.gameState == 6) {
            // The ranking text and its controls are drawn only once drawFade returns true.
            if (BattleCanvas.drawFade()) {
                BattleCanvas.graphics.setColor(12450047);
                BattleCanvas.drawTextLines(boxFont, textX, textY, scrollLine);
                BattleCanvas.drawSoftKeys(64, -1);
                boolean up = false;
                // The up and down arrows show only when scrollLine can still move in that
                // direction, from 0 up to maxScroll.
                if (scrollLine > 0) {
                    up = true;
                }
                boolean down = false;
                if (scrollLine < maxScroll) {
                    down = true;
                }
                BattleCanvas.drawScrollArrows(up, down);
            }
            return;
        }
        // While playPaused is set only the HUD overlay is drawn, unless exiting is also set, in which
        // case the full scene is drawn below it.
        if (BattleCanvas.playPaused) {
            BattleCanvas.drawHud(268435456, 0, 0);
            if (!BattleCanvas.exiting) {
                return;
            }
        }
        // Converts the 8.8 camera center into the screen position of the map's top-left corner, so
        // the center sits at x 66 and at mid play height below the top bar.
        int originX = 66 - (BattleCanvas.cameraX >> 8);
        int originY = (176 - (BattleCanvas.getFontHeight(8192) + 4) >> 1) - (BattleCanvas.cameraY >> 8) + (BattleCanvas.getFontHeight(8192) + 4);
        // A map narrower than the screen is centered; otherwise the offset stays within [132 -
        // mapWidth, 0] so no area outside the map shows. The same rule applies vertically below
        // the top bar.
        if (132 > BattleCanvas.mapWidth) {
            originX = 132 - BattleCanvas.mapWidth >> 1;
        } else if (originX > 0) {
            originX = 0;
        } else if (originX < 132 - BattleCanvas.mapWidth) {
            originX = 132 - BattleCanvas.mapWidth;
        }
        if (176 - (BattleCanvas.getFontHeight(8192) + 4) > BattleCanvas.mapHeight) {
            originY = (176 - (BattleCanvas.getFontHeight(8192) + 4) - BattleCanvas.mapHeight >> 1) + (BattleCanvas.getFontHeight(8192) + 4);
        } else if (originY > BattleCanvas.getFontHeight(8192) + 4) {
            originY = BattleCanvas.getFontHeight(8192) + 4;
        } else if (originY < 176 - BattleCanvas.mapHeight) {
            originY = 176 - BattleCanvas.mapHeight;
        }
        // The play area is cleared to black only when the scroll area fits within the screen in at
        // least one direction.
        if (132 >= BattleCanvas.scrollWidth || 176 - (BattleCanvas.getFontHeight(8192) + 4) >= BattleCanvas.scrollHeight) {
            BattleCanvas.graphics.setColor(0);
            BattleCanvas.graphics.fillRect(0, BattleCanvas.getFontHeight(8192) + 4, 132, 176 - (BattleCanvas.getFontHeight(8192) + 4));
        }
        BattleCanvas.setClip(0, BattleCanvas.getFontHeight(8192) + 4, 132, 176 - (BattleCanvas.getFontHeight(8192) + 4));
        if (BattleCanvas.nudgeTimer > 0) {
            // Shake the view while the action timer runs
            int shake = (BattleCanvas.nudgeTimer & 7) >> 1;
            originX += BattleCanvas.nudgeDirection == 0 ? -shake : (BattleCanvas.nudgeDirection == 1 ? shake : 0);
            originY += BattleCanvas.nudgeDirection == 2 ? -shake : (BattleCanvas.nudgeDirection == 3 ? shake : 0);
        }
        BattleCanvas.drawHud(-1, originX, originY);
        // Draws the objects of layer 0 first, unless layer 0 is the focused layer, which is drawn
        // below interleaved with the entities.
        for (int i = 0; i >= 0; --i) {
            int object;
            if (i == BattleCanvas.focusLayer) continue;
            // objectTable[layer] is the layer's first object and objectTable[layer + 1] its count.
            // Each object is five shorts from index 2: image, x, y, transform and depth. Negative
            // images and objects whose eventStates low bit is clear are skipped.
            for (object = BattleCanvas.objectTable[i]; object < BattleCanvas.objectTable[i] + BattleCanvas.objectTable[1 + i]; ++object) {
                if (BattleCanvas.objectTable[2 + object * 5] < 0 || (BattleCanvas.eventStates[object] & 1) != 1) continue;
                int x = originX + BattleCanvas.objectTable[2 + object * 5 + 1] + (160 * BattleCanvas.offsets[object * 2] >> 16);
                int y = originY + BattleCanvas.objectTable[2 + object * 5 + 2] + (160 * BattleCanvas.offsets[object * 2 + 1] >> 16);
                // Objects wholly off the 132 by 176 screen are skipped before drawing.
                if (x >= 132 || y >= 176 || x + BattleCanvas.getImageWidth(BattleCanvas.objectTable[2 + object * 5]) <= 0 || y + BattleCanvas.getImageHeight(BattleCanvas.objectTable[2 + object * 5]) <= 0) continue;
                BattleCanvas.drawImage(BattleCanvas.objectTable[2 + object * 5], x, y, Graphics.LEFT | Graphics.TOP, BattleCanvas.objectTable[2 + object * 5 + 3]);
            }
        }
        // Draw the focused layer's objects and the entities layer by layer
        int focusObject = BattleCanvas.objectTable[BattleCanvas.focusLayer];
        int depth = 0;
        while (true) {
            if (depth > 7) {
                if (BattleCanvas.messageBarDirty) {
                    BattleCanvas.drawMessageBar(blinkOn);
                }
                return;
            }
            // The focused layer's objects are consumed in order while their depth >> 1 matches the
            // current bucket, so they must be sorted by depth; an object with a lower bucket than
            // the one before it is never drawn.
            while (focusObject < BattleCanvas.objectTable[BattleCanvas.focusLayer] + BattleCanvas.objectTable[BattleCanvas.focusLayer + 1] && depth == BattleCanvas.objectTable[2 + focusObject * 5 + 4] >> 1) {
                if (BattleCanvas.objectTable[2 + focusObject * 5] >= 0 && (BattleCanvas.eventStates[focusObject] & 1) == 1) {
                    int x = originX + BattleCanvas.objectTable[2 + focusObject * 5 + 1] + (160 * BattleCanvas.offsets[focusObject * 2] >> 16);
                    int y = originY + BattleCanvas.objectTable[2 + focusObject * 5 + 2] + (160 * BattleCanvas.offsets[focusObject * 2 + 1] >> 16);
                    if (x < 132 && y < 176 && x + BattleCanvas.getImageWidth(BattleCanvas.objectTable[2 + focusObject * 5]) > 0 && y + BattleCanvas.getImageHeight(BattleCanvas.objectTable[2 + focusObject * 5]) > 0) {
                        BattleCanvas.drawImage(BattleCanvas.objectTable[2 + focusObject * 5], x, y, Graphics.LEFT | Graphics.TOP, BattleCanvas.objectTable[2 + focusObject * 5 + 3]);
                    }
                }
                ++focusObject;
            }
            BattleCanvas.drawHud(depth, originX, originY);
            if (BattleCanvas.gameState != 3 && BattleCanvas.gameState != 1500) {
                for (int i = 0; i < BattleCanvas.activeEntityCount; ++i) {
                    // Entities use six ints each in entities: x, y and, at offset 4, the depth
                    // bucket they are drawn in.
                    if (BattleCanvas.entities[i * 6 + 4] != depth) continue;
                    int image = BattleCanvas.getBallImage(i);
                    // An entity whose ballFlags has bit value 1 is hidden while its ballTimers timer
                    // is 200 or more; a negative frame from getBallImage is never drawn.
                    if (BattleCanvas.ballTimers[i] < 200 || (BattleCanvas.ballFlags[i] & 1) == 0) {
                        if (image < 0) continue;
                        // Subtracting image width << 7 (half the width in 8.8) before the final >>
                        // 8 centers the image on the entity's position.
                        BattleCanvas.drawImage(image, originX + ((BattleCanvas.entities[i * 6] * 320 / 2 >> 8) - (BattleCanvas.getImageWidth(image) << 7) >> 8), originY + ((BattleCanvas.entities[i * 6 + 1] * 320 / 2 >> 8) - (BattleCanvas.getImageHeight(image) << 7) >> 8), Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
            }
            ++depth;
        }
    }

    /**
     * Converts map coordinates to pixels with the same ×160 / 256 scale as entity positions; for
     * example x = 512 becomes 320.
     */
    public static final void setScrollOrigin(int x, int y) {
        BattleCanvas.scrollOriginX = x * 320 / 2 >> 8;
        BattleCanvas.scrollOriginY = y * 320 / 2 >> 8;
    }

    /**
     * Changing the focused layer also moves the scroll origin to that layer's point in
     * scrollPoints; asking for the current layer does nothing, so the origin is not reset.
     */
    public static final void setFocusLayer(int index) {
        if (BattleCanvas.focusLayer == index) {
            return;
        }
        BattleCanvas.setScrollOrigin(BattleCanvas.scrollPoints[index * 2], BattleCanvas.scrollPoints[index * 2 + 1]);
        BattleCanvas.focusLayer = index;
    }

    public static final void markLevelEnded() {
        BattleCanvas.levelEnded = true;
    }

    public static final void resumeGame() {
        BattleCanvas.playPaused = false;
    }

    /**
     * Restores the current slot's state, either built fresh and then stored into its block, or
     * read from its 200-byte block in saveData.
     */
    public static final void loadTurnState(boolean withMap) {
        try {
            if (withMap) {
                BattleCanvas.loadState(true);
                BattleCanvas.saveTurnState();
            } else {
                byte[] block = new byte[200];
                System.arraycopy(BattleCanvas.saveData, 4 + BattleCanvas.currentPlayer * 200, block, 0, 200);
                BattleCanvas.byteIn = new ByteArrayInputStream(block);
                BattleCanvas.dataReader = new DataInputStream(BattleCanvas.byteIn);
                // loadState reads through the static dataReader, so the reader must be set before
                // the call and is cleared afterwards.
                BattleCanvas.loadState(false);
                BattleCanvas.byteIn = null;
                BattleCanvas.dataReader = null;
            }
        } catch (Exception exception) {
        }
        // Set even on failure, so the next updateCamera places the camera straight onto the new
        // target.
        BattleCanvas.cameraDirty = true;
    }

    /**
     * Serializes the current state through the static dataOut into the current slot's block of
     * saveData.
     */
    public static final void saveTurnState() {
        try {
            BattleCanvas.byteBuffer = new ByteArrayOutputStream();
            BattleCanvas.dataOut = new DataOutputStream(BattleCanvas.byteBuffer);
            BattleCanvas.saveState();
            byte[] block = BattleCanvas.byteBuffer.toByteArray();
            BattleCanvas.byteBuffer = null;
            BattleCanvas.dataOut = null;
            // Each page has a 200-byte slot after the 4-byte header
            System.arraycopy(block, 0, BattleCanvas.saveData, 4 + BattleCanvas.currentPlayer * 200, block.length < 200 ? block.length : 200);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes the header fields into saveData, then stores the length, every saveData byte and 8
     * names with their scores as one record.
     */
    public static final void saveGame() {
        try {
            BattleCanvas.saveData[0] = (byte) BattleCanvas.gamePlayers;
            BattleCanvas.saveData[1] = (byte) BattleCanvas.currentPlayer;
            BattleCanvas.saveData[2] = (byte) BattleCanvas.ballsLeft;
            BattleCanvas.saveData[3] = (byte) BattleCanvas.extraBalls;
            BattleCanvas.byteBuffer = new ByteArrayOutputStream();
            BattleCanvas.dataOut = new DataOutputStream(BattleCanvas.byteBuffer);
            BattleCanvas.dataOut.writeInt(BattleCanvas.saveData.length);
            for (int i = 0; i < BattleCanvas.saveData.length; ++i) {
                BattleCanvas.dataOut.writeByte(BattleCanvas.saveData[i]);
            }
            for (int i = 0; i < 8; ++i) {
                BattleCanvas.dataOut.writeUTF(playerNames[i]);
                BattleCanvas.dataOut.writeInt(BattleCanvas.playerScores[i]);
            }
            BattleCanvas.writeRecord("flicontinue", BattleCanvas.byteBuffer.toByteArray());
            BattleCanvas.byteBuffer = null;
            BattleCanvas.dataOut = null;
            // Reached only when the record write did not throw, so a failed save leaves
            // dataShorts[309] as it was.
            BattleCanvas.dataShorts[309] = 0;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Reverses saveGame: it reads the stored length and bytes into saveData, restores the four
     * header values and then 8 names and scores; dataShorts[309] becomes 0 when the record exists
     * and 2 when it does not.
     */
    public static final void loadGame() {
        try {
            byte[] data;
            if ((data = BattleCanvas.readRecord("flicontinue")) != null) {
                BattleCanvas.byteIn = new ByteArrayInputStream(data);
                BattleCanvas.dataReader = new DataInputStream(BattleCanvas.byteIn);
                int length = BattleCanvas.dataReader.readInt();
                for (int i = 0; i < length; ++i) {
                    BattleCanvas.saveData[i] = BattleCanvas.dataReader.readByte();
                }
                BattleCanvas.gamePlayers = BattleCanvas.saveData[0];
                BattleCanvas.currentPlayer = BattleCanvas.saveData[1];
                BattleCanvas.ballsLeft = BattleCanvas.saveData[2];
                BattleCanvas.extraBalls = BattleCanvas.saveData[3];
                // The names array is created on first load so the read below has somewhere to go.
                if (playerNames == null) {
                    playerNames = new String[8];
                }
                for (int i = 0; i < 8; ++i) {
                    BattleCanvas.playerNames[i] = BattleCanvas.dataReader.readUTF();
                    BattleCanvas.playerScores[i] = BattleCanvas.dataReader.readInt();
                }
                BattleCanvas.byteIn = null;
                BattleCanvas.dataReader = null;
                BattleCanvas.dataShorts[309] = 0;
                return;
            }
            BattleCanvas.dataShorts[309] = 2;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Deleting the record and setting dataShorts[309] to 2 leaves the same state as a load that
     * finds no record.
     */
    public static final void clearSave() {
        BattleCanvas.deleteRecordStore("flicontinue");
        BattleCanvas.dataShorts[309] = 2;
    }

    /**
     * Stores the current tick count in headerStartTime before reading the save.
     */
    public static final void restoreSavedGame() {
        BattleCanvas.headerStartTime = BattleCanvas.elapsedTicks;
        BattleCanvas.loadGame();
    }

    /**
     * Each recognised code (27, 26, 15, 31) sets menuClosed; any other code changes nothing.
     */
    public static final void onKeyEvent(int key) {
        if (key == 27) {
            BattleCanvas.menuClosed = true;
            BattleCanvas.requestStop();
        }
        if (key == 26) {
            // Only play (2) can enter the state-4 hold; the state is saved in savedState so
            // onKeyPressed can return to it.
            if (BattleCanvas.gameState == 2) {
                BattleCanvas.savedState = BattleCanvas.gameState;
                BattleCanvas.clearMessages();
                BattleCanvas.gameState = 4;
            }
            BattleCanvas.menuClosed = true;
        }
        // Turns on continuing and reloads the working score from the current slot.
        if (key == 15) {
            BattleCanvas.continuing = true;
            BattleCanvas.score = BattleCanvas.playerScores[BattleCanvas.currentPlayer];
            BattleCanvas.menuClosed = true;
        }
        // Begins a new series: playerCount slots, starting at slot 0 with 3 rounds, no bonus turns
        // and all 8 scores set to zero.
        if (key == 31) {
            BattleCanvas.continuing = false;
            BattleCanvas.gamePlayers = BattleCanvas.playerCount;
            BattleCanvas.currentPlayer = 0;
            BattleCanvas.ballsLeft = 3;
            BattleCanvas.extraBalls = 0;
            for (int i = 0; i < 8; ++i) {
                BattleCanvas.playerScores[i] = 0;
            }
            BattleCanvas.menuClosed = true;
            return;
        }
    }

    public BattleCanvas() {
        // Passing false to GameCanvas keeps normal key events, which the key handlers above rely
        // on.
        super(false);
    }

    /**
     * Stores the host and this instance in static fields for the static methods, and creates the
     * game thread without starting it; whoever holds the canvas must start it.
     */
    public BattleCanvas(MainMidlet host) {
        super(false);
        BattleCanvas.midlet = host;
        BattleCanvas.instance = this;
        setFullScreenMode(true);
        BattleCanvas.gameThread = new Thread(this);
    }

	/*
	 * Draws the game's menu, paged-text and entry-list screens into a 132 by 176 area, wraps strings
	 * into a shared line table for paging and scrolling, and keeps a ten-row score table that is saved
	 * as bytes. All state is static and shared. setText fills lines, lineAnchors and the paging counts
	 * that drawTextLines, drawCurrentScreen and moveScroll then read, so a layout call must come
	 * before drawing. The score routines work on recordValues and recordTexts, which loadRecords or
	 * resetRecords allocate and fill before addRecord, saveRecords or getRecordsList use them.
	 */

	
	// Left/right arrows around the centre of the bottom line.
	public static final void drawArrows(boolean left, boolean right) {
		if (hideArrows) {
			return;
		}
		// Vertical centre of the bottom text line: with a font height of 14 it is 175 - 14 + 7 =
		// 168.
		int y = 175 - getFontHeight(0) + (getFontHeight(0) >> 1);
		int half = getFontHeight(0) >> 1;
		// Tip offset is the half height made odd: 7 stays 7, 6 becomes 7.
		int tip = ((half & 1) != 0) ? half : half + 1;
		graphics.setColor(0);
		if (left) {
			fillTriangle(65, y - half, 66 - tip, y, 65, y + half);
		}
		if (right) {
			fillTriangle(67, y - half, 66 + tip, y, 67, y + half);
		}
		// The second pass is one pixel higher and one pixel further right than the first, so the
		// first colour stays visible along the lower edges.
		y--;
		graphics.setColor(9248683);
		if (left) {
			fillTriangle(66, y - half, 67 - tip, y, 66, y + half);
		}
		if (right) {
			fillTriangle(68, y - half, 67 + tip, y, 68, y + half);
		}
	}
	
	/**
	 * Scales first (the first shown position), shown (the positions shown) and total to a 112-pixel span.
	 * total must be non-zero, which the callers ensure by drawing only when the total exceeds the
	 * shown count. For first 2, shown 5, total 12 the thumb starts 224 / 12 = 18 pixels down and is 560 /
	 * 12 = 46, rounded up to 47, long.
	 */
	public static final void drawScrollBar(int first, int shown, int total) {
		int span = 112;
		int thumbStart = (span * first) / total;
		graphics.setColor(459040);
		graphics.fillRect(123, 26, 8, 128);
		graphics.setColor(9248683);
		graphics.fillRect(124, 27, 6, 6);
		graphics.fillRect(124, 147, 6, 6);
		
		// thumb length rounds up unless the division is exact
		graphics.fillRect(124, 34 + thumbStart, 6, ((span) * shown) / total + (1 - ((((span) * shown) % total == 0) ? 1 : 0)));
	}
	
	/**
	 * The first argument's text is drawn right-aligned at x 130 and the second's left-aligned at x
	 * 2, both on the bottom line; -1 leaves that side empty.
	 */
	public static final void drawSoftKeys(int leftKeyCode, int rightKeyCode) {
		if (hideArrows) {
			return;
		}
		textColor = 0;
		graphics.setColor(9248683);
		if (rightKeyCode != -1) {
			drawText(0, strings[rightKeyCode], 2, 175 - getFontHeight(0), Graphics.TOP | Graphics.LEFT);
		}
		if (leftKeyCode != -1) {
			drawText(0, strings[leftKeyCode], 130, 175 - getFontHeight(0), Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	public static final void drawCurrentScreen() {
		setClip(0, 0, 132, 176);
		
		// Paged text takes precedence over the splash, and the splash over the menuType views;
		// each branch draws its own soft keys.
		if (confirmActive) {
			drawHeader();
			graphics.setColor(16777215);
			drawTextLines(0, 0, 26, confirmSelection * linesPerPage);
			boolean up = false;
			if (confirmSelection > 0) {
				up = true;
			}
			boolean down = false;
			if (confirmSelection < pageCount - 1) {
				down = true;
			}
			drawScrollArrows(up, down);
			drawSoftKeys(40, 41);
			return;
		}
		if (splashScreen) {
			drawIntro();
			drawSoftKeys(-1, -1);
			return;
		}
		
		drawHeader();
		int iBaseLine = 26;
		int iLeftKey = -1;
		int iRightKey;
		// The right key depends first on menu depth, then on whether gameInProgress is set.
		if (menuDepth > 0) {
			iRightKey = 44;
		} else if (gameInProgress) {
			iRightKey = 47;
		} else {
			iRightKey = 46;
		}
		
		switch (menuType) {
			
			case 0 :
				// menu entries: type, value index, disabled flag, text id
				for (int i = scrollOffset; (i < itemCount) && (i - scrollOffset < visibleItems); ++i) {
					int iBase = menuItems[i] * 4;
					short iType = dataShorts[247 + iBase];
					short iParam = dataShorts[247 + (iBase + 1)];
					short iFlag = dataShorts[247 + (iBase + 2)];
					short iLabel = dataShorts[247 + (iBase + 3)];
					String text = strings[iLabel];
					int iColor = 14680319;
					
					// Type 4 appends strings[49] when options[iParam] is 1 and strings[50] otherwise.
					if (iType == 4) {
						text = text + " : ";
						if (options[iParam] == 1) {
							text = text + strings[49];
						} else {
							text = text + strings[50];
						}
					}
					if (iType == 6) {
						text = text + " : ";
						text = text + getExtraText(menuItems[i], savedOptions[iParam]);
					}
					int iTextX = 66;
					// Label and bar are centred as a pair on x 66: with a label 40 wide and a bar
					// 33 wide, iX = 66 - 36 + 40 = 70 is the bar start and the label is centred at
					// 50, spanning 30 to 70.
					if (iType == 5) {
						text = text + " : ";
						int iTextW = getTextWidth(0, text);
						int iX = 66 - ((iTextW + getBarWidth(iParam)) >> 1) + iTextW;
						iTextX = iX - (iTextW >> 1);
						drawProgressBar(iX, iBaseLine, getBarWidth(iParam), getFontHeight(0),
								options[iParam], iParam);
						if (i == selectedItem) {
							drawArrows(true, true);
						}
					}
					// A flagged item gets its own colour and never sets the left key, so that key
					// stays empty while it is selected. Otherwise the selected row sets it to 45
					// for types 4 and 5 and to 43 for the rest.
					if (iFlag == 1) {
						iColor = 12303291;
					} else if (i == selectedItem) {
						iColor = 16777215;
						if ((iType != 4) && (iType != 5)) {
							iLeftKey = 43;
						} else {
							iLeftKey = 45;
						}
					}
					textColor = 0;
					graphics.setColor(iColor);
					drawText(0, text, iTextX, iBaseLine, Graphics.TOP | Graphics.HCENTER);
					// Rows are one font height plus a pixel apart.
					iBaseLine += getFontHeight(0) + 1;
				}
				
				if (itemCount > visibleItems) {
					drawScrollBar(scrollOffset, visibleItems, itemCount);
				}
				drawSoftKeys(iLeftKey, iRightKey);
				return;
			case 1:
				graphics.setColor(14680319);
				// Scrolling text starts at textScroll; the bar compares one page of lines with
				// lineCount and appears only when there is more than one page.
				drawTextLines(0, 0, 26, textScroll);
				if (pageCount > 1) {
					drawScrollBar(textScroll, linesPerPage, lineCount);
				}
				drawSoftKeys(48, iRightKey);
				break;
			
			case 3:
				// nameCursor -2 highlights the title and -1 the count line; 0 and above highlight
				// an entry row.
				if (nameCursor == -2) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(14680319);
				}
				drawText(0, strings[dataShorts[247 + (menuItems[0] * 4 + 3)]], 66, 26, Graphics.TOP | Graphics.HCENTER);
				iBaseLine = 26 + getFontHeight(0);
				
				if (nameCursor == -1) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(14680319);
				}
				drawText(0, replacePlaceholder(strings[8], "" + playerCount, 1),
						66, iBaseLine, Graphics.TOP | Graphics.HCENTER);
				iBaseLine += getFontHeight(0);
				
				if (firstVisibleEntry < 0) firstVisibleEntry = 0;
				// Rows start at firstVisibleEntry and stop at maxPlayers, after coins rows, or
				// once the baseline reaches 146; slots at or past playerCount have no text and show
				// dashes.
				for (int i = firstVisibleEntry; (i < maxPlayers) && (i < visibleNames + firstVisibleEntry) && (iBaseLine < 146);
						iBaseLine += getFontHeight(0), ++i) {
					String text = (i < playerCount) ? playerNames[i] : null;
					
					if ((cursorX == 2) && (i == nameCursor)) {
						// edit cursor
						text = text + '_';
					} else if (text == null) {
						text = "--------";
					}
					
					if (i == nameCursor) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(14680319);
					}
					drawText(0, text, 66, iBaseLine, Graphics.TOP | Graphics.HCENTER);
				}
				
				// With cursorX 1 the left key is 43 while the title is selected and 45 otherwise,
				// and the right key is 44; any other cursorX uses 140 and 141.
				int iLeft = 140;
				if (cursorX == 1) {
					if (nameCursor != -2) iLeft = 45;
					else iLeft = 43;
				}
				int iRight = 141;
				if (cursorX == 1) {
					iRight = 44;
				}
				if (playerCount > visibleNames) {
					drawScrollBar(firstVisibleEntry, visibleNames, playerCount);
				}
				drawSoftKeys(iLeft, iRight);
				return;
			default:
				break;
		}
	}
	
	public static final int getBarWidth(int option) {
		// Every bar is 33 pixels wide; screen type 0 uses the same value to centre the label and
		// to draw the bar.
		return 33;
	}
	
	// Eight-segment bar; value runs from 0 to 64.
	public static final void drawProgressBar(int x, int y, int w, int h,
					int value, int option) {
		int iMax = 8;
		// Segment advance in 8.8 fixed point: for w 33 it is 8448 / 8 = 1056, which gives 4 pixels
		// per segment, each filled 3 wide with a one-pixel gap.
		int iAdvanceW = w << 8;
		iAdvanceW = iAdvanceW / iMax;
		for (int i = 0; i < iMax; i++) {
			// Lit segments number value * 8 / 64 rounded down: value 40 lights 5, value 64 lights
			// all 8.
			if (((value * iMax) >> 6) > i) {
				graphics.setColor(16763904);
			} else {
				graphics.setColor(7811840);
			}
			graphics.fillRect(x + i * (iAdvanceW >> 8),
					y + 1,
					(iAdvanceW >> 8) - 1, h - 2);
		}
	}
	
	// Inserts a score into the table; returns its place or -1.
	public static final int addRecord(int table, String name, int newScore, int rankDelta,
					int scoreBy, String difficulty) {
		// Loads the requested table unless it is already the one in memory.
		if ((loadedRecordTable != table) || (recordValues == null)) {
			loadRecords(table);
		}
		int iPlace = -1;
		
		// The new score takes the first row whose score it strictly exceeds, so on a tie it goes
		// below the existing entry; if it beats no row nothing is stored.
		for (int i = 0; i < 10; i++) {
			if (newScore > recordValues[i]) {
				if (scoreBy == 0) {
					// Moves rows i to 8 down one place in all seven columns, which drops row 9.
					for (int j = 8; j >= i; --j) {
						for (int k = 0; k < 5; ++k) {
							recordValues[(j + 1) + 10 * k] = recordValues[j + 10 * k];
						}
						for (int k = 0; k < 2; ++k) {
							recordTexts[(j + 1) + 10 * k] = recordTexts[j + 10 * k];
						}
					}
				} else {
					int index = -1;
					// a player already in the table keeps one entry
					for (int ii = 0; ii < 10; ++ii) {
						if (recordValues[ii + 40] == scoreBy) {
							index = ii;
						}
					}
					if (index == -1) {
						for (int j = 8; j >= i; --j) {
							for (int k = 0; k < 5; ++k) {
								recordValues[(j + 1) + 10 * k] = recordValues[j + 10 * k];
							}
							for (int k = 0; k < 2; ++k) {
								recordTexts[(j + 1) + 10 * k] = recordTexts[j + 10 * k];
							}
						}
					} else {
						// If that player's row already ranks above place i, nothing is inserted
						// and -1 is returned.
						if (index < i) {
							break;
						}
						// Otherwise rows i to index - 1 move down one, overwriting the player's
						// old row; when index equals i that row is simply replaced.
						if (index > i) {
							for (int j = index - 1; j >= i; --j) {
								for (int k = 0; k < 5; ++k) {
									recordValues[(j + 1) + 10 * k] = recordValues[j + 10 * k];
								}
								for (int k = 0; k < 2; ++k) {
									recordTexts[(j + 1) + 10 * k] = recordTexts[j + 10 * k];
								}
							}
						}
					}
				}
				if (name == null) {
					// no name given: use the current date
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					// Calendar months are zero-based, hence the + 1; the year keeps two digits,
					// padded with a zero below 10.
					int iY = cal.get(Calendar.YEAR) - 2000;
					name = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1)
						+ "/" + ((iY < 10) ? "0" + iY : "" + iY);
				}
				
				recordValues[i] = newScore;
				// Provisional rank, recomputed by the rank pass below.
				recordValues[i + 10] = i;
				recordValues[i + 20] = rankDelta;
				recordValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
				recordValues[i + 40] = scoreBy;
				recordTexts[i] = name;
				recordTexts[i + 10] = (difficulty == null) ? ""
								: difficulty;
				
				iPlace = i;
				break;
			}
		}
		if (iPlace < 0) {
			return -1;
		} else {
			// equal scores share a rank
			int iRank2 = 1;
			int iLastScore = -1;
			// A row whose score equals the previous row's and whose scoreBy id is non-zero shares
			// the previous rank; any other row's rank is its position. Scores 90, 80, 80, 70 with
			// a non-zero id on the second 80 give ranks 1, 2, 2, 4.
			for (int i = 0; i < 10; ++i) {
				if ((recordValues[i] == iLastScore)
						&& (recordValues[i + 40] != 0)) {
					recordValues[i + 10] = iRank2;
				} else {
					recordValues[i + 10] = i + 1;
					iRank2 = i + 1;
					iLastScore = recordValues[i];
				}
			}
			saveRecords();
			return iPlace;
		}
	}
	
	/**
	 * Makes the given table current. The arrays are allocated on first use, then filled from the stored
	 * record or, when none exists or it can't be read, from the defaults of resetRecords, which
	 * also saves them; false is returned only when none exists.
	 */
	public static final boolean loadRecords(int table) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordTexts = new String[20];
		}
		loadedRecordTable = table;
		byte[] data;
		// The record name is 420 followed by the table id, so table 3 is stored under 4203.
		if ((data = readRecord(
			"420" + loadedRecordTable)) != null) {
			try {
				DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(data));
				// Reads in the order saveRecords writes: all 50 ints, then all 20 strings.
				for (int j = 0; j < recordValues.length; ++j) {
					recordValues[j] = dis.readInt();
				}
				for (int j1 = 0; j1 < recordTexts.length; ++j1) {
					recordTexts[j1] = dis.readUTF();
				}
				return true;
			} catch (Exception e) {
				resetRecords(table);
			}
			return true;
		} else {
			resetRecords(table);
			return false;
		}
	}
	
	public static final boolean saveRecords() {
		if (loadedRecordTable < 0) {
			return false;
		}
		ByteArrayOutputStream baos;
		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(
					baos);
			// Layout is 50 big-endian ints followed by 20 length-prefixed modified UTF-8 strings.
			for (int j = 0; j < recordValues.length; ++j) {
				dos.writeInt(recordValues[j]);
			}
			for (int j1 = 0; j1 < recordTexts.length; ++j1) {
				dos.writeUTF(recordTexts[j1]);
			}
		} catch (Exception e) {
			return false;
		}
		return (writeRecord("420" + loadedRecordTable, 
				baos.toByteArray()));
	}
	
	public static final void resetCurrentRecords() {
		// resetRecords overwrites loadedRecordTable, so the current id is put back afterwards; only
		// table 0 is reset.
		int table = loadedRecordTable;
		for (int i = 0; i < 1; ++i) {
			resetRecords(i);
		}
		loadedRecordTable = table;
	}
	
	public static final void resetRecords(int table) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordTexts = new String[20];
		}
		loadedRecordTable = table;
		// Each row gets its position as rank, values from getHighScore, getHighScoreRank and
		// getHighScoreName, the current time, an empty difficulty, and scoreBy 0 so that addRecord
		// never matches it as a player's row and the rank pass never ties it.
		for (int i = 0; i < 10; ++i) {
			recordValues[i + 10] = i + 1;
			recordValues[i] = getHighScore(table, i);
			recordValues[i + 20] = getHighScoreRank(table, i);
			recordTexts[i] = getHighScoreName(table, i);
			recordValues[i + 40] = 0;
			recordValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			recordTexts[i + 10] = "";
		}
		saveRecords();
	}
	
	// Table as text: \u0014 starts a left-aligned entry, \u0015 the right-aligned score.
	public static final String getRecordsList(int table) {
		char entryMark = '\u0014';
		char scoreMark = '\u0015';
		if (loadedRecordTable != table) {
			loadRecords(table);
		}
		StringBuffer scoreListBuffer = new StringBuffer();
		for (int i = 0; i < 10; ++i) {
			scoreListBuffer = scoreListBuffer.append(entryMark);
			scoreListBuffer = scoreListBuffer.append(recordValues[i + 10]).append(' ');
			scoreListBuffer = scoreListBuffer.append(recordTexts[i])
				.append(scoreMark);
			scoreListBuffer = scoreListBuffer.append(recordValues[i]);
		}
		return scoreListBuffer.toString();
	}
	
	// Breaks the text into lines no wider than w; control chars set the alignment.
	public static final void setText(int fontIdx, String text,
					int w, int h, boolean remember) {
		int iMaxLen, n;
		boolean endLine;
		int lastSpace, anchor, lineStart;
		
		// With remember set, the arguments are kept in dialogFont, dialogText, dialogWidth and
		// dialogHeight.
		if (remember) {
			dialogFont = fontIdx;
			dialogText = text;
			dialogWidth = w;
			dialogHeight = h;
		}
		lineStart = -1;
		lastSpace = -1;
		// anchor holds the current anchor, starting centred (TOP | HCENTER); lineStart is the index of the
		// last consumed character and lastSpace the last space seen on the line.
		anchor = Graphics.TOP | Graphics.HCENTER;
		for (n = 0; n < 100; n++) {
			lines[n] = null;
			lineValues[n] = null;
		}
		
		System.gc();
		
		lineWidth = w;
		
		// A height of 50 with a 14-pixel font gives 3 lines per page.
		linesPerPage = h / getFontHeight(fontIdx);
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		lineCount = 0;
		maxLineWidth = 0;
		String label = null;
		int labelEnd = -1;
		boolean lineHasText = false;
		for (n = 0; n < 100; n++) {
			lineParagraphs[n] = -1;
		}
		int paragraphs = 0;
		int paragraphSize = 0;
		int paragraphStart = -1;
		int loadingBoxTime = (int) System.currentTimeMillis();
		textReady = false;
		for (n = 0; n < text.length(); ++n) {
			// During a long layout beginLoading runs at most once every 250 ms, unless gameInProgress is
			// set.
			if (!gameInProgress) {
				if ((int) (System.currentTimeMillis() - loadingBoxTime) > 250) {
					beginLoading();
					loadingBoxTime = (int) System
						.currentTimeMillis();
				}
			}
			endLine = true;
			int overlap = 0;
			int iLineEnd = n;
			int newAnchor = -1;
			int ch = text.charAt(n);
			switch (ch) {
				// A newline ends the line here. It also tags lines of the paragraph begun at the
				// last paragraph mark with the paragraph counter.
				case '\n' :
					if ((paragraphStart != -1) && (paragraphSize != 0)) {
						for (iMaxLen = paragraphSize - 1; iMaxLen > 0; --iMaxLen) {
							lineParagraphs[paragraphStart + (iMaxLen - 1)] = paragraphs;
						}
					}
					paragraphSize = 0;
					paragraphStart = -1;
					break;
				case '\u0014' :
					newAnchor = Graphics.TOP | Graphics.LEFT;
					break;
				case '\u0015' :
					if ((anchor == 20) && (labelEnd < 0)) {
						// label of a two-column line
						label = text.substring(lineStart + 1,
							n);
						labelEnd = n;
						endLine = false;
						ch = ' ';
					} else {
						newAnchor = Graphics.TOP | Graphics.RIGHT;
					}
					break;
				case '\u0016' :
					newAnchor = Graphics.TOP | Graphics.HCENTER;
					break;
				default :
					lineHasText = true;
					endLine = false;
					break;
			}
			// An alignment character before any content on the line sets the anchor and is skipped
			// by advancing the line start.
			if (!lineHasText && (newAnchor != -1)) {
				// alignment char at the start of a line
				anchor = newAnchor;
				newAnchor = -1;
				endLine = false;
				++lineStart;
			} else if ((!endLine)
				&& (getTextWidth(fontIdx, text
					.substring(lineStart + 1, n + 1)) 
					>= lineWidth)) {
				// The text from the line start through this character reaches lineWidth. A pending
				// label is emitted alone and its value moves to the next line, right-aligned;
				// otherwise the line ends at the last space; failing that, it is cut so its last
				// two characters begin the next line.
				endLine = true;
				if (labelEnd >= 0) {
					iLineEnd = labelEnd;
					labelEnd = -1;
					newAnchor = Graphics.TOP | Graphics.RIGHT;
				} else if (lastSpace != -1) {
					iLineEnd = lastSpace;
				} else {
					overlap = 1;
					iLineEnd = n - 1;
				}
			}
			if (ch == 32) {
				lastSpace = n;
			}
			// The final character flushes the rest of the text as the last line.
			if (!endLine && (n == text.length() - 1)) {
				iLineEnd = text.length();
				endLine = true;
			}
			if (!endLine) continue;
			if (labelEnd >= 0) {
				lines[lineCount] = label;
				lineValues[lineCount] = text.substring(labelEnd + 1,
					iLineEnd);
				lineAnchors[lineCount] = -65535;
				labelEnd = -1;
			} else {
				lines[lineCount] = text.substring(
							lineStart + 1, iLineEnd);
				lineAnchors[lineCount] = anchor;
			}
			// Scanning resumes after the line end; after a hard cut the start is pulled back one
			// so that no character is lost.
			lineStart = iLineEnd;
			n = iLineEnd;
			if (overlap != 0) --lineStart;
			// Character 24 is removed, the counter rises and this index becomes paragraphStart;
			// the marked line keeps its own slot.
			if ((lastSpace = lines[lineCount].indexOf(24)) != -1) {
				// paragraph mark
				++paragraphs;
				lines[lineCount] = lines[lineCount].substring(0,
							lastSpace)
						+ lines[lineCount].substring(lastSpace + 1);
				paragraphStart = lineCount;
			}
			++paragraphSize;
			++lineCount;
			lastSpace = -1;
			lineHasText = false;
			// The right anchor set by a split label applies to the line that follows.
			if (newAnchor != -1) {
				anchor = newAnchor;
			}
			if ((iMaxLen = getTextWidth(fontIdx,
						lines[lineCount - 1])) > maxLineWidth) {
				maxLineWidth = iMaxLen;
			}
		}
		
		pageCount = 0;
		// Pages round up: 23 lines at 8 per page give 3 pages and a maxScroll of 15.
		while (pageCount * linesPerPage < lineCount) {
			++pageCount;
		}
		
		maxScroll = lineCount - linesPerPage;
		
		textReady = true;
		
		System.gc();
	}
	
	/**
	 * Draws one page of wrapped lines from startLine, moving x to the middle or the right of
	 * lineWidth when the anchor has the HCENTER (1) or RIGHT (8) bit; indices outside the tables
	 * are skipped.
	 */
	public static final void drawTextLines(int fontIdx, int x,
					int y, int startLine) {
		if (!textReady) {
			return;
		}
		boolean twoColumn;
		for (int i = startLine; (i < startLine + linesPerPage)
					&& (i < lineCount); ++i) {
			if ((i < 0) || (i >= 100)) continue;
			int align = lineAnchors[i];
			int xi = x;
			twoColumn = false;
			if (align == -65535) {
				// two-column line: label left, value right
				twoColumn = true;
				align = Graphics.TOP | Graphics.LEFT;
			}
			if ((align & Graphics.HCENTER) != 0) {
				xi = x + (lineWidth >> 1);
			}
			if ((align & Graphics.RIGHT) != 0) {
				xi = x + lineWidth;
			}
			drawText(fontIdx, lines[i], xi, y, align);
			
			// The value is right-aligned at x + lineWidth, opposite the left-aligned label.
			if (twoColumn) {
				drawText(fontIdx, lineValues[i], xi + lineWidth,
					y, Graphics.TOP | Graphics.RIGHT);
			}
			y += getFontHeight(fontIdx);
		}
	}
	
	/**
	 * Wraps text inside padding of padX on each side horizontally and padY vertically,
	 * then fits the frame boxX to boxHeight around the result; textX and textY give where the text
	 * starts.
	 */
	public static final void layoutTextBox(int fontIdx, String text,
					int x, int y, int width, int height,
					int padX, int padY, int alignMode,
					boolean remember) {
		
		setText(fontIdx, text, width - (padX << 1), 
			height - (padY << 1), remember);
		
		boxX = x + padX;
		boxY = y + padY;
		boxWidth = width - (padX << 1);
		boxHeight = height - (padY << 1);
		textX = boxX;
		textY = boxY;
		
		int iHeight;
		if ((iHeight = lineCount * getFontHeight(fontIdx)) < boxHeight) {
			// centre short text vertically
			textY = textY + (boxHeight >> 1) - (iHeight >> 1);
		}
		// Bits 4 and 8 change the box height, and only for single-page text; bits 1 and 2 change
		// its width using the widest line.
		if (alignMode != 0) {
			if (pageCount == 1) {
				int fullHeight = (height - (padY << 1))
					- iHeight;
				// With both bits the box shrinks to the text height, centred in the free space;
				// with 4 alone it moves to the bottom; with 8 alone it stays at the top.
				if (((alignMode & 4) != 0)
					&& ((alignMode & 8) != 0)) {
					boxY += fullHeight >> 1;
					boxHeight -= fullHeight;
				} else if ((alignMode & 4) != 0) {
					textY = boxY + boxHeight - iHeight;
					boxY = textY;
					boxHeight = iHeight;
				} else if ((alignMode & 8) != 0) {
					textY = boxY;
					boxHeight = iHeight;
				}
			}
			int fullWidth = (width - (padX << 1))
				- maxLineWidth;
			// For width 120, padding 6 and a widest line of 80: inner width 108, slack 28. Bits 1
			// and 2 move boxX in by 14 and set the width to 80, which becomes 92 once the padding
			// is added back.
			if (((alignMode & 1) != 0)
				&& ((alignMode & 2) != 0)) {
				boxX += fullWidth >> 1;
				boxWidth -= fullWidth;
			} else if ((alignMode & 1) != 0) {
				boxX += fullWidth >> 1;
				boxWidth -= fullWidth >> 1;
			} else if ((alignMode & 2) != 0) {
				boxWidth -= fullWidth >> 1;
			}
		}
		
		// Padding is added back so the box fields describe the outer frame.
		boxX -= padX;
		boxY -= padY;
		boxWidth += (padX << 1);
		boxHeight += (padY << 1);
		
		boxFont = fontIdx;
		scrollLine = 0;
	}
	
	// 2 scrolls down, 4 scrolls up; false at either end.
	public static final boolean moveScroll(int direction) {
		// Past the end scrollLine is put back to the limit; a direction other than 2 or 4 changes
		// nothing and returns true.
		if (direction == 2) {
			if (++scrollLine > maxScroll) {
				scrollLine = maxScroll;
				return (false);
			}
		} else if (direction == 4) {
			if (--scrollLine < 0) {
				scrollLine = 0;
				return (false);
			}
		}
		return (true);
	}
	
	public static final int absValue(int value) {
		if (value < 0) {
			return -value;
		}
		return value;
	}
	
	public static final int newRandom() {
		// The generator is created on the first call and reused afterwards.
		if (random == null) {
			random = new Random();
		}
		return absValue(random.nextInt());
	}

	/*
	 * Runs the collision physics of a pinball table and keeps every piece of table, object and ball
	 * state in static fields and flat arrays. Table edges are sorted into a coarse grid once. After
	 * that, each ball step is a motion segment: it is checked against the edges in the grid cells it
	 * covers and against the bounds of offset objects, and the hits are kept sorted by distance. The
	 * nearest hit that matters reflects the ball, adds any kick, and moves the ball up to the edge.
	 * initTable loads and allocates everything; resetTable and newGame then put the table and the game
	 * back to their start.
	 */

	/**
	 * A MIDP GameCanvas. All the state shown is static, so every method reads and writes the same
	 * single table.
	 */


	// Sorts every edge into the grid cells that it crosses.
	public static final void buildCollisionGrid()

	{
		// Each cell is 8192 units square, so the 9 x 17 grid covers 73728 by 139264 units.
		gridColumns = 9;
		gridRows = 17;
		gridCells = new short[gridRows * gridColumns][];
		Vector[] vectors = new Vector[gridRows * gridColumns];

		for(int obj = 0; obj < objectCount; obj++)
		{
			for(int edge = 0; edge < edgeOffsets[objectCount + obj]; edge++)
			{
				// Edge endpoints in world units, with the object's current offset included.
				int x1 = (pointCoords[edgeData[edgeOffsets[obj] + edge * 5] << 1] << 4) + objectPositions[obj * 2];
				int y1 = (pointCoords[(edgeData[edgeOffsets[obj] + edge * 5] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
				int x2 = (pointCoords[edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1] << 4) + objectPositions[obj * 2];
				int y2 = (pointCoords[(edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
				// Endpoints outside the grid are clamped into the border cells. For example, x1 =
				// 20000 gives column 2, and a negative x gives column 0.
				int colA = min(gridColumns - 1, max(0, x1 / 8192));
				int colB = min(gridColumns - 1, max(0, x2 / 8192));
				int rowA = min(gridRows - 1, max(0, y1 / 8192));
				int rowB = min(gridRows - 1, max(0, y2 / 8192));

				if (colB < colA) { int tmp = colA; colA = colB; colB = tmp; }

				if (rowB < rowA) { int tmp = rowA; rowA = rowB; rowB = tmp; }

				// The cells in the endpoints' bounding box are only candidates. segmentHitsRect
				// keeps the ones the segment really crosses.
				for(int row = rowA; row <= rowB; row++)
				{
					for(int col = colA; col <= colB; col++)
					{
						if (segmentHitsRect(
							(pointCoords[edgeData[edgeOffsets[obj] + edge * 5] << 1] << 4) + objectPositions[obj * 2],
							(pointCoords[(edgeData[edgeOffsets[obj] + edge * 5] << 1) + 1] << 4) + objectPositions[obj * 2 + 1],
							(pointCoords[edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1] << 4) + objectPositions[obj * 2],
							(pointCoords[(edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectPositions[obj * 2 + 1],
							col * 8192, row * 8192, (col + 1) * 8192, (row + 1) * 8192))
						{
							if (vectors[row * gridColumns + col] == null)
							{
								vectors[row * gridColumns + col] = new Vector(2, 2);
							}

							// The packing keeps only the low 8 bits of edge, so an object has room
							// for 256 edges. For example, object 3 edge 5 is stored as 773.
							vectors[row * gridColumns + col].addElement(new Short((short)(obj << 8 | edge)));
						}
					}
				}
			}
		}

		// Walking rows and then columns with a running counter visits the cells in the same
		// row-major order as row * gridColumns + col.
		int cell = 0;

		for(int row = 0; row < gridRows; row++)
		{
			for(int col = 0; col < gridColumns; col++)
			{
				if (vectors[cell] != null)
				{
					gridCells[cell] = new short[vectors[cell].size()];

					for(int k = 0; k < gridCells[cell].length; k++)
					{
						gridCells[cell][k] = (Short)vectors[cell].elementAt(k);
					}
				}
				else
				{
					gridCells[cell] = null;
				}
				cell++;
			}
		}
	}

	public static final void nudge(int direction)
	{
		// The multiply by 256 and the shift by 8 cancel, so push is 768 plus
		// newRandom() shifted right by 22.
		int push = (768 + (newRandom() >> 22)) * 256 >> 8;

		// Push the balls whose type is negative in the nudge direction.
		for(int ball = 0; ball < activeEntityCount; ball++)
		{
			if (ballTimers[ball] < 0)
			{
				// Directions 0 and 1 change vx down and up; 2 and 3 change vy up and down.
				if (direction == 0)
				{
					entities[ball * 6 + 2] -= push;
				}
				else if (direction == 1)
				{
					entities[ball * 6 + 2] += push;
				}
				else if (direction == 2)
				{
					entities[ball * 6 + 3] += push;
				}
				else if (direction == 3)
				{
					entities[ball * 6 + 3] -= push;
				}
			}
		}

		nudgeDirection = direction;
		nudgeTimer = 16;

		// Each nudge adds 40, and -1 means no build-up. From rest, the first nudge gives 40, the
		// second gives 80 and shows the warning in strings[132], and the third gives 120 and tilts
		// the table.
		if (tiltLevel < 0)
		{
			tiltLevel = 40;
		}
		else
		{
			tiltLevel += 40;
		}

		// While tilted, the level is capped at 80 and no message is shown.
		if (tilted)
		{
			if (tiltLevel > 80)
			{
				tiltLevel = 80;
			}
			return;
		}

		if (tiltLevel > 80)
		{
			stopSound();
			showMessage(strings[131], 0);
			// After a tilt the level returns to -1, so the next nudge starts from 40.
			tiltLevel = -1;
			tilted = true;
			return;
		}

		if (tiltLevel > 60)
		{
			showMessage(strings[132], 0);
		}
	}

	public static final boolean segmentHitsRect(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom)

	{
		// The rectangle is half-open, [left,right) by [top,bottom). If both endpoints lie beyond
		// the same side, the segment cannot touch it.
		if ((x1 < left && x2 < left) || (x1 >= right && x2 >= right) || (y1 < top && y2 < top) || (y1 >= bottom && y2 >= bottom))
		{
			return false;
		}

		// If either endpoint lies inside, the segment hits. Otherwise it can only hit by crossing
		// one of the four sides, which the checks below test.
		if ((x1 >= left && x1 < right && y1 >= top && y1 < bottom) || (x2 >= left && x2 < right && y2 >= top && y2 < bottom))
		{
			return true;
		}
		int hx;

		if ((hx = crossXAtY(top, x1, y1, x2, y2)) != -16000000 && hx >= left && hx < right)
		{
			return true;
		}
		int hx2;

		if ((hx2 = crossXAtY(bottom, x1, y1, x2, y2)) != -16000000 && hx2 >= left && hx2 < right)
		{
			return true;
		}
		int hy2;

		if ((hy2 = crossYAtX(left, x1, y1, x2, y2)) != -16000000 && hy2 >= top && hy2 < bottom)
		{
			return true;
		}

		if ((hy2 = crossYAtX(right, x1, y1, x2, y2)) != -16000000 && hy2 >= top && hy2 <= bottom)
		{
			return true;
		}

		return false;
	}

	// Returns the x where the segment crosses the line at y, or -16000000 if it does not.
	public static final int crossXAtY(int y, int x1, int y1, int x2, int y2)

	{
		// A crossing needs one endpoint below y and the other at or above it. That also makes y2 -
		// y1 nonzero before the division.
		if ((y1 < y && y2 < y) || (y1 >= y && y2 >= y))
		{
			return -16000000;
		}
		// The division truncates. For example, y = 10 on (0,0)-(20,20) gives 0 + 10 * 20 / 20 =
		// 10.
		return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
	}

	// Returns the y where the segment crosses the line at x, or -16000000 if it does not.
	public static final int crossYAtX(int x, int x1, int y1, int x2, int y2)
	{
		// This is the same half-open rule as crossXAtY, so x2 - x1 cannot be zero here.
		if ((x1 < x && x2 < x) || (x1 >= x && x2 >= x))
		{
			return -16000000;
		}
		return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
	}

	public static final void findCollision(int ball, int x1, int y1, int x2, int y2)

	{
		hitCount = 0;
		// Candidate cells come from the bounding box of the motion segment, clamped the same way
		// as in buildCollisionGrid.
		int colA = min(gridColumns - 1, max(0, x1 / 8192));
		int colB = min(gridColumns - 1, max(0, x2 / 8192));
		int rowA = min(gridRows - 1, max(0, y1 / 8192));
		int rowB = min(gridRows - 1, max(0, y2 / 8192));

		if (colB < colA) { int tmp = colA; colA = colB; colB = tmp; }

		if (rowB < rowA) { int tmp = rowA; rowA = rowB; rowB = tmp; }

		for(int row = rowA; row <= rowB; row++)
		{
			for(int col = colA; col <= colB; col++)
			{
				int cell = row * gridColumns + col;

				if (gridCells[cell] != null)
				{
					for(int i = 0; i < gridCells[cell].length; i++)
					{
						int obj = gridCells[cell][i] >> 8;
						int edge = gridCells[cell][i] & 0xff;

						// Only objects with zero offset are looked up through the grid, and only
						// their edges with bit 0 set in the flags, the fifth short. An edge listed
						// in several covered cells is added once for each such cell, and the
						// copies end up next to each other in the sorted list.
						if (objectPositions[obj * 2] == 0 && objectPositions[obj * 2 + 1] == 0 && objectEnabled[obj]
							&& (edgeData[edgeOffsets[obj] + edge * 5 + 4] & 1) == 1)
						{
							addEdgeHit(x1, y1, x2, y2, obj, edge);
						}
					}
				}
			}
		}

		// Objects with an offset are tested by their bounds instead of the grid.
		for(int obj = 0; obj < objectCount; obj++)
		{
			int bound = obj * 4;
			int offset = obj * 2;

			// The motion segment's bounding box must overlap the object's bounds after the offset
			// is added.
			if ((objectPositions[offset] != 0 || objectPositions[offset + 1] != 0) && objectEnabled[obj]
				&& (x1 >= boundingBoxes[bound] + objectPositions[offset] || x2 >= boundingBoxes[bound] + objectPositions[offset])
				&& (x1 <= boundingBoxes[bound + 2] + objectPositions[offset] || x2 <= boundingBoxes[bound + 2] + objectPositions[offset])
				&& (y1 >= boundingBoxes[bound + 1] + objectPositions[offset + 1] || y2 >= boundingBoxes[bound + 1] + objectPositions[offset + 1])
				&& (y1 <= boundingBoxes[bound + 3] + objectPositions[offset + 1] || y2 <= boundingBoxes[bound + 3] + objectPositions[offset + 1]))
			{
				for(int edge = 0; edge < edgeOffsets[objectCount + obj]; edge++)
				{
					if ((edgeData[edgeOffsets[obj] + edge * 5 + 4] & 1) == 1)
					{
						addEdgeHit(x1, y1, x2, y2, obj, edge);
					}
				}
			}
		}

		// Hits are visited nearest first, and only those on the ball's layer count. The first
		// counted hit either vetoes the move through handleEvent, with the flags' high byte passed
		// in, or blocks it if its flag bits 0xc0 are set. Any other counted hit is passed over.
		for(int i = 0; i < hitCount; i++)
		{
			if (objectTypes[hits[i * 3 + 1]] == entities[ball * 6 + 4])
			{
				if (!handleEvent(ball, hits[i * 3 + 1], edgeData[edgeOffsets[hits[i * 3 + 1]] + hits[i * 3 + 2] * 5 + 4] >> 8))
				{
					collisionResult = -2;
					return;
				}

				if ((edgeData[edgeOffsets[hits[i * 3 + 1]] + hits[i * 3 + 2] * 5 + 4] & 0xc0) != 0)
				{
					collisionResult = hits[i * 3];
					hitObject = hits[i * 3 + 1];
					hitEdge = hits[i * 3 + 2];
					return;
				}
			}
		}
		collisionResult = -1;
	}

	// Adds the edge to the hit list, kept sorted by distance from the segment start.
	public static final void addEdgeHit(int x1, int y1, int x2, int y2, int obj, int edge)

	{
		int ex1 = (pointCoords[edgeData[edgeOffsets[obj] + edge * 5] << 1] << 4) + objectPositions[obj * 2];
		int ey1 = (pointCoords[(edgeData[edgeOffsets[obj] + edge * 5] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];
		int ex2 = (pointCoords[edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1] << 4) + objectPositions[obj * 2];
		int ey2 = (pointCoords[(edgeData[edgeOffsets[obj] + edge * 5 + 1] << 1) + 1] << 4) + objectPositions[obj * 2 + 1];

		if (segmentsIntersect(x1, y1, x2, y2, ex1, ey1, ex2, ey2) && intersectLines(intersection, x1, y1, x2, y2, ex1, ey1, ex2, ey2))
		{
			// This is the squared distance from the segment start to the intersection point,
			// shifted right by 8.
			int distance = (intersection[0] - x1) * (intersection[0] - x1) + (intersection[1] - y1) * (intersection[1] - y1) >> 8;
			int inserted = 0;

			for(int i = 0; i < hitCount; i++)
			{
				// Strict > places a new hit after earlier hits at the same distance. For example,
				// with distances 5 and 20 stored, 12 shifts 20 to slot 2 and lands in slot 1.
				if (hits[i * 3] > distance)
				{
					for(int j = hitCount; j > i; j--)
					{
						hits[j * 3] = hits[(j - 1) * 3];
						hits[j * 3 + 1] = hits[(j - 1) * 3 + 1];
						hits[j * 3 + 2] = hits[(j - 1) * 3 + 2];
					}
					hits[i * 3] = distance;
					hits[i * 3 + 1] = obj;
					hits[i * 3 + 2] = edge;
					inserted = 1;
					break;
				}
			}

			if (inserted == 0)
			{
				hits[hitCount * 3] = distance;
				hits[hitCount * 3 + 1] = obj;
				hits[hitCount * 3 + 2] = edge;
			}
			hitCount++;
			return;
		}
	}

	// Moves the ball one step, bouncing it off the edges it meets.
	public static final boolean moveBall(int ball, int dt)

	{
		int length;
		int travelled;

		// remaining is the part of the step still to travel, in 256ths. Each pass takes off at
		// least 1, so the loop always ends within 256 passes.
		for(int remaining = 256; remaining > 0; remaining -= (travelled << 8) / length + 1)
		{
			// For example, dt = 16, vx = 1024 and remaining = 256 give dx = 256, and the same dt
			// gives a gravity gain of 70 on vy. groundContact above zero turns gravity off.
			int dx = dt * entities[ball * 6 + 2] * remaining >> 14;
			int dy = dt * entities[ball * 6 + 3] * remaining >> 14;
			int gravity = dt * (groundContact > 0 ? 0 : 280) * remaining >> 14;

			if ((length = sqrt(dx * dx + dy * dy >> 8)) == 0)
			{
				entities[ball * 6 + 3] += gravity;
				return true;
			}

			findCollision(ball, entities[ball * 6], entities[ball * 6 + 1], entities[ball * 6] + dx, entities[ball * 6 + 1] + dy);

			// -1 moves the ball the full rest of the step. -2 leaves the ball where it is and
			// returns false.
			if (collisionResult < 0)
			{
				if (collisionResult == -1)
				{
					entities[ball * 6] += dx;
					entities[ball * 6 + 1] += dy;
					entities[ball * 6 + 3] += gravity;
					return true;
				}
				return false;
			}

			short nx = edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 2];
			short ny = edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 3];
			int dot;

			// A positive dot means the ball is already leaving the edge, so only gravity is
			// applied and the position stays.
			if ((dot = nx * entities[ball * 6 + 2] + ny * entities[ball * 6 + 3] >> 6) > 0)
			{
				entities[ball * 6 + 3] += gravity;
				return true;
			}

			// Four shifts take out 28 bits, so with a normal of length 16384 this is the velocity
			// along the normal. Taking away 320/256 of it turns an approach speed of -1000 into
			// 250 away from the edge.
			int bounceX = (dot >> 6) * (nx >> 6) >> 10;
			int bounceY = (dot >> 6) * (ny >> 6) >> 10;
			entities[ball * 6 + 2] -= 320 * bounceX >> 8;
			entities[ball * 6 + 3] -= 320 * bounceY >> 8;

			// Kicking edges add speed along their normal.
			if (!tilted && (edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 4] & 0x80) != 0)
			{
				// The kick grows with flag bits 1 to 6. For example, flags 0x90 give 150 * 16 >> 2
				// = 600, plus a random part. No kick is given while tilted.
				int kick = (150 * (edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 4] & 0x7e) >> 2) + (newRandom() >> 23);
				entities[ball * 6 + 2] += kick * nx >> 14;
				entities[ball * 6 + 3] += kick * ny >> 14;
			}

			int stepX = (dx << 8) / length;
			int stepY = (dy << 8) / length;
			int posX = entities[ball * 6];
			int posY = entities[ball * 6 + 1];
			int ex1 = (pointCoords[edgeData[edgeOffsets[hitObject] + hitEdge * 5] << 1] << 4) + objectPositions[hitObject * 2];
			int ey1 = (pointCoords[(edgeData[edgeOffsets[hitObject] + hitEdge * 5] << 1) + 1] << 4) + objectPositions[hitObject * 2 + 1];
			int ex2 = (pointCoords[edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 1] << 1] << 4) + objectPositions[hitObject * 2];
			int ey2 = (pointCoords[(edgeData[edgeOffsets[hitObject] + hitEdge * 5 + 1] << 1) + 1] << 4) + objectPositions[hitObject * 2 + 1];
			travelled = 0;

			// Walk up to the edge and stop two steps short of it.
			if (nx * stepX + ny * stepY <= 0)
			{
				do
				{
					posX += stepX;
					posY += stepY;
					travelled += 256;
				}
				while(side(ex1, ey1, ex2, ey2, posX, posY) >= 0);

				posX -= stepX << 1;
				posY -= stepY << 1;
			}

			entities[ball * 6] = posX;
			entities[ball * 6 + 1] = posY;
		}
		return true;
	}

	public static final boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)

	{
		int dxA = x2 - x1;
		int dxB = x4 - x3;

		// The x extents are tested for each sign of dxA and dxB so that the endpoints need no
		// sorting.
		if (dxA >= 0)
		{
			if (dxB >= 0)
			{
				if (x4 < x1 || x3 > x2)
				{
					return false;
				}
			}
			else if (x3 < x1 || x4 > x2)
			{
				return false;
			}
		}
		else if (dxB >= 0)
		{
			if (x4 < x2 || x3 > x1)
			{
				return false;
			}
		}
		else if (x3 < x2 || x4 > x1)
		{
			return false;
		}

		int dyA = y2 - y1;
		int dyB = y4 - y3;

		if (dyA >= 0)
		{
			if (dyB >= 0)
			{
				if (y4 < y1 || y3 > y2)
				{
					return false;
				}
			}
			else if (y3 < y1 || y4 > y2)
			{
				return false;
			}
		}
		else if (dyB >= 0)
		{
			if (y4 < y2 || y3 > y1)
			{
				return false;
			}
		}
		else if (y3 < y2 || y4 > y1)
		{
			return false;
		}

		boolean crosses = false;

		// The start must be strictly on the positive side of the edge and the end on or past it,
		// while the edge's endpoints straddle the motion. This makes edges one-sided: a segment
		// that crosses from the negative side never counts.
		if (side(x3, y3, x4, y4, x1, y1) > 0 && side(x3, y3, x4, y4, x2, y2) <= 0 && side(x1, y1, x2, y2, x4, y4) >= 0
			&& side(x1, y1, x2, y2, x3, y3) <= 0)
		{
			crosses = true;
		}
		return crosses;
	}

	// Sign tells on which side of the line through the first two points the third point lies.
	public static final int side(int x1, int y1, int x2, int y2, int px, int py)

	{
		// The sign is that of a cross product. For example, the line (0,0)-(10,0) with the point
		// (5,5) gives 5*5 - (-5)*5 = 50.
		return (px - x1) * (py - y2) - (px - x2) * (py - y1);
	}

	public static final void setBall(int entity, int x, int y, int vx, int vy, int type, boolean active)

	{
		// group defaults to -1 and flagged to false.
		setBall(entity, x, y, vx, vy, type, active, -1);
	}

	public static final void setBall(int entity, int x, int y, int vx, int vy, int type, boolean active, int group)

	{
		setBall(entity, x, y, vx, vy, type, active, group, false);
	}

	public static final void setBall(int entity, int x, int y, int vx, int vy, int type, boolean active, int group, boolean flagged)

	{
		entities[entity * 6] = x;
		entities[entity * 6 + 1] = y;
		entities[entity * 6 + 2] = vx;
		entities[entity * 6 + 3] = vy;
		ballTimers[entity] = type;
		ballSounds[entity] = group;
		// The flags are cleared first, so a call never keeps bits from the ball's earlier state.
		ballFlags[entity] = 0;

		if (active)
		{
			ballFlags[entity] |= 1;
		}

		if (flagged)
		{
			ballFlags[entity] |= 2;
		}
	}

	public static final boolean matchesKeyHistory(int[] keys)

	{
		// Comparison starts at keyHistoryPos and wraps after index 7. keys must hold at least
		// eight entries.
		int index = keyHistoryPos;

		for(int i = 0; i < 8; i++)
		{
			if (keyHistory[index] != keys[i])
			{
				return false;
			}

			if (++index >= 8)
			{
				index = 0;
			}
		}
		return true;
	}

	public static final void initTable()

	{
		mapWidth = 160;
		mapHeight = 312;
		scrollWidth = 160;
		scrollHeight = 312;
		gameRecordTable = 0;
		keyHistoryPos = 0;
		keyHistory = new int[8];
		headerStartTime = -1;
		focusLayer = -1;
		nudgeDirection = 0;
		// -1 marks no tilt build-up, which nudge treats as a fresh start.
		tiltLevel = -1;
		nudgeTimer = -1;
		tilted = false;
		loadTables();
		loadImageGroup(11);
		loadImageGroup(13);
		loadLevel(readShortArray(0, 1856, 10676, null));
		initSinTable();
		// The hits and eventQueue sizes allow 32 triples each.
		playerScores = new int[8];
		levelValues = new int[19];
		saveData = new byte[1604];
		ballTimers = new int[10];
		ballFlags = new byte[10];
		ballSounds = new int[10];
		hits = new int[94 + 2];
		entities = new int[10 * 6];
		intersection = new int[2];
		eventQueue = new int[94 + 2];

		for(int i = 2; i < resourceIds.length; i++)
		{
			loadImageGroup(resourceIds[i]);
		}

		// This array is created after the table data and objects are loaded, and its size is
		// objectCount at that point.
		objectEnabled = new boolean[objectCount];
		unitSides = new byte[5];
		eventStates = new byte[144];
		unitStates = new byte[5];
		initParticles();
		initMessages();
		buildUnitLinks();
	}

	public static final void resetTable()

	{
		// resetTable always enables the first 41 objects and zeroes 82 offsets, which is 41 x,y
		// pairs.
		for(int i = 0; i < 41; i++)
		{
			objectEnabled[i] = true;
		}

		for(int i = 0; i < 144; i++)
		{
			int value = 0;

			// Bit 0 of each static edge's flags is read, starting two shorts into objectTable.
			if ((objectTable[2 + i * 5 + 4] & 1) == 1)
			{
				value = 1;
			}
			eventStates[i] = (byte)value;
		}

		for(int i = 0; i < 5; i++)
		{
			refreshUnit(i);
		}

		for(int obj = 0; obj < objectCount; obj++)
		{
			for(int edge = 0; edge < edgeOffsets[objectCount + obj]; edge++)
			{
				// Setting bit 0 on every edge makes all of them solid again for findCollision.
				edgeData[edgeOffsets[obj] + edge * 5 + 4] |= 1;
			}
		}

		for(int i = 0; i < 82; i++)
		{
			objectPositions[i] = 0;
		}

		for(int i = 0; i < 288; i++)
		{
			offsets[i] = 0;
		}

		eventQueueCount = 0;
		// Ball 0 restarts with a negative type, so nudge will push it.
		ballTimers[0] = -1;
		activeEntityCount = 1;

		for(int i = 0; i < 5; i++)
		{
			refreshUnit(i);
		}
		tilted = false;
	}

	/**
	 * Sets score to the current player's stored score, as onKeyEvent does for a continued game;
	 * for a new series that value is 0.
	 */
	public static final void resetScore()
	{
		score = playerScores[currentPlayer];
	}

	public static final void newGame()

	{
		resetScore();
		angle = 69120;
		elapsedTime = 0;
		resetTimer();
		resetTable();
		cameraDirty = false;
		initDefaults();
		cameraOnTarget = false;
		levelEnded = false;
		// loadTurnState is given the opposite of continuing.
		loadTurnState(!continuing);
		initMessages();
		initSinTable();
		gameState = 1500;
		beginPlay();
		exitRequested = false;
	}

	public static final void releaseLoadBuffer()

	{
		// Dropping the reference lets the garbage collector free the buffer.
		sinTable = null;
	}

	public static final void requestStop()

	{
		// newGame clears this flag again when it starts a game.
		exitRequested = true;
	}
}
