/*
 * Shows the pre-match room: the match name, each player's name and slot on the left or right half
 * as MATCH_COLOR decides, a title and time-limit line, and host markers. It also builds the soft
 * menus whose command strings "2" to "9" come back through onAction. onShow or setMatch must set
 * match and localPlayer before paint, refreshButtons or handleKey use them. The host changes the
 * time limit with up/down and MATCH_COLOR with left/right. In MODE_SINGLE these edit matchConfig
 * directly; otherwise they only send PackedRecord(10) messages and matchConfig is not changed
 * here. Side changes and the start request go out as PackedRecord(14) and PackedRecord(19).
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PlayerSetupScreen extends Component implements MenuListener {
	/**
	 * startButton, sideTwoButton and sideOneButton carry commands "4", "2" and "3". refreshButtons
	 * sets at most one of them, while backButton has no command and holds the MenuItems.
	 */
	private Menu startButton;
	private Menu backButton;
	private Menu sideTwoButton;
	private Menu sideOneButton;
	private MenuItem kickButton;
	private MenuItem exitButton;
	private MenuItem helpButton;
	private MenuItem settingsButton;
	/**
	 * Limits in seconds (0, 900, 1800, 3600), cycled by handleKey through timeLimitIndex.
	 */
	private int[] timeLimits = {0, 15*60, 30*60, 60*60};
	private int timeLimitIndex = 0;

	private ChessMIDlet midlet;

	public Match match;
	public PlayerStats localPlayer;
	private ChessCanvas canvas;
	/**
	 * Scaled once to half the width on the first one-player paint and reused afterwards.
	 */
	Image filterImage;

	public PlayerSetupScreen(ChessMIDlet midlet, ChessCanvas canvas) {
		this.midlet = midlet;

		this.canvas = canvas;
		backButton = new Menu(midlet.getResourceString(909), null, 1, this);

		startButton = new Menu(midlet.getResourceString(207), "4",
				3, this);
		sideTwoButton = new Menu(midlet.getResourceString(206), "2",
				3, this);
		sideOneButton = new Menu(midlet.getResourceString(902), "3",
				3, this);
		settingsButton = new MenuItem("7", midlet.getResourceString(214));
		helpButton = new MenuItem("5", midlet.getResourceString(908));
		kickButton = new MenuItem("6", midlet.getResourceString(211));
		exitButton = new MenuItem("9", midlet.getResourceString(200));
	}

	public void paint(Graphics graphics) {
		int x = getX();
		int y = getY();
		int w = getWidth();

		int titleOffSet = 0;

		// Without a match, only the font change and the new-chat icon below run.
		if (this.match != null) {

			// With one player, the filter image covers one half: a mirrored copy on the right when
			// MATCH_COLOR is 1, otherwise the image on the left. The mirrored copy is created
			// again on each paint.
			if(match.getPlayers().length==1) {
				if(filterImage==null) filterImage = scaleImage(midlet.getImage("filter"),w/2,midlet.rootPane.getHeight());
				if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1) {
					graphics.drawImage(Image.createImage(filterImage,0,0,filterImage.getWidth(),filterImage.getHeight(),Sprite.TRANS_MIRROR),w/2,0,0);
				}else{
					graphics.drawImage(filterImage,0,0,0);
				}

			}


			graphics.setColor(0);
			graphics.setFont(deriveFont(graphics.getFont(),-1,Font.STYLE_BOLD,16));
			drawText(graphics, match.getDisplayName(), x, 1, w, 0, 1, 1, 0xffffff);
			graphics.setFont(deriveFont(graphics.getFont(),-1,Font.STYLE_PLAIN,8));

			// The local player goes on side 1 (left) when MATCH_COLOR is 1 and everyone else on
			// side 2, and the other way round otherwise. titleOffSet stays 0, so every entry uses
			// the same base y.
			for (int i = 0; i < match.getPlayers().length; i++) {
				if (match.getPlayers()[i].getBaseName().equals(localPlayer.getBaseName())) {
					if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1) {
						drawPlayerEntry(graphics, localPlayer, 1, x, y + titleOffSet, w);
					}else{
						drawPlayerEntry(graphics, localPlayer, 2, x, y + titleOffSet, w);
					}
				} else {
					if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1) {
						drawPlayerEntry(graphics, match.getPlayers()[i], 2, x, y + titleOffSet, w);
					}else{
						drawPlayerEntry(graphics, match.getPlayers()[i], 1, x, y + titleOffSet, w);
					}
				}
			}




			graphics.setFont(deriveFont(graphics.getFont(),-1,Font.STYLE_BOLD,0));
			graphics.setColor(0xffffff);
			int lineHeight = graphics.getFont().getHeight()+2;
			int panelHeight = midlet.actualY(46);
			int panelY = midlet.actualY(250);
			// Centres two text lines in the panel: with a 14-pixel font and panelHeight 46, (46 -
			// 28 - 2) / 2 = 8, so text starts 8 pixels below panelY.
			int textY =  panelY+(panelHeight-(2*graphics.getFont().getHeight())-2)/2;
			String roomSetTitle;
			String roomSetDetail;

			// The two branches differ only in whether resource 306 or 307 is put into title 510.
			if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1) {
				roomSetTitle = midlet.getResourceString(510, new String[]{midlet.getResourceString(306)});
				int titleTextX = (getWidth()-graphics.getFont().stringWidth(roomSetTitle))/2;
				int titleTextY = textY;
				int titleTextSize =  graphics.getFont().stringWidth(roomSetTitle);
				int titleTextHeight =  graphics.getFont().getHeight();			
				drawText(graphics, roomSetTitle, (getWidth()-graphics.getFont().stringWidth(roomSetTitle))/2, textY, 0xbb, 0x2e,  0, 1, 0);

				textY = textY + lineHeight;
				// A stored MATCH_TIME of 0 shows resource 511; any other value is inserted into
				// resource 512.
				roomSetDetail = (midlet.matchConfig[ChessMIDlet.MATCH_TIME]==0?midlet.getResourceString(511):midlet.getResourceString(512, new String[]{midlet.matchConfig[ChessMIDlet.MATCH_TIME]+""}));
				int roomSetDetailX = (getWidth()-graphics.getFont().stringWidth(roomSetDetail))/2;
				int roomSetDetailY = textY;
				int roomSetDetailSize =  graphics.getFont().stringWidth(roomSetDetail);
				int roomSetDetailHeight =  graphics.getFont().getHeight();	
				drawText(graphics, roomSetDetail, (getWidth()-graphics.getFont().stringWidth(roomSetDetail))/2, textY, 0xbb, 0x2e,  0, 1, 0);

				//Title Up Left
				if(match.isHostPlayer(localPlayer)) {
					// Only the host sees these markers: yellow triangles pointing left and right
					// beside the title, and cyan ones pointing up and down beside the detail line,
					// matching the keys handleKey accepts from the host. With a 14-pixel font and
					// offSet 2, each title triangle spans 10 pixels vertically with its tip 12
					// pixels out.
					int offSet = 2;
					int x1=titleTextX-4;
					int x2=x1;
					int x3=x1-titleTextHeight+offSet;
					int y1=titleTextY+offSet;
					int y2=y1+titleTextHeight-(2*offSet);
					int y3=(y1+y2)/2;
					graphics.setColor(0xffff00);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);

					//Title Up Right 
					x1=titleTextX+titleTextSize+2;
					x2=x1;
					x3=x1+titleTextHeight-offSet;
					y1=titleTextY+offSet;
					y2=y1+titleTextHeight-(2*offSet);;
					y3=(y1+y2)/2;
					graphics.setColor(0xffff00);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);

					//Detail Bottom Left
					x1=roomSetDetailX-4;
					y1=roomSetDetailY+roomSetDetailHeight-offSet;
					x2=x1-roomSetDetailHeight+offSet;
					y2=y1;
					x3=(x1+x2)/2;
					y3=y1-roomSetDetailHeight+(2*offSet);
					graphics.setColor(0x00ffff);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);

					//Detail Bottom Right
					x1=roomSetDetailX+roomSetDetailSize+4;
					y1=roomSetDetailY+offSet;
					x2=x1+roomSetDetailHeight-offSet;
					y2=y1;
					x3=(x1+x2)/2;
					y3=y1+roomSetDetailHeight-(2*offSet);
					graphics.setColor(0x00ffff);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);
				}			      

			}else{
				roomSetTitle = midlet.getResourceString(510, new String[]{midlet.getResourceString(307)});
				int titleTextX = (getWidth()-graphics.getFont().stringWidth(roomSetTitle))/2;
				int titleTextY = textY;
				int titleTextSize =  graphics.getFont().stringWidth(roomSetTitle);
				int titleTextHeight =  graphics.getFont().getHeight();			
				drawText(graphics, roomSetTitle, (getWidth()-graphics.getFont().stringWidth(roomSetTitle))/2, textY, 0xbb, 0x2e,  0, 1, 0);

				textY = textY + lineHeight;
				roomSetDetail = (midlet.matchConfig[ChessMIDlet.MATCH_TIME]==0?midlet.getResourceString(511):midlet.getResourceString(512, new String[]{midlet.matchConfig[ChessMIDlet.MATCH_TIME]+""}));
				int roomSetDetailX = (getWidth()-graphics.getFont().stringWidth(roomSetDetail))/2;
				int roomSetDetailY = textY;
				int roomSetDetailSize =  graphics.getFont().stringWidth(roomSetDetail);
				int roomSetDetailHeight =  graphics.getFont().getHeight();	
				drawText(graphics, roomSetDetail, (getWidth()-graphics.getFont().stringWidth(roomSetDetail))/2, textY, 0xbb, 0x2e,  0, 1, 0);

				//Title Up Left
				if(match.isHostPlayer(localPlayer)) {
					// Same markers as in the MATCH_COLOR 1 branch.
					int offSet = 2;
					int x1=titleTextX-4;
					int x2=x1;
					int x3=x1-titleTextHeight+offSet;
					int y1=titleTextY+offSet;
					int y2=y1+titleTextHeight-(2*offSet);
					int y3=(y1+y2)/2;
					graphics.setColor(0xffff00);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);

					//Title Up Right 
					x1=titleTextX+titleTextSize+2;
					x2=x1;
					x3=x1+titleTextHeight-offSet;
					y1=titleTextY+offSet;
					y2=y1+titleTextHeight-(2*offSet);;
					y3=(y1+y2)/2;
					graphics.setColor(0xffff00);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);

					//Detail Bottom Left
					x1=roomSetDetailX-4;
					y1=roomSetDetailY+roomSetDetailHeight-offSet;
					x2=x1-roomSetDetailHeight+offSet;
					y2=y1;
					x3=(x1+x2)/2;
					y3=y1-roomSetDetailHeight+(2*offSet);
					graphics.setColor(0x00ffff);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);

					//Detail Bottom Right
					x1=roomSetDetailX+roomSetDetailSize+4;
					y1=roomSetDetailY+offSet;
					x2=x1+roomSetDetailHeight-offSet;
					y2=y1;
					x3=(x1+x2)/2;
					y3=y1+roomSetDetailHeight-(2*offSet);
					graphics.setColor(0x00ffff);
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
					graphics.setColor(0);
					graphics.drawLine(x1, y1, x2, y2);
					graphics.drawLine(x1, y1, x3, y3);
					graphics.drawLine(x2, y2, x3, y3);
				}			      

			}	 		
		}

		graphics.setFont(deriveFont(graphics.getFont(),-1,Font.STYLE_PLAIN,8));

		// The new-chat icon is drawn 16 pixels in from the right edge, on top of everything else.
		if (midlet.newChatMessage) {
			graphics.drawImage(midlet.getImage("newChat"), w-16, 0, 0);
		}
	}

	/**
	 * Draws a name line (prefixed with "*" for the host), a slot line outside MODE_SINGLE, and
	 * resource 206 when shown, each centred in its half. Side 1 starts at x; any other side starts
	 * at w/2 whatever x is and switches to white. Returns the font height, which paint ignores.
	 */
	private int drawPlayerEntry(Graphics graphics, PlayerStats p, int side, int x, int y, int w) {
		Font font = graphics.getFont();

		String text = p.getBaseName();
		if (match.isHostPlayer(p)) {
			text = "*" + text;
		}
		int entryX = side == 1 ? x : x + w / 2;
		if(side != 1){
			graphics.setColor(0xffffff);
			entryX = w / 2;
		}
		final int MAX_COMP = midlet.actualX(88);
		// Centring: with w 240 on side 2, entryX is 120, so text is centred on 180 by subtracting
		// half its capped width.
		drawText(graphics, ChessCanvas.truncateText(font, text, MAX_COMP), entryX + w / 4 - measureText(font, text, MAX_COMP) / 2, midlet.actualY(50), MAX_COMP, graphics.getFont().getHeight(), 0, 0, 0);

		text = midlet.getResourceString(509, new String[]{ String.valueOf(p.getSlot())});
		//Hide slot while in 1 p mode
		if(ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE){
			drawText(graphics, ChessCanvas.truncateText(font, text, MAX_COMP),  entryX + w / 4 - measureText(font, text, MAX_COMP) / 2, midlet.actualY(50) + graphics.getFont().getHeight(), MAX_COMP, graphics.getFont().getHeight(), 0, 0, 0);
		}
		// Resource 206 marks rank 1, and in MODE_SINGLE it is always shown.
		if (p.getRank() == 1 || ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
			text = midlet.getResourceString(206);
			drawText(graphics, ChessCanvas.truncateText(font, text, MAX_COMP),  entryX + w / 4 - measureText(font, text, MAX_COMP) / 2, midlet.actualY(170), MAX_COMP, graphics.getFont().getHeight(), 0, 0, 0);		
		}
		
		// Resets to black so later drawing, including a side-1 entry that sets no colour, is not
		// left white.
		graphics.setColor(0);
		return font.getHeight();
	}

	/**
	 * Clamps to max so centring uses at most the width truncateText is given.
	 */
	private int measureText(Font f, String text, int max) {
		if (f.stringWidth(text) > max) return max;
		return f.stringWidth(text);
	}

	/**
	 * Outside MODE_SINGLE this sends mode 1 with the current limit before the index is reset to 0. An
	 * asset request failure is only logged.
	 */
	public void setMatch(Match match, PlayerStats localPlayer) {
		this.match = match;
		this.localPlayer = localPlayer;
		if(ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE){
			sendConfig(1,timeLimits[timeLimitIndex]);
			
		try {
			midlet.getClient().refreshSlots();
		} catch (Exception ex) {
			midlet.logError("fail to load player asset", ex);
		}
			
			
		}

		// With the index back at 0, the next UP moves to index 1 (900 s) and the next DOWN to
		// index 3 (3600 s).
		timeLimitIndex = 0;

	}

	public void onAction(String cmd) {
		// Outside MODE_SINGLE, leaving resets the rank and sends side 0 before the message and
		// async task 5 start.
		if (cmd.equals("9")) { //Exit Room
			if(ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE){
				midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
			}else{
				localPlayer.setRank(0);
				sendSide(0);
				canvas.getRootPane().showMessage(midlet.getResourceString(301),0);
				midlet.runAsyncTask(5, null, midlet);
			}			
		} else if (cmd.equals("3")) {

			// Commands "3" and "2" set rank and side to 0 or 1; refreshButtons then shows the
			// other button, so one button toggles between them.
			localPlayer.setRank(0);
			sendSide(0);
			refreshButtons();
		} else if (cmd.equals("2")) {

			localPlayer.setRank(1);
			sendSide(1);
			refreshButtons();
		} else if (cmd.equals("5")) { //Help

			if(ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE) ChessMIDlet.MODE = ChessMIDlet.MODE_MULTI_SUBSCREEN;

			midlet.showHelp(ChessMIDlet.FILE_HELP_PREMATCH);
		} else if (cmd.equals("4")) { //Start the match
			if(ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE){
				canvas.getRootPane().clearMenus();			
				// Holds 0 when the local player hosts and 1 otherwise, the same flag sendSide
				// uses.
				PackedRecord outMsg = new PackedRecord(19);
				outMsg.addInt(match.isHostPlayer(localPlayer)?0:1);			
				// The board is reset before the request goes out, so the server's start and
				// pieces (216, 23) cannot come in before the reset and be wiped by it.
				midlet.goState(ChessMIDlet.STATE_PLAYING_MATCH, true);
				midlet.sendGameMessage(outMsg);		
			}else{
				System.out.println("1P Match Start!");
				midlet.goState(ChessMIDlet.STATE_PLAYING_MATCH, true);
			}

		} else if (cmd.equals("6")) { //Kick
			// Kicks every player whose base name differs from the local one. A failure is logged
			// and the remaining players are still tried. The kicks' replies change the match's
			// players meanwhile, so the loop goes over one copy.
			PlayerStats[] players = match.getPlayers();
			for (int i = 0; i < players.length; i++) {
				if (!players[i].getBaseName().equals(localPlayer.getBaseName())) {
					try {
						midlet.getClient().kickPlayer(players[i].getBaseName());
					} catch (Exception ex) {
						midlet.logError("fail to kick", ex);
					}
				}
			}
		} else if (cmd.equals("7")) { //Setting
			// Only offered outside MODE_SINGLE, since refreshButtons adds settingsButton only
			// there.
			ChessMIDlet.MODE = ChessMIDlet.MODE_MULTI_SUBSCREEN;
			midlet.goState(ChessMIDlet.STATE_CHAT, true);
		}
	}

	public void refreshButtons() {
		// Clearing first lets this run again after rank or host changes without duplicating menus
		// or items.
		canvas.getRootPane().clearMenus();
		backButton.clearItems();

		// With no local player the menus stay cleared; match must be set whenever localPlayer is.
		if (localPlayer != null) {
			if (match.isHostPlayer(localPlayer)) {
				// The host is always given rank 1 here, though canStart skips the host's rank.
				localPlayer.setRank(1);
				if(ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE){
					backButton.addItem(kickButton);					
				}				
				if (canStart()) {
					canvas.getRootPane().setMenu(startButton);
				}
			}else {
				// A non-host with rank 1 gets command "3" (back to rank 0), otherwise command "2".
				if(localPlayer.getRank()==1){
					canvas.getRootPane().setMenu(sideOneButton);
				}else{
					canvas.getRootPane().setMenu(sideTwoButton);
				}
			}
			if(ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE){
				backButton.addItem(settingsButton);
			}			
			backButton.addItem(helpButton);
			backButton.addItem(exitButton);
			canvas.getRootPane().setMenu(backButton);
		}
	}

	/**
	 * Selecting the host makes the local player host in this Match only and sets rank 1; no
	 * message is sent. Selecting yourself does nothing.
	 */
	public void selectPlayer(PlayerStats p) {
		if (p == localPlayer) return;
		if (match.isHostPlayer(p)) {
			match.setHost(localPlayer.getBaseName());
			localPlayer.setRank(1);
		}
		refreshButtons();
	}


	/**
	 * Reads the client's current match and local player on every show, replacing whatever setMatch
	 * stored.
	 */
	public void onShow() {
		match = midlet.getClient().getCurrentMatch();
		localPlayer = midlet.getClient().getLocalPlayer();

		refreshButtons();
		requestRepaint();
	}

	/**
	 * Repaints only while the midlet is in STATE_PREMATCH, so calls made while another screen
	 * shows have no effect.
	 */
	public void requestRepaint() {
		if (midlet.state == ChessMIDlet.STATE_PREMATCH) {
			midlet.rootPane.requestRepaint();
		}
	}

	/**
	 * MODE_SINGLE can always start. Otherwise at least two players are required, and every non-host
	 * must have a nonzero rank.
	 */
	private boolean canStart() {
		//Allow being the first player to start to 1 p mode
		if(ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) return true;
		// Example: three players with host rank 0 and others rank 1 and 0 gives false because of
		// the non-host at 0; with others at 1 and 1 it gives true.
		if(match.getPlayers().length>=2){
			for (int i = 0; i < match.getPlayers().length; i++) {
				// the host is not checked
				if (!match.isHostPlayer(match.getPlayers()[i]) && match.getPlayers()[i].getRank() == 0) {
					return false;
				}
			}
			return true;	
		}
		//One or less player return false;
		return false;
	}

	protected void handleKey(KeyEvent e) {
		// In landscape the key is dropped after noLandscapeMode(false) is called.
		if (midlet.canvas.getWidth() > midlet.canvas.getHeight()) { //landscape mode
			midlet.noLandscapeMode(false);
			return;
		}

		boolean update = false;

		// Keys from a non-host, and any other game action, leave update false and cause no
		// repaint.
		if (match.isHostPlayer(localPlayer)) {
			switch (e.gameAction) {
			case Canvas.UP:
			case Canvas.DOWN:
				if (e.gameAction == Canvas.UP) {
					// UP from index 3 wraps to 0; DOWN adds the length before the modulo, so index
					// 0 goes to 3 instead of -1.
					timeLimitIndex = (timeLimitIndex + 1) % timeLimits.length;
				} else {
					timeLimitIndex = (timeLimitIndex - 1 + timeLimits.length) % timeLimits.length;
				}
				if(ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE){
					// In MODE_SINGLE the limit is stored locally in minutes. Otherwise it is sent in
					// seconds, and matchConfig is not changed here.
					midlet.matchConfig[ChessMIDlet.MATCH_TIME] = timeLimits[timeLimitIndex]/60;
				}else{
					// Both branches send the current MATCH_COLOR with the new limit in seconds.
					if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1) {
						sendConfig(midlet.matchConfig[ChessMIDlet.MATCH_COLOR],timeLimits[timeLimitIndex]);
					}else{
						sendConfig(midlet.matchConfig[ChessMIDlet.MATCH_COLOR],timeLimits[timeLimitIndex]);
					}
				}			
				update = true;
				break;

			case Canvas.LEFT:
			case Canvas.RIGHT:
				// toggle the game mode between 1 and 2
				if(ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE){
					if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1){
						midlet.matchConfig[ChessMIDlet.MATCH_COLOR] = 2;
					}else{
						midlet.matchConfig[ChessMIDlet.MATCH_COLOR] = 1;
					}			
				}else{
					// Outside MODE_SINGLE the opposite value is only sent; matchConfig is not
					// changed here.
					if(midlet.matchConfig[ChessMIDlet.MATCH_COLOR]==1) {
						sendConfig(2,timeLimits[timeLimitIndex]);
					}else{
						sendConfig(1,timeLimits[timeLimitIndex]);
					}
				}			
				update = true;				
				break;
			}
		}

		if (update) {
			requestRepaint();
		}
	}

	/**
	 * Fields go out as theme, mode, then time limit, in that order.
	 */
	private void sendConfig(int mode, int timeLimit) {
		PackedRecord outMsg = new PackedRecord(10);
		outMsg.addInt(midlet.matchConfig[ChessMIDlet.MATCH_THEME]);
		outMsg.addInt(mode);
		outMsg.addInt(timeLimit);

		midlet.sendGameMessage(outMsg);
	}

	/**
	 * Fields go out as the side, then 0 for the host and 1 otherwise.
	 */
	private void sendSide(int side) {
		PackedRecord outMsg = new PackedRecord(14);
		outMsg.addInt(side);				
		outMsg.addInt(match.isHostPlayer(localPlayer)?0:1);
		midlet.sendGameMessage(outMsg);
	}

}
