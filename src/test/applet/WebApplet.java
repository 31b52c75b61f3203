import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;

// The tests' applet: compiled by SurfAppletIT and served from its web site, never on the test class path.
public class WebApplet extends Applet {

	public void init() {
		Image image = getImage(getCodeBase(), "pic.png");
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try { tracker.waitForAll(); } catch (InterruptedException e) {}
		System.out.println("WebApplet message=" + getParameter("MESSAGE") + " codebase=" + getCodeBase()
			+ " documentbase=" + getDocumentBase() + " image=" + image.getWidth(this) + "x" + image.getHeight(this));
		getAudioClip(getCodeBase(), "beep.wav").play();
		try { System.loadLibrary("none"); } catch (Throwable e) {}
		try { new java.net.URLClassLoader(new java.net.URL[0]); } catch (Throwable e) {}
	}

	public void start() { System.out.println("WebApplet start"); }

	public void stop() { System.out.println("WebApplet stop"); }
}
