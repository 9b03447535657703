/*
 * Draws the game's menu, paged-text and entry-list screens into a 132 by 176 area, wraps strings
 * into a shared line table for paging and scrolling, and keeps a ten-row score table that is saved
 * as bytes. All state is static and shared. setText fills lines, lineAnchors and the paging counts
 * that drawTextLines, drawCurrentScreen and moveScroll then read, so a layout call must come
 * before drawing. The score routines work on recordValues and recordTexts, which loadRecords or
 * resetRecords allocate and fill before addRecord, saveRecords or getRecordsList use them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
	
	public static short[][]		shortTables;
	public static byte[]		resourceData		= new byte[72603];
	public static Image[]		images				= new Image[122];
	
	public static PlayerListener playerListener	= new PlayerListener(){
		public final void playerUpdate(Player player, String event, Object eventData) {
		}
	};
	public static Player		player;
	public static Font			boldFont			= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font			smallFont			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int			textMode;
	public static int			markIndex			= -1;
	public static Graphics		bufferGraphics		= null;
	public static boolean		stateFlag;
	public static int			stateCounter;
	public static byte[]		settings;
	/**
	 * Menu item n is stored as four shorts at menuData[247 + 4n] through menuData[250 + 4n];
	 * drawCurrentScreen reads them in that order.
	 */
	public static short[]		menuData;
	public static boolean		uiHidden;
	
	public static String[]		languageCodes	= {
			"EN",
			"RU",
			"DE",
			"FR",
			"IT",
			"ES"
		};
	
	public static String[]		texts				= new String[142];
	public static int			stateIndex			= 0;
	public static Graphics		graphics;
	public static boolean		changed;
	public static boolean		optionFlag;
	public static boolean		actionFlag;
	public static boolean		splashVisible;
	public static boolean		showingText;
	/**
	 * Item numbers of the current list: list row i uses record menuItems[i] of menuData, and
	 * screen type 3 takes its title from menuItems[0].
	 */
	public static int[]			menuItems			= new int[8];
	public static int			menuDepth;
	public static int			selectedItem;
	public static int			listSize;
	public static int			screenType;
	public static int			firstVisibleItem;
	public static int			textScroll;
	public static int			visibleItems;
	public static byte[]		optionValues;
	public static String[]		entries;
	public static int			entryCursor;
	public static int			cursorX;
	public static int			firstVisibleEntry;
	public static int			coins;
	public static int			entryCount;
	public static int			maxEntries;
	public static int			textPage;
	/**
	 * Id of the score table now held in recordValues; it also forms the record name, and
	 * saveRecords writes nothing while it is negative.
	 */
	public static int			pendingAction;
	/**
	 * Five columns of ten ints: score at 0..9, shown rank at 10..19, the rankDelta or default slot
	 * value at 20..29, save time in seconds at 30..39 and the scoreBy id at 40..49.
	 */
	public static int[]			recordValues;
	/**
	 * Names at 0..9 and difficulty strings at 10..19; every slot must be non-null for saveRecords
	 * to succeed, since writeUTF rejects null.
	 */
	public static String[]		recordTexts;
	/**
	 * Lines per page, set by setText as the page height divided by the font height, never below 1.
	 */
	public static int			dialogState;
	public static int			lineCount;
	/**
	 * Pages needed for lineCount lines at dialogState lines per page, rounded up.
	 */
	public static int			pageCount;
	public static int			maxScroll;
	/**
	 * The four line tables share an index and hold at most 100 wrapped lines; lineAnchors holds a
	 * Graphics anchor, or -65535 for a two-column line whose right-hand value is in lineValues.
	 */
	public static int[]			lineAnchors			= new int[100];
	public static String[]		lines				= new String[100];
	public static String[]		lineValues			= new String[100];
	public static int[]			lineParagraphs		= new int[100];
	public static boolean		textReady;
	public static int			boxX;
	public static int			boxY;
	public static int			boxWidth;
	public static int			boxHeight;
	public static int			textX;
	public static int			textY;
	/**
	 * Widest line measured by setText; layoutTextBox uses it to narrow the box.
	 */
	public static int			maxLineWidth;
	public static int			boxFont;
	public static int			scrollLine;
	public static int			lineWidth;
	public static int			dialogX;
	public static int			bonusScore;
	public static int			bestScore;
	public static String		dialogText;
	public static Random		random;
	public static boolean		extraFlag;
	public static int			extraCounter;
	
	// Left/right arrows around the centre of the bottom line.
	public static final void drawArrows(boolean b1, boolean b2) {
		if (uiHidden) {
			return;
		}
		// Vertical centre of the bottom text line: with a font height of 14 it is 175 - 14 + 7 =
		// 168.
		int iYPos = 175 - getFontHeight(0) + (getFontHeight(0) >> 1);
		int iYPos2 = getFontHeight(0) >> 1;
		// Tip offset is the half height made odd: 7 stays 7, 6 becomes 7.
		int iHW = ((iYPos2 & 1) != 0) ? iYPos2 : iYPos2 + 1;
		graphics.setColor(0);
		if (b1) {
			fillTriangle(65, iYPos - iYPos2, 66 - iHW, iYPos, 65, iYPos + iYPos2);
		}
		if (b2) {
			fillTriangle(67, iYPos - iYPos2, 66 + iHW, iYPos, 67, iYPos + iYPos2);
		}
		// The second pass is one pixel higher and one pixel further right than the first, so the
		// first colour stays visible along the lower edges.
		iYPos--;
		graphics.setColor(9248683);
		if (b1) {
			fillTriangle(66, iYPos - iYPos2, 67 - iHW, iYPos, 66, iYPos + iYPos2);
		}
		if (b2) {
			fillTriangle(68, iYPos - iYPos2, 67 + iHW, iYPos, 68, iYPos + iYPos2);
		}
	}
	
	/**
	 * Scales i1 (first shown position), i2 (positions shown) and i3 (total) to a 112-pixel span.
	 * i3 must be non-zero, which the callers ensure by drawing only when the total exceeds the
	 * shown count. For i1 2, i2 5, i3 12 the thumb starts 224 / 12 = 18 pixels down and is 560 /
	 * 12 = 46, rounded up to 47, long.
	 */
	public static final void drawScrollBar(int i1, int i2, int i3) {
		int i5 = 112;
		int iPos = (i5 * i1) / i3;
		graphics.setColor(459040);
		graphics.fillRect(123, 26, 8, 128);
		graphics.setColor(9248683);
		graphics.fillRect(124, 27, 6, 6);
		graphics.fillRect(124, 147, 6, 6);
		
		// thumb length rounds up unless the division is exact
		graphics.fillRect(124, 34 + iPos, 6, ((i5) * i2) / i3 + (1 - ((((i5) * i2) % i3 == 0) ? 1 : 0)));
	}
	
	/**
	 * The first argument's text is drawn right-aligned at x 130 and the second's left-aligned at x
	 * 2, both on the bottom line; -1 leaves that side empty.
	 */
	public static final void drawSoftKeys(int leftKeyCode, int rightKeyCode) {
		if (uiHidden) {
			return;
		}
		textMode = 0;
		graphics.setColor(9248683);
		if (rightKeyCode != -1) {
			drawText(0, texts[rightKeyCode], 2, 175 - getFontHeight(0), 20);
		}
		if (leftKeyCode != -1) {
			drawText(0, texts[leftKeyCode], 130, 175 - getFontHeight(0), 24);
		}
	}
	
	public static final void drawCurrentScreen() {
		setClip(0, 0, 132, 176);
		
		// Paged text takes precedence over the splash, and the splash over the screenType views;
		// each branch draws its own soft keys.
		if (showingText) {
			drawHeader();
			graphics.setColor(16777215);
			drawTextLines(0, 0, 26, textPage * dialogState);
			boolean up = false;
			if (textPage > 0) {
				up = true;
			}
			boolean down = false;
			if (textPage < pageCount - 1) {
				down = true;
			}
			drawArrows2(up, down);
			drawSoftKeys(40, 41);
			return;
		}
		if (splashVisible) {
			drawIntro();
			drawSoftKeys(-1, -1);
			return;
		}
		
		drawHeader();
		int iBaseLine = 26;
		int iLCode = -1;
		int iRCode;
		// The right key depends first on menu depth, then on whether changed is set.
		if (menuDepth > 0) {
			iRCode = 44;
		} else if (changed) {
			iRCode = 47;
		} else {
			iRCode = 46;
		}
		
		switch (screenType) {
			
			case 0 :
				// menu entries: type, value index, disabled flag, text id
				for (int i = firstVisibleItem; (i < listSize) && (i - firstVisibleItem < visibleItems); ++i) {
					int iBase = menuItems[i] * 4;
					short iType = menuData[247 + iBase];
					short iIdx = menuData[247 + (iBase + 1)];
					short iField = menuData[247 + (iBase + 2)];
					short iTxt = menuData[247 + (iBase + 3)];
					String text = texts[iTxt];
					int iColor = 14680319;
					
					// Type 4 appends texts[49] when settings[iIdx] is 1 and texts[50] otherwise.
					if (iType == 4) {
						text = text + " : ";
						if (settings[iIdx] == 1) {
							text = text + texts[49];
						} else {
							text = text + texts[50];
						}
					}
					if (iType == 6) {
						text = text + " : ";
						text = text + blankText(menuItems[i], optionValues[iIdx]);
					}
					int iTXP = 66;
					// Label and bar are centred as a pair on x 66: with a label 40 wide and a bar
					// 33 wide, iX = 66 - 36 + 40 = 70 is the bar start and the label is centred at
					// 50, spanning 30 to 70.
					if (iType == 5) {
						text = text + " : ";
						int iTextW = getTextWidth(0, text);
						int iX = 66 - ((iTextW + getBarWidth(iIdx)) >> 1) + iTextW;
						iTXP = iX - (iTextW >> 1);
						drawProgressBar(iX, iBaseLine, getBarWidth(iIdx), getFontHeight(0),
								settings[iIdx], iIdx);
						if (i == selectedItem) {
							drawArrows(true, true);
						}
					}
					// A flagged item gets its own colour and never sets the left key, so that key
					// stays empty while it is selected. Otherwise the selected row sets it to 45
					// for types 4 and 5 and to 43 for the rest.
					if (iField == 1) {
						iColor = 12303291;
					} else if (i == selectedItem) {
						iColor = 16777215;
						if ((iType != 4) && (iType != 5)) {
							iLCode = 43;
						} else {
							iLCode = 45;
						}
					}
					textMode = 0;
					graphics.setColor(iColor);
					drawText(0, text, iTXP, iBaseLine, 17);
					// Rows are one font height plus a pixel apart.
					iBaseLine += getFontHeight(0) + 1;
				}
				
				if (listSize > visibleItems) {
					drawScrollBar(firstVisibleItem, visibleItems, listSize);
				}
				drawSoftKeys(iLCode, iRCode);
				return;
			case 1:
				graphics.setColor(14680319);
				// Scrolling text starts at textScroll; the bar compares one page of lines with
				// lineCount and appears only when there is more than one page.
				drawTextLines(0, 0, 26, textScroll);
				if (pageCount > 1) {
					drawScrollBar(textScroll, dialogState, lineCount);
				}
				drawSoftKeys(48, iRCode);
				break;
			
			case 3:
				// entryCursor -2 highlights the title and -1 the count line; 0 and above highlight
				// an entry row.
				if (entryCursor == -2) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(14680319);
				}
				drawText(0, texts[menuData[247 + (menuItems[0] * 4 + 3)]], 66, 26, 17);
				iBaseLine = 26 + getFontHeight(0);
				
				if (entryCursor == -1) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(14680319);
				}
				drawText(0, replacePlaceholder(texts[8], new StringBuffer().append(entryCount).toString(), 1),
						66, iBaseLine, 17);
				iBaseLine += getFontHeight(0);
				
				if (firstVisibleEntry < 0) firstVisibleEntry = 0;
				// Rows start at firstVisibleEntry and stop at maxEntries, after coins rows, or
				// once the baseline reaches 146; slots at or past entryCount have no text and show
				// dashes.
				for (int i = firstVisibleEntry; (i < maxEntries) && (i < coins + firstVisibleEntry) && (iBaseLine < 146);
						iBaseLine += getFontHeight(0), ++i) {
					String text = (i < entryCount) ? entries[i] : null;
					
					if ((cursorX == 2) && (i == entryCursor)) {
						// edit cursor
						text = new StringBuffer().append(text).append('_').toString();
					} else if (text == null) {
						text = "--------";
					}
					
					if (i == entryCursor) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(14680319);
					}
					drawText(0, text, 66, iBaseLine, 17);
				}
				
				// With cursorX 1 the left key is 43 while the title is selected and 45 otherwise,
				// and the right key is 44; any other cursorX uses 140 and 141.
				int iLeft = 140;
				if (cursorX == 1) {
					if (entryCursor != -2) iLeft = 45;
					else iLeft = 43;
				}
				int iRight = 141;
				if (cursorX == 1) {
					iRight = 44;
				}
				if (entryCount > coins) {
					drawScrollBar(firstVisibleEntry, coins, entryCount);
				}
				drawSoftKeys(iLeft, iRight);
				return;
			default:
				break;
		}
	}
	
	public static final int getBarWidth(int i1) {
		// Every bar is 33 pixels wide; screen type 0 uses the same value to centre the label and
		// to draw the bar.
		return 33;
	}
	
	// Eight-segment bar; value runs from 0 to 64.
	public static final void drawProgressBar(int x, int y, int w, int h,
					int value, int progType) {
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
	public static final int addRecord(int i1, String name, int yN, int rankDelta,
					int scoreBy, String difficulty) {
		// Loads the requested table unless it is already the one in memory.
		if ((pendingAction != i1) || (recordValues == null)) {
			loadRecords(i1);
		}
		int iPlace = -1;
		
		// The new score takes the first row whose score it strictly exceeds, so on a tie it goes
		// below the existing entry; if it beats no row nothing is stored.
		for (int i = 0; i < 10; i++) {
			if (yN > recordValues[i]) {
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
					name = new StringBuffer().append(cal
						.get(Calendar.DATE)).append('/').append(
							cal.get(Calendar.MONTH) + 1)
						.append('/').append(
							(iY < 10) ? new StringBuffer("0").append(iY).toString()
									: new StringBuffer().append(iY)
										.toString())
						.toString();
				}
				
				recordValues[i] = yN;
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
	 * Makes table i1 current. The arrays are allocated on first use, then filled from the stored
	 * record or, when none exists, from the defaults of resetRecords, which also saves them; false
	 * is returned only in that case.
	 */
	public static final boolean loadRecords(int i1) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordTexts = new String[20];
		}
		pendingAction = i1;
		byte[] data;
		// The record name is 420 followed by the table id, so table 3 is stored under 4203.
		if ((data = readRecord(
			new StringBuffer().append(420).append(pendingAction).toString())) != null) {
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
			}
			return true;
		} else {
			resetRecords(i1);
			return false;
		}
	}
	
	public static final boolean saveRecords() {
		if (pendingAction < 0) {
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
		return (writeRecord(new StringBuffer().append(420).append(pendingAction).toString(), 
				baos.toByteArray()));
	}
	
	public static final void resetCurrentRecords() {
		// resetRecords overwrites pendingAction, so the current id is put back afterwards; only
		// table 0 is reset.
		int i1 = pendingAction;
		for (int i = 0; i < 1; ++i) {
			resetRecords(i);
		}
		pendingAction = i1;
	}
	
	public static final void resetRecords(int action) {
		if (recordValues == null) {
			recordValues = new int[50];
			recordTexts = new String[20];
		}
		pendingAction = action;
		// Each row gets its position as rank, values from calcLevelScore, getDefaultSlot and
		// getPlayerName, the current time, an empty difficulty, and scoreBy 0 so that addRecord
		// never matches it as a player's row and the rank pass never ties it.
		for (int i = 0; i < 10; ++i) {
			recordValues[i + 10] = i + 1;
			recordValues[i] = calcLevelScore(action, i);
			recordValues[i + 20] = getDefaultSlot(action, i);
			recordTexts[i] = getPlayerName(action, i);
			recordValues[i + 40] = 0;
			recordValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
			recordTexts[i + 10] = "";
		}
		saveRecords();
	}
	
	// Table as text: \u0014 starts a left-aligned entry, \u0015 the right-aligned score.
	public static final String getRecordsList(int action) {
		char iHex = '\u0014';
		char iCURRENT = '\u0015';
		if (pendingAction != action) {
			loadRecords(action);
		}
		StringBuffer scoreListBuffer = new StringBuffer();
		for (int i = 0; i < 10; ++i) {
			scoreListBuffer = scoreListBuffer.append(iHex);
			scoreListBuffer = scoreListBuffer.append(recordValues[i + 10]).append(' ');
			scoreListBuffer = scoreListBuffer.append(recordTexts[i])
				.append(iCURRENT);
			scoreListBuffer = scoreListBuffer.append(recordValues[i]);
		}
		return scoreListBuffer.toString();
	}
	
	// Breaks the text into lines no wider than w; control chars set the alignment.
	public static final void setText(int fontIdx, String text,
					int w, int h, boolean reserved0) {
		int iMaxLen, n;
		boolean bProcess;
		int iLineParam, iCurrLine, iLastLine;
		
		// With reserved0 set, the arguments are kept in dialogX, dialogText, bonusScore and
		// bestScore.
		if (reserved0) {
			dialogX = fontIdx;
			dialogText = text;
			bonusScore = w;
			bestScore = h;
		}
		iLastLine = -1;
		iLineParam = -1;
		// iCurrLine holds the current anchor, starting centred (17); iLastLine is the index of the
		// last consumed character and iLineParam the last space seen on the line.
		iCurrLine = 17;
		for (n = 0; n < 100; n++) {
			lines[n] = null;
			lineValues[n] = null;
		}
		
		System.gc();
		
		lineWidth = w;
		
		// A height of 50 with a 14-pixel font gives 3 lines per page.
		dialogState = h / getFontHeight(fontIdx);
		if (dialogState < 1) {
			dialogState = 1;
		}
		lineCount = 0;
		String label = null;
		int labelEnd = -1;
		boolean reserved2 = false;
		for (n = 0; n < 100; n++) {
			lineParagraphs[n] = -1;
		}
		int paragraphs = 0;
		int paragraphSize = 0;
		int paragraphStart = -1;
		int reserved1 = (int) System.currentTimeMillis();
		textReady = false;
		for (n = 0; n < text.length(); ++n) {
			// During a long layout beginLoading runs at most once every 250 ms, unless changed is
			// set.
			if (!changed) {
				if ((int) (System.currentTimeMillis() - reserved1) > 250) {
					beginLoading();
					reserved1 = (int) System
						.currentTimeMillis();
				}
			}
			bProcess = true;
			int overlap = 0;
			int iLineEnd = n;
			int iSpecific = -1;
			int ch = text.charAt(n);
			switch (ch) {
				// A newline ends the line here. It also tags lines of the paragraph begun at the
				// last paragraph mark with the paragraph counter.
				case (int) '\n' :
					if ((paragraphStart != -1) && (paragraphSize != 0)) {
						for (iMaxLen = paragraphSize - 1; iMaxLen > 0; --iMaxLen) {
							lineParagraphs[paragraphStart + (iMaxLen - 1)] = paragraphs;
						}
					}
					paragraphSize = 0;
					paragraphStart = -1;
					break;
				case (int) '\u0014' :
					iSpecific = 20;
					break;
				case (int) '\u0015' :
					if ((iCurrLine == 20) && (labelEnd < 0)) {
						// label of a two-column line
						label = text.substring(iLastLine + 1,
							n);
						labelEnd = n;
						bProcess = false;
						ch = ' ';
					} else {
						iSpecific = 24;
					}
					break;
				case (int) '\u0016' :
					iSpecific = 17;
					break;
				default :
					reserved2 = true;
					bProcess = false;
					break;
			}
			// An alignment character before any content on the line sets the anchor and is skipped
			// by advancing the line start.
			if (!reserved2 && (iSpecific != -1)) {
				// alignment char at the start of a line
				iCurrLine = iSpecific;
				iSpecific = -1;
				bProcess = false;
				++iLastLine;
			} else if ((!bProcess)
				&& (getTextWidth(fontIdx, text
					.substring(iLastLine + 1, n + 1)) 
					>= lineWidth)) {
				// The text from the line start through this character reaches lineWidth. A pending
				// label is emitted alone and its value moves to the next line, right-aligned;
				// otherwise the line ends at the last space; failing that, it is cut so its last
				// two characters begin the next line.
				bProcess = true;
				if (labelEnd >= 0) {
					iLineEnd = labelEnd;
					labelEnd = -1;
					iSpecific = 24;
				} else if (iLineParam != -1) {
					iLineEnd = iLineParam;
				} else {
					overlap = 1;
					iLineEnd = n - 1;
				}
			}
			if (ch == 32) {
				iLineParam = n;
			}
			// The final character flushes the rest of the text as the last line.
			if (!bProcess && (n == text.length() - 1)) {
				iLineEnd = text.length();
				bProcess = true;
			}
			if (!bProcess) continue;
			if (labelEnd >= 0) {
				lines[lineCount] = label;
				lineValues[lineCount] = text.substring(labelEnd + 1,
					iLineEnd);
				lineAnchors[lineCount] = -65535;
				labelEnd = -1;
			} else {
				lines[lineCount] = text.substring(
							iLastLine + 1, iLineEnd);
				lineAnchors[lineCount] = iCurrLine;
			}
			// Scanning resumes after the line end; after a hard cut the start is pulled back one
			// so that no character is lost.
			iLastLine = iLineEnd;
			n = iLineEnd;
			if (overlap != 0) --iLastLine;
			// Character 24 is removed, the counter rises and this index becomes paragraphStart;
			// lineCount is held back, so the next line takes the same slot.
			if ((iLineParam = lines[lineCount].indexOf(24)) != -1) {
				// paragraph mark
				++paragraphs;
				lines[lineCount] = lines[lineCount].substring(0,
							iLineParam)
						+ lines[lineCount].substring(iLineParam + 1);
				paragraphStart = lineCount;
				--lineCount;
			}
			++paragraphSize;
			++lineCount;
			iLineParam = -1;
			reserved2 = false;
			// The right anchor set by a split label applies to the line that follows.
			if (iSpecific != -1) {
				iCurrLine = iSpecific;
			}
			if ((iMaxLen = getTextWidth(fontIdx,
						lines[lineCount - 1])) > maxLineWidth) {
				maxLineWidth = iMaxLen;
			}
		}
		
		pageCount = 0;
		// Pages round up: 23 lines at 8 per page give 3 pages and a maxScroll of 15.
		while (pageCount * dialogState < lineCount) {
			++pageCount;
		}
		
		maxScroll = lineCount - dialogState;
		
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
		boolean bFade;
		for (int i = startLine; (i < startLine + dialogState)
					&& (i < lineCount); ++i) {
			if ((i < 0) || (i >= 100)) continue;
			int align = lineAnchors[i];
			int xi = x;
			bFade = false;
			if (align == -65535) {
				// two-column line: label left, value right
				bFade = true;
				align = 20;
			}
			if ((align & 1) != 0) {
				xi = x + (lineWidth >> 1);
			}
			if ((align & 8) != 0) {
				xi = x + lineWidth;
			}
			getFontHeight(fontIdx);
			
			drawText(fontIdx, lines[i], xi, y, align);
			
			// The value is right-aligned at x + lineWidth, opposite the left-aligned label.
			if (bFade) {
				drawText(fontIdx, lineValues[i], xi + lineWidth,
					y, 24);
			}
			y += getFontHeight(fontIdx);
		}
	}
	
	/**
	 * Wraps text inside padding of lineHeight on each side horizontally and interLine vertically,
	 * then fits the frame boxX to boxHeight around the result; textX and textY give where the text
	 * starts.
	 */
	public static final void layoutTextBox(int fontIdx, String text,
					int xP, int yP, int width, int height,
					int lineHeight, int interLine, int alignMode,
					boolean reserved1) {
		
		setText(fontIdx, text, width - (lineHeight << 1), 
			height - (interLine << 1), reserved1);
		
		boxX = xP + lineHeight;
		boxY = yP + interLine;
		boxWidth = width - (lineHeight << 1);
		boxHeight = height - (interLine << 1);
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
				int fullHeight = (height - (interLine << 1))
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
			int fullWidth = (width - (lineHeight << 1))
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
		boxX -= lineHeight;
		boxY -= interLine;
		boxWidth += (lineHeight << 1);
		boxHeight += (interLine << 1);
		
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
}
