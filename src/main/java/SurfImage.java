/*
 * Shows the image at a URL in its own window and can save its bytes under c:/SurfSnatcher.
 * viewSurfImage fetches the URL content, builds an Image only when that content is an
 * ImageProducer, waits until it has loaded and then sizes a frame to it. Status text goes to the
 * caller's message area: "Loading...", then an error, a blank or the save result. Saving opens the
 * URL again, reads it fully, maps host and path to a file and refuses any path that resolves
 * outside the folder. The object acts as the window listener for the frame it builds.
 */
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class SurfImage extends Frame implements WindowListener {

	/**
	 * Paints the loaded image at the canvas's top-left corner.
	 */
	static class SurfCanvas extends Canvas {
		private SurfImage owner=null;
		Image surfImage;

		public SurfCanvas(SurfImage owner,Image img) {
			super();
			this.owner=owner;
			surfImage = img;
		}

		public void paint(Graphics g) {
			g.drawImage(surfImage,0,0,this);
		}

	}

	// WindowListener methods
	public void windowClosed(WindowEvent e) {};
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	/**
	 * Closing disposes only the image window, so the rest of the program keeps running.
	 */
	public void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
	}



	Frame imageFrame;
	Image surfImage;
	SurfCanvas surfCanvas;
	MediaTracker m;
	String name;

	public void viewSurfImage(SurfSnatcher surfSnatcher,String imageName,
		boolean download) {
		URL imageURL;
		Object content;

		name = imageName;

		imageFrame = new Frame("Image: " + name);

		surfSnatcher.setMessageArea("Loading...");

		try {
			imageURL = new URL(name);
			content = imageURL.getContent();
		}catch(Exception e){
			surfSnatcher.setMessageArea(e.toString());
			return;
		}

		// Any other content type is reported as not an image, and nothing is shown or saved.
		if ( content instanceof ImageProducer ) {
			surfImage = Toolkit.getDefaultToolkit().createImage((ImageProducer) content);
			surfCanvas = new SurfCanvas(this,surfImage);
			m = new MediaTracker(surfCanvas);
			m.addImage(surfImage,0);
			try {
				// Width and height are only known once loading ends, and the sizes below rely on
				// them.
				m.waitForAll();
			} catch (Exception ex) {}
			imageFrame.add("Center",surfCanvas);
			surfCanvas.setBounds(200,200,
				surfImage.getWidth(surfCanvas),
				surfImage.getHeight(surfCanvas));
			imageFrame.pack();
			// Pads the image size by 8 and 27, so a 100x50 image gives a 108x77 frame at 200,200.
			imageFrame.setBounds(200,200,
				surfImage.getWidth(surfCanvas)+8,
				surfImage.getHeight(surfCanvas)+27);
			imageFrame.addWindowListener(this);
			imageFrame.setVisible(true);
			surfSnatcher.setMessageArea(" ");

			// Saving starts after the window is shown and downloads the URL a second time instead
			// of reusing the decoded image.
			if ( download ) {
				surfSnatcher.setMessageArea("Saving Image...");
				surfSnatcher.setMessageArea(downloadImage(imageURL));
			}

		}else{
			surfSnatcher.setMessageArea("URL "+imageURL+" is not an Image");

		}
	}

	/**
	 * Returns "error", with details printed to the console, or a message that names the saved
	 * file.
	 */
	private String downloadImage(URL imageURL)
	{
		InputStream in=null;
		byte[] bits;

		try {
			in = imageURL.openStream();
		} catch (Exception e) {
			System.out.println(e.toString());
			return "error";
		}

		bits = getURLFile(in);
		if (bits == null) return "error";

		// determine filename
		String filename = imageURL.getFile().replace('/',File.separatorChar);
		filename = "c:/SurfSnatcher/"+imageURL.getHost()+filename;

		if (!isInDownloadDir(filename)) {
			System.out.println("image not saved: "+filename+" is outside c:\\SurfSnatcher");
			return "error";
		}

		// now save file
		createDownloadDir(filename);
		FileOutputStream rawFile=null;

		try {
			rawFile = new FileOutputStream(filename);
			rawFile.write(bits);
			rawFile.close();
		} catch (Exception ex) {
			System.out.println(ex.toString());
			return "error";
		} finally {
			try { if (rawFile != null) rawFile.close(); } catch (Exception e) {}
		}
		return "Image has been saved to "+filename;
	}

	private byte[] getURLFile(InputStream in)
	{
		byte[] bits = new byte[0];
		byte[] ba = new byte[4096];
		byte[] tempArray;
		int nextBytes,arrayLength;

		try {
			while ((nextBytes=in.read(ba)) >= 0){
				arrayLength = bits.length+nextBytes;
				tempArray = new byte[arrayLength];
				System.arraycopy(bits,0,tempArray,0, bits.length);
				System.arraycopy(ba,0,tempArray,bits.length, nextBytes);
				bits = tempArray;
			}
		} catch (Exception e){
			System.out.println(e.toString());
			return null;
		} finally {
			try { in.close(); } catch (Exception e) {}
		}
	
		return bits;
	}

	private boolean isInDownloadDir(String pathName)
	{
		try {
			String base = new File("c:/SurfSnatcher").getCanonicalPath() + File.separator;
			return new File(pathName).getCanonicalPath().startsWith(base);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	private void createDownloadDir(String pathName)
	{
		// nothing to create when pathName holds at most one separator
		if (pathName.indexOf(File.separator) == pathName.lastIndexOf(File.separator))
			return;

		// Example: "c:/SurfSnatcher/h\a\b.gif" is cut at its last backslash, which gives the
		// folder "c:/SurfSnatcher/h\a".
		String dirName = pathName.substring(0,pathName.lastIndexOf(File.separator));
		File dir = new File(dirName);
		try {
			dir.mkdirs();
		} catch(Exception e){
			System.out.println(e+" in dir.mkdirs()");
		}
	}

}
