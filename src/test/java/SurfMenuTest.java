/*
 * Starts SurfMenu through its main, presses the second item of the first menu while System.out is
 * captured, and checks the printed label; finally restores the console and disposes the frame.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.MenuItem;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class SurfMenuTest {

	@Test
	public void fileMenuPrintsTheLabelChosen() {
		SurfMenu.main(new String[0]);
		Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
		MenuItem save = frame.getMenuBar().getMenu(0).getItem(1);
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			TestSite.press(save);
		} finally {
			System.setOut(console);
			frame.dispose();
		}
		assertEquals("label = Save", out.toString().trim());
	}
}
