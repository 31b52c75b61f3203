/*
 * Demonstrates an AWT menu bar. main builds a frame with a File menu of Open, Save and Exit, all
 * reporting to one SurfMenu listener. Each selection prints its label, and only Exit ends the
 * program.
 */
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class SurfMenu implements ActionListener{

	/**
	 * MenuItem selections handled here
	 */
	public void actionPerformed(ActionEvent e){
		// The cast works because this listener is attached only to MenuItems. Any renamed label
		// must also be changed in the equals test below.
		String label = ((MenuItem) e.getSource()).getLabel();
		System.out.println("label = "+label);
		if (label.equals("Exit")) System.exit(0);
		

	}
	
	public static void main(String[] args)
	{
		Frame f = new Frame("testing");
		Menu fileMenu = new Menu("File");
		SurfMenu s = new SurfMenu();

		MenuItem openItem = new MenuItem("Open");
		openItem.addActionListener(s);
		fileMenu.add(openItem);

		MenuItem saveItem = new MenuItem("Save");
		saveItem.addActionListener(s);
		fileMenu.add(saveItem);

		// Exit can also be chosen with a keyboard shortcut on the E key.
		MenuShortcut sc = new MenuShortcut(KeyEvent.VK_E);
		MenuItem exitItem = new MenuItem("Exit",sc);
		exitItem.addActionListener(s);
		fileMenu.add(exitItem);

		MenuBar menuBar = new MenuBar();
		menuBar.add(fileMenu);
		f.setMenuBar(menuBar);
		f.setSize(200,200);
		f.setVisible(true);
	}
}
