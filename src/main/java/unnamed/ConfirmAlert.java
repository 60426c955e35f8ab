/*
 * Confirmation alert that offers up to four commands chosen by bits of an options mask. It shows
 * itself over the current screen. When one of its commands fires, it returns to that screen and
 * passes the chosen option bit, with a request id, to a UserInputListener. show must run before
 * any command arrives, because it stores the Display and the screen to go back to. The request id
 * is 0 unless it is given to the second constructor or set with setRequestId, so one listener can
 * tell several alerts apart.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ConfirmAlert extends Alert implements CommandListener
{
    private Command firstCommand;
    private Command secondCommand;
    private Command thirdCommand;
    private Command fourthCommand;
    /**
     * Holds the bit (1, 2, 4 or 8) of the last chosen command. A command that matches none of the
     * four leaves the earlier value, which is 0 at first.
     */
    private int selectedOption;
    private UserInputListener inputListener;
    private Displayable previousScreen;
    private int requestId = 0;
    private Display display;

    public ConfirmAlert(String title, String message, int options, UserInputListener listener)
    {
        super(title, message, null, AlertType.CONFIRMATION);
        inputListener = listener;
        // Bits 1, 2, 4 and 8 each add one command. Bit 4 uses string 903 and bit 8 uses string
        // 902.
        if ((options & 1) > 0)
        {
            // Priorities 0 to 3 follow the bit order 1, 2, 4, 8. For example, options 3 gives an
            // OK command with string 900 and a Cancel command with string 901.
            firstCommand = new Command(ChessCanvas.getString(900), Command.OK, 0);
            addCommand(firstCommand);
        }
        if ((options & 2) > 0)
        {
            secondCommand = new Command(ChessCanvas.getString(901), Command.CANCEL, 1);
            addCommand(secondCommand);
        }
        if ((options & 4) > 0)
        {
            thirdCommand = new Command(ChessCanvas.getString(903), Command.OK, 2);
            addCommand(thirdCommand);
        }
        if ((options & 8) > 0)
        {
            fourthCommand = new Command(ChessCanvas.getString(902), Command.CANCEL, 3);
            addCommand(fourthCommand);
        }
        setCommandListener(this);
    }

    /**
     * Builds the same commands as the other constructor and also sets the request id. For example,
     * options 5 adds the commands for bits 1 and 4.
     */
    public ConfirmAlert (int requestId,String title, String message, int options, UserInputListener listener)
    {
        super(title, message, null, AlertType.CONFIRMATION);
        this.requestId = requestId;
        inputListener = listener;
        if ((options & 1) > 0)
        {
            firstCommand = new Command(ChessCanvas.getString(900), Command.OK, 0);
            addCommand(firstCommand);
        }
        if ((options & 2) > 0)
        {
            secondCommand = new Command(ChessCanvas.getString(901), Command.CANCEL, 1);
            addCommand(secondCommand);
        }
        if ((options & 4) > 0)
        {
            thirdCommand = new Command(ChessCanvas.getString(903), Command.OK, 2);
            addCommand(thirdCommand);
        }
        if ((options & 8) > 0)
        {
            fourthCommand = new Command(ChessCanvas.getString(902), Command.CANCEL, 3);
            addCommand(fourthCommand);
        }
        setCommandListener(this);
    }
    
    public void show(Display display)
    {
        this.display = display;
        // The screen shown before the alert is kept so that commandAction can return to it.
        previousScreen = display.getCurrent();
        display.setCurrent(this);
    }

    // restores the previous screen and reports the chosen option to the listener
    public void commandAction(Command command, Displayable displayable)
    {
        // Commands are matched by identity against the ones this alert created; the fields for
        // bits that were not set stay null.
        if (command == firstCommand)
        {
            selectedOption = 1;
        }
        else if (command == secondCommand)
        {
            selectedOption = 2;
        }
        else if (command == thirdCommand)
        {
            selectedOption = 4;
        }
        else if (command == fourthCommand)
        {
            selectedOption = 8;
        }
        // The previous screen comes back before the listener runs, so a screen that the listener
        // shows will replace it.
        display.setCurrent(previousScreen);
        inputListener.userInput(requestId,selectedOption);
    }

    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }
}
