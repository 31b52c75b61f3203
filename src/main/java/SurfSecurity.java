/*
 * A SecurityManager that confines applet code to a per-user folder under c:/SurfSnatcher. Most
 * checks allow everything. File reads and writes are limited by patterns on the normalized path.
 * Deleting files, running commands and clipboard access are always refused. Creating a class
 * loader and loading a native library are refused only when inApplet finds applet code on the call
 * stack. Each refusal prints a message and throws SecurityException.
 */
import java.awt.AWTPermission;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

public class SurfSecurity extends SecurityManager {

	/**
	 * Folder name under c:/SurfSnatcher, which the read and write rules match as one path segment
	 * between separators.
	 */
	String BaseDir;

	public SurfSecurity(String UserDir){
		BaseDir = UserDir;
		new java.io.File("c:/SurfSnatcher/"+BaseDir).mkdirs();	// made before this rules reads
		System.out.println("SecurityManager created for "+BaseDir);
	}

	public void checkAccept(String host, int port){}

	public void checkAccess(Thread t){}

	public void checkAccess(ThreadGroup g){}

	public void checkAwtEventQueueAccess(){}

	public void checkConnect(String host, int port){}

	public void checkConnect(String host, int port, Object context){}

	public void checkCreateClassLoader(){
		if (inApplet()) {
			System.out.println("Security Violation - Applet tried to create a class loader");
			throw new SecurityException();
		}
	}

	/**
	 * Refused for every caller, unlike the class-loader and native-library checks, which first
	 * consult inApplet.
	 */
	public void checkDelete(String file){
		System.out.println("Security Violation - Applet tried to delete a file");
		throw new SecurityException();
	}

	public void checkExec(String cmd){
		System.out.println("Security Violation - Applet tried to execute native code");
		throw new SecurityException();
	}

	public void checkExit(int status){}

	public void checkLink(String lib){
		if (inApplet()) {
			System.out.println("Security Violation - Applet tried to load a native library");
			throw new SecurityException();
		}
	}

	public void checkListen(int port){}

	public void checkMemberAccess(java.lang.Class clazz, int which){}

	public void checkMulticast(InetAddress maddr){}

	public void checkMulticast(InetAddress maddr, byte ttl){}

	public void checkPackageAccess(String pkg){}

	/**
	 * Only the clipboard AWTPermission is examined, and every other Permission passes. The context
	 * variant below delegates here.
	 */
	public void checkPermission(Permission perm){
		if (perm instanceof AWTPermission && perm.getName().equals("accessClipboard"))
			checkSystemClipboardAccess();
	}

	public void checkPermission(Permission perm, Object context){
		checkPermission(perm);
	}

	public void checkPackageDefinition(String pkg){}

	public void checkPrintJobAccess(){}

	public void checkPropertiesAccess(){}

	public void checkPropertyAccess(String key){}

	public void checkRead(java.io.FileDescriptor fd){}

	public void checkRead(String file){
		// Reads are allowed in the user folder, in the lib folder, for any .ss file under the
		// root, for content-types.properties in any lib folder and for anything under java.home.
		file = java.nio.file.Paths.get(file).normalize().toString();	// no ".." out of the folder
		if (file.indexOf(":/SurfSnatcher/"+BaseDir+"/") >= 0
			| file.indexOf(":\\SurfSnatcher\\"+BaseDir+"\\") >= 0
			| file.indexOf(":/SurfSnatcher/lib/") >= 0
			| file.indexOf(":\\SurfSnatcher\\lib\\") >= 0
			| (file.indexOf(":/SurfSnatcher/") >= 0 & file.endsWith(".ss"))
			| (file.indexOf(":\\SurfSnatcher\\") >= 0 & file.endsWith(".ss"))
			| file.endsWith("/lib/content-types.properties")
			| file.endsWith("\\lib\\content-types.properties")
			| file.startsWith(System.getProperty("java.home") + java.io.File.separator)
			) {
			// read access allowed
		}else{
			System.out.println("Security Violation - Applet tried to read a file");
			throw new SecurityException();
		}
	}

	public void checkRead(String file, Object context){}

	public void checkSecurityAccess(String target){}

	public void checkSetFactory(){}

	public void checkSystemClipboardAccess(){
		System.out.println("Security Violation - Applet tried to access Clipboard");
		throw new SecurityException();
	}

	public boolean checkTopLevelWindow(Object window){
		return true;
		}

	public void checkWrite(java.io.FileDescriptor fd){}

	/**
	 * Writes are narrower than reads: only the user folder, or a .ss file under the root. The lib
	 * folder and java.home are not writable.
	 */
	public void checkWrite(String file){
		file = java.nio.file.Paths.get(file).normalize().toString();	// no ".." out of the folder
		if (file.indexOf(":/SurfSnatcher/"+BaseDir+"/") >= 0
			| file.indexOf(":\\SurfSnatcher\\"+BaseDir+"\\") >= 0
			| (file.indexOf(":/SurfSnatcher/") >= 0 & file.endsWith(".ss"))
			| (file.indexOf(":\\SurfSnatcher\\") >= 0 & file.endsWith(".ss"))
			) {
			// write access allowed
		}else{
			System.out.println("Security Violation - Applet tried to write a file");
			throw new SecurityException();
		}
	}

	// an applet's class asks, and no privileged call of the system's stands in between
	private boolean inApplet(){
		// getClassContext lists the innermost caller first, so only frames before the first
		// AccessController count. For example, the stack [X, AccessController, appletClass]
		// returns false.
		Class[] stack = getClassContext();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i] == java.security.AccessController.class) return false;
			if (stack[i].getClassLoader() instanceof SurfApplet) return true;
		}
		return false;
	}

}
