package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Front screen for chat during match
 */
public class ChatScreen extends Component implements MenuListener, CommandListener {

	private ChessMIDlet midlet;
	private ChessCanvas gameCanvas;
	
	// The TextBox screen that the opponent input their chat messages.
	TextBox chatInput;
	
	// Commands used in the chatInput screen. (OK/BACK)
	Command sendCommand;
    Command backCommand;

	// Menu for doing additional task after looked at the chat message.
    Menu firstOption;
    Menu thirdOption;
	
	// Scroll Bar if needed
	ScrollBar scrollBar;
	
	// Screen for showing a list of chat messages.
	ChatArea chatLog;
	
	public ChatScreen(ChessMIDlet midlet, ChessCanvas gameCanvas) {

		this.midlet = midlet;
		this.gameCanvas = gameCanvas;

		// Input screen layout getting ready.
		if (chatInput == null) {

			// The title and the send command both use resource string 212. Input is capped at 200
			// characters, and constraint 0 allows any text.
			chatInput = new TextBox(this.midlet.getResourceString(212),
					null, 200, 0);

		}
		// Commands involved creating
		sendCommand = new Command(this.midlet.getResourceString(212),
				Command.OK, 0);
		backCommand = new Command(this.midlet.getResourceString(902),
				Command.BACK, 0);

		// Setting up the menu
		firstOption = new Menu(midlet.getResourceString(909), null,
				1, this);
		// The keys "1", "2" and "3" are the strings that onOption compares against.
		firstOption.addItem("1", midlet
				.getResourceString(212));
		firstOption.addItem("2",
				midlet.getResourceString(213));
		thirdOption = new Menu(midlet.getResourceString(905),
				"3", 2, this);

		// Add command
		chatInput.addCommand(sendCommand);
		chatInput.addCommand(backCommand);

		chatInput.setCommandListener(this);

		// Setting stuff for the chat log
		chatLog = new ChatArea();
		scrollBar = new ScrollBar(chatLog);
		chatLog.setScrollBar(scrollBar);
	}

	/**
	 * Menu options here
	 * @param o
	 */
	public void onAction(String o) {

		// Options 1 and 3 set ChessMIDlet.MODE to MODE_MULTI_SUBSCREEN before changing the display.
		// An unknown key does nothing.
		if (o.equals("1")) {
			
			ChessMIDlet.MODE = ChessMIDlet.MODE_MULTI_SUBSCREEN;
			
			// Entering the text for the chat message.
			chatInput.setString("");
			midlet.display(chatInput);

		} else
			// Clear the messages
			if (o.equals("2")) {
				chatLog.clearMessages();

				// Back into the game screen
			} else if (o.equals("3")) {
				ChessMIDlet.MODE = ChessMIDlet.MODE_MULTI_SUBSCREEN;
				midlet.display(gameCanvas);
				// Returns to whatever state the midlet recorded in stateOld.
				midlet.goState(midlet.stateOld, false);
			}
	}

	/* While in the chat input screen, press the send command to send the chat text. */
	public void commandAction(Command c, Displayable d) {

		// Sending messages with a non-empty body.
		if (c == sendCommand) {
			
			ChessMIDlet.MODE = ChessMIDlet.MODE_MULTI_SUBSCREEN;
			String chatMessage = chatInput.getString();

			// A null or empty text is not sent, and the input screen stays shown.
			if (chatMessage != null && chatMessage.length() > 0) {

				// Sending the message.
				midlet.sendChatMessage(1, chatMessage, null);
				
				// Get this message displayed in the chatlog screen.
				midlet.goState(ChessMIDlet.STATE_CHAT, false);
			}

		} else if (c == backCommand) {

			midlet.display(gameCanvas);
		}
	}

	/**
	 * Setup things for the chat screen.
	 */
	public void show() {

		midlet.rootPane.clearMenus();
		midlet.rootPane.setMenu(firstOption);
		midlet.rootPane.setMenu(thirdOption);
		requestRepaint();
	}

	/**
	 * Callback function during a match in order to add a new chat message
	 * to the messages list which will be displayed on the rootpane later on.
	 */
	public void addChatMessage(String message, String senderName) {

		if (senderName != null && senderName.length() > 0) {
			chatLog.addMessage(senderName + ": " + message);
		} else {
			chatLog.addMessage(message);
		}

		// Repaints only in STATE_CHAT, the state entered after a message is sent.
		if (midlet.state == ChessMIDlet.STATE_CHAT) {
			requestRepaint();
		}
	}		
			
	/**
	 * Painting counts as seeing the chat, so midlet.newChatMessage is cleared even when there is
	 * no log.
	 */
	public void paint(Graphics g) {

		g.setColor(0xffffff);
		g.setFont(deriveFont(g.getFont(), -1, Font.STYLE_BOLD,
				Font.SIZE_LARGE));

		int width = getWidth();
		int height = getHeight();
		int x = getX();
		int y = getY();			
		
		// The log starts 80 pixels below this component's top; its view height leaves 1 pixel for
		// the bottom border.
		int yOfChatLog = 80;
		
		if (chatLog != null) {
			
			scrollBar.setX(width);
			chatLog.setWidth(width);
			
			// 1: bottom border width
			scrollBar.setViewHeight(height - yOfChatLog - 1);

			// Clips to the visible log area, then moves the origin to the log's top so the scroll
			// bar draws in local coordinates.
			g.clipRect(x, midlet.actualY(y + yOfChatLog), width, scrollBar.getViewHeight());
			g.translate(x, y + yOfChatLog);
			
			scrollBar.paint(g);
		}
		// Notify the chat reponse is seen.
		this.midlet.newChatMessage = false;
	}

    /**
     * In landscape the key only brings up the orientation error, and the log never receives it.
     */
    protected void handleKey(KeyEvent event) {
	    
	    // No landscape mode allow, display error screen here
	    if (midlet.canvas.getWidth() > midlet.canvas.getHeight()) {
			midlet.noLandscapeMode(false);
		}
	    else {
	    	System.out.println("keypress");
	    	chatLog.handleKey(event);
	    }	
    }

	public void reset() {
		chatLog.clearMessages();		
	}
}
