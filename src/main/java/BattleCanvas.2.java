/*
 * Runs the game's main loop on its own thread, queues key events from the system callbacks and
 * replays them on that thread, and drives table-driven menus until a menu item hands control to
 * the game. The menus are item lists, scrolling text pages and a player-name editor. Menu and item
 * layouts are read from short tables in dataShorts, and text is loaded per language into strings.
 * Nearly all state is static and shared between the platform callbacks and the game thread. paint
 * draws only after requestRepaint has set repaintRequested. Setting gameThread to null ends the
 * loop at its next check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class BattleCanvas extends GameCanvas implements Runnable, CommandListener
{

	public static short[][]		shortTables;
	public static byte[]		resData										= new byte[72603];
	public static Image[]		images										= new Image[122];
	public static int			auxCounter									= 0;
	public static byte[][]		byteTables;
	public static PlayerListener	playerListener							= new PlayerListener()
																			{
																				public final void playerUpdate(Player p, String s,
																						Object obj)
																				{
																				}
																			};
	public static Player		player;
	public static boolean		audioFlag									= false;
	/**
	 * Standard MIDP font constants: proportional face, bold style, small size; the next two fonts
	 * use medium and large size.
	 */
	public static Font			fontSmall									= Font.getFont(64, 1, 8);
	public static Font			normalFont									= Font.getFont(64, 1, 0);
	public static Font			fontLarge									= Font.getFont(64, 1, 16);
	/**
	 * paint resets this to -1 on every call.
	 */
	public static int			currentFontIndex							= -1;
	public static int			clipWidth									= 132;
	public static int			clipHeight									= 176;
	public static int			currentTick;
	public static boolean		menuChanged;
	public static int			selectionTime;
	public static boolean		auxFlag;
	// option bytes: [0] sound, [1] vibration, [3] language
	public static byte[]		options;
	public static short[]		dataShorts;
	public static int[]			dataInts;
	public static boolean		initialized;
	public static boolean		hideArrows;
	public static DataInputStream	dataIn;
	public static String[]		langCodes									= {"EN", "RU", "DE", "FR", "IT", "ES"};
	public static String[]		strings										= new String[142];
	/**
	 * Circular use is not made of the queue: up to 20 events are appended in arrival order, with
	 * keyQueuePressed holding press (true) or release (false) for the same slot.
	 */
	public static int[]			keyQueue									= new int[20];
	/**
	 * Indexed by key code plus 63, so codes -63 to 124 map to 0 to 187.
	 */
	public static boolean[]		keyStates									= new boolean[188];
	public static boolean[]		keyQueuePressed								= new boolean[20];
	public static int			keyQueueCount								= 0;
	public static boolean		pressed1;
	public static Graphics		graphics;
	public static boolean		repaintRequested							= false;
	public static boolean		painted;
	public static boolean		textInputActive								= false;
	public static Command		okCommand;
	public static boolean		gameInProgress;
	public static boolean		inGame;
	public static boolean		waitingForPaint;
	public static boolean		paused;
	public static boolean		needsRepaint;
	public static MainMidlet	midlet;
	public static Thread		gameThread;
	public static BattleCanvas	instance;
	public static boolean		resumePending								= false;
	public static boolean		menuClosed;
	public static boolean		splashScreen;
	public static boolean		confirmActive;
	public static boolean		splashShown;
	public static boolean		menuInitDone;
	public static int			confirmItem;
	public static String		confirmText;
	/**
	 * menuStack holds menu ids from the root at index 0 up to menuDepth; menuSelectionStack keeps
	 * each level's selectedItem so closeMenu can restore it.
	 */
	public static int[]			menuStack									= new int[5];
	public static int[]			menuSelectionStack							= new int[5];
	public static int[]			menuItems									= new int[8];
	public static int			menuDepth;
	public static int			selectedItem;
	public static int			itemCount;
	public static int			menuType;
	public static int			menuParam;
	public static int			scrollOffset;
	public static String		menuText;
	public static int			pendingMenu;
	public static int			resumeMenu;
	public static int			textScroll;
	public static int			visibleItems;
	public static int			cursorY;
	public static byte[]		savedOptions;
	public static String[]		playerNames;
	public static int			nameCursor;
	public static int			nameMode;
	public static int			nameScroll;
	public static int			visibleNames;
	public static int			playerCount;
	public static int			maxPlayers;
	public static int			confirmSelection;
	public static int			activeSlot;
	public static int			auxValue;
	public static int			confirmOptionCount;
	public static int			maxTextScroll;
	public static int			auxCount;
	public static int			auxIndex;
	public static int			auxLimit;
	public static int			auxStep;
	public static int			textLine;
	public static int			delay;
	public static int			brightness;
	public static String		nextText;
	public static boolean		auxEnabled;
	public static boolean		auxVisible;
	public static int			auxTimer;
	public static short[][]		shortData;
	public static byte[]		byteData;
	public static int			auxOffset;
	public static int			auxLength;
	public static int			auxWidth;
	public static int			auxHeight;
	public static int			auxFrame;
	public static int			auxState;

	public static final int[] readIntArray(int res, int offset, int len, int[] target)
	{
		// len is in bytes, so len >> 2 ints are read; for example, len 10 reads 2 ints and ignores
		// the last 2 bytes. A shorter or null target is replaced by a new array.
		if (target == null || target.length < len >> 2) target = new int[len >> 2];
		try
		{
			openResource("b" + res, offset);
			for (int i = 0; i < len >> 2; i++)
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

	public static final short[] readShortArray(int idx, int startFrame, int length, short[] result)
	{
		// length is in bytes, so length >> 1 shorts are read; for example, length 7 reads 3
		// shorts.
		if (result == null || result.length < length >> 1) result = new short[length >> 1];
		try
		{
			openResource("b" + idx, startFrame);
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
				if (l.toUpperCase().startsWith(langCodes[i]))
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

	public static final String replacePlaceholder(String src, String REPL_STR, int id)
	{
		int pos;
		// Only the first occurrence of the placeholder is replaced.
		if ((pos = src.indexOf("%" + id)) == -1) return src;
		// Exactly two characters are cut, the percent sign and a one-digit id.
		src = src.substring(0, pos) + REPL_STR + src.substring(pos + 2, src.length());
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
	public final synchronized void keyPressed(int kn)
	{
		// Accepts only key codes -63 to 124, the range that fits keyStates.
		if (kn + 63 >= 188 | kn < -63) return;
		// Setting pressed1 keeps run's repaint wait spinning while input arrives.
		pressed1 = true;
		// At 19 queued events the whole queue and all key states are discarded rather than
		// dropping one event.
		if (keyQueueCount >= 19) clearKeys();
		kn += 63;
		// A press for a key that processKeys has already marked down is dropped, so repeats do not
		// fire again until a release is processed.
		if (isKeyDown(kn)) return;
		keyQueue[keyQueueCount] = kn;
		keyQueuePressed[keyQueueCount] = true;
		keyQueueCount++;
	}

	public final void keyReleased(int kn)
	{
		if (kn + 63 >= 188 | kn < -63) return;
		pressed1 = true;
		if (keyQueueCount >= 19) clearKeys();
		kn += 63;
		// Releases are always queued; processKeys ignores those for keys not marked down.
		keyQueue[keyQueueCount] = kn;
		keyQueuePressed[keyQueueCount] = false;
		keyQueueCount++;
	}

	public final void processKeys()
	{
		int cc3;
		for (int i = 0; i < keyQueueCount; i++)
		{
			cc3 = keyQueue[i];
			// Presses go to the menu handler or the game handler depending on inGame; releases are
			// forwarded only while in the game.
			if (keyQueuePressed[i])
			{
				keyStates[cc3] = true;
				if (!inGame) handleKeyInput(cc3);
				else gameKeyPressed(cc3);
			}
			else if (keyStates[cc3])
			{
				keyStates[cc3] = false;
				if (inGame) handleKeyHold(cc3);
			}
		}
		keyQueueCount = 0;
	}

	// values of 65536 and above encode a key group: count in the high half, table offset in the low half
	public static final boolean isKeyDown(int kn)
	{
		if (kn < 65536) return keyStates[kn];
		// For example, 131076 is 2 << 16 | 4, so it checks dataShorts[4] and dataShorts[5].
		for (int i = 0; i < kn >> 16; i++)
			if (keyStates[dataShorts[(kn & 65535) + i]]) return true;
		return false;
	}

	public static final boolean keyMatches(int key, int kn)
	{
		// Uses the same group encoding as isKeyDown, but compares the key code against the group
		// members instead of reading key states.
		if (kn < 65536) return key == kn ? true : false;
		for (int i = 0; i < kn >> 16; i++)
			if (dataShorts[(kn & 65535) + i] == key) return true;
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
		currentFontIndex = -1;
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

	public static final String promptText(String title, String defValue, String okBtn, int type)
	{
		textInputActive = true;
		// Called on the game thread, which blocks on okCommand until commandAction notifies it.
		// textInputActive stops showNotify from forcing a resume while the text box is shown.
		TextBox tb = new TextBox(title, defValue, type, 0);
		okCommand = new Command(okBtn, 4, 0);
		tb.addCommand(okCommand);
		tb.setCommandListener(instance);
		MainMidlet.display.setCurrent(tb);
		try
		{
			synchronized (okCommand)
			{
				okCommand.wait();
			}
		}
		catch (InterruptedException ex8)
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
		return tb.getString();
	}

	public static final void initGame()
	{
		// run clears initialized before calling this, so each start of the thread initializes
		// again.
		if (initialized) return;
		initResources();
		loadStrings(1);
		initialized = true;
		loadImageGroup(6);
		initState();
		initGame2();
	}

	public final void run()
	{
		initialized = false;
		activeSlot = -1;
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
							releaseData();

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
							resetTimer(); gameInProgress = true; startGame(); } else if (nextText != null) setText(textLine, nextText, delay, brightness, false);
						clearKeys();
					}
					if (gameThread == null) return;
					if (needsRepaint)
					{
						instance.requestRepaint();
						do
						{
							pressed1 = false;
							try
							{
								Thread.yield();
							}
							catch (Exception e) {}
						}
						while (!painted || pressed1);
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
		visibleItems = 120 / lineHeight(0);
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
			initMenuScreen();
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
				showSplash();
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
		if (menuType == 0) cursorY = 26 + (selectedItem - scrollOffset) * (lineHeight(0) + 1);
		else if (menuType == 3)
		{
			// The two header rows shift the names; cursor -2 maps to 26 and cursor -1 to 26 plus
			// one line. Cursors past the window are pinned to the last visible row.
			if (nameCursor < visibleNames) cursorY = 26 + (nameCursor + 2) * lineHeight(0);
			else cursorY = 26 + (visibleNames - 1 + 2) * lineHeight(0);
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
		if (type == 3 && action == 1 && checkConfirm(item)) runGameAction(item);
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
		if (item == 22) resetGame();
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
			// confirmSelection is clamped to 0 through confirmOptionCount - 1.
			if (keyMatches(key, 131074) && ++confirmSelection >= confirmOptionCount - 1) confirmSelection = confirmOptionCount - 1;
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
					selectionTime = currentTick;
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
				// textScroll is clamped to 0 through maxTextScroll; the 131076 group closes the
				// page.
				if (keyMatches(key, 131074)) textScroll++;
				if (keyMatches(key, 131072)) textScroll--;
				if (textScroll > maxTextScroll) textScroll = maxTextScroll;
				if (textScroll < 0) textScroll = 0;
				if (keyMatches(key, 131076)) activateItem(28, 1);
				break;
			case 3:
				// name editor: cursor -2 is the confirm row, -1 the player count row, 0 and up the names
				if (nameMode == 1)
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
						// visible names and cursor 6 give nameScroll 2.
						if (nameCursor - visibleNames + 1 >= 0) scroll = nameCursor - visibleNames + 1;
						nameScroll = scroll;
						menuChanged = true;
						return;
					}
					if (keyMatches(key, 131074) || nameCursor != -1 && keyMatches(key, 131086))
					{
						if (++nameCursor > playerCount - 1) nameCursor = -2;
						int scroll = 0;
						if (nameCursor - visibleNames + 1 >= 0) scroll = nameCursor - visibleNames + 1;
						nameScroll = scroll;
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
							saveRecord("mrgdefnames", stream.toByteArray());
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
					if (textId < 256) menuText = getDynamicText(textId);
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
			nameMode = 1;
			nameScroll = 0;
			// Two rows are kept for the confirm row and the player count row.
			visibleNames = 120 / lineHeight(0) - 2;
			byte count = 0;
			try
			{
				byte[] data;
				if ((data = loadRecord("mrgdefnames")) != null)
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
		int y = 175 - lineHeight(0) + (lineHeight(0) >> 1);
		int size = lineHeight(0) >> 1;
		int offset = 0;
		int half = size;
		graphics.setColor(0);
		if (up) fillTriangle(66 - half, y - 1, 66, y - size - 1, 66 + half, y - 1);
		if (down) fillTriangle(66 - half, y + 1, 66, y + size + 1, 66 + half, y + 1);
		// Together with the x shift to 67, this draws the coloured arrow one pixel up and right of
		// its shadow.
		y--;
		graphics.setColor(9248683);
		if (up) fillTriangle(67 - half, y - 1, 67, y - size - 1, 67 + half, y - 1);
		if (down) fillTriangle(67 - half, y + 1, 67, y + size + 1, 67 + half, y + 1);
	}

}
