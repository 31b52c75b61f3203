/*
 * Runs the program's non-applet features against one TestSite, started once in start and shared by
 * every test. Tests run in no fixed order, so each sets urlField, postField or htmlArea itself
 * before pressing. Presses dispatch the action event straight to the control, so the program's
 * listener has finished by the time a press returns. The file dialog tests use a helper thread,
 * because a modal dialog blocks the pressing thread until it is closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs that run without SurfSecurity, in one program started by its main.
public class SurfSnatcherTest {

	static TestSite site;
	static SurfSnatcher s;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");	// AWT's own dialog, which a test can fill in
		site = new TestSite();
		s = TestSite.start();
	}

	static void press(Button b) { TestSite.press(b); }
	static void press(MenuItem m) { TestSite.press(m); }

	/**
	 * Takes the first showing frame with exactly this title; with none showing, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	static Frame showing(String title) { return TestSite.showing(title).get(0); }

	@Test
	public void startShowsGettingStartedAndHelpShowsItAgain() {
		assertTrue(s.surfSnatcherFrame.isShowing());
		// The Getting Started window opens by itself when the program starts.
		Frame help = showing("Getting Started");
		help.dispatchEvent(new WindowEvent(help, WindowEvent.WINDOW_CLOSING));
		assertFalse(help.isDisplayable());
		press(s.menuItemGS);
		assertTrue(showing("Getting Started").isShowing());
	}

	@Test
	public void getShowsThePageOrItsError() {
		s.urlField.setText(site.base + "/java/");
		press(s.getButton);
		assertEquals(TestSite.PAGE, s.htmlArea.getText());
		// .invalid is a reserved top-level domain, so the host lookup always fails and the
		// exception text lands in messageArea.
		s.urlField.setText("http://no-such-host.invalid/");
		press(s.getButton);
		assertTrue(s.messageArea.getText(), s.messageArea.getText().startsWith("java.net.UnknownHostException"));
		s.urlField.setText("no url");
		press(s.getButton);
		// Text that isn't a URL fails before any connection is tried.
		assertTrue(s.messageArea.getText(), s.messageArea.getText().startsWith("java.net.MalformedURLException"));
	}

	@Test
	public void postSendsThePostStringAndShowsTheReply() {
		s.urlField.setText(site.base + "/cgi/echo");
		s.postField.setText("a=1&b=2");
		press(s.postButton);
		// TestSite stores the raw request body, so the trailing newline is part of what the
		// program sends.
		assertEquals("a=1&b=2\n", site.posted);
		assertEquals("got a=1&b=2\n", s.htmlArea.getText());
	}

	@Test
	public void encodeUrlEncodesThePostString() {
		s.postField.setText("name=Pat Example&x=a/b");
		press(s.encodeButton);
		// Worked example: = becomes %3D, & becomes %26, / becomes %2F and the space becomes +, as
		// in form URL encoding.
		assertEquals("name%3DPat+Example%26x%3Da%2Fb", s.postField.getText());
	}

	@Test
	public void tagsKeepOnlyTheAppletAndParamTags() {
		s.urlField.setText(site.base + "/java/index.html");
		s.htmlArea.setText(TestSite.PAGE);
		press(s.tagButton);
		// Only the APPLET and PARAM tags and their closing tags are kept, in their original case,
		// with a blank line between the two applets; the title and the paragraph are dropped.
		assertEquals("<APPLET CODE=\"WebApplet.class\" CODEBASE=\"classes\" WIDTH=300 HEIGHT=120>\n"
			+ "<PARAM NAME=\"message\" VALUE=\"first\">\n</APPLET>\n\n"
			+ "<applet code=WebApplet codebase=classes width=250 height=100>\n"
			+ "<param name=Message value=second>\n</applet>", s.htmlArea.getText());
		// the first applet's tag, as Applet takes it
		assertEquals("WebApplet", s.appletCodeField.getText());
		// The relative codebase classes resolves against the page's folder: /java/index.html gives
		// base/java/classes/, ending in a slash.
		assertEquals(site.base + "/java/classes/", s.codeBaseField.getText());
		assertEquals("300", s.widthField.getText());
		assertEquals("120", s.heightField.getText());
		// Parameters come as name=value, each followed by &; only the first applet's are shown.
		assertEquals("message=first&", s.parmsField.getText());
	}

	@Test
	public void codeBaseFromAnAbsolutePathOrAnotherServer() {
		s.urlField.setText(site.base + "/java/index.html");
		// parse is called directly, so a tag can be tried without fetching a page.
		s.parse("<applet code=A codebase=/abs/dir width=1 height=1></applet>");
		assertEquals(site.base + "/abs/dir/", s.codeBaseField.getText());
		s.parse("<applet code=A codebase=\"http://other.example/x/A.jar\" width=1 height=1></applet>");
		// A full URL codebase that names a file keeps only its folder, up to the last slash.
		assertEquals("http://other.example/x/", s.codeBaseField.getText());
		s.urlField.setText(site.base);	// an address with no path
		s.parse("<applet code=A codebase=/abs/dir width=1 height=1></applet>");
		assertEquals(site.base + "/abs/dir/", s.codeBaseField.getText());
		// With no path in the address, a relative codebase also resolves against the host root.
		s.parse("<applet code=A codebase=classes width=1 height=1></applet>");
		assertEquals(site.base + "/classes/", s.codeBaseField.getText());
	}

	@Test
	public void imageOpensItsWindowOrSaysItIsNone() {
		String png = site.base + "/java/classes/pic.png";
		s.urlField.setText(png);
		press(s.viewButton);
		Frame image = showing("Image: " + png);
		// The window's first component is the canvas, and its image's width of 40 is that of
		// TestSite's generated PNG.
		assertEquals(40, ((SurfImage.SurfCanvas) image.getComponent(0)).surfImage.getWidth(null));
		image.dispose();
		s.urlField.setText(site.base + "/java/");
		press(s.viewButton);
		assertEquals("URL " + site.base + "/java/ is not an Image", s.messageArea.getText());
	}

	@Test
	public void saveToDiskKeepsPageAndImageInsideTheFolderOnly() throws Exception {
		TestSite.toggleSaveToDisk(s);
		try {
			s.urlField.setText(site.base + "/java/");
			press(s.getButton);
			// The page fetched from /java/ is saved as index.html in the folder for host
			// 127.0.0.1.
			assertEquals(TestSite.PAGE, Files.readString(new File("c:/SurfSnatcher/127.0.0.1/java/index.html").toPath()));
			String png = site.base + "/java/classes/pic.png";
			s.urlField.setText(png);
			press(s.viewButton);
			showing("Image: " + png).dispose();
			File saved = new File("c:/SurfSnatcher/127.0.0.1/java/classes/pic.png");
			assertArrayEquals(site.files.get("/java/classes/pic.png"), Files.readAllBytes(saved.toPath()));
			saved.delete();
			saved.mkdir();	// a folder in the file's place
			press(s.viewButton);
			showing("Image: " + png).dispose();
			// Writing onto the folder fails, yet the image window still opens; the program reports
			// only "error".
			assertEquals("error", s.messageArea.getText());
			site.files.put("/../../outside.html", "out".getBytes());
			// TestSite serves this key as its literal path; saving it would land above the host's
			// folder, which the program refuses with this message.
			s.urlField.setText(site.base + "/../../outside.html");
			press(s.getButton);
			assertEquals("Download path is outside c:/SurfSnatcher/", s.messageArea.getText());
		} finally {
			// Save to Disk is switched back off in finally, so later tests don't write files.
			TestSite.toggleSaveToDisk(s);
		}
	}

	// File > Save As..., Open...: fills in and confirms the file dialog, once it is up
	static void choose(String file, MenuItem item) {
		// The caller is the thread that will block in the modal dialog; the helper watches its
		// stack to know when the dialog is up.
		Thread caller = Thread.currentThread();
		new Thread(() -> {
			try {
				while (!waitsInDialog(caller)) Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			EventQueue.invokeLater(() -> {	// so that none of the dialog's own events comes in between
				for (Window w : Window.getWindows())
					if (w instanceof FileDialog && w.isShowing()) {
						((FileDialog) w).setFile(file);
						// The last component of AWT's own file dialog is taken as its button
						// panel, and the first button in that panel confirms the dialog.
						press((Button) ((Container) w.getComponent(w.getComponentCount() - 1)).getComponent(0));
					}
			});
		}).start();
		// This press blocks until the helper has confirmed the dialog and it has closed.
		press(item);
	}

	// in the modal dialog's wait, which it enters once the dialog is set up and which closing it ends
	static boolean waitsInDialog(Thread caller) {
		// Frames in java.lang.Object, that is the wait itself, are skipped; the first other frame
		// must be WaitDispatchSupport and the thread must be WAITING. Any other first frame means
		// the dialog isn't up yet.
		for (StackTraceElement frame : caller.getStackTrace())
			if (!frame.getClassName().equals("java.lang.Object"))
				return frame.getClassName().equals("java.awt.WaitDispatchSupport") && caller.getState() == Thread.State.WAITING;
		// An empty stack, as for a thread that has ended, counts as not waiting.
		return false;
	}

	@Test(timeout = 30000)
	public void configurationIsSavedClearedAndOpened() {
		// Absolute, because the program's saved and read messages repeat the full path chosen.
		String ss = new File("test.ss").getAbsolutePath();
		s.urlField.setText(site.base + "/java/");
		s.postField.setText("a=1");
		s.htmlArea.setText(TestSite.PAGE);
		choose("wrong.txt", s.menuItemSaveAs);
		// A name without the .ss extension is refused and nothing is saved.
		assertEquals("File name must have an '.ss' extension", s.messageArea.getText());
		choose(ss, s.menuItemSaveAs);
		assertEquals("Configuration saved to: " + ss, s.messageArea.getText());
		press(s.menuItemNew);
		// New clears all three fields, so Open must restore each one from the file.
		assertEquals("", s.urlField.getText() + s.postField.getText() + s.htmlArea.getText());
		choose(ss, s.menuItemOpen);
		assertEquals("Configuration read from: " + ss, s.messageArea.getText());
		assertEquals(site.base + "/java/", s.urlField.getText());
		assertEquals("a=1", s.postField.getText());
		assertEquals(TestSite.PAGE, s.htmlArea.getText());
		press(s.menuItemSave);	// the name is known now: no dialog
		assertEquals("Configuration saved to: " + ss, s.messageArea.getText());
	}

	@Test
	public void appletContextKeepsStreamsByKey() throws Exception {
		// A SurfApplet built on SurfSnatcher.theAppletCore supplies the context under test.
		AppletContext context = new SurfApplet(SurfSnatcher.theAppletCore).getAppletContext();
		InputStream in = new ByteArrayInputStream(new byte[1]);
		context.setStream("state", in);
		assertSame(in, context.getStream("state"));
		assertEquals("state", context.getStreamKeys().next());
		// Setting null removes the entry, so neither the stream nor its key remains.
		context.setStream("state", null);
		assertNull(context.getStream("state"));
		assertFalse(context.getStreamKeys().hasNext());
	}
}
