/*
 * Builds a start menu of six text labels with a 1-based highlighted selection, and lets the player
 * move through them and pick one. show() must run first: it resets the selection to the first item
 * and adds the labels to the root pane, where paint colours them and stacks them from the bottom
 * up. When haveSave() is false, the continue entry (index 2) stays at y 500 and the up and down
 * keys step over it. Picking an entry sets ChessMIDlet.MODE before the state or screen changes.
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

/**
 * The main menu displayed when starting the game
 */
public class MainMenu extends Component implements CommandListener {

	private ChessMIDlet midlet;
	private ChessCanvas gameCanvas;
	/**
	 * 1-based index of the highlighted label, in the order paint and handleKey use: 1 new game, 2
	 * continue, 3 multiplayer, 4 help, 5 about, 6 exit.
	 */
	private int selectedIndex = 1;
	
	private TextLabel newGameItem;
	private TextLabel continueItem;
	private TextLabel multiplayerItem;
	private TextLabel helpItem;
	private TextLabel aboutItem;
	private TextLabel exitItem;	
	/**
	 * Exit-type command attached only to the about form; commandAction turns it into a return to
	 * the game canvas.
	 */
	private Command backCommand;
	

	/**
	 * Construct the main menu items
	 */
	
	public MainMenu(ChessMIDlet midlet, ChessCanvas gameCanvas) {

		this.midlet = midlet;
		this.gameCanvas = gameCanvas;
		
		backCommand = new Command(this.midlet.getResourceString(905), Command.EXIT, 0);
			
		aboutItem = new TextLabel(this.midlet.getResourceString(913), 1, 0, 1);
		// Every label starts at y 500; paint later moves each one into place, except the continue
		// label while no save exists.
		aboutItem.setY(500);
		helpItem = new TextLabel(this.midlet.getResourceString(908), 1, 0, 1);
		helpItem.setY(500);
		multiplayerItem = new TextLabel(this.midlet.getResourceString(918), 1, 0, 1);
		multiplayerItem.setY(500);		
		newGameItem = new TextLabel(this.midlet.getResourceString(917), 1, 0, 1);
		newGameItem.setY(500);
		continueItem = new TextLabel(this.midlet.getResourceString(921), 1, 0, 1);
		continueItem.setY(500);
		exitItem = new TextLabel(this.midlet.getResourceString(904), 1, 0, 1);
		exitItem.setY(500);
	}

	public void paint(Graphics g) {

		int width = getWidth();
		int height = getHeight();

		TextLabel menuItem;
		
		// Rows stack upward from the bottom edge: y = height - (labelHeight + 1) * (7 - i), so
		// with height 320 and label height 20, item 1 sits at 194 and item 6 at 299.
		for (int i = 1; i <= 6; i++) {		
			
			if (i == 1) menuItem = newGameItem;
			else if (i == 2) menuItem = continueItem;			
			else if (i == 3) menuItem = multiplayerItem;			
			else if (i == 4) menuItem = helpItem;
			else if (i == 5) menuItem = aboutItem;
			else menuItem = exitItem;
			
			// Yellow, selected
			if (i == selectedIndex) {
				menuItem.setTextColor(0x000000);
				menuItem.setFillColor(0xffff00);
			}
			// White, not selected
			else {
				menuItem.setTextColor(0xffffff);
				menuItem.setFillColor(0x000000);
			}
								
			// Centres each label horizontally using the label's own width.
			menuItem.setX((width - menuItem.getWidth()) / 2);
			
			// Without a saved game the continue item is moved off screen
			if (!this.midlet.haveSave() && i != 1) {
				
				// Later items use 7 - (i - 1), which moves each one down a slot to close the gap;
				// with the numbers above, item 3 moves from 236 to 215, directly below item 1 at
				// 194.
				if (i == 2) menuItem.setY(500);					
			    else if (i > 2) menuItem.setY(height - (menuItem.getHeight() + 1) * (7 - (i - 1)));
				
			} else {			
				menuItem.setY(height - (menuItem.getHeight() + 1) * (7 - i));								
			}							
				
		    // With a null Graphics the loop only updates colours and positions.
		    if (g != null) menuItem.paint(g);								
		}	
	}

	/**
	 * Setup things for the main menu.
	 */
	public void show() {

		selectedIndex = 1;

		midlet.rootPane.removeAllChildren();
		midlet.rootPane.clearMenus();
		midlet.rootPane.addChild(newGameItem);
		midlet.rootPane.addChild(continueItem);
		midlet.rootPane.addChild(multiplayerItem);
		midlet.rootPane.addChild(helpItem);
		midlet.rootPane.addChild(aboutItem);
		midlet.rootPane.addChild(exitItem);
		requestRepaint();		
	}

	/**
	 * Goes straight to the root pane, because after show() the labels, not this menu, are its
	 * children.
	 */
	public void requestRepaint() {

		midlet.rootPane.requestRepaint();
	}

	protected void handleKey(KeyEvent event) {
				
	    // No landscape mode allow, display error screen here
	    if (midlet.canvas.getWidth() > midlet.canvas.getHeight()) {
	    	
			midlet.noLandscapeMode(false);
		} else {
			
		    boolean dirty = false;
		    
			switch (event.gameAction) {

			case Canvas.UP:

				if (selectedIndex > 1) {

					selectedIndex--;
					if (!midlet.haveSave()) {
						// From 3 without a save this lands on 1, skipping continue.
						if (selectedIndex == 2) selectedIndex--;					
					}
					dirty = true;
					
				}
				break;

			case Canvas.DOWN:

				if (selectedIndex < 6) {

					selectedIndex++;
					if (!midlet.haveSave()) {
						// From 1 without a save this lands on 3.
						if (selectedIndex == 2) selectedIndex++;					
					}
	 				dirty = true;
				}
				break;

			case Canvas.FIRE:
								
				// Close application
				if (selectedIndex == 6)
					midlet.closeApplication(true);
				else if (selectedIndex == 5)
					showAbout();
				else if (selectedIndex == 4)
					// Show global help menu
					midlet.showHelp(ChessMIDlet.FILE_HELP_MAIN_MENU);
				else if (selectedIndex == 3) {
					ChessMIDlet.MODE = ChessMIDlet.MODE_MULTI;	
					midlet.goState(ChessMIDlet.STATE_LOGIN, true);
					// Returns right after the state change, so the repaint check below is skipped.
					return;
				} else if (selectedIndex == 1) {
					ChessMIDlet.MODE = ChessMIDlet.MODE_SINGLE;
					// Go to the create state
					midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
					return;
				} else if (selectedIndex == 2) {
					ChessMIDlet.MODE = ChessMIDlet.MODE_SINGLE;
					midlet.continueLastMatch();					
				}

				break;
			}
			if (dirty) requestRepaint();
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			midlet.display(gameCanvas);
		}

	}

	// Shows the about form, or a message if there is no about text.
	public void showAbout() {

		String aboutTxt = midlet.readTextFile(ChessMIDlet.FILE_ABOUT);

		if (!aboutTxt.equals("")) {
			Form about = new Form(this.midlet.getResourceString(913));
			// The first line is resource string 701 filled in with ChessMIDlet.VERSION, followed
			// by the about file text.
			about.append(new StringItem("", midlet.getResourceString(701, ChessMIDlet.VERSION)));
			about.append(new StringItem("", aboutTxt));
			about.addCommand(backCommand);
			about.setCommandListener(this);
			midlet.display(about);
		} else {
			midlet.rootPane.showMessage(this.midlet.getResourceString(723), 0);
		}

	}	
}
