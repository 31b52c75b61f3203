import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// The tests' web site on 127.0.0.1: serves files by path, answers a POST with what it got.
public class TestSite {

	/**
	 * Two applets with the same code, one in upper-case and one in lower-case markup, the second
	 * spelling its parameter Message, with a paragraph between them that the Tags button drops.
	 */
	static final String PAGE =
		"<html><head><title>Two applets</title></head><body>\n"
	+	"<APPLET CODE=\"WebApplet.class\" CODEBASE=\"classes\" WIDTH=300 HEIGHT=120>\n"
	+	"<PARAM NAME=\"message\" VALUE=\"first\">\n"
	+	"</APPLET>\n"
	+	"<p>between</p>\n"
	+	"<applet code=WebApplet codebase=classes width=250 height=100>\n"
	+	"<param name=Message value=second>\n"
	+	"</applet>\n"
	+	"</body></html>\n";

	HttpServer server;
	String base;
	/**
	 * Keys are raw request paths, so /java/ and /java/index.html are separate entries and only the
	 * first exists.
	 */
	Map<String, byte[]> files = new HashMap<>();
	/**
	 * The last POST body, written on the server's thread and read by tests after the press has
	 * returned.
	 */
	String posted;

	TestSite() throws IOException {
		// Port 0 lets the system choose a free port; the actual one is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = files.get(path);
			// A POST is answered with "got " plus its body on any path, even one with no file.
			if (exchange.getRequestMethod().equals("POST")) {
				posted = new String(exchange.getRequestBody().readAllBytes());
				body = ("got " + posted).getBytes();
			}
			// Only .png paths are sent as image/png; everything else, the WAV included, goes out
			// as text/html.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
			// A length of -1 tells HttpServer that there is no body, which is used for the 404 of
			// an unknown path.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		files.put("/java/", PAGE.getBytes());
		files.put("/java/classes/pic.png", png());
		files.put("/java/classes/beep.wav", wav());
	}

	// starts the program as its main does, in a working folder with no downloads yet,
	// and hands back its main window's listener
	static SurfSnatcher start() throws IOException {
		File folder = new File("c:/SurfSnatcher");
		if (folder.exists())
			Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		SurfSnatcher.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (f.getTitle().startsWith("SurfSnatcher")) return (SurfSnatcher) f.getWindowListeners()[0];
		throw new IllegalStateException("no main window");
	}

	static List<Frame> showing(String title) {
		List<Frame> windows = new ArrayList<>();
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals(title)) windows.add(f);
		return windows;
	}

	// as a click does: the event goes through the listeners that the program registered
	static void press(Button b) {
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
	}

	static void press(MenuItem m) {
		m.dispatchEvent(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, m.getActionCommand()));
	}

	static void toggleSaveToDisk(SurfSnatcher s) {
		// The same SELECTED event is sent both to switch Save to Disk on and to switch it off
		// again, so tests call this in pairs.
		s.saveCheckbox.dispatchEvent(new ItemEvent(s.saveCheckbox, ItemEvent.ITEM_STATE_CHANGED, s.saveCheckbox, ItemEvent.SELECTED));
	}

	static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40x30 RGB image; these dimensions are what image=40x30 and the width check
		// expect.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static byte[] wav() throws IOException {
		byte[] samples = new byte[8000];
		// Worked example: sample i is sin(i/3) times 100, truncated; i=3 gives sin 1 ≈ 0.841, so
		// 84, and every value stays within -100..100.
		for (int i = 0; i < samples.length; i++) samples[i] = (byte) (Math.sin(i / 3.0) * 100);
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(samples),
			new AudioFormat(8000f, 8, 1, true, false), samples.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}
}
