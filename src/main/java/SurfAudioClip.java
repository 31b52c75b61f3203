/*
 * Wraps an audio resource from a URL as an AudioClip. The constructor reads the whole resource
 * into memory, may save a copy under c:/SurfSnatcher that mirrors the host and path, and then
 * hands the bytes to AppletAudioClip. If opening or reading fails, aac stays null and loop, play
 * and stop do nothing.
 */
import java.applet.AudioClip;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import sun.applet.AppletAudioClip;

public class SurfAudioClip implements AudioClip
{
	String filename;
	boolean download;
	AppletAudioClip aac;

	/**
	 * A save that fails or is refused still builds the clip, because only an unreadable stream
	 * returns before aac is set.
	 */
	public SurfAudioClip(URL audioURL, boolean downloadClip)
	{
		download = downloadClip;
		InputStream in=null;
		byte[] bits;

		try{
			in = audioURL.openStream();
		} catch( Exception e){
			System.out.println(e.toString());
			return;
		}
		bits = getURLFile(in);
		if (bits == null) return;

		if (download) {
			// determine filename
			filename = audioURL.getFile().replace('/',File.separatorChar);
			// Example: host h with file /snd/x.au gives c:/SurfSnatcher/h\snd\x.au on Windows.
			filename = "c:/SurfSnatcher/"+audioURL.getHost()+filename;

			// Canonical paths resolve ".." segments from the URL, so only a target that really
			// lands inside the folder is written.
			if (isInDownloadDir(filename)) {
				// now save file
				createDownloadDir(filename);
				FileOutputStream rawFile=null;
				try {
					rawFile = new FileOutputStream(filename);
					rawFile.write(bits);
					rawFile.close();
					System.out.println("audio has been saved to "+filename);
				} catch (Exception ex) {
					System.out.println(ex.toString());
				} finally {
					try { if (rawFile != null) rawFile.close(); } catch (Exception e) {}
				}
			} else {
				System.out.println("audio not saved: "+filename+" is outside c:\\SurfSnatcher");
			}
		}
		aac = new AppletAudioClip(bits);
	}

	/**
	 * Reads 4096-byte chunks until read returns -1, and copies them into an array one larger each
	 * time. It returns null on a read error and closes the stream either way.
	 */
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
			// Appending the separator keeps a sibling folder such as c:/SurfSnatcherX from passing
			// the prefix test.
			String base = new File("c:/SurfSnatcher").getCanonicalPath() + File.separator;
			return new File(pathName).getCanonicalPath().startsWith(base);
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	private void createDownloadDir(String pathName)
	{
		String dirName = pathName.substring(0,pathName.lastIndexOf(File.separator));
		File dir = new File(dirName);
		try {
			dir.mkdirs();
		} catch(Exception e){
			System.out.println(e+" in dir.mkdirs()");
		}
	}

	public void loop()
	{
		if (aac!=null) aac.loop();
	}

	public void play()
	{
		if (aac!=null) aac.play();
	}

	public void stop()
	{
		if (aac!=null) aac.stop();
	}
}
