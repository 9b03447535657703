/*
 * Static helpers for a MIDP game canvas. They load packed data from JAR resources through one
 * shared stream: index tables, RGB565 palettes, palette-indexed images and MIDI or tone sounds.
 * They also draw text, images, clipped areas and filled triangles on a shared Graphics, keep a
 * smoothed frame clock, and store options in the record store. loadGameData must run first,
 * because the image and sound loaders look up counts, ids, sizes and offsets in its igDataShorts
 * and igDataInts tables. Loaders call updateFrame between items so the timer and loading screen
 * keep moving. localGraphics must be set before any draw helper is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * All state is static, so helpers can be called without an instance; base holds the instance,
 * which is used only to locate resources.
 */
public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener
{
	public static String[] languageCodes = {"EN", "RU", "DE", "FR", "IT", "ES"};
	/**
	 * Localised strings; texts[58] is the label shown on the loading box.
	 */
	public static String[] texts = new String[142];
	public static int[] counters = new int[20];
	public static boolean[] eventFlags = new boolean[188];
	public static boolean[] slotFlags = new boolean[20];
	public static int currentIndex = 0;
	public static boolean redrawFlag;
	public static boolean drawLock = false;
	public static boolean visibleFlag;
	public static boolean commandActive = false;
	public static Command softCommand;
	public static ByteArrayOutputStream byteOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteIn;
	public static DataInputStream dataIn;
	public static boolean started;
	public static boolean inGame;
	public static boolean hbIgnoreCallbacks;
	public static boolean menuOpen;
	public static boolean shownFlag;
	public static GameLogic logic;
	public static boolean running = false;
	public static boolean exitRequested;
	public static boolean keyLocked;
	public static boolean textMode;
	public static boolean dialogShown;
	public static boolean updated;
	public static int state;
	public static String message;
	public static int[] rowValues = new int[5];
	public static int[] columnValues = new int[5];
	public static int[] stepValues = new int[8];
	public static int menuIndex;
	public static int menuTop;
	public static int menuCount;
	public static int menuScroll;
	public static int menuSelected;
	public static int menuTimer;
	public static String title;
	public static int textIndex;
	public static int textOffset;
	public static int textCount;
	public static int pageIndex;
	public static int pageCount;
	public static byte[] textBytes;
	public static String[] lines;
	public static int lineIndex;
	public static int posX;
	public static int posY;
	public static int areaWidth;
	public static int areaHeight;
	public static int scrollX;
	public static int scrollY;
	public static int itemIndex;
	public static int[] itemValues;
	public static String[] itemNames;
	public static int itemCount;
	public static int itemTop;
	public static int itemSelected;
	public static int itemStep;
	public static int[] listValues = new int[100];
	public static String[] listNames = new String[100];
	public static String[] listTexts = new String[100];
	public static int[] listIds = new int[100];
	public static boolean listReady;
	public static int listCount;
	public static int listPos;
	public static int score;
	public static int bestScore;
	public static int level;
	public static int lives;
	public static int bonus;
	public static int timeLeft;
	public static int targetX;
	public static int targetY;
	public static int speed;
	public static int angle;
	public static int distance;
	public static String statusText;
	public static Random random;
	public static boolean gameOver;
	public static boolean victory;
	public static boolean pausedByUser;
	public static int delay;
	public static int countdown;
	public static boolean showHelp;
	public static boolean showInfo;
	public static boolean showMap;
	public static boolean showHud;
	public static int frameIndex;
	public static int frameCount;
	public static int animTimer;
	public static int animStep;
	public static boolean animDone;
	public static int[] animX;
	public static int[] animY;
	public static int[] animZ;
	public static int objectCount;
	public static short[] objectData;
	public static String[] names = new String[20];
	public static String playerName;
	public static int[] coordsX;
	public static int[] coordsY;
	public static int cameraX;
	public static int cameraY;
	public static boolean cameraLocked;
	public static boolean cameraMoved;
	public static int cameraZ;
	public static int cameraAngle;
	public static int cameraDist;
	public static int viewX;
	public static int viewY;
	public static int viewW;
	public static int viewH;
	public static int mapWidth;
	public static int mapHeight;
	public static short[][] mapData;
	public static int tileCount;
	public static int tileSize;
	public static short[] tileIds;
	public static short[] tileFlags;
	public static int[] unitX;
	public static int unitCount;
	public static short[] unitTypes;
	public static boolean[] unitAlive;
	public static int[] unitY;
	public static int[] unitZ;
	public static int[] unitHealth;
	public static int unitSelected;
	public static int[] unitState;
	public static byte[] unitTeam;
	public static int[] unitTimer;
	public static byte[] unitDir;
	public static byte[] unitFrame;
	public static int[] unitTarget;
	public static byte[] unitAction;
	public static short[] unitAnim;
	public static byte[] unitLevel;
	public static short[] unitPower;
	public static int[] unitSpeed;
	public static byte[] unitKind;
	public static int turn;
	public static int turnTimer;
	public static int turnCount;
	public static boolean turnEnded;
	public static int phase;
	public static int[] phaseData;
	public static int effectCount;
	public static int effectTimer;
	public static int effectIndex;
	public static int[] effectX;
	public static int[] effectY;
	public static int effectType;
	public static int[] effectFrames;
	public static byte[] effectKinds;
	public static int[] effectLife;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static int cursorX;
	public static int[] cursorPath;
	public static int cursorY;
	public static int cursorMode;
	public static int cursorTimer;
	public static boolean cursorVisible;
	public static int hudX;
	public static int hudY;
	public static boolean hudVisible;
	public static boolean hudChanged;
	public static boolean inputBlocked;
	public static boolean inputReady;
	public static int inputKey;
	public static int inputTimer;
	public static int inputRepeat;
	public static int inputCount;
	public static byte[] inputBuffer;
	public static int[] inputKeys;
	public static boolean fireHeld;
	public static boolean fireReleased;
	public static int fireTimer;
	public static int[] fireCodes;
	public static int saveSlot;
	public static int saveCount;
	public static int saveVersion;
	public static int saveSize;
	public static boolean saveDirty;

	public static short paletteTable[][];

	public static boolean bDebug = false;
	/**
	 * Scratch buffer for one image's palette-index bytes, overwritten by every readImage call; an
	 * image with more bytes than its length throws inside readImage and is silently left unloaded.
	 */
	public static byte[] imageData = new byte[72603];
	/**
	 * Resource "p" holds an unsigned palette count, then for each palette an unsigned colour count
	 * followed by colourCount-1 shorts. Entry 0 stays zero because readImage treats index 0 as
	 * transparent. bDebug is set only after a complete read, so it works as a loaded flag: later
	 * calls return at once, and a failed read is retried on the next call.
	 */
	public static final void loadPalettes()
	{
		if (bDebug) return;
		try
		{
			openResource("p", 0);
			int paletteCount = igDataStream.readByte();
			// readByte is signed, so adding 256 maps -128..-1 onto 128..255; a byte 0xC8 reads as
			// -56 and becomes 200.
			if (paletteCount < 0) paletteCount += 256;
			paletteTable = new short[paletteCount][];

			for (int i = 0; i < paletteCount; i++)
			{
				int colorCount = igDataStream.readByte();
				if (colorCount < 0) colorCount += 256;
				paletteTable[i] = new short[colorCount];

				// Starts at 1 because the stream stores no entry for the transparent index 0.
				for (int j = 1; j < colorCount; j++)
				{
					paletteTable[i][j] = igDataStream.readShort();
				}
			}
			bDebug = true;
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
	 * The block index selects the image count and first image id from igDataShorts. The images are
	 * decoded from resource "g" plus the index (block 3 reads "/g3") into consecutive slots
	 * starting at that id. updateFrame(2, id) runs before each image so a long load still advances
	 * the timer and loading screen.
	 */
	public static final void loadImageGroup(int imageBlockIndex)
	{
		short imageCount = igDataShorts[46 + imageBlockIndex];
		int imageId = igDataShorts[61 + imageBlockIndex];
		loadPalettes();
		// Only the first slot is tested, so a group counts as loaded once its first image exists.
		if (images[imageId] != null) return;
		try
		{
			openResource(new StringBuffer().append("g").append(imageBlockIndex).toString(), 0);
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
	public static int igDataInts[];



	/**
	 * Record layout: unsigned short width, unsigned short height, unsigned byte palette index,
	 * then one palette index per pixel. The size taken from igDataInts includes those 5 header
	 * bytes, hence the subtraction.
	 */
	public static final void readImage(int imageIndex) 
	{
		try
		{
			int imageByteSize = igDataInts[30 + imageIndex];
			int imageWidth = igDataStream.readUnsignedShort();
			int imageHeight = igDataStream.readUnsignedShort();
			int paletteIndex = igDataStream.readUnsignedByte();
			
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
		
		localGraphics.drawImage(images[imageIndex], anchorX, anchorY, 0);
	}

	/**
	 * igSounds marks which sound groups are loaded; zBuffer holds raw MIDI or tone-sequence bytes
	 * per sound id.
	 */
	public static boolean igSounds[];
	public static byte[] zBuffer[];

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
	public static boolean bCloseIsPaused = false;

	/**
	 * Only one group flag exists, so loadSounds accepts only sound index 0; zBuffer has 12 slots
	 * addressed by ids taken from igDataShorts.
	 */
	public static final void initSoundState()
	{
		player = null;
		playedSndId = -1;
		igSounds = new boolean[1];
		zBuffer = new byte[12][];
		for (int i = 0; i < 1; i++)
		{
			igSounds[i] = false;
		}
		bCloseIsPaused = true;
	}

	/**
	 * The sound index gives the first sample and sample count from igDataShorts, and the stream is
	 * opened on "s" at the first sample's byte offset from igDataInts. Samples of type 1 (MIDI) or
	 * 11 (tone) are read into their zBuffer slot; other types are skipped so the next sample
	 * starts at the right place. The group is marked loaded only when the whole loop completes.
	 */
	public static final void loadSounds(int soundIndex)
	{
		if (!bCloseIsPaused) initSoundState();
		if (igSounds[soundIndex]) return;
		short firstSample = igDataShorts[77 + soundIndex];
		short sampleCount = igDataShorts[76 + soundIndex];
		int soundByteOffset = igDataInts[152 + firstSample];
		try
		{
			openResource("s", soundByteOffset);
			for (int sampleIndex = firstSample; sampleIndex < firstSample + sampleCount; sampleIndex++)
			{
				updateFrame(3, sampleIndex);
				byte type = igDataBytes[sampleIndex];
				int sampleSize = igDataInts[186 + sampleIndex];
				if ((type == 1) || (type == 11))
				{
					short id = igDataShorts[78 + sampleIndex];
					if (zBuffer[id] == null) 
					{
						zBuffer[id] = new byte[sampleSize];
						readBytes(0, sampleSize, zBuffer[id]);
					}
				}
				else skipBytes(sampleSize);
			}
			igSounds[soundIndex] = true;
		} catch (Exception ie) { }
	}

	/**
	 * No-op listener attached to every MIDI player; it ignores all events.
	 */
	public static javax.microedition.media.PlayerListener wDummyListener = new javax.microedition.media.PlayerListener()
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
			player = javax.microedition.media.Manager.createPlayer(new java.io.ByteArrayInputStream(zBuffer[midiSoundId]), "audio/midi");
			player.prefetch();
			player.addPlayerListener(wDummyListener);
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
			tc.setSequence(zBuffer[toneSoundId]);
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
		    (dbgt2new >= sndLastPlayedFr + sndLastEstDuration))
		{
			stopSound();
			sndLastPlayedFr = dbgt2new;
			iSoundChanMask = chanMask;
			sndLastEstDuration = igDataInts[169 + soundId];
			byte type = igDataBytes[soundId];
			short id = igDataShorts[78 + soundId];
			if (type == 1)
			{
				playMidi(id, repeatCount);
			}
			else if (type == 11)
			{
				playTone(id, repeatCount);
			}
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
	public static javax.microedition.lcdui.Graphics localGraphics;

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
	public static Font lFontSmall     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,	Font.SIZE_SMALL);
	public static Font lFont          = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,	Font.SIZE_MEDIUM);
	public static Font lFontLarge     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,	Font.SIZE_LARGE);
	public static Font lTinyFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,	Font.SIZE_SMALL);

	/**
	 * Colour of the 1-pixel outline drawn by drawText.
	 */
	public static int curTxtColor;
	public static int iLastFontFlags = -1, iLastPreparedFrame = -1;
	public static javax.microedition.lcdui.Graphics g_cached = null;

	/**
	 * Flag 0x2000 upper-cases the text and 0x4000 lower-cases it; if both are set, lower case is
	 * applied last and wins. With flag 0x400, four copies offset by one pixel are drawn in
	 * curTxtColor. The main text is always drawn in the colour already set on localGraphics, which
	 * is restored before the final drawString.
	 */
	public static final void drawText(int flags, String text, int x, int y, int anchor)
	{
		if ((flags & 0x2000) != 0) text = text.toUpperCase();
		if ((flags & 0x4000) != 0) text = text.toLowerCase();


		setFont(localGraphics, flags & 0x7f);
		int curColor = localGraphics.getColor();
		localGraphics.setColor(curTxtColor);

		// outlined text
		if ((flags & 0x400) != 0)
		{
			localGraphics.drawString(text, x - 1, y, anchor);
			localGraphics.drawString(text, x, y - 1, anchor);
			localGraphics.drawString(text, x + 1, y, anchor);
			localGraphics.drawString(text, x, y + 1, anchor);
		}
		localGraphics.setColor(curColor);
		
		localGraphics.drawString(text, x, y, anchor);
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
		if ((g_cached != g) || (iLastPreparedFrame != tickCount) || (iLastFontFlags != flags))
		{
			g_cached = g;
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
		localGraphics.setClip(iClipX, iClipY, iClipW, iClipH);
	}

	public static Thread t;

	public static BattleCanvas base;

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
		localGraphics.fillRect(x1, y, x2 - x1, 1);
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
	 * tickCount counts frames; curFrTime is raw milliseconds since dbgtStartTime; dbgt2new is the
	 * smoothed clock that playSound and the blink phase read.
	 */
	public static int tickCount, curFrTime, lastFrTime;
	public static int[] cyclicTicks = new int[4];
	public static int iTmpBgLastFlipFrame;
	public static boolean bOpMode;
	public static int iTimeAverage = 0, iAverageAge = 0, iTimerManualTickValue = 0;

	public static int avrFrameDt = 0, dbgt2new = 0;
	public static boolean bPaused = false;
	public static int dbgtStartTime = 0;

	/**
	 * Must run before updateTimer, because curFrTime is measured from the dbgtStartTime captured
	 * here.
	 */
	public static final void resetTimer()
	{
		tickCount = 0;
		curFrTime = 0;
		lastFrTime = 0;
		iAverageAge = 0;
		dbgtStartTime = (int)System.currentTimeMillis();
		avrFrameDt = 0;
		iTimerManualTickValue = 0;
		dbgt2new = 0;
		bPaused = false;
		for (int i = 0; i < 4; i++) cyclicTicks[i] = 0;
		bOpMode = true;
		iTmpBgLastFlipFrame = 0;
	}

	/**
	 * cyclicTicks keeps the last four raw times. The step estimate is (latest - cyclicTicks[4 -
	 * age]) / age, and it advances dbgt2new, which is then pulled a quarter of the way toward real
	 * time. Example: dbgt2new 100 plus a step of 30 gives 130; curFrTime 150 adds (150-130)>>2 =
	 * 5, giving 135, so avrFrameDt is 35.
	 */
	public static final void updateTimer()
	{
		tickCount++;
		lastFrTime = dbgt2new;
		curFrTime = (int)System.currentTimeMillis() - dbgtStartTime;

		// resynchronise the base time when the clock jumps by more than a second
		int err = (curFrTime - lastFrTime);
		// A jump of over a second, such as after a pause, shifts the base so the smoothed clock
		// does not lurch forward or back.
		if ((err < -1000) || (err > 1000))
		{
			dbgtStartTime += err;
			curFrTime = (int)System.currentTimeMillis() - dbgtStartTime;
		}


		for (int i = 0; i < 3; i++)
		{
			cyclicTicks[i] = cyclicTicks[i + 1];
		}
		cyclicTicks[3] = curFrTime;
		if (iAverageAge < 4) iAverageAge++;
		iTimeAverage = (curFrTime - cyclicTicks[4 - iAverageAge]) / (iAverageAge);
		dbgt2new += iTimeAverage;

		// move the smoothed time a quarter of the way towards the real time
		dbgt2new += ((curFrTime - dbgt2new) >> 2);
		avrFrameDt = dbgt2new - lastFrTime;

		// iTimerManualTickValue counts game time only while in game and not paused.
		if ((inGame) && (!bPaused))
			iTimerManualTickValue += avrFrameDt;

		// Toggles bOpMode each time more than 300 ms of smoothed time has passed, giving a steady
		// on/off phase.
		if (dbgt2new - iTmpBgLastFlipFrame > 300)
		{
			bOpMode = !bOpMode;
			iTmpBgLastFlipFrame = dbgt2new;
		}
	}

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

	public static byte[] igDataBytes;
	public static short[] igDataShorts;

	/**
	 * Resource "i" has a fixed layout: 17 bytes, then 383 big-endian shorts, then 203 ints. On an
	 * IOException the tables not yet assigned keep their previous values.
	 */
	public static final void loadGameData()
	{
		try
		{
			openResource("i", 0);
			igDataBytes = new byte[17];
			readBytes(0, 17, igDataBytes);
			short imgDta[] = new short[383];
			// all shorts
			int i;
			for (i = 0; i < 383; i++) imgDta[i] = igDataStream.readShort();
			igDataShorts = imgDta;

			igDataInts = new int[203];
			for (i = 0; i < 203; i++)
			{
				igDataInts[i] = igDataStream.readInt();
			}
			closeResource();
		} catch (java.io.IOException ie)
		{
		}
	}

	public static boolean bDBCPrecisionBurst;
	public static boolean bLoadingDelim;
	public static int loadLoadingTextCnt;

	/**
	 * During loading (hbIgnoreCallbacks), a call after beginLoading draws a box once and clears
	 * bLoadingDelim; later calls draw drawLoadingScreen. Outside loading, the menu screens are
	 * drawn when not in game, and render otherwise.
	 */
	public static final void updateLoadingScreen()
	{
		if (hbIgnoreCallbacks)
		{
			if (bLoadingDelim)
			{
				String text = texts[58];
				// Cycles the dot count: calls 0, 1, 2, 3 append 1, 2, 3, 1 dots.
				for (int i = 0; i < 1 + (loadLoadingTextCnt % 3); i++)
				{
					text = new StringBuffer().append(text).append('.').toString();
				}
				loadLoadingTextCnt++;

				// Width is measured with three dots so the box does not resize as the dots change;
				// wr adds a quarter for margins, and 66 and 88 are the centre of the 132x176
				// screen.
				int w = getTextWidth(0, texts[58] + "...");
				int wr = w + (w >> 2);
				int fh = lFontSmall.getHeight();
				int sy = 88 - (fh >> 1) - fh;

				// A black rectangle offset one pixel left and two down forms a shadow under the
				// filled box and its white border.
				localGraphics.setColor(0x000000);
				localGraphics.fillRect(66 - (wr >> 1) - 1, sy + 2, wr, fh << 1);
				localGraphics.setColor(0x0D0230);
				localGraphics.fillRect(66 - (wr >> 1), sy, wr, fh << 1);
				localGraphics.setColor(0xffffff);
				localGraphics.drawRect(66 - (wr >> 1), sy, wr, fh << 1);
				localGraphics.setColor(0xffffff);
				drawText(
					0, text,
					66 - (getTextWidth(0, texts[58] + "...") >> 1), 88, Graphics.BOTTOM | Graphics.LEFT);
				bLoadingDelim = false;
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
	 * Does nothing unless bDBCPrecisionBurst is set; loaders pass a task code (2 image, 3 sound, 4
	 * resource open) and an index through to refreshMenu.
	 */
	public static final void updateFrame(int taskFrameGlue, int taskFrameDt)
	{ 
		if (!bDBCPrecisionBurst) return;
		updateTimer();
		refreshMenu(taskFrameGlue, taskFrameDt);
	}

	/**
	 * bLoadingDelim must be set before waitForPaint so the paint it waits for draws the loading
	 * box.
	 */
	public static final void beginLoading()
	{
		bLoadingDelim = true;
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
	public static java.io.DataInputStream igDataStream;
	public static final void closeResource()
	{
		if (igDataStream != null)
		{
			try
			{
				igDataStream.close();
			} catch (Exception ie)
			{
			}
			igDataStream = null;
		}
	}
	/**
	 * Opens "/" plus the name and skips to the offset, looping because skip may move fewer bytes
	 * than asked. updateFrame runs first so each open also ticks the loading screen. On any
	 * failure igDataStream is left null and later reads fail.
	 */
	public static final void openResource(String fname, long offset)
	{
		try
		{
			updateFrame(4, (int)offset);
			closeResource();
			java.io.DataInputStream dis;
			dis = new java.io.DataInputStream(
				base.getClass().getResourceAsStream(new StringBuffer().append("/").append(fname).toString()));
			while (offset > 0)
			{
				offset -= dis.skip(offset);
			}
			igDataStream = dis;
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
			int tmp = igDataStream.read(sink, offs, amt);
			offs += tmp;
			amt -= tmp;
		}
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	public static final void skipBytes(long amt) throws java.io.IOException
	{
		while (amt > 0) amt -= igDataStream.skip(amt);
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
			openResource(new StringBuffer("b").append(blockIndex).toString(), offset);
			readBytes(0, length, buffer);
			closeResource();
		} catch (IOException ie)
		{
		}
		return buffer;
	}
}
