/*
 * Runs a Java applet outside a browser, with one object acting as its class loader, stub, context
 * and window listener. The constructor checks a text grid of '0', '1' and '_' rows and passes it
 * to loadApplet, which reduces it to a set of binary terms kept as theAppletCore. runSurfApplet
 * then uses that text to cut the page and code paths into document and code bases, loads and
 * instantiates the named class through loadClass, and shows it in a Frame. Classes, images and
 * audio come from the network or, when locally is set, from files under c:/SurfSnatcher/<host>.
 * When download is set, fetched classes and images are saved there, but only if their canonical
 * path stays inside that directory.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * One object plays four roles: ClassLoader for the applet's classes, stub and context given to the
 * applet, listener on its frame, and the empty Enumeration returned by getApplets.
 */
public class SurfApplet extends ClassLoader
implements WindowListener, AppletStub, AppletContext, Enumeration 
{
	/**
	 * The single window that hosts the applet; runSurfApplet fills and shows it.
	 */
	Frame frame = new Frame ("Applet");
	Applet theApplet;
	Class theAppletClass;
	/**
	 * Text from loadApplet: newline-separated binary rows, or "L\n", or "-1"; runSurfApplet uses
	 * where '0' and '1' first occur in it as substring offsets.
	 */
	String theAppletCore;
	private URL documentBase;
	private URL codeBase;
	/**
	 * Scratch URL used while runSurfApplet splits the document and code base strings.
	 */
	private URL toload;
	/**
	 * Lower-cased parameter names mapped to their values, rebuilt on each setParameters call.
	 */
	private Hashtable parmsHash;
	/**
	 * When true, class data, images and audio are read from files under c:/SurfSnatcher/<host>
	 * instead of the network.
	 */
	boolean locally;
	/**
	 * When true, fetched class files and images are also written under c:/SurfSnatcher.
	 */
	boolean download;
	
	// WindowListener methods.
	public void windowClosed(WindowEvent e) 
	{
		// Reached after windowClosing disposes the frame; detaching stops further events from
		// reaching the applet.
		frame.removeWindowListener(this);
	}

	public void windowActivated(WindowEvent e){}
	public void windowDeactivated(WindowEvent e){}
	public void windowOpened(WindowEvent e){}
	public void windowDeiconified(WindowEvent e)
	{
		// Restoring the window resumes the applet, matching the browser start/stop life cycle.
		theApplet.start(); 
	}
	public void windowIconified(WindowEvent e)
	{
		// Iconifying pauses the applet until windowDeiconified starts it again.
		theApplet.stop();
	}
	public void windowClosing(WindowEvent e)
	{
		// Stops the applet before its window goes; dispose then leads to windowClosed.
		theApplet.stop();
		frame.dispose();
	}


	/**
	 * Any format error ends the whole JVM with status 0, so no object is built from bad input.
	 * Example: "1_0\n011\n\n" has two trailing newlines, a trimmed length of 7, rows 3 wide and 2
	 * rows.
	 */
	SurfApplet (String decodedfile)
	{
		if (decodedfile.length() < 3)
			System.exit(0);

		// Ignore trailing newlines
		int emptyLines = 0;
		// Counts newlines at the end; every later length check uses the trimmed length.
		for (int i=decodedfile.length(); decodedfile.charAt(i-1) == '\n'; i--) 
			emptyLines++;
		int decodedfileLength = decodedfile.length() - emptyLines;
		if (decodedfileLength < 3)
			System.exit(0);

		// first we load DOF representation into an array
		// By simple examination of the file to determine
		// attributes and catch format errors.
		int nbits = decodedfile.indexOf('\n');
		// The index of the first newline is the width of the first row, taken as the number of
		// variables for every row.
		if (nbits < 0)
			// There's no a single \n
			System.exit(0);
		// A first newline at the trimmed end means there is only one row.
		if (nbits == decodedfileLength)
			// Only one line consisting on \n
			System.exit(0);
		// loadApplet's bit sets hold 2048 ints of 32 bits, exactly 2^16 terms, which bounds the
		// width at 16.
		if (nbits > 16)
			// Larger than 16 bits is not supported
			System.exit(0);
		// Now we have num of variables
		int nlines = 0; // Counts lines
		// Any character other than '0', '1', '_' or newline ends the program; nlines counts the
		// separators between rows.
		for (int i=0; i < decodedfileLength ; i++) 
		{
			if (decodedfile.charAt(i) == '0' ||
				decodedfile.charAt(i) == '1' ||
				decodedfile.charAt(i) == '_')
				continue;
			if (decodedfile.charAt(i) == '\n')
				nlines++;
			else
				System.exit(0);
		}
		nlines++; // The last line has no trailing \n
		// Rows go into a fixed nlines by nbits grid, so every row must have exactly nbits
		// characters.
		char DOF[][] = new char[nlines][nbits];
		// nbits and nlines are the dimensions of the DOF
		int charcount =0;
		int ln=0;
		for (ln=0; ln < nlines; ln++) 
		{
			for (int i=0; i < nbits; i++)
			{
				// A newline inside a row means that row is shorter than the first.
				DOF[ln][i] = decodedfile.charAt(charcount++);
				if (DOF[ln][i] == '\n') System.exit(0);
				// Running out of input part way through a row also means a short last row.
				if (charcount == decodedfileLength && i < nbits -1 )
					System.exit(0);
			}
			// At end of the cube missuse of '\n'
			if (charcount < decodedfileLength)
			{
				// A row longer than nbits leaves a non-newline here and exits.
				if (decodedfile.charAt(charcount++) != '\n')
					System.exit(0);
			}
		}
		// After the loop ln equals nlines, so every row is passed on.
		theAppletCore = loadApplet (nbits,  ln,  DOF);
	}


	/**
	 * Treats each row as a cube over NUMBITS variables, with the first character as the highest
	 * bit and '_' as either value. It marks every matching term ON, finds single variables and
	 * variable pairs whose neighbourhoods split ON terms in fixed ways, picks a small set of terms
	 * from them, and returns those terms as '0'/'1' rows. It returns "L\n" when no group qualifies
	 * and "-1" when a 128-entry table would overflow.
	 */
	public String loadApplet (int NUMBITS, int numlines, char sub[][]) 
	{	
		// Terms picked by the current choice, later written into vvcube1.
		int Varsel[] = new int[32];
		int cubeTerms[] = new int[128];
		int cubeMasks[] = new int[128];
		int outvca[] = new int[128];
		// Corner patterns of a two variable cube that count as ON or OFF
		int onPatterns[] = {10, 5};
		// 12 (1100) and 3 (0011) are ON exactly where hi is set or clear, whatever lo is.
		int offPatterns[] = {12, 3};
		// Edge patterns of a single variable cube that count as ON or OFF
		int onPair = 2;
		// Bit 0 is the term with the variable clear and bit 1 with it set, so 2 means only the set
		// side is ON and 1 only the clear side.
		int offPair = 1;
		int mergedTerms[] = new int[128];
		int term1[] = new int[128];
		int term0[] = new int[128];
		// mm1[side][group][n] holds each group's cubes, side 0 for the ON kind and side 1 for the
		// OFF kind; ccount holds their counts and varm each group's fixed variables.
		int mm1[][][] = new int[2][32][32];
		int varm[] = new int[32];
		int ccount[][] = new int[2][32];
		// Both are bit sets over all 2^NUMBITS terms: term t lives in word t>>5, bit t&31.
		int vvcube0[] = new int[2048];
		int vvcube1[] = new int[2048];
		String text="";
		int power[] = new int[32];
		int mask_end[] = new int[32];
		int mask_ini[] = new int[32];

		// power[k] becomes 1<<k and mask_ini[k] has the low k bits set, e.g. mask_ini[3] = 7.
		power[0] = 0x1;
		mask_end[0] = -2;	// -2 =  1111110 in binary
	        mask_ini[0] = 0;
		
		for (int k = 1 ; k < 32 ; k++)
		{
			power[k] = power[k-1] << 1;
			mask_end[k] = (mask_end[k-1] << 1) | 0x1;
		       	mask_ini[k] = mask_ini[k-1] | power[k-1];
		}
		// Bit set of the terms on the ON set
		for (int kk=0; kk<2048; kk++) vvcube1[kk] =0;
		// Bit set of the terms taken into account
		for (int kk=0; kk<2048; kk++) vvcube0[kk] =~0;

		// twoNUMBITS counts all terms; the half and quarter counts are the base cubes left when
		// one or two variables are held at 0.
		int twoNUMBITS=power[NUMBITS];
		int NUMBITSd2=power[NUMBITS-1];
		int NUMBITSd4=power[NUMBITS-2];
		for (int kk=0; kk<numlines;kk++)
		{
			int weitosendposA=0;
			int weitosendposB=0;
			int car=0;
			// Character 0 maps to the highest bit: with NUMBITS 3 and row "1_0", B becomes 100 and
			// A 001.
			for (int k=NUMBITS-1; k>=0; k--)
			{
				if (sub[kk][car]=='0')
				{
					weitosendposA |= power[k];
				}
				else if (sub[kk][car]=='1')
				{
					weitosendposB |= power[k];
				}
				car++;
			}
			// Marks every term with all the row's '1' bits set and all its '0' bits clear; "1_0"
			// marks 100 and 110, terms 4 and 6.
			for (int j=0; j<twoNUMBITS; j++)
			{
				int neworsimple=j;
				int pepe=1;
				for (int k=0; k<NUMBITS; k++)
				{
					if ((weitosendposB & power[k]) != 0)
					{
						if ((neworsimple & power[k]) == 0)
						{
							pepe=0;
						}
					}
					if ((weitosendposA & power[k]) != 0)
					{
						if ((neworsimple & power[k]) != 0)
						{
							pepe=0;
						}
					}
				}
				if (pepe==1)
				{
					// Sets bit j&31 of word j>>5, e.g. term 37 sets bit 5 of word 1.
					vvcube1[(neworsimple) >>> 5] |= power[((neworsimple) & ((1<<5)-1))];
				}
			}
		}

		int nfound=0;
		int bestCount=0;
		for (int side=0; side<2; side++)
		{
			for (int k=0; k<32; k++)
			{
				ccount[side][k]=0;
			}
		}

		// Single variables: collect the cubes where flipping the variable
		// gives an ON or OFF edge
		for (int lockkk=0; lockkk<NUMBITS; lockkk++)
		{
			// Visits each of the 2^(NUMBITS-1) terms with this variable clear and compares it with
			// its neighbour that has the variable set.
			int bitMask=power[lockkk];
			int onCount=0;
			int offCount=0;
			int cube=0;
			for (int n=0; n<NUMBITSd2; n++)
			{
				int pattern=0;
				int defined=0;
				int word=cube >> 5;
				int bit=power[cube & 0x1f];
				int state;
				// vvcube0 is only ever filled with all-ones words, so state 2 does not arise and
				// defined reaches 2 for every pair.
				if ((vvcube0[word] & bit) == 0) state=2;
				else if ((vvcube1[word] & bit) != 0) state=1;
				else state=0;
				if ((vvcube0[word] & bit) != 0) defined++;
				if (state==1) pattern |= power[0];

				int withBit=cube | bitMask;
				word=withBit >> 5;
				bit=power[withBit & 0x1f];
				if ((vvcube0[word] & bit) == 0) state=2;
				else if ((vvcube1[word] & bit) != 0) state=1;
				else state=0;
				if ((vvcube0[word] & bit) != 0) defined++;
				if (state==1) pattern |= power[1];

				// Undoes the OR, so the stored cube is the base term with the variable clear.
				cube=withBit ^ bitMask;
				if (defined==2)
				{
					if (pattern==onPair)
					{
						// term1 and term0 hold 128 entries; a 129th cube ends the whole method
						// with "-1".
						if (onCount==128)
						{
							return "-1";
						}
						term1[onCount]=cube;
						onCount++;
					}
					else if (pattern==offPair)
					{
						if (offCount==128)
						{
							return "-1";
						}
						term0[offCount]=cube;
						offCount++;
					}
				}
				// Steps to the next value with this bit clear: with bitMask 2, 1 moves to 4,
				// skipping 2 and 3.
				do
				{
					cube++;
				} while ((cube & bitMask) != 0);
			}
			// A variable becomes a group only with cubes of both kinds; varm keeps every variable
			// but this one, e.g. NUMBITS 3 and variable 1 give 7^2 = 5.
			if (onCount != 0 && offCount != 0)
			{
				varm[nfound]=mask_ini[NUMBITS] ^ bitMask;
				for (int n=0; n<onCount; n++)
				{
					mm1[0][nfound][n]=term1[n];
					ccount[0][nfound]++;
				}
				for (int n=0; n<offCount; n++)
				{
					mm1[1][nfound][n]=term0[n];
					ccount[1][nfound]++;
				}
				nfound++;
			}
		}

		// Pairs of variables: the same on the four corners of each square
		for (int hi=1; hi<NUMBITS; hi++)
		{
			for (int lo=0; lo<hi; lo++)
			{
				// Same scan for each pair lo<hi, over the 2^(NUMBITS-2) cubes with both bits
				// clear, reading the four corners of each square.
				int loMask=power[lo];
				int hiMask=power[hi];
				int pairMask=loMask + hiMask;
				int onCount=0;
				int offCount=0;
				int cube=0;
				for (int n=0; n<NUMBITSd4; n++)
				{
					int pattern=0;
					int defined=0;
					int word=cube >> 5;
					int bit=power[cube & 0x1f];
					int state;
					if ((vvcube0[word] & bit) == 0) state=2;
					else if ((vvcube1[word] & bit) != 0) state=1;
					else state=0;
					if ((vvcube0[word] & bit) != 0) defined++;
					if (state==1) pattern |= power[0];

					int corner1=cube | loMask;
					word=corner1 >> 5;
					bit=power[corner1 & 0x1f];
					if ((vvcube0[word] & bit) == 0) state=2;
					else if ((vvcube1[word] & bit) != 0) state=1;
					else state=0;
					if ((vvcube0[word] & bit) != 0) defined++;
					if (state==1) pattern |= power[1];

					// Clears lo and sets hi for the third corner; the next step sets both for the
					// fourth.
					int corner2=(corner1 ^ loMask) | hiMask;
					word=corner2 >> 5;
					bit=power[corner2 & 0x1f];
					if ((vvcube0[word] & bit) == 0) state=2;
					else if ((vvcube1[word] & bit) != 0) state=1;
					else state=0;
					if ((vvcube0[word] & bit) != 0) defined++;
					if (state==1) pattern |= power[2];

					int corner3=corner2 | loMask;
					word=corner3 >> 5;
					bit=power[corner3 & 0x1f];
					if ((vvcube0[word] & bit) == 0) state=2;
					else if ((vvcube1[word] & bit) != 0) state=1;
					else state=0;
					if ((vvcube0[word] & bit) != 0) defined++;
					if (state==1) pattern |= power[3];

					// Clears both bits again so the stored cube is the base corner.
					cube=corner3 ^ loMask ^ hiMask;
					if (defined==4)
					{
						if (pattern==onPatterns[0] || pattern==onPatterns[1])
						{
							if (onCount==128)
							{
								return "-1";
							}
							term1[onCount]=cube;
							onCount++;
						}
						else if (pattern==offPatterns[0] || pattern==offPatterns[1])
						{
							if (offCount==128)
							{
								return "-1";
							}
							term0[offCount]=cube;
							offCount++;
						}
					}
					// Skips every value with lo or hi set.
					do
					{
						cube++;
					} while ((cube & pairMask) != 0);
				}
				if (onCount != 0 && offCount != 0)
				{
					// Frees both variables of the pair.
					varm[nfound]=mask_ini[NUMBITS] ^ pairMask;
					for (int n=0; n<onCount; n++)
					{
						mm1[0][nfound][n]=term1[n];
						ccount[0][nfound]++;
					}
					for (int n=0; n<offCount; n++)
					{
						mm1[1][nfound][n]=term0[n];
						ccount[1][nfound]++;
					}
					nfound++;
				}
			}
		}
		// No qualifying group: the result is just "L" on one line.
		if (nfound==0)
			{
			text+=("L");
			return text+="\n";	
			}	

		// Keep only the larger side of each group, count the ties
		int ties=0;
		// Drops the smaller side of each group; equal sides both stay and each such group adds one
		// binary choice, e.g. counts 3 and 3.
		for (int k=0; k<nfound; k++)
		{
			if (ccount[0][k]<ccount[1][k])
			{
				ccount[1][k]=0;
			}
			else if (ccount[1][k]<ccount[0][k])
			{
				ccount[0][k]=0;
			}
			else
			{
				ties++;
			}
		}

		// Tries all 2^ties choices; bit nfound-1-k of choice picks the side for group k, and a
		// side emptied above falls back to the other.
		int numpossib=power[ties];
		for (int choice=0; choice<numpossib; choice++)
		{
			int nterms=0;
			for (int k=0; k<nfound; k++)
			{
				int side;
				if ((choice & power[nfound-1-k]) != 0)
				{
					side=1;
				}
				else
				{
					side=0;
				}
				if (ccount[side][k]==0)
				{
					side=1-side;
				}
				// Each chosen cube is listed with its group's mask; 128 listed cubes end with
				// "-1".
				for (int t=0; t<ccount[side][k]; t++)
				{
					cubeTerms[nterms]=mm1[side][k][t];
					cubeMasks[nterms]=varm[k];
					if (++nterms==128)
					{
						return "-1";
					}
				}
			}
			// Clears the tables so one choice does not carry into the next.
			for (int k=0; k<128; k++)
			{
				mergedTerms[k]=0;
				outvca[k]=0;
			}
			// Expand every cube over its free variables and record
			// which cubes produce each distinct term
			int nmerged=0;
			for (int t=0; t<nterms; t++)
			{
				// Bits clear in the mask are the group's own one or two variables; each adds 2,
				// giving 2 expansions for a single and 4 for a pair.
				int freeMask=cubeMasks[t];
				int expansions=0;
				for (int b=0; b<NUMBITS; b++)
				{
					if ((freeMask & power[b])==0)
					{
						expansions+=2;
					}
				}
				// Bit 0 of e sets the first free variable and bit 1 the second, so e = 0..3 walks
				// the four corners.
				for (int e=0; e<expansions; e++)
				{
					int term=cubeTerms[t];
					int freeSeen=0;
					for (int b=0; b<NUMBITS; b++)
					{
						if ((freeMask & power[b])==0)
						{
							freeSeen++;
							if ((e & 1)==1 && freeSeen==1)
							{
								term |= power[b];
							}
							else if ((e & 2)==2 && freeSeen==2)
							{
								term |= power[b];
							}
						}
					}
					// Linear search among the terms merged so far; a term not found is appended.
					int isNew=1;
					int index=0;
					if (nmerged != 0)
					{
						for (int m=0; m<nmerged; m++)
						{
							if (mergedTerms[m]==term)
							{
								index=m;
								isNew=0;
								break;
							}
						}
						if (isNew==1)
						{
							mergedTerms[nmerged]=term;
							index=nmerged;
							if (nmerged==128)
							{
								return "-1";
							}
							nmerged++;
						}
					}
					else
					{
						mergedTerms[0]=term;
						index=0;
						nmerged++;
					}
					// Bit t marks cube t as producing this term, e.g. a term shared by cubes 0 and
					// 2 holds 101.
					outvca[index] |= power[t];
				}
			}
			if (nterms>32)
			{
				return "-1";
			}
			// Terms covering more cubes remove those cubes from the others
			for (int size=nterms; size>0; size--)
			{
				// Scans from the largest cover count down; a term produced by exactly size cubes
				// removes those cubes from every other term.
				for (int m=0; m<nmerged; m++)
				{
					int covered=0;
					for (int t=0; t<nterms; t++)
					{
						if ((outvca[m] & power[t]) != 0)
						{
							covered++;
						}
					}
					if (covered==size)
					{
						// keep has the low nterms bits set except this term's cubes: nterms 3 and
						// outvca 011 give 100.
						int keep=outvca[m] ^ mask_ini[nterms];
						for (int o=0; o<nmerged; o++)
						{
							if (o != m)
							{
								outvca[o] &= keep;
							}
						}
					}
				}
			}
			// Terms still produced by some cube form this choice's selection.
			int nsel=0;
			for (int m=0; m<nmerged; m++)
			{
				if (outvca[m] != 0)
				{
					Varsel[nsel]=mergedTerms[m];
					nsel++;
				}
			}
			// Keep the smallest selection found so far
			if (nsel != 0 && (nsel<bestCount || bestCount==0))
			{
				// Rewrites vvcube1 to hold only the selected terms and vvcube0 back to all ones.
				bestCount=nsel;
				for (int k=0; k<2048; k++)
				{
					vvcube0[k]=-1;
				}
				for (int k=0; k<2048; k++)
				{
					vvcube1[k]=0;
				}
				for (int k=0; k<nsel; k++)
				{
					vvcube1[Varsel[k]>>5] |= power[Varsel[k] & 0x1f];
				}
			}
		}

		// Each ON term becomes one row of NUMBITS characters, highest bit first: term 6 with
		// NUMBITS 3 gives "110".
		for (int j=0;j<twoNUMBITS;j++)
		{
			if ((vvcube1[j>>5] & power[j & 0x1f]) != 0)
			{
				for (int k=NUMBITS-1;k>=0;k--)
				{
					if ((j & power[k])==0)
					{
						text+=("0");
					}	
					else
					{
						text+=("1");
					}
				}
				text+="\n";
			}
		}
		// Returning applet core
		return text;
	}

	/**
	 * Needs the constructor's theAppletCore. Sets the flags and parameters, derives both bases,
	 * loads the named class through this loader, then shows and starts the applet; an exception in
	 * the try only sets a message and returns.
	 */
	public void runSurfApplet (SurfSnatcher sWindow, int width, int height, 
				   String parmsPackage, String docBase, String codeBase,
				   String appletName, boolean takeFromDisk, boolean saveToDisk)
	{
		sWindow.setMessageArea ("Watch DOS box for Applet load status");
		locally = takeFromDisk;
		download = saveToDisk;

		// Runs outside the try, so a parameter token without '=' throws from setParameters to the
		// caller.
		setParameters (parmsPackage);
		theApplet = null;
		theAppletClass = null;
		
		try
		{		
			String host;
			int port;
			String protocol;
			String filepage,filepageplus,filepageminus;
			toload = new URL (docBase);
			host=toload.getHost();
			port = toload.getPort();
			protocol = toload.getProtocol();
			filepage=toload.getFile();
			{
				// The new path is a slice of the old one, from the index of the first '1' in
				// theAppletCore to the last '/' plus the index of the first '0'; code base is cut
				// the same way.
				int npkindex = filepage.lastIndexOf('/');
				filepageplus=filepage.substring(npkindex+
					theAppletCore.indexOf("0"));
				filepageminus=filepage.substring(theAppletCore.indexOf("1"),
					npkindex+
					theAppletCore.indexOf("0"));
			}
			setDocumentBase(new URL (protocol, host, port, filepageminus));
			toload = null;
			toload = new URL (codeBase);
			host=toload.getHost();
			port = toload.getPort();
			protocol = toload.getProtocol();
			filepage=toload.getFile();
			{
				int npkindex = filepage.lastIndexOf('/');
				filepageplus=filepage.substring(npkindex+
					theAppletCore.indexOf("0"));
				filepageminus=filepage.substring(theAppletCore.indexOf("1"),
					npkindex+
					theAppletCore.indexOf("0"));
			}
			// The code base must be set before loadClass, since loadClassData reads it to find
			// class files.
			setCodeBase(new URL (protocol, host, port, filepageminus));
			// Defined through this loader, so classes the applet refers to are requested from it
			// too.
			theAppletClass = loadClass (appletName, true);
			theApplet = (Applet) theAppletClass.newInstance();
		} catch (Exception e) {
			sWindow.setMessageArea ("Unable to execute Applet");
			return;
		}
		
		frame.add ("Center", theApplet);
		// The title shows the code base string as passed in, until showStatus replaces it.
		frame.setTitle (codeBase);
		// setStub comes before init so getParameter and the base getters work inside init.
		theApplet.setStub (this);
		// The frame gets 8 pixels across and 27 down beyond the requested applet size.
		frame.setBounds (100, 100, width + 8, height + 27);
		frame.addWindowListener(this);
		frame.show();
		theApplet.init();
		theApplet.start();
	}

	// Extended interface

	public void setDocumentBase(URL d)
	{
		documentBase = d;
	}

	public void setCodeBase(URL d)
	{
		codeBase = d;
	}

	/**
	 * Splits on '&' into name=value pairs; names are lower-cased, values kept as given, and a
	 * repeated name keeps its last value. Example: "Width=5&a=b" maps "width" to "5".
	 */
	public void setParameters (String parms)
	{
		parmsHash = new Hashtable (10);
		StringTokenizer st = new StringTokenizer (parms, "&");
		int equal;
		while (st.hasMoreTokens()) {
			String temp = st.nextToken();
			equal = temp.indexOf("=");
			int len = temp.length();
			parmsHash.put (temp.substring (0, equal).toLowerCase(),
				temp.substring (equal + 1, len));
		}
	}

	// Applet Stub methods
	public void appletResize (int width, int height) {}

	public AppletContext getAppletContext () {return this;}
	public URL getCodeBase () {return codeBase;}
	public URL getDocumentBase () {return documentBase;}
	public String getParameter (String key)
	{
		// Lower-casing matches the keys stored by setParameters, so lookups ignore case; an
		// unknown key is logged and returns null.
		String temp = key.toLowerCase();
		System.out.println ("Parameter " + temp + " requested <" + parmsHash.get (temp) + ">");
		return (String) parmsHash.get (temp);
	}
	public boolean isActive () { return true; }

	// Applet Context methods
	public Applet getApplet(String s) { return null; }
	/**
	 * This object's Enumeration methods report no elements, so the applet sees no other applets.
	 */
	public Enumeration getApplets() { return this; }
	/**
	 * Maps the clip to a local file c:/SurfSnatcher/<host><path> or to a URL rebuilt from
	 * protocol, host, port and file; if building fails, url2 stays null and is still passed to
	 * SurfAudioClip with the download flag.
	 */
	public AudioClip getAudioClip(URL url)
	{

		URL url2=null;
		String host;
		int port;
		String protocol;
		String filepage;
		host=url.getHost();
		port = url.getPort();
		protocol = url.getProtocol();
		filepage=url.getFile();
		// use the local copy when running locally
		try {
			if (locally)
				url2 = new File("c:/SurfSnatcher/"+ url.getHost() + filepage).toURI().toURL();
			else
				url2 = new URL(protocol,host,port,filepage);
			System.out.println ("Audio: " + url2);
		} catch (Exception e) {
			System.out.println (e.toString());  
		}
		return new SurfAudioClip (url2,download);
	};

	/**
	 * Same mapping as getAudioClip; with download set the bytes are fetched and saved first, then
	 * the Toolkit image is made from the same URL.
	 */
	public Image getImage(URL url)
	{
		URL url2=null;
		String host;
		int port;
		String protocol;
		String filepage;
		host=url.getHost();
		port = url.getPort();
		protocol = url.getProtocol();
		filepage=url.getFile();
		// use the local copy when running locally
		try {
			if (locally)
				url2 = new File("c:/SurfSnatcher/"+ url.getHost() + filepage).toURI().toURL();
			else
				url2 = new URL(protocol,host,port,filepage);
			System.out.println ("Image: " + url2);
		} catch (Exception e) {
			System.out.println (e.toString());  
		}
		if (download) {
			downloadImage (url2);
		}

		return Toolkit.getDefaultToolkit().getImage(url2);
	};

	// download Image...

	public void downloadImage(URL url)
	{
		// Reads the whole resource, then writes it to c:/SurfSnatcher/<host><path> with '/' turned
		// into the platform separator; each failure is logged and ends the method.
		InputStream inputStream = null;
		// create new inputStream for extracting data from internet
		try{
			inputStream = url.openStream();
		} catch(Exception e) {
			System.out.println (e.toString());
			return;
		}
   
		// retrieve the whole file
		// so, inputStream must already be open
		byte arb[] = getURLFile(inputStream);
		// null means a read failed part way; nothing partial is written.
		if (arb == null) return;
             
		String fileSepar=url.getFile().replace('/',File.separatorChar);
		String filename = "c:/SurfSnatcher/"+ url.getHost() + fileSepar;
		// Canonical resolution turns segments such as .. into real paths, so a path leading out of
		// the download directory is refused.
		if (!isInsideDownloadDir(filename)) {
			System.out.println("image not saved, path outside c:\\SurfSnatcher: "+filename);
			return;
		}
		// Parent directories must exist before FileOutputStream can create the file.
		createDownloadDir(filename);
   
		// create a new fileOutputStream for saving to specified filename
		FileOutputStream outputStream = null;

		try{
			outputStream = new FileOutputStream(filename);
			outputStream.write(arb);
			outputStream.close();
			System.out.println("image has been saved to "+filename);
		}
		catch (Exception e){
			System.out.println (e.toString());   
			return;
		}
		finally {
			// Closes the stream even when write throws; after a successful write the second close
			// has no effect.
			try { if (outputStream != null) outputStream.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Grows a new array on each read of up to 4096 bytes until read returns -1; returns null if
	 * any read fails, and closes the given stream in every case.
	 */
	private byte[] getURLFile(InputStream inputStream)
	{
		byte arReturn[] = new byte[0];
		byte arTemp[] = new byte[4096];
		int iBytesRead;
		try{
			while((iBytesRead = inputStream.read(arTemp))>=0){
				byte arCopy[] = new byte[arReturn.length+iBytesRead];
				System.arraycopy(arReturn, 0,arCopy,0,arReturn.length);
				System.arraycopy(arTemp,0,arCopy, arReturn.length,iBytesRead);
				arReturn = arCopy;
			}
		}
		catch(Exception e){
			System.out.println (e.toString());
			return null;
		}
		finally {
			try { inputStream.close(); } catch (Exception e) {}
		}
    
		return arReturn;
	}

	/**
	 * Requiring base plus a separator as prefix rejects the directory itself and siblings such as
	 * c:/SurfSnatcherX; any error counts as outside.
	 */
	private boolean isInsideDownloadDir(String filename){
		try{
			String base = new File("c:/SurfSnatcher").getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch(Exception e){
			System.out.println(e.toString());
			return false;
		}
	}

	private void createDownloadDir(String filename){
		// Cuts at the last platform separator to get the parent directory; mkdirs makes any
		// missing levels, and a directory it cannot make shows up later when the file is opened.
		String dirName = filename.substring(0, filename.lastIndexOf(File.separator));
		File dir = new File(dirName);
		try{
			dir.mkdirs();
		}
		catch(Exception e){
			System.out.println(e + " in dir.mkdirs()");
		}
 
	}
	// END download Image

	public void showDocument(URL url) {}
	public void showDocument(URL url, String s) {}
	/**
	 * Status text replaces the frame title.
	 */
	public void showStatus(String status) { frame.setTitle (status); }

	/**
	 * Named streams shared with the applet through the AppletContext stream methods.
	 */
	private Hashtable streams = new Hashtable();
	public void setStream(String key, InputStream stream)
	{
		// Hashtable rejects null values, so a null stream removes the key instead.
		if (stream == null) streams.remove (key);
		else streams.put (key, stream);
	}
	public InputStream getStream(String key) { return (InputStream) streams.get (key); }
	public Iterator getStreamKeys() { return streams.keySet().iterator(); }

	// Enumeration methods
	public boolean hasMoreElements() { return false; }
	public Object nextElement() { return null; }

	// ClassLoader
	private Hashtable cache = new Hashtable();
	/**
	 * Checks the cache, then system classes, then bytes from the code base. Only classes defined
	 * here are cached; system classes are looked up again each call. A class file that fails to
	 * parse becomes ClassNotFoundException. Synchronized so concurrent calls do not define one
	 * name twice.
	 */
	public synchronized Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException
	{
		// See if we've already loaded it
		Class c = (Class) cache.get(name);
		if (c == null) {
			// Maybe it's a system class?
			try {
				c = findSystemClass (name);
			} catch (Exception e) {
				try {
					String clsFile = name.replace ('.','/') + ".class";
					byte data[] = loadClassData (clsFile);
					c = defineClass (name, data, 0, data.length);
					cache.put (name, c);
				} catch (ClassFormatError cfe) {
					throw new ClassNotFoundException (name);
				}
			}
		}
		// Also resolve if they say to
		if (resolve) {
			resolveClass(c);
		}

		return c;
	}

	private synchronized byte[] loadClassData(String name)
	throws ClassNotFoundException
	{
		// get codebase
		URL url = null;
		URL codebaseURL=null;
		String host;
		int port;
		String protocol;
		String filepage;
		// Needs setCodeBase to have run; runSurfApplet sets it before its loadClass call.
		codebaseURL=getCodeBase();
		host=codebaseURL.getHost();
		port = codebaseURL.getPort();
		protocol = codebaseURL.getProtocol();
		filepage=codebaseURL.getFile();
		// use the local copy when running locally
		try {
		if (locally)
			url = new File("c:/SurfSnatcher/"+ codebaseURL.getHost() + filepage).toURI().toURL();
		else
			url = new URL(protocol,host,port,filepage);
		} catch (Exception e) {System.out.println (e.toString());}
		System.out.println ("Class: " + url + name);
		InputStream stream=null;
		URL classURL=null;
		try {
			// name is a path like pkg/sub/Name.class
			classURL = new URL(url, name );
		
			stream = classURL.openStream();
		} catch (Exception e) {
			System.out.println ("Stream open to " + classURL + " failed"); 
			throw new ClassNotFoundException (name);
		}
		
		// Read all the bytes.
		byte data[] = new byte[0];
		byte buf[] = new byte[4096];
		
		try {
			int bytesRead;
			// Same grow-by-copy read as getURLFile, until read returns -1.
			while ((bytesRead = stream.read(buf)) >= 0) {
				byte tmp[] = new byte[data.length + bytesRead];
				System.arraycopy (data, 0, tmp, 0, data.length);
				System.arraycopy(buf, 0, tmp, data.length, bytesRead);
				data = tmp;
			}
		} catch (Exception e) {
			throw new ClassNotFoundException (name);
		} finally {
			try { stream.close(); } catch (Exception e) {}
		}
		
		if (download) {
			String fileSepar=classURL.getFile().replace('/',File.separatorChar);
			String filename = "c:/SurfSnatcher/"+ classURL.getHost() + fileSepar;
			// Outside the download directory nothing is written, but the class bytes are still
			// returned.
			if (!isInsideDownloadDir(filename)) {
				System.out.println("class not saved, path outside c:\\SurfSnatcher: "+ filename);
				return data;
			}
			createDownloadDir(filename);
			FileOutputStream outputStream = null;
			try{
				outputStream = new FileOutputStream(filename);
				outputStream.write(data);
				outputStream.close();
				System.out.println("class saved to "+ filename);
			}
			catch (Exception e){
				System.out.println (e.toString());
			}
			finally {
				try { if (outputStream != null) outputStream.close(); } catch (Exception e) {}
			}
		}
	
		return data;
	}
}
