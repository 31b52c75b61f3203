import static org.junit.Assert.assertThrows;

import java.awt.AWTPermission;
import java.net.URLPermission;
import org.junit.Test;

// SurfSecurity's rules, called as the JVM calls them once it is installed (it isn't, here).
public class SurfSecurityTest {

	/**
	 * The constructor's argument names the site whose folder under c:/SurfSnatcher/ may be read
	 * and written.
	 */
	SurfSecurity security = new SurfSecurity("127.0.0.1");
	String javaHome = System.getProperty("java.home");

	@Test
	public void refusesWhatAnAppletMayNotDo() {
		assertThrows(SecurityException.class, () -> security.checkDelete("c:/SurfSnatcher/127.0.0.1/java/a.html"));
		assertThrows(SecurityException.class, () -> security.checkExec("/bin/sh"));
		assertThrows(SecurityException.class, () -> security.checkPermission(new AWTPermission("accessClipboard")));
		assertThrows(SecurityException.class, () -> security.checkPermission(new AWTPermission("accessClipboard"), null));
		assertThrows(SecurityException.class, () -> security.checkRead("/etc/passwd"));
		// Another host's folder is refused even though it sits under the same c:/SurfSnatcher/.
		assertThrows(SecurityException.class, () -> security.checkRead("c:/SurfSnatcher/other.example/a.class"));
		// This folder's name only begins with the java.home path, and refusing it shows the rule
		// matches the folder itself, not a text prefix.
		assertThrows(SecurityException.class, () -> security.checkRead(javaHome + "-other/lib/a"));
		assertThrows(SecurityException.class, () -> security.checkWrite("/tmp/a.html"));
		assertThrows(SecurityException.class, () -> security.checkWrite(javaHome + "/lib/a"));
		// These paths begin inside the site folder but climb out with .., and they are refused
		// even though their text starts with the allowed folder.
		assertThrows(SecurityException.class, () -> security.checkRead("c:/SurfSnatcher/127.0.0.1/../../../a.txt"));
		assertThrows(SecurityException.class, () -> security.checkWrite("c:/SurfSnatcher/127.0.0.1/../../../a.txt"));
	}

	@Test
	public void allowsTheSiteFolderJavaHomeAndConfigurations() {
		security.checkRead("c:/SurfSnatcher/127.0.0.1/java/a.class");
		security.checkWrite("c:/SurfSnatcher/127.0.0.1/java/a.class");
		security.checkRead(javaHome + "/lib/tzdb.dat");
		// Configuration files ending in .ss directly in c:/SurfSnatcher/ may be read and written.
		security.checkRead("c:/SurfSnatcher/x.ss");
		security.checkWrite("c:/SurfSnatcher/x.ss");
		security.checkPermission(new URLPermission("http://127.0.0.1:80/java/pic.png"));
		security.checkPermission(new AWTPermission("showWindowWithoutWarningBanner"), null);
	}
}
