/*
 * Drives the Applet, Save to Disk and Local Applet buttons of one running program against
 * TestSite. It checks what WebApplet prints to the captured System.out, the sound it plays into a
 * file and the windows it opens. start compiles WebApplet.java, serves its class under
 * /java/classes/, opens the sound file, starts the program and fetches /java/, so htmlArea holds
 * TestSite.PAGE. The tests run in name order because each one relies on what the one before left:
 * a puts the page back, b stops the server, and c runs with the server stopped and uses only its
 * port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The Applet jobs, in a JVM of their own from the jar: once Applet is pressed, SurfSecurity rules it.
// Everything it reads outside the site's folder is read before that.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurfAppletIT {

	static TestSite site;
	static SurfSnatcher s;
	/**
	 * Collects everything printed once start redirects System.out; tests reset it before the part
	 * they check, so earlier output can't make an assertion pass.
	 */
	static ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Read side of the WAV file that the sound setup writes into; its size grows past the 44-byte
	 * WAV header only once the beep has played.
	 */
	static FileChannel sound;

	@BeforeClass
	public static void start() throws Exception {
		String classes = new File("applet-classes").getAbsolutePath();
		// A failed compile isn't reported here; it shows up as a NoSuchFileException when
		// WebApplet.class is read on the next line.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes,
			System.getProperty("basedir") + "/src/test/applet/WebApplet.java");
		site = new TestSite();
		site.files.put("/java/classes/WebApplet.class", Files.readAllBytes(new File(classes, "WebApplet.class").toPath()));
		// stubs/asound.conf plays into this file; it is opened now, as SurfSecurity refuses to read it later
		File wav = new File("/tmp/surfsnatcher-sound.wav");
		// Deleting and recreating empties the file, so any size past the header comes from this
		// run's sound.
		wav.delete();
		wav.createNewFile();
		sound = FileChannel.open(wav.toPath());
		s = TestSite.start();
		s.urlField.setText(site.base + "/java/");
		// Fetching /java/ leaves both applet tags in htmlArea for the Applet button to find.
		TestSite.press(s.getButton);
		// Redirected only after the program has started, so its start-up output stays out of the
		// captured log.
		System.setOut(new PrintStream(out, true));
	}

	static List<Frame> appletWindows() {
		return TestSite.showing(site.base + "/java/classes/");
	}

	// what WebApplet prints when it ran with its param, both bases and the image
	static String ran(String message) {
		return "WebApplet message=" + message + " codebase=" + site.base + "/java/classes/ documentbase=" + site.base + "/java/ image=40x30";
	}

	@Test
	public void a_appletsRunWithParamsBasesImageAndSound() throws Exception {
		TestSite.press(s.executeButton);
		String log = out.toString();
		// WebApplet asks for MESSAGE, while the tags spell it message and Message, so both lines
		// together show that the parameter lookup ignores case.
		assertTrue(log, log.contains(ran("first")));
		assertTrue(log, log.contains(ran("second")));
		// Polls up to 100 times at 100 ms, about ten seconds, for the file to grow past its
		// header.
		for (int i = 0; i < 100 && sound.size() <= 44; i++) Thread.sleep(100);
		assertTrue("sound played", sound.size() > 44);
		// WebApplet swallows both refusals, so only the program's printed violation lines show
		// that they were stopped.
		assertTrue(log, log.contains("Security Violation - Applet tried to load a native library"));
		assertTrue(log, log.contains("Security Violation - Applet tried to create a class loader"));

		List<Frame> windows = appletWindows();
		// One window per applet tag, each titled with the applet's code base.
		assertEquals(2, windows.size());
		Frame first = windows.get(0);
		out.reset();
		first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_ICONIFIED));
		first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_DEICONIFIED));
		first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
		// Iconify stops the applet, deiconify starts it again, and closing stops it once more and
		// disposes the window, giving exactly these three lines in this order.
		assertEquals("WebApplet stop\nWebApplet start\nWebApplet stop\n", out.toString());
		assertFalse(first.isDisplayable());
		// The second window is closed too, so the run against the bare address finds only its own
		// window.
		windows.get(1).dispatchEvent(new WindowEvent(windows.get(1), WindowEvent.WINDOW_CLOSING));

		// an address with no path: the host is the document base
		String page = s.htmlArea.getText();
		s.urlField.setText(site.base);
		s.htmlArea.setText("<applet code=WebApplet codebase=/java/classes width=9 height=9><param name=message value=bare></applet>");
		out.reset();
		TestSite.press(s.executeButton);
		// With no path in the address, the document base is the host followed by a slash, and the
		// absolute codebase still resolves against the host.
		assertTrue(out.toString(), out.toString().contains("message=bare codebase=" + site.base + "/java/classes/ documentbase=" + site.base + "/ "));
		for (Frame f : appletWindows()) f.dispose();
		s.urlField.setText(site.base + "/java/");
		s.htmlArea.setText(page);
	}

	@Test
	public void b_saveToDiskThenAppletFromDiskWithTheSiteGone() throws Exception {
		TestSite.toggleSaveToDisk(s);
		TestSite.press(s.executeButton);
		TestSite.toggleSaveToDisk(s);
		for (String file : new String[] {"WebApplet.class", "pic.png", "beep.wav"})
			assertTrue(file, new File("c:/SurfSnatcher/127.0.0.1/java/classes/" + file).exists());
		for (Frame f : appletWindows()) f.dispose();
		// With the server stopped, Local Applet can succeed only by reading the saved files.
		site.server.stop(0);
		out.reset();
		TestSite.press(s.localExecuteButton);
		String log = out.toString();
		// "Class: file:" shows that the class came from a file URL rather than from the site.
		assertTrue(log, log.contains("Class: file:"));
		assertFalse(log, log.contains("Exception"));
		assertTrue(log, log.contains(ran("second")));
		assertEquals(2, appletWindows().size());
	}

	@Test
	public void c_appletsOfASecondSiteAreRefused() {
		for (Frame f : appletWindows()) f.dispose();
		s.urlField.setText("http://localhost:" + site.server.getAddress().getPort() + "/java/");
		TestSite.press(s.executeButton);
		// The message area only points to the console, where the security error itself is printed.
		assertEquals("See DOS box for Security Error message", s.messageArea.getText());
		assertTrue(appletWindows().isEmpty());
	}
}
