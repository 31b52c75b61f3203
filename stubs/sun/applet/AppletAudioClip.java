// Stand-in for sun.applet.AppletAudioClip, which left the JDK in Java 11 and
// which no registry serves. Only the members SurfAudioClip calls, done with
// javax.sound.sampled: the clip's bytes (WAV, AU, AIFF) are played through a Clip.
package sun.applet;

import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class AppletAudioClip
{
	byte[] bits;
	Clip clip;

	public AppletAudioClip(byte[] data)
	{
		try {
			AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			bits = data;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public void play()
	{
		start(0);
	}

	public void loop()
	{
		start(Clip.LOOP_CONTINUOUSLY);
	}

	public synchronized void stop()
	{
		if (clip != null) clip.close();
		clip = null;
	}

	// a new line for each play or loop, given back when it stops
	private synchronized void start(int count)
	{
		stop();
		if (bits == null) return;
		try {
			clip = AudioSystem.getClip();
			clip.addLineListener(e -> { if (e.getType() == LineEvent.Type.STOP) e.getLine().close(); });
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(bits)));
			clip.loop(count);
		} catch (Exception e) {
			System.out.println(e.toString());
			clip = null;
		}
	}
}
