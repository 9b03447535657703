/*
 * Calls setText and layoutTextBox directly and reads back the lines, anchors, values and page and
 * box sizes they leave in BattleCanvas's static fields; only the emulator is started, for the font
 * metrics.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** setText as the menus call it: font 0 in a 124 x 120 box. */
public class TextLayoutTest
{
	@BeforeClass
	public static void device()
	{
		Emulator.start();
	}

	private static String line(int i)
	{
		return BattleCanvas.lines[i];
	}

	@Test
	public void wrapsAtSpacesCutsLongWordsAndBreaksAtNewlines()
	{
		String words = "the ball rolls down the lane and hits the bumper twice before it drains";
		String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		BattleCanvas.setText(0, words + "\n" + word, 124, 120, false);
		StringBuffer joined = new StringBuffer();
		int n = 0;
		// Joining lines with single spaces rebuilds the sentence only if each wrap dropped its
		// space; n < 10 ends a loop that never matches.
		for (; !joined.toString().equals(words); n++)
		{
			assertTrue(n < 10);
			assertTrue(BattleCanvas.getTextWidth(0, line(n)) < 124);
			joined.append(n == 0 ? "" : " ").append(line(n));
		}
		assertTrue(n > 1);
		String cut = "";
		// The later lines must join to the long word exactly, so the newline started it on a new
		// line and no letter was lost in the cuts.
		for (int i = n; i < BattleCanvas.lineCount; i++)
		{
			assertTrue(BattleCanvas.getTextWidth(0, line(i)) < 124);
			cut += line(i);
		}
		assertTrue(BattleCanvas.lineCount > n + 1);
		assertEquals(word, cut);
	}

	@Test
	public void marksSetTheAlignmentOfTheirLine()
	{
		BattleCanvas.setText(0, "\u0016Title\n\u0014Left\nmore\u0016Mid\n\u0015Right", 124, 120, false);
		String[] text = { "Title", "Left", "more", "Mid", "Right" };
		// These are the MIDP anchors TOP|HCENTER, TOP|LEFT and TOP|RIGHT. "more" keeps the anchor
		// of the line before it, and a mark in mid-line starts a new line.
		int[] anchor = { 17, 20, 20, 17, 24 };
		assertEquals(5, BattleCanvas.lineCount);
		for (int i = 0; i < 5; i++)
		{
			assertEquals(text[i], line(i));
			assertEquals(anchor[i], BattleCanvas.lineAnchors[i]);
		}
		// a left entry with a right mark is one line of two columns, as in the score table
		BattleCanvas.setText(0, "\u00141 Ann\u00155000\u00142 Bob\u00154000", 124, 120, false);
		assertEquals(2, BattleCanvas.lineCount);
		assertEquals("2 Bob", line(1));
		assertEquals("4000", BattleCanvas.lineValues[1]);
		assertEquals(-65535, BattleCanvas.lineAnchors[1]);
	}

	/** layoutTextBox with alignment bits 1 and 2 fits the box to the widest line of this text. */
	@Test
	public void boxNarrowsToTheWidestLineOfItsText()
	{
		BattleCanvas.layoutTextBox(0, "the ball rolls down the lane", 0, 26, 124, 120, 8, 8, 3, false);
		BattleCanvas.layoutTextBox(0, "Bob", 0, 26, 124, 120, 8, 8, 3, false);
		// The 16 is the two margins of 8. Laying out the longer text first shows the width is not
		// carried over from that call.
		assertEquals(BattleCanvas.getTextWidth(0, "Bob") + 16, BattleCanvas.boxWidth);
	}

	@Test
	public void pagesHoldTheBoxHeightInLines()
	{
		int perPage = 120 / BattleCanvas.getFontHeight(0);
		String text = "1";
		for (int i = 2; i <= 2 * perPage + 1; i++) text += "\n" + i;
		BattleCanvas.setText(0, text, 124, 120, false);
		assertEquals(2 * perPage + 1, BattleCanvas.lineCount);
		assertEquals(perPage, BattleCanvas.linesPerPage);
		assertEquals(3, BattleCanvas.pageCount);
		// maxScroll is lineCount minus linesPerPage: with 8 lines a page, 17 lines give 3 pages
		// and maxScroll 9.
		assertEquals(perPage + 1, BattleCanvas.maxScroll);
		assertEquals("" + (perPage + 1), line(perPage));
	}
}
