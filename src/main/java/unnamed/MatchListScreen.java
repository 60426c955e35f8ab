/*
 * Shows the client's match list under a 44-pixel title band and lets the user pick, join or create
 * a match. Keys move the selection only between open matches, meaning status 0 with fewer than two
 * players, and refresh jumps to the first one. Joining goes through requestJoin, which either
 * opens a password form and parks the match in pendingMatch or calls joinMatch at once. Creating
 * goes through a form handled in commandAction. Both requests run as async tasks, 2 for create and
 * 6 for join, and taskCompleted moves to the prematch state on result code 0 or shows an error
 * alert.
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class MatchListScreen extends Component implements MenuListener, UserInputListener, TaskCompletionListener, CommandListener
{
	private ChessMIDlet midlet;
	/**
	 * Index into matches; navigation and refresh put it on an open match when one exists,
	 * otherwise it keeps its last in-range value.
	 */
	private int selectedIndex;
	private Match[] matches;
	private ChessCanvas canvas;
	private Menu menu;
	private Form passwordForm;
	private Command createCommand;
	private Command backCommand;
	private TextField nameField;
	private TextField codeField;
	private Form createForm;
	private TextField passwordField;
	private Command confirmCommand;
	/**
	 * Match waiting for its password; while set, the join menu item does nothing, and Back or the
	 * end of task 6 clears it.
	 */
	private Match pendingMatch;
	private ScrollBar scroller;
	private MatchListRenderer listRenderer;

	public MatchListScreen(ChessMIDlet midlet, ChessCanvas canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		// Each item's key string is the action code that onAction compares.
		this.menu = new Menu(midlet.getResourceString(909), null, 1, this);
		this.menu.addItem("0", midlet.getResourceString(203));
		this.menu.addItem("1", midlet.getResourceString(202));
		this.menu.addItem("4", midlet.getResourceString(204));
		this.menu.addItem("2", midlet.getResourceString(908));
		this.menu.addItem("9", midlet.getResourceString(920));
		this.createCommand = new Command(this.midlet.getResourceString(205), Command.OK, 0);
		this.backCommand = new Command(this.midlet.getResourceString(902), Command.BACK, 0);
		// The create fields hold up to 64 and 16 characters and keep their text between visits
		// until resetInputs clears them.
		this.nameField = new TextField(this.midlet.getResourceString(506), null, 64, TextField.ANY);
		this.codeField = new TextField(this.midlet.getResourceString(507), null, 16, TextField.ANY);
		this.confirmCommand = new Command(this.midlet.getResourceString(903), Command.OK, 0);
		// One masked field serves every join, and joinMatch sends whatever it holds, even for
		// matches without a password.
		this.passwordField = new TextField(this.midlet.getResourceString(504), null, 16, TextField.PASSWORD);
		this.listRenderer = new MatchListRenderer(this);
		this.scroller = new ScrollBar(this.listRenderer);
	}

	public void paint(Graphics graphics)
	{
		graphics.setColor(16777215);
		graphics.setFont(deriveFont(graphics.getFont(), -1, Font.STYLE_BOLD, Font.SIZE_LARGE));
		int width = this.getWidth();
		int height = this.getHeight();
		int x = this.getX();
		int y = this.getY();
		// Centres the title in the 44-pixel band: with a 20-pixel font the text starts at y = 12.
		this.drawText(graphics, this.midlet.getResourceString(102), 0, (44 - graphics.getFont().getHeight()) / 2, width, height, 1, 1, 0);
		if (this.matches != null)
		{
			this.scroller.setX(width);
			// The list gets what is left under the band less one pixel, so a 320-pixel component
			// gives a 275-pixel view.
			this.scroller.setViewHeight(height - 44 - 1);
			graphics.clipRect(x, y + 44, width, this.scroller.getViewHeight());
			// Clipping comes before translating, so the scroller draws from its own origin and
			// cannot spill into the band.
			graphics.translate(x, y + 44);
			this.scroller.paint(graphics);
		}

	}

	protected void handleKey(KeyEvent event)
	{
		// In landscape a key only reaches noLandscapeMode and the list does not move.
		if (this.midlet.canvas.getWidth() > this.midlet.canvas.getHeight())
		{
			this.midlet.noLandscapeMode(false);
		} else
		{
			int previousIndex = this.selectedIndex;
			if (this.midlet.rootPane.openMenu != null)
			{
				// A key pressed while a menu is open just closes that menu.
				this.midlet.rootPane.openMenu = null;
			} else
			{
				int candidate;
				if (event.isGameAction(Canvas.DOWN))
				{
					if (this.matches != null && this.selectedIndex < this.matches.length - 1)
					{
						candidate = this.selectedIndex;

						// Skips full or non-zero-status matches: from 0, with match 1 full and
						// match 2 open, the scan stops at 2; if it runs off the end the selection
						// stays.
						do
						{
							++candidate;
						} while (candidate < this.matches.length && (this.matches[candidate].getStatus() != 0 || this.matches[candidate].getPlayers().length >= 2));

						if (candidate < this.matches.length && this.matches[candidate].getStatus() == 0 && this.matches[candidate].getPlayers().length < 2)
						{
							this.selectedIndex = candidate;
						}

						this.selectedIndex = this.validIndexOr(this.selectedIndex, previousIndex);
						// Scrolls by the row's bottom edge when moving down and by its top edge
						// when moving up.
						this.scroller.handleScroll(2, this.matches[this.selectedIndex].bottom);
					}
				} else if (event.isGameAction(Canvas.UP))
				{
					if (this.selectedIndex > 0)
					{
						candidate = this.selectedIndex;

						while (--candidate >= 0 && (this.matches[candidate].getStatus() != 0 || this.matches[candidate].getPlayers().length >= 2))
						{
							;
						}

						if (candidate >= 0 && this.matches[candidate].getStatus() == 0 && this.matches[candidate].getPlayers().length < 2)
						{
							this.selectedIndex = candidate;
						}

						this.selectedIndex = this.validIndexOr(this.selectedIndex, previousIndex);
						this.scroller.handleScroll(1, this.matches[this.selectedIndex].top);
					}
				} else if (event.isGameAction(Canvas.FIRE) && this.matches != null && this.selectedIndex >= 0 && this.selectedIndex < this.matches.length && this.matches[this.selectedIndex].getStatus() == 0)
				{
					new ConfirmAlert(this.midlet.getResourceString(202), this.midlet.getResourceString(503, this.matches[this.selectedIndex].getDisplayName()), 3, this).show(Display.getDisplay(this.midlet));
				}
			}

			if (this.selectedIndex != previousIndex)
			{
				this.requestRepaint();
			}

		}
	}

	/**
	 * Returns fallback, unchecked, when index is outside matches: with three matches, index 5 and
	 * fallback 0 give 0.
	 */
	private int validIndexOr(int index, int fallback)
	{
		if (index < 0 || index >= this.matches.length)
		{
			index = fallback;
		}

		return index;
	}

	public void refresh()
	{
		this.matches = this.midlet.getClient().getMatches();
		// a shorter list keeps no selection past its end
		this.selectedIndex = this.validIndexOr(this.selectedIndex, 0);
		if (this.matches != null && this.matches.length > 0)
		{
			int i;
			// Takes the first open match; if none exists, the clamped old index stays.
			for (i = 0; i < this.matches.length; ++i)
			{
				if (this.matches[i].getStatus() == 0 && this.matches[i].getPlayers().length < 2)
				{
					break;
				}
			}

			if (i < this.matches.length)
			{
				this.selectedIndex = i;
			}

			// Reached only with at least one match, so the selected row exists.
			this.scroller.handleScroll(1, this.matches[this.selectedIndex].top);
		}

		this.requestRepaint();
	}

	public void onAction(String action)
	{
		if (action.equals("0"))
		{
			// Built once on first use, so commands and fields are added a single time.
			if (this.createForm == null)
			{
				this.createForm = new Form(this.midlet.getResourceString(203));
				this.createForm.setCommandListener(this);
				this.createForm.addCommand(this.createCommand);
				this.createForm.addCommand(this.backCommand);
				this.createForm.append(this.nameField);
				this.createForm.append(this.codeField);
			}

			this.midlet.display(this.createForm);
		} else if (action.equals("1"))
		{
			if (this.pendingMatch == null)
			{
				Match match = this.getSelectedMatch();
				if (match != null)
				{
					if (match.getStatus() == 0)
					{
						this.requestJoin(match);
					} else
					{
						this.canvas.getRootPane().showMessage(this.midlet.getResourceString(412), 0);
					}

					return;
				}
			}
		} else if (action.equals("2"))
		{
			this.midlet.showHelp(ChessMIDlet.FILE_HELP_MATCH_LIST);
		} else if (action.equals("4"))
		{
			this.refresh();
			this.midlet.rootPane.showMessage(this.midlet.getResourceString(759), 0);
		} else if (action.equals("9"))
		{
			// A failing disconnect is swallowed so the move to the main menu still happens.
			try
			{
				this.midlet.client.disconnect();
			} catch (Exception ignored)
			{
				;
			}

			this.midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
		}

	}

	private void requestJoin(Match match)
	{
		if (match.hasPassword())
		{
			if (this.passwordForm == null)
			{
				this.passwordForm = new Form(this.midlet.getResourceString(103));
				this.passwordForm.setCommandListener(this);
				this.passwordForm.addCommand(this.confirmCommand);
				this.passwordForm.addCommand(this.backCommand);
				this.passwordForm.append(this.passwordField);
			}

			this.midlet.display(this.passwordForm);
			this.pendingMatch = match;
		} else
		{
			this.joinMatch(match);
		}

	}

	private void joinMatch(Match match)
	{
		// Shows a progress alert with a 30-second timeout while task 6 runs; its result returns
		// through taskCompleted.
		this.midlet.showAlert(this.midlet.getResourceString(202), this.midlet.getResourceString(305), AlertType.INFO, this.canvas, 30000, null, null);
		this.midlet.runAsyncTask(6, new Object[] { match.id, this.passwordField.getString() }, this);
	}

	private Match getSelectedMatch()
	{
		return this.matches != null && this.selectedIndex >= 0 && this.selectedIndex < this.matches.length ? this.matches[this.selectedIndex] : null;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == this.backCommand)
		{
			// leaving the password form drops its join
			this.pendingMatch = null;
			this.midlet.display(this.canvas);
		} else
		{
			String name;
			if (command == this.createCommand)
			{
				// The name is trimmed and must not be blank; the code is sent as typed.
				name = this.nameField.getString().trim();
				String code = this.codeField.getString();
				if (name.equals(""))
				{
					this.midlet.showAlert(this.createForm.getTitle(), this.midlet.getResourceString(404), AlertType.ERROR, this.createForm, 3000, null, null);
				} else
				{
					this.midlet.showAlert(this.createForm.getTitle(), this.midlet.getResourceString(756), AlertType.INFO, this.createForm, 30000, null, null);
					this.midlet.runAsyncTask(2, new Object[] { name, code }, this);
				}
			} else if (command == this.confirmCommand)
			{
				// Returns to the canvas before joining so the progress alert shows over the list;
				// pendingMatch stays set until task 6 ends.
				this.midlet.display(this.canvas);
				this.joinMatch(this.pendingMatch);
			}
		}

	}

	public void taskCompleted(int taskId, Object[] params, int resultCode, Object[] results)
	{
		String message;
		switch (taskId)
		{
			case 2:
				if (resultCode == 0)
				{
					this.midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
				} else
				{
					// Tries the text keyed by 421 plus the code, e.g. "4215" for code 5, then
					// falls back to resource 421 filled with the code.
					message = this.midlet.getResourceString("421" + resultCode);
					if (message == null)
					{
						message = this.midlet.getResourceString(421, String.valueOf(resultCode));
					}

					this.midlet.showAlert(this.createForm.getTitle(), message, AlertType.ERROR, this.createForm, 3000, null, null);
				}
				break;
			case 6:
				// Any join result clears pendingMatch so a new join can start.
				this.pendingMatch = null;
				this.canvas.getRootPane().showMessage(null, 0);
				if (resultCode == 0)
				{
					this.midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
				} else
				{
					String joinMessage = this.midlet.getResourceString("410" + resultCode);
					if (joinMessage == null)
					{
						joinMessage = this.midlet.getResourceString(410, String.valueOf(resultCode));
					}

					this.midlet.showAlert(this.midlet.getResourceString(202), joinMessage, AlertType.ERROR, this.canvas, 3000, null, null);
				}
		}

	}

	/**
	 * Reinstalls this screen's menu and empties the create fields; the password field keeps its
	 * text.
	 */
	public void resetInputs()
	{
		this.canvas.getRootPane().setMenu(this.menu);
		this.nameField.setString("");
		this.codeField.setString("");
	}

	public void userInput(int source, int flags)
	{
		// Bit 1 of flags triggers a join of the selected match.
		if ((flags & 1) > 0)
		{
			this.requestJoin(this.matches[this.selectedIndex]);
		}

	}

	static ChessMIDlet getMidlet(MatchListScreen s)
	{
		return s.midlet;
	}

	static Match[] getMatches(MatchListScreen s)
	{
		return s.matches;
	}

	static int getSelectedIndex(MatchListScreen s)
	{
		return s.selectedIndex;
	}
}
