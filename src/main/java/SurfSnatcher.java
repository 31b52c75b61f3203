/*
 * Fetches a web page by GET or POST into an editable text area, pulls out its applet tags and
 * hands each applet to SurfApplet to run, optionally saving fetched pages under a fixed download
 * directory. The text fields are the shared working state: parse fills the code, codebase, size
 * and parameter fields from the page text, and actionExecuteApplet calls parse and then reads
 * those fields back. Window, menu, button and checkbox events all come to this one object, which
 * matches buttons by identity and menu items by label. The field texts can be copied into a
 * Hashtable and serialized to or from a file ending in .ss, which serves as the saved
 * configuration.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

public class SurfSnatcher extends Thread implements WindowListener, ActionListener, ItemListener {

	/**
	 * Set once in main before the window exists and passed unchanged to every SurfApplet created
	 * in actionExecuteApplet.
	 */
	static String theAppletCore;
	

	/**
	 * Each call builds a new fixed-size frame of static instructions and overwrites helpFrame.
	 * Because this object is its window listener, closing the frame goes through windowClosing,
	 * which disposes it instead of exiting.
	 */
	public void help() {
		// Standard Frame

		helpFrame = new Frame("Getting Started");

		helpFrame.setResizable(false);
		helpFrame.setForeground(Color.black);
		helpFrame.setBackground(Color.lightGray);

	    Panel sHelp = new Panel();
	    sHelp.setLayout(new BorderLayout());

		String helpMessage =
			"Step 1. Type the URL into the Address field.\n"
		+	"  Be sure to include the http://\n"
		+	"  For example, type in \n"
		+	"  http://www.surfsite.example/java/\n"
		+	"  (You can copy and paste the above line.)\n"
		+	"\n"
	  	+	"Step 2. Press the \"Get\" button.\n"
		+	"  The HTML source for that page will be\n"
		+	"  downloaded from the Internet and displayed.\n"
		+	"  In this page, there are two applet tags.\n"
		+	"\n"
	  	+	"Step 3. Press \"Save to Disk\" \n"
		+	"\n"
	  	+	"Step 4. Press \"Applet\" \n"
		+	"  The applets will be downloaded, saved to\n"
		+	"  disk, and then executed\n"
		+	"\n"
	  	+	"Step 5. Close the applets and log of the Internet.\n"
		+	"\n"
	  	+	"Step 6. Press \"Applet from Disk\" \n"
		+	"  The applets will be retrieved from disk\n"
		+	"  and then executed.\n"
		+	"\n";
		// Nineteen rows by 91 columns with no scrollbars; the 300 by 390 bounds set below decide
		// how much of it is visible.
		TextArea t = new TextArea ("",19,91,TextArea.SCROLLBARS_NONE);
        t.setText(helpMessage);
        t.setEditable (false);
        sHelp.add (t);
		helpFrame.add("Center", sHelp);
		helpFrame.addWindowListener(this);
		helpFrame.setBounds(300, 50, 300, 390);
		helpFrame.show();
	}

    public void windowClosed(WindowEvent e)        {}
	public void windowDeiconified(WindowEvent e)   {}
	public void windowIconified(WindowEvent e)     {}
	public void windowActivated(WindowEvent e)     {}
	public void windowDeactivated(WindowEvent e)   {}
	public void windowOpened(WindowEvent e)        {}
	/**
	 * Only the main frame ends the VM; any other window this object listens to, such as the help
	 * frame, is just disposed.
	 */
	public void windowClosing(WindowEvent e) {
		if (e.getWindow() == surfSnatcherFrame) {
  			System.exit(0);  // end SurfSnatcher
		}
		e.getWindow().dispose();
	}

    public void setMessageArea(String message) {
    	messageArea.setText(message);
    }

	/**
	 * Resets the stored configuration and every field; width and height go back to the same 400
	 * and 350 defaults the constructor uses.
	 */
	public void clearSsHashtable() {
        ssHashtable.clear();
        urlField.setText("");
		codeBaseField.setText("");
		postField.setText("");
		parmsField.setText("");
		appletCodeField.setText("");
		widthField.setText("400");
		heightField.setText("350");
  		htmlArea.setText("");
        messageArea.setText("");
	}

	/**
	 * Clears first so the table holds exactly these eight keys, which must match the keys
	 * ssHashtableToFields reads back. The message label is not stored.
	 */
	public void fieldsToSsHashtable() {
		ssHashtable.clear();
        try {
	        ssHashtable.put("urlField",        urlField.getText());
			ssHashtable.put("codeBaseField",   codeBaseField.getText());
			ssHashtable.put("postField",       postField.getText());
	        ssHashtable.put("parmsField",      parmsField.getText());
			ssHashtable.put("appletCodeField", appletCodeField.getText());
			ssHashtable.put("widthField",      widthField.getText());
			ssHashtable.put("heightField",     heightField.getText());
			ssHashtable.put("htmlArea",        htmlArea.getText());
			messageArea.setText("");
		} catch (Exception e) {
			messageArea.setText(e.toString());
		}
	}

	/**
	 * Restores the fields in a fixed order. If a value is not a String the cast throws, the fields
	 * already set keep their new text, and the exception text is shown instead.
	 */
	public void ssHashtableToFields() {
		try {
	       	urlField.setText       ((String)ssHashtable.get("urlField"));
			codeBaseField.setText  ((String)ssHashtable.get("codeBaseField"));
			postField.setText      ((String)ssHashtable.get("postField"));
			parmsField.setText     ((String)ssHashtable.get("parmsField"));
			appletCodeField.setText((String)ssHashtable.get("appletCodeField"));
			widthField.setText     ((String)ssHashtable.get("widthField"));
			heightField.setText    ((String)ssHashtable.get("heightField"));
			htmlArea.setText       ((String)ssHashtable.get("htmlArea"));
			messageArea.setText("");
		} catch (Exception e) {
			messageArea.setText(e.toString());
        }
	}

	/**
	 * Cancelling leaves getFile null and nothing changes. A name without the .ss ending is refused
	 * before ssFileName is touched. An accepted name becomes ssFileName before the read, so a
	 * later Save targets it even if reading fails.
	 */
	public void openSsHashtable() {

		FileDialog fd  = new FileDialog (surfSnatcherFrame, "Open SurfSnatcher Configuration File", FileDialog.LOAD);
		fd.setFile (ssFileName);
	    fd.show();
		if (fd.getFile() != null) {
			if (! fd.getFile().endsWith(".ss")) {
	 	     	messageArea.setText("File name must have an '.ss' extension");
				return;
			}
		    ssFileName = fd.getDirectory() + fd.getFile();
			FileInputStream is = null;
        	try {
    	      	is = new FileInputStream(ssFileName);
			    ObjectInputStream ois = new ObjectInputStream(is);
			    // Replaces the whole table with the deserialized one; the fields change only
			    // afterwards, through ssHashtableToFields.
			    ssHashtable = (Hashtable) ois.readObject();
			    ois.close();
			    is.close();
		       	ssHashtableToFields();
		        messageArea.setText ("Configuration read from: " + ssFileName);
       		} catch (Exception e) {
	    		messageArea.setText(e.toString());
       		} finally {
				// Covers the case where the ObjectInputStream constructor or readObject throws
				// before the explicit close calls run; closing an already closed FileInputStream
				// does nothing.
				try { if (is != null) is.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * Takes a fresh snapshot of the fields first so the file matches what is on screen, then
	 * writes to the current ssFileName without asking. actionPerformed routes Save here only once
	 * a real file name has replaced the initial pattern.
	 */
	public void saveSsHashtable() {
		   fieldsToSsHashtable();
			FileOutputStream os = null;
			try {
	   		    os = new FileOutputStream(ssFileName);
			    ObjectOutputStream oos = new ObjectOutputStream(os);
			    oos.writeObject(ssHashtable);
			    oos.flush();
			    oos.close();
			    os.close();
		        messageArea.setText ("Configuration saved to: " + ssFileName);
       		} catch (Exception e) {
	    		messageArea.setText(e.toString());
       		} finally {
				// Closes the file when writing failed before the explicit close calls.
				try { if (os != null) os.close(); } catch (Exception e) {}
			}
	}

	/**
	 * Same .ss rule as openSsHashtable; an accepted path becomes the current file and the save
	 * runs at once.
	 */
	public void saveAsSsHashtable() {

		FileDialog fd  = new FileDialog (surfSnatcherFrame, "Save SurfSnatcher Configuration File", FileDialog.SAVE);
		fd.setFile (ssFileName);
	    fd.show();
		if (fd.getFile() != null) {
			if (! fd.getFile().endsWith(".ss"))
			{
	    	   	messageArea.setText("File name must have an '.ss' extension");
				return;
			}
			ssFileName = fd.getDirectory() + fd.getFile();
			if (ssFileName != null) {
				saveSsHashtable();
			}
		}
	}

    /**
     * Full path of the current configuration file. It holds the pattern *.ss until a file is
     * opened or saved, and the Save menu item uses that to choose between saving and asking for a
     * name.
     */
    String ssFileName;
    /**
     * Maps field names to their texts; rebuilt on every save and replaced wholesale on open.
     */
    Hashtable ssHashtable;

    Frame surfSnatcherFrame;
    Frame  helpFrame;

	MenuItem menuItemNew;
	MenuItem menuItemOpen;
	MenuItem menuItemSave;
	MenuItem menuItemSaveAs;
	MenuItem menuItemExit;
	MenuItem menuItemGS;		// getting started

	TextField urlField;
	TextField codeBaseField;
	Button getButton;
	Button postButton;
	TextField postField;
	Button encodeButton;
	TextField parmsField;
	Button viewButton;
	Checkbox saveCheckbox;
	Button executeButton;
	TextField appletCodeField;
	TextField widthField;
	TextField heightField;
	Button localExecuteButton;
	TextArea htmlArea;
	Button tagButton;
	Label messageArea;
	
	/**
	 * Host of the first applet launched in this run; a later launch from any other host is
	 * refused.
	 */
	String FirstSecurityDir;
	/**
	 * Recorded from the ARCHIVE attribute of the last applet tag parsed.
	 */
	String archiveFile;
	/**
	 * Parsed from the width and height fields on each launch; text that is not an integer stops
	 * the launch.
	 */
	int appletWidth;
	int appletHeight;
	/**
	 * Recorded from the NAME attribute of the last applet tag parsed.
	 */
	String appletName;
	/**
	 * Mirrors the Save to Disk checkbox; getURL, postURL, the Image button and the Applet button
	 * pass it on.
	 */
	boolean download  = false;
	/**
	 * Set just before each launch: false for the Applet button, true for Applet from Disk.
	 */
	boolean locally = false;

/*******************   BEGIN MAIN APPLICATION   *********************/


    public static void main (String[] args) {

	  	// Assigned before the constructor so it is in place by the time any button can reach
	  	// actionExecuteApplet.
	  	theAppletCore =
			"1100\n"
		+	"1010\n";

      	new SurfSnatcher();
    }


/***************** START SURFSNATCHER GUI CODE **********************/

	SurfSnatcher() {
	    // Builds the whole window in one flow-laid-out panel, sets the configuration defaults,
	    // prints VM memory figures to standard output, shows the help frame and then starts this
	    // object as a thread.
	    surfSnatcherFrame = new Frame("SurfSnatcher (TM) v1.1  Copyright \u00a9 1997,1998  Pat Example");
		surfSnatcherFrame.setResizable(false);
		surfSnatcherFrame.setForeground(Color.black);
		surfSnatcherFrame.setBackground(Color.lightGray);
    	Panel sPanel = new Panel();
   		sPanel.setLayout(new FlowLayout());

//		Menus
		final Menu fileMenu = new Menu("File");
		Menu helpMenu = new Menu("Help");
		MenuShortcut ms;
		ms = new MenuShortcut (KeyEvent.VK_N);
		menuItemNew = new MenuItem("New", ms);
		menuItemNew.addActionListener(this);
		fileMenu.add(menuItemNew);
		ms = new MenuShortcut (KeyEvent.VK_O);
		menuItemOpen = new MenuItem("Open...", ms);
		menuItemOpen.addActionListener(this);
		fileMenu.add(menuItemOpen);
		ms = new MenuShortcut (KeyEvent.VK_S);
		menuItemSave = new MenuItem("Save", ms);
		menuItemSave.addActionListener(this);
		fileMenu.add(menuItemSave);
		ms = new MenuShortcut (KeyEvent.VK_A);
		menuItemSaveAs = new MenuItem("Save As...", ms);
		menuItemSaveAs.addActionListener(this);
		fileMenu.add(menuItemSaveAs);
		MenuItem sep = new MenuItem ("-");
		sep.addActionListener(this);
		fileMenu.add(sep);
		ms = new MenuShortcut (KeyEvent.VK_E);
		menuItemExit = new MenuItem("Exit", ms);
		menuItemExit.addActionListener(this);
		fileMenu.add(menuItemExit);
		ms = new MenuShortcut (KeyEvent.VK_H);
		menuItemGS = new MenuItem("Getting Started", ms);
		menuItemGS.addActionListener(this);
		helpMenu.add(menuItemGS);
		MenuBar mb = new MenuBar();
		mb.add (fileMenu);
		mb.add (helpMenu);
		surfSnatcherFrame.setMenuBar(mb);

//		URL address line
		sPanel.add (new Label("Address:   "));
		urlField = new TextField("",69);
		sPanel.add (urlField);

//		Not shown in the panel; filled in from the applet tags
		codeBaseField = new TextField("", 69);
		// Read-only because parseAppletString fills it; when it stays empty actionExecuteApplet
		// falls back to the page's directory.
		codeBaseField.setEditable (false);

//		Post
		sPanel.add (new Label("post string:"));
		postField = new TextField ("",60);
		sPanel.add (postField);
		encodeButton = new Button ("Encode");
		encodeButton.addActionListener(this);
		sPanel.add (encodeButton);

		// Never added to the panel; parseParamString appends one name=value& entry per PARAM tag,
		// and the result is passed to SurfApplet.
		parmsField = new TextField("", 70);
		parmsField.setEditable (false);

		// Like the width and height fields below, kept off the panel and filled by
		// parseAppletString; 400 and 350 are the sizes used when a tag gives none.
		appletCodeField = new TextField("", 35);
		appletCodeField.setEditable (false);
		widthField = new TextField("400", 3);
		widthField.setEditable (false);
		heightField = new TextField("350",3);
		heightField.setEditable (false);
		// Starts from download so the checkbox and the flag agree; itemStateChanged keeps them in
		// step.
		saveCheckbox = new Checkbox ("Save to Disk", download);
		saveCheckbox.addItemListener(this);
		sPanel.add (saveCheckbox);
		getButton = new Button ("  Get  ");
		getButton.addActionListener (this);
		sPanel.add (getButton);

		postButton = new Button(" Post ");
		postButton.addActionListener(this);
		sPanel.add (postButton);
		viewButton = new Button("Image");
		viewButton.addActionListener(this);
		sPanel.add (viewButton);

		executeButton = new Button ("Applet");
		executeButton.addActionListener(this);
		sPanel.add (executeButton);
		localExecuteButton = new Button ("Applet from Disk");
		localExecuteButton.addActionListener(this);
		sPanel.add (localExecuteButton);

		tagButton = new Button("Give me just the applet tags");
		tagButton.addActionListener(this);
		sPanel.add (tagButton);

		// Single-line status label that every method uses for progress and error text.
		messageArea = new Label();
		sPanel.add (messageArea);
		messageArea.setText("SurfSnatcher     SurfSnatcher     Copyright \u00a9 1997,1998 Pat Example     SurfSnatcher     SurfSnatcher");
		htmlArea = new TextArea ("", 18, 82);
		sPanel.add (htmlArea);

		surfSnatcherFrame.add("Center", sPanel);
		surfSnatcherFrame.addWindowListener(this);
		surfSnatcherFrame.setBounds(10, 10, 630, 455);
		surfSnatcherFrame.show();

        // The pattern doubles as the dialog's starting name and as the marker for no file chosen
        // yet.
        ssFileName = "*.ss";
        ssHashtable = new Hashtable();

//     	The Virtual Machine (VM)
        System.out.println("Total Memory = " + Runtime.getRuntime().totalMemory() );
        System.out.println("Free  Memory = " + Runtime.getRuntime().freeMemory() );

		// The help frame opens at every start, then the thread is started.
		help();
		this.start();
	}


	/**
	 * Flips the flag instead of reading the checkbox state, so it stays correct only while every
	 * change comes through this listener.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (event.getSource() == saveCheckbox) {
			if (download) download = false;
			else          download = true;
		}
	}

	/**
	 * Menu items are dispatched by label and buttons by identity; each branch returns, so at most
	 * one action runs per event.
	 */
	public void actionPerformed (ActionEvent evt) {

		Object o = evt.getSource();
		if (o instanceof MenuItem) {
			String arg = ((MenuItem)o).getLabel();
			if (arg.equals("New"))            {clearSsHashtable();       ssFileName = "*.ss"; return;}
			if (arg.equals("Open..."))        {openSsHashtable();              return;}
			// While ssFileName still holds the initial pattern, Save acts like Save As and asks
			// for a name.
			if (arg.equals("Save"))           {if (ssFileName != "*.ss") saveSsHashtable(); else saveAsSsHashtable(); return;}
			if (arg.equals("Save As..."))     {saveAsSsHashtable();            return;}
			if (arg.equals("Exit"))           {System.exit(0);                 return;}
			if (arg.equals("Getting Started")){help();                               return;}
		} else {
		// Encode replaces the post text with its form-encoded form in the platform default
		// encoding, so a b&c becomes a+b%26c. Applet from Disk always passes false as the save
		// flag, and the tag button replaces the page text with parse's result.
		if      (o == getButton)        {getURL();                               return;}
		else if (o == postButton)       {postURL();                              return;}
		else if (o == encodeButton)     {postField.setText (URLEncoder.encode (postField.getText()));  return;}
		else if (o == viewButton)       {new SurfImage().viewSurfImage(this, urlField.getText(), download);return;}
		else if (o == executeButton)    {locally = false;actionExecuteApplet(locally, download);        return;}
		else if (o == localExecuteButton){locally= true; actionExecuteApplet(locally, false);         return;}
		else if (o == tagButton)        {htmlArea.setText(parse (htmlArea.getText()));return;}
		}
	}

	/**
	 * Works in two passes. The first walks every tag: a tag starting with applet, in any case,
	 * switches collection on, each tag is copied onto its own line while it is on, and a tag
	 * starting with /applet switches it off and adds a blank line, so the result lists every
	 * applet block, closing tags included. The second pass reads only the first block and fills
	 * the fields. For <p><APPLET code=A.class><PARAM name=x value=1></APPLET> the result is those
	 * three tags, and parmsField becomes x=1&.
	 */
	String parse (String listPage) {
		String appletTag ="";
		String lcHTML;
        String lcTag;
		String applet ="";
        String applBeg = "applet";
		boolean isApplet = false;
		codeBaseField.setText("");		// every HTML page could have different codeBase

		lcHTML = listPage.trim();
		while (lcHTML.length() > 2) {     // Get all applet tags in the HTML file.
			if (lcHTML.indexOf("<") < 0) break;	// no more tags
			lcHTML = lcHTML.substring (lcHTML.indexOf("<"));
			if (lcHTML.indexOf(">") < 0) break;	// tag not closed
            lcTag  = lcHTML.substring (1, lcHTML.indexOf(">")).trim();
       		// Tags of six characters or fewer, such as <p> or <br>, are skipped; the length guard
       		// also keeps the seven-character substring below in range.
       		if (lcTag.length() > 6) {
				if (lcTag.substring(0, 6).equalsIgnoreCase(applBeg) )     {isApplet = true;}
				if (isApplet) {
					appletTag += "<" + lcTag + ">\n";
				}
				if (lcTag.substring(0,7).equalsIgnoreCase("/"+applBeg)) {
                	isApplet = false;
	                appletTag += "\n";
				}
			}
			lcHTML = lcHTML.substring (lcHTML.indexOf(">") + 1);
		}
		appletTag = appletTag.trim();
		lcHTML = appletTag;
		// A page without applet tags returns a single space, which the length test in
		// actionExecuteApplet treats as nothing to run.
		if (lcHTML.length() < 2) {
			return (" ");
		}
		// Cleared once per parse so the collected parameters belong to the first block only.
		parmsField.setText("");
		while (lcHTML.length() > 0) {      // Process Parms for each applet tag
       		// Drops the leading < of the current tag; the step at the loop's end leaves the next
       		// piece starting at its own <.
       		lcHTML = lcHTML.substring(1);
            lcHTML = lcHTML.trim();
            if (startsWithIgnoreCase (lcHTML, "APPLET")) {
            	parseAppletString(lcHTML);
            } else if (startsWithIgnoreCase(lcHTML, "PARAM")) {
            	parseParamString(lcHTML);
			} else if (startsWithIgnoreCase(lcHTML, "/APPLET")) {
				// Stops at the first closing tag; later blocks are parsed only when
				// actionExecuteApplet passes the remainder back in.
				return (appletTag);
			}
			if (lcHTML.indexOf(">") >= 0) {
	  			lcHTML = lcHTML.substring(lcHTML.indexOf(">") + 1).trim();
            } else {
				break;
			}
		}
		return  (appletTag);
	}
	/**
	 * Skips the six letters of APPLET, takes the attributes up to the first >, and consumes them
	 * one pair at a time through decodeKeyValuePair until it reports none left. For APPLET
	 * code=Foo.class width=300> the code field gets Foo and the width field 300; unknown keys are
	 * passed over.
	 */
	public void parseAppletString (String aHtmlString) {

			String host = " ";
			String code, value, key;
			String lcHTML;
            String[] rv;

			lcHTML = aHtmlString.substring (6, aHtmlString.indexOf(">")).trim();
			while (true) {
				rv = decodeKeyValuePair (lcHTML);
				key = rv[0];
				value = rv[1];
				lcHTML = rv[2];
				if (key.equalsIgnoreCase("CODE")) {
					// A trailing .class is removed, so Foo.class and Foo both yield Foo.
					code = value.trim();
					if (code.endsWith(".class"))
						code = code.substring(0, code.length() - 6);
					appletCodeField.setText(code);
                } else if (key.equalsIgnoreCase("CODEBASE")) {
                   	String serverName;
					String codebase = value.trim();
					// An absolute http: codebase is kept as given.
					if (codebase.startsWith("http:")) {
					} else if (codebase.startsWith("/")) {
						serverName = urlField.getText().substring(7);
						host = serverName.substring(0, (serverName + "/").indexOf("/"));
						codebase = "http://" + host + codebase.substring(0);
					} else {
						codebase = urlField.getText();
						if ( (codebase.lastIndexOf(".")) > (codebase.lastIndexOf("/")) && codebase.lastIndexOf("/") > codebase.indexOf("//") + 1 )	// a file after the host
	             			codebase = codebase.substring(0, codebase.lastIndexOf("/") + 1);
						if (! codebase.endsWith("/"))
							codebase = codebase + "/";
						codebase = codebase + value.trim();
					}
					// A codebase whose last segment looks like a file name is cut back to its
					// directory, and a trailing slash is ensured in every case.
					if ( (codebase.lastIndexOf(".")) > (codebase.lastIndexOf("/")) )
						codebase = codebase.substring(0, codebase.lastIndexOf("/") + 1);
					if (! codebase.endsWith("/") )
						codebase = codebase + "/";
					codeBaseField.setText(codebase);
                } else if (key.equalsIgnoreCase("WIDTH")) {
                    try {
                        // The Integer is built only to check the text; a non-numeric width leaves
                        // a space in the field, which actionExecuteApplet later rejects with its
                        // width message.
                        Integer appletWidth = new Integer(value);
                   	} catch (NumberFormatException e) {
						System.out.println ("invalid width");
						value = " ";
	                }
					widthField.setText (value);
				} else if (key.equalsIgnoreCase("HEIGHT")) {
					try {
                        // Same check as for the width.
                        Integer appletHeight = new Integer (value);
                   	} catch (NumberFormatException e) {
						System.out.println ("invalid height");
						value = " ";
                   	}
					heightField.setText (value);
                } else if (key.equalsIgnoreCase("NAME")) {
					appletName = value.trim();
                } else if (key.equalsIgnoreCase("ARCHIVE")) {
					archiveFile = value.trim();
				}
				// decodeKeyValuePair returns = as the remainder once no pair is left, which ends
				// the loop.
				if (lcHTML.startsWith("=")) break;	// no key/value pair left
			}
	}

	/**
	 * Skips six characters, PARAM and the space after it, then joins NAME and VALUE in the order
	 * they appear, so name=x value=1 appends x=1& to parmsField and a tag with only a NAME appends
	 * x=&.
	 */
	public void parseParamString (String aHtmlString) {

			String name, value, key;
			String lcHTML;
            String[] rv;

			name = "";
			lcHTML = aHtmlString.substring (6, aHtmlString.indexOf(">")).trim();
			while (true) {
				rv = decodeKeyValuePair (lcHTML);
				key = rv[0];
				value = rv[1];
				lcHTML = rv[2];
				if (key.equalsIgnoreCase("NAME")) {
					name =  name + value.trim() + "=";
				} else if (key.equalsIgnoreCase("VALUE")) {
					name  = name + value.trim();
				}
				if (lcHTML.startsWith("=")) break;	// no key/value pair left
			}
			parmsField.setText(parmsField.getText()+ name + "&");
	}

	/**
	 * Splits off the first key=value pair and returns key, value and the rest of the text. With no
	 * = left it returns a space for key and value and = as the rest, the sentinel its callers stop
	 * on.
	 */
	public String [] decodeKeyValuePair (String aHtmlString) {

			String blank = " ";
			String value, key;
			String lcHTML;
            String[] rv = new String[]{ " ", " "," "};
			int end;

		rv[0] = blank;			// key
		rv[1] = blank;			// value
		rv[2] = "=";
        lcHTML = aHtmlString.trim();
        if ((end = lcHTML.indexOf("=")) < 0) {
 		 	return (rv);
       	}
	   	key = lcHTML.substring (0, end).trim();
	    lcHTML = lcHTML.substring (end + 1).trim();
	   	value = lcHTML;
		// A quoted value runs to the next quote, and the rest skips past both quotes, so for "abc"
		// x=1 the value is abc and the rest is x=1. Without a closing quote the value becomes a
		// space and the rest is left as it was.
		if (value.startsWith("\"")) {
	        value = value.substring(1);
			if ((end = value.indexOf("\"")) < 0) {
				System.out.println ("error, invalid value for "+key);
				value = blank;
	        } else {
				value = value.substring (0, end);
        		lcHTML = lcHTML.substring (end + 2);
			}
        } else {
			// An unquoted value ends at the first space, tab or newline, or at the end of the
			// text; for 300 name=x the value is 300 and the rest name=x, and when the value runs
			// to the end the rest is a space.
			end = value.indexOf(" ");
			if (end < 0) end = value.length();
			int temp = value.indexOf("\t");
			int temp2 = value.indexOf("\n");
			if ( ( temp >= 0) && (temp < end) ) end = temp;
			if (temp2 >= 0 && temp2 < end) end = temp2;
			if (end >= 0) {
				value = value.substring (0, end);
				if (end > 0 && end < lcHTML.length()) {
			    	lcHTML = lcHTML.substring (end + 1);
			    } else {
					lcHTML = blank;
			    }
			}
		}
		rv[0] = key;
		rv[1] = value;
		rv[2] = lcHTML;
       	return (rv);
	}

	/**
	 * Tries every start position with a case-insensitive regionMatches and returns the first hit;
	 * when target is longer than source the loop never runs and -1 comes back.
	 */
	public int indexOfIgnoreCase (String source, String target) {
		for (int i=0; i < (source.length() - target.length() + 1); i++) {
			if (source.regionMatches(true, i, target, 0, target.length())) {
				return  i;
			}
		}
		return  -1;
    }

	/**
	 * regionMatches returns false rather than throwing when prefix is longer than source.
	 */
	public boolean startsWithIgnoreCase(String source, String prefix) {
		return  source.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Launches each applet block of the page in turn. Each round reads the fields parse just
	 * filled, checks the size, derives the page directory and codebase, enforces the one-host
	 * rule, then hands everything to SurfApplet with the two flags. It then cuts the page text
	 * after the first /applet and parses the remainder, which refills the fields for the next
	 * block.
	 */
	public void actionExecuteApplet(boolean takeFromDisk, boolean saveToDisk) {
        int end;
        String url, listPage;

        listPage = parse(htmlArea.getText());
		while (listPage.length() > 2) {
			try {
				appletWidth = Integer.valueOf(widthField.getText()).intValue();
			} catch (Exception exc) {
				messageArea.setText("Enter a valid Applet width");
				return;
			}
			try {
	        	appletHeight = Integer.valueOf(heightField.getText()).intValue();
	    	} catch (Exception exc) {
				messageArea.setText("Enter a valid Applet height");
	    	    return;
	    	}
			url = urlField.getText();
			if ( (url.lastIndexOf(".")) > (url.lastIndexOf("/")) && url.lastIndexOf("/") > url.indexOf("//") + 1 )	// a file after the host
				url = url.substring(0, url.lastIndexOf("/") + 1);
			if (! url.endsWith("/"))
				url = url + "/";
			// Empty only when the tag had no CODEBASE, because parse clears it on every call.
			if (codeBaseField.getText().length() < 1)
				codeBaseField.setText(url);
			String sourceDir = "";
			// A malformed codebase leaves sourceDir empty, and that empty host is what the
			// one-host check then compares.
			try {
				URL aUrl = new URL(codeBaseField.getText());
				sourceDir = aUrl.getHost();
			} catch (MalformedURLException exc) {
				System.out.println (exc.toString());
			}
			// The first launch records its host; a later launch from another host stops here, with
			// the reason printed to standard output and the label pointing there.
			if (FirstSecurityDir != null) {
				if (!sourceDir.equals(FirstSecurityDir))  {
					System.out.println (
					"For security reasons:\n"+
					"Do not execute applets from different Web sites at the same time.\n"+
					"Use another run of SurfSnatcher to execute them.\n"
					);
					messageArea.setText("See DOS box for Security Error message");
					return;
				}
			} else FirstSecurityDir = sourceDir;
			// Set only when no security manager exists yet, so at most one is installed here, made
			// with the host of the launch that found none.
			if (System.getSecurityManager() == null) {
				System.setSecurityManager(new SurfSecurity (sourceDir));
			}
			new SurfApplet (theAppletCore).runSurfApplet(this, appletWidth, appletHeight, parmsField.getText(), url, codeBaseField.getText(), appletCodeField.getText(), takeFromDisk, saveToDisk);
			// parse's result begins with <, so a found /applet always lies past index 0; adding 7
			// skips the word itself.
			end = indexOfIgnoreCase(listPage, "/applet");
			if (end > 0) {
				listPage = listPage.substring (end + 7);
				listPage = parse (listPage);
			} else {
				break;	// no closing applet tag
			}
		}
		return;
	}

    /**
     * Reads the address with a plain GET, joining lines with newlines so line endings come out
     * normalized, and shows the text. An address that cannot be opened stops with the error in the
     * label; saving runs only after a full read, because a read error returns first.
     */
    public void getURL() {
       	URL aURL;
       	InputStream  is;
       	String line, urlString;

       	urlString = urlField.getText();
		is = null;
       	messageArea.setText("Loading...");
       	try {
           	aURL = new URL (urlString);
           	is = aURL.openConnection().getInputStream();
       	} catch (Exception e) {
           	messageArea.setText(e.toString());
			return;
       	}
       	BufferedReader dis = new BufferedReader(new InputStreamReader(is));
		String eachLine = "";
       	try {
           	while ((line = dis.readLine()) != null) {
				eachLine = eachLine + line + "\n";
       		}
           	htmlArea.setText(eachLine);
			messageArea.setText(" ");
       	} catch (IOException ex) {
           	messageArea.setText (ex.toString());
			return;
       	} finally {
			// Closing the reader also closes the connection's stream.
			try { dis.close(); } catch (IOException ex) {}
       	}
		if (download) {
			downloadURL(eachLine);
		}
    }

    /**
     * Like getURL but sends the post text first. setDoOutput must come before getOutputStream, and
     * closing the writer before getInputStream completes the request body; the text goes out with
     * a trailing newline in the platform default encoding.
     */
    public void postURL() {
		URL aURL;
       	URLConnection aConnection;
		OutputStream   os;
       	InputStream  is;
       	String line, urlString;

       	urlString = urlField.getText();
		BufferedWriter out; BufferedReader dis;
       	aConnection = null;
		os = null;
		is = null;
       	messageArea.setText("Loading...");
       	try {
       	    aURL = new URL(urlString);
           	aConnection = aURL.openConnection();
			aConnection.setDoOutput(true);
			os = aConnection.getOutputStream();
		} catch (Exception ex) {
    	    messageArea.setText(ex.toString());
	       	return;
	   	}
		try {
			out = new BufferedWriter (new OutputStreamWriter (os));
			out.write (postField.getText()+ "\n");
			out.close();
           	is = aConnection.getInputStream();
			dis = new BufferedReader(new InputStreamReader(is));
   			String eachLine = "";
           	while ((line = dis.readLine()) != null) {
				eachLine = eachLine + line + "\n";
       		}
           	htmlArea.setText(eachLine);
			messageArea.setText(" ");
			if (download) {
				downloadURL(eachLine);
			}
       	} catch (IOException ex) {
           	messageArea.setText (ex.toString());
			return;
       	} finally {
			try { if (is != null) is.close(); } catch (IOException ex) {}
       	}
    }

	public void downloadURL(String eachLine) {

		URL aUrl;
		messageArea.setText("Saving to Disk...");
		try {
			aUrl = new URL (urlField.getText());
		} catch (Exception exc) {
		    messageArea.setText(exc.toString());
            return;
        }
        // The page text is encoded with the platform default charset, so the bytes may differ from
        // what the server sent.
        byte[] aFile = eachLine.getBytes();
        String targetFile = aUrl.getFile().replace('/', java.io.File.separatorChar);
        int i;
        if ( (i=targetFile.indexOf("?")) > 0) targetFile = targetFile.substring (0, i);
        String fileName = new File (targetFile).getName();
		if (fileName.indexOf(".") < 0) {
			if (! targetFile.endsWith("\\")) targetFile = targetFile + java.io.File.separatorChar;
			targetFile = aUrl.getHost() + targetFile + "index.html";
		} else targetFile = aUrl.getHost() + targetFile;

		String downloadDir = "c:/SurfSnatcher/";
		targetFile = downloadDir + targetFile;
		try {
			// Refuses any target whose canonical path leaves the download directory, for example
			// through .. segments in the URL path.
			if (! isInsideDir (new File (downloadDir), new File (targetFile))) {
				messageArea.setText ("Download path is outside " + downloadDir);
				return;
			}
		} catch (IOException exc) {
			messageArea.setText (exc.toString());
			return;
		}
        // Parent folders are made first, since FileOutputStream does not create them.
        createDownloadDir (targetFile);
	OutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(targetFile);
			fileOut.write (aFile);
			fileOut.close();
		    messageArea.setText ("Download has been saved to " + targetFile);
		}  catch (Exception exc) {
	       	messageArea.setText (exc.toString());
		} finally {
			try { if (fileOut != null) fileOut.close(); } catch (Exception exc) {}
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks, allocating a new array for each chunk and
	 * copying the old bytes and the new ones into it; reads of 4096 and 904 bytes give arrays of
	 * 4096 and then 5000. On an error the bytes read so far are returned and the message is shown.
	 */
	public byte[] getURLFile (InputStream is) {
		byte returnBuf [] = new byte [0];
		byte newBuf [] = new byte [4096];
		byte screenBuf [];
		int numread;
		try {
			while ((numread = is.read(newBuf)) >= 0 ) {
				screenBuf = returnBuf;
				returnBuf = new byte [screenBuf.length + numread];
				System.arraycopy (screenBuf, 0, returnBuf, 0, screenBuf.length);
				System.arraycopy (newBuf,    0, returnBuf, screenBuf.length, numread);
			}
			return (returnBuf);
		} catch (Exception exc) {
			messageArea.setText(exc.toString());
		}
		return (returnBuf);
	}

	/**
	 * Compares canonical paths, which resolve . and .. segments; the appended separator keeps a
	 * sibling whose name merely starts with the base name, like Surf2 next to Surf, from counting
	 * as inside.
	 */
	private boolean isInsideDir (File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (! basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Creates every folder above the file; with one separator or none there is no folder part to
	 * make. mkdirs reports failure by returning false, so such a failure surfaces when the file is
	 * opened, and only thrown exceptions such as a SecurityException are printed here.
	 */
	private void createDownloadDir (String path) {
        File file;

		if (path.indexOf(File.separator) == path.lastIndexOf(File.separator)) {
			return;
		}
        path=path.substring(0, path.lastIndexOf(File.separator));
        file = new File (path);
	    try {
		    file.mkdirs();
	    } catch (Exception exc) {
		    System.out.println (exc+" in dir.mkdirs()");
	    }
	}

}
