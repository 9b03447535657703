import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest
{
	@Test
	public void classLoads()
	{
		Emulator.start();
		assertEquals(142, BattleCanvas.strings.length);
		assertTrue(BattleCanvas.getFontHeight(1) > 0);
	}
}
