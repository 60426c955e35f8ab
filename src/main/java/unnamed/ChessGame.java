/*
 * Runs one chess game screen on a MIDP canvas: it draws the board, clocks, names and end-of-game
 * panels, turns key presses into cursor moves, selections and chess moves, and rebuilds the
 * softkey menu whenever the game state changes. A chosen move is matched against the engine
 * position's legal moves. In MODE_SINGLE the move is made locally and copied to the display board
 * through recordMove and applyMoves, and onTurnChanged then starts an AiMoveThread for the other
 * side. Otherwise the move is sent as a packet, and the display changes only when applyMoves or
 * applyOpponentMoves is called. The fields sideToMove, mySide, gameOverState, timerStopped and
 * moveInFlight are shared by tick, paint, handleKey and rebuildMenu, and startMatch must run first
 * because it creates the position and search.
 */
package unnamed;

import com.valvonix.ichess.ChessMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChessGame extends Component implements Ticker, MenuListener, UserInputListener {

	/**
	 * Pixel size of one square; squares, markers and pieces sit at boardX + file * 25, and ranks
	 * count upward from boardY + 7 * 25, so rank 0 is drawn along the bottom row.
	 */
	private static final int SQUARE_SIZE = 25;
	/**
	 * Added to the board origin; paint draws the board image 10 pixels up and left of
	 * boardX/boardY, so the squares start inside the image's frame.
	 */
	private static final int TOP_BORDER = 10;
	private static final int LEFT_BORDER = 10;
	/**
	 * Left and right margin of the centered message panels; a panel is the screen width minus
	 * twice this.
	 */
	private static final int END_TO_WIDTH = 6;
	/**
	 * rebuildMenu offers the resign and draw items only once moveNumber reaches this.
	 */
	private static final int MIN_MOVES_FOR_RESIGNATION = 30;
	/**
	 * checkGameEnd declares a draw when repetitionCount equals exactly this value.
	 */
	private static final int MAX_POSITIONS_FOR_REPETITION = 3;
	/**
	 * checkGameEnd declares the fifty-move draw when halfMoveCount reaches this value.
	 */
	private static final int MAX_MOVES_FOR_NOPROGRESS = 100;
	private ChessCanvas canvas;
	private ChessMIDlet midlet;
	/**
	 * Softkey shown while a piece is selected; its command "2" clears the selection.
	 */
	private Menu resumeButton;
	private Menu mainMenu;
	private Menu optionsButton;
	private MenuItem resignItem;
	private MenuItem abortItem;
	private MenuItem drawOfferItem;
	private MenuItem historyItem;
	private MenuItem helpItem;
	private MenuItem saveItem;
	private MenuItem exitItem;

	// Timer menu items
	private Menu stopTimerItem;
	/**
	 * Sends "11", which stops the clock; shown while the clock runs in MODE_SINGLE.
	 */
	private Menu startTimerItem;

	/**
	 * Signed rating texts from showResult, drawn on the online result panel.
	 */
	String blackRatingChange;
	String whiteRatingChange;
	/**
	 * Result from the player's view as set here: "1" a win, "0" a loss, "2" a draw; paint looks up
	 * resource "80" + code.
	 */
	String resultCode;
	/**
	 * Set from showResult's hasRating; adds the resource 321 line to the online result panel.
	 */
	boolean showExtraLine;
	/**
	 * Either 1 or 2; with 2 the board is drawn flipped by flipIndex and the arrow keys move the
	 * cursor the opposite way.
	 */
	int playerColor;
	/**
	 * Same numbering as mySide; the engine position's own 0/1 side indices are set separately in
	 * onTurnChanged.
	 */
	int sideToMove;
	/**
	 * Set to -1 on exit, so sideToMove no longer equals it.
	 */
	public int mySide;
	public int mySecondsLeft;
	public int opponentSecondsLeft;
	/**
	 * Selected and cursor squares are board coordinates 0..7, used as "file:rank" keys of
	 * idByPosition and drawn through flipIndex.
	 */
	int selectedFile;
	int cursorFile;
	int selectedRank;
	int cursorRank;
	boolean pieceSelected;
	/**
	 * Recomputed on every paint from the screen and board image size.
	 */
	int boardX;
	int boardY = 0;
	String opponentName;
	public int moveNumber;
	/**
	 * Set when a pawn is moved to the last rank; the next key 1 to 4 chooses the piece and paint
	 * shows the choice panel meanwhile.
	 */
	boolean promotionPending;
	/**
	 * While true, tick does not count, handleKey ignores keys, onTurnChanged only records the
	 * side, and paint covers the board.
	 */
	public boolean timerStopped;
	/**
	 * 0 while playing, 1 once ended with the result panel shown, 2 after a key dismisses that
	 * panel in MODE_SINGLE.
	 */
	private int gameOverState;
	private String statusText;
	/**
	 * True from sending a move packet until applyMoves runs; tick does not count down meanwhile.
	 */
	private boolean moveInFlight = false;
	/**
	 * Once set, onTurnChanged ignores further calls; startMatch clears it.
	 */
	private boolean exitRequested = false;

	private ChessSearch search;
	/**
	 * Engine thread of the latest computer turn; command "10" checks whether it is still alive.
	 */
	private AiMoveThread mover;

	private int dialogDepth;
	private String message;

	/**
	 * Each menu item's first string is the command onAction dispatches on, and labels come from
	 * resource strings. The canvas gets this object as its Ticker.
	 */
	public ChessGame(ChessMIDlet midlet, ChessCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
		mainMenu = new Menu(this.midlet.getResourceString(909), null, 1, this);
		resignItem = new MenuItem("3", this.midlet.getResourceString(208));
		abortItem = new MenuItem("1", this.midlet.getResourceString(200));
		helpItem = new MenuItem("7", this.midlet.getResourceString(908));
		saveItem = new MenuItem("8", this.midlet.getResourceString(922));
		exitItem = new MenuItem("9", this.midlet.getResourceString(921));
		startTimerItem = new Menu(this.midlet.getResourceString(923), "11", 2, this);
		stopTimerItem = new Menu(this.midlet.getResourceString(924), "10", 2, this);
		resumeButton = new Menu(this.midlet.getResourceString(902), "2", 2, this);
		drawOfferItem = new MenuItem("4", this.midlet.getResourceString(209));
		historyItem = new MenuItem("6", this.midlet.getResourceString(214));
		optionsButton = new Menu(this.midlet.getResourceString(210), "5", 2, this);
		this.canvas.setTicker(this);
	}

	/**
	 * Resets every per-match field and creates a fresh engine position and search, so it must run
	 * before any key handling or move. Both colors start the cursor in the bottom-left corner of
	 * the screen: for playerColor 2 the square 7,7 goes through flipIndex to 0,0.
	 */
	public void startMatch(Match match, int side, int color, String opponent, int startSeconds) {
		exitRequested = false;
		timerStopped = false;
		playerColor = color;
		statusText = null;
		gameOverState = 0;
		pieceSelected = false;
		opponentName = opponent;
		mySide = side;
		mySecondsLeft = startSeconds;
		opponentSecondsLeft = startSeconds;
		dialogDepth = 0;

		if (playerColor == 2) {
			cursorFile = 7;
			cursorRank = 7;
		} else {
			cursorFile = 0;
			cursorRank = 0;
		}

		// The search is built after this line so it works on the new position rather than the
		// previous match's.
		midlet.chessBoard.position = new BoardUtil();
		search = new ChessSearch(midlet.chessBoard.position, midlet);
		moveNumber = 0;
		sideToMove = 0;
		promotionPending = false;

		// reset stuff on the main chess canvas...
		midlet.chessBoard.clearPieces();
		moveInFlight = false;
	}

	/**
	 * Clears and refills the menus from scratch, so it is called after every change to turn,
	 * selection, timer or result.
	 */
	public void rebuildMenu() {
		midlet.rootPane.clearMenus();
		mainMenu.clearItems();

		// Save, exit, resign and draw items are offered only on our own turn while the game runs.
		if (!isGameOver() && sideToMove == mySide) {
			if (ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
				mainMenu.addItem(saveItem);
				// Exit appears only if a saved game exists; its confirmation leads to
				// continueLastMatch through userInput request 1.
				if (midlet.haveSave()) {
					mainMenu.addItem(exitItem);
				}
			}
			// Resignation and the draw offer appear only from move 30 on, and resignation never
			// appears in MODE_SINGLE.
			if (moveNumber >= MIN_MOVES_FOR_RESIGNATION) {
				if (ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE) {
					mainMenu.addItem(resignItem);
				}
				mainMenu.addItem(drawOfferItem);
			}
		}

		if (ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE) {
			mainMenu.addItem(historyItem);
		}
		mainMenu.addItem(helpItem);
		mainMenu.addItem(abortItem);

		midlet.rootPane.setMenu(mainMenu);

		// In MODE_SINGLE the softkey offered while the clock runs sends "11", which stops it; when
		// stopped, the softkey sends "10", which restarts it.
		if (!isGameOver() && pieceSelected) {
			midlet.rootPane.setMenu(resumeButton);
		} else if (!isGameOver() && ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE && !timerStopped) {
			midlet.rootPane.setMenu(startTimerItem);
		} else if (!isGameOver() && ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE && timerStopped) {
			midlet.rootPane.setMenu(stopTimerItem);
		} else if (isGameOver()) {
			midlet.rootPane.setMenu(optionsButton);
		}

		requestRepaint();
	}

	/**
	 * Any command first dismisses the message on screen, then acts on the command string set in
	 * the constructor.
	 */
	public void onAction(String command) {
		if (midlet.rootPane.message != null) {
			if (dialogDepth > 0) {
				dialogDepth--;
			} else {
				midlet.rootPane.showMessage(null, 0);
			}
		}
		if (command.equals("1")) {
			// MODE_SINGLE leaves at once, a running online game asks for confirmation first, and a
			// finished online game leaves through async task 5.
			if (ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
				mySide = -1;
				exitRequested = true;
				midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
			} else if (!isGameOver()) {
				// A positive answer is handled in userInput's request 2 branch, which performs the
				// same exit as the game-over branch below.
				new ConfirmAlert(2, midlet.getResourceString(200), midlet.getResourceString(765),
						3, this).show(Display.getDisplay(midlet));
			} else {
				mySide = -1;
				exitRequested = true;
				midlet.runAsyncTask(5, null, midlet);
			}
		} else if (command.equals("2")) {
			pieceSelected = false;
			rebuildMenu();
		} else if (command.equals("3")) {
			// Packet type 28 carries a game action: 1 here for resignation, 2 below for a draw
			// offer.
			PackedRecord packet = new PackedRecord(28);
			packet.addInt(1);
			midlet.sendGameMessage(packet);
		} else if (command.equals("4")) {
			// In MODE_SINGLE the computer takes the draw: the game ends drawn at once and nothing is sent.
			if (ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
				resultCode = "2";
				gameOverState = 1;
				rebuildMenu();
			} else {
				PackedRecord packet = new PackedRecord(28);
				packet.addInt(2);
				midlet.sendGameMessage(packet);
			}
		} else if (command.equals("7")) {
			midlet.showHelp(ChessMIDlet.FILE_HELP_PLAY);
		} else if (command.equals("5")) {
			midlet.goState(ChessMIDlet.STATE_PREMATCH, true);
		} else if (command.equals("6")) {
			midlet.goState(ChessMIDlet.STATE_CHAT, true);
		} else if (command.equals("10")) {
			// Re-running onTurnChanged restarts the work it skipped while the timer was stopped. An
			// engine search still running makes its move itself, and its board is left alone.
			timerStopped = false;
			if (mover == null || !mover.isAlive()) {
				onTurnChanged(sideToMove);
			}
			rebuildMenu();
		} else if (command.equals("11")) {
			timerStopped = true;
			rebuildMenu();
		} else if (command.equals("9")) {
			new ConfirmAlert(1, midlet.getResourceString(921), midlet.getResourceString(764),
					3, this).show(Display.getDisplay(midlet));
		} else if (command.equals("8")) {
			// The save record has four "|"-separated sections: tab-separated theme, color and time
			// settings; move number, side to move and both clocks; the serialized pieces; the
			// position text. With example values the first two read "1\t1\t300|12\t0\t290\t300".
			String record = midlet.matchConfig[ChessMIDlet.MATCH_THEME] + "\t" + midlet.matchConfig[ChessMIDlet.MATCH_COLOR]
					+ "\t" + midlet.matchConfig[ChessMIDlet.MATCH_TIME];
			record += "|" + moveNumber + "\t" + sideToMove + "\t" + mySecondsLeft + "\t" + opponentSecondsLeft;
			record += "|" + midlet.chessBoard.serializePieces();
			record += "|" + midlet.chessBoard.getPositionText();

			midlet.saveRecordStoreData(ChessMIDlet.RECORD_SAVE, record);
			midlet.goState(ChessMIDlet.STATE_MAIN_MENU, true);
		}
	}

	/**
	 * A landscape screen only shows a notice, and a stopped timer ignores keys. While the game
	 * runs a key first dismisses any message, then answers a pending promotion, and only otherwise
	 * moves the cursor or acts on FIRE.
	 */
	protected void handleKey(KeyEvent event) {
		if (midlet.canvas.getWidth() > midlet.canvas.getHeight()) {
			midlet.noLandscapeMode(false);
		} else if (!timerStopped) {
			boolean needsRepaint = true;

			if (!isGameOver()) {
				if (midlet.rootPane.message != null) {
					if (dialogDepth > 0) {
						dialogDepth--;
					} else {
						midlet.rootPane.showMessage(null, 0);
					}
				} else if (promotionPending) {
					// Keys 1 to 4 choose queen, bishop, knight or rook; any other key leaves the
					// prompt up.
					switch (event.keyCode) {
						case Canvas.KEY_NUM1:
							tryMove("Q");
							promotionPending = false;
							break;
						case Canvas.KEY_NUM2:
							tryMove("B");
							promotionPending = false;
							break;
						case Canvas.KEY_NUM3:
							tryMove("N");
							promotionPending = false;
							break;
						case Canvas.KEY_NUM4:
							tryMove("R");
							promotionPending = false;
							break;
					}
				} else {
					// Cursor coordinates wrap modulo 8, and 8 is added before subtracting to keep
					// the value non-negative: DOWN at rank 0 with playerColor 1 gives (0 + 7) % 8
					// = 7. Directions reverse for playerColor 2 because its board is drawn
					// flipped.
					switch (event.gameAction) {
						case Canvas.DOWN:
							if (playerColor == 1) {
								cursorRank = (cursorRank + 8 - 1) % 8;
							} else {
								cursorRank = (cursorRank + 1) % 8;
							}
							break;
						case Canvas.UP:
							if (playerColor == 1) {
								cursorRank = (cursorRank + 1) % 8;
							} else {
								cursorRank = (cursorRank + 8 - 1) % 8;
							}
							break;
						case Canvas.LEFT:
							if (playerColor == 1) {
								cursorFile = (cursorFile + 8 - 1) % 8;
							} else {
								cursorFile = (cursorFile + 1) % 8;
							}
							break;
						case Canvas.RIGHT:
							if (playerColor == 1) {
								cursorFile = (cursorFile + 1) % 8;
							} else {
								cursorFile = (cursorFile + 8 - 1) % 8;
							}
							break;
						case Canvas.FIRE:
							// The first FIRE must land on one of our pieces: piece color 1 belongs
							// to playerColor 1 and color 0 to playerColor 2; other pieces give
							// message 420, and empty squares give 419.
							if (!pieceSelected) {
								if (midlet.chessBoard.idByPosition.containsKey(cursorFile + ":" + cursorRank)) {
									int side = BoardRenderer.getPieceColor(Integer.parseInt(midlet.chessBoard.idByPosition.get(
											cursorFile + ":" + cursorRank).toString()));
									if ((side == 1 && playerColor == 1)
											|| (side == 0 && playerColor == 2)) {
										selectedFile = cursorFile;
										selectedRank = cursorRank;
										pieceSelected = true;
										rebuildMenu();
									} else {
										midlet.rootPane.showMessage(midlet.getResourceString(420), 0);
									}
								} else {
									midlet.rootPane.showMessage(midlet.getResourceString(419), 0);
								}
							} else {
								// FIRE on the selected square again deselects it; a move is tried
								// only on our turn, and otherwise nothing happens.
								if (selectedFile == cursorFile && selectedRank == cursorRank) {
									pieceSelected = false;
									rebuildMenu();
								} else if (sideToMove == mySide) {
									boolean tryMove = true;
									// FIRE on another of our own pieces moves the selection there
									// instead of trying a move.
									if (midlet.chessBoard.idByPosition.containsKey(cursorFile + ":" + cursorRank)) {
										int side = BoardRenderer.getPieceColor(Integer.parseInt(midlet.chessBoard.idByPosition.get(
												cursorFile + ":" + cursorRank).toString()));
										if ((side == 1 && playerColor == 1)
												|| (side == 0 && playerColor == 2)) {
											selectedFile = cursorFile;
											selectedRank = cursorRank;
											pieceSelected = true;
											rebuildMenu();
											tryMove = false;
										}
									}

									if (tryMove) {
										if (midlet.chessBoard.idByPosition.containsKey(selectedFile
												+ ":" + selectedRank)) {
											// extract the piece's initial square ID
											int pieceId = Integer.parseInt(midlet.chessBoard.idByPosition.get(
													selectedFile + ":" + selectedRank).toString());

											// handle promotion selection
											if (midlet.chessBoard.getPieceType(pieceId) == "P"
													&& flipIndex(cursorRank) == 7) {
												// The move waits for the promotion key. The target
												// is rank 7 for playerColor 1 and rank 0 for
												// playerColor 2, because flipIndex(0) is 7.
												promotionPending = true;
												needsRepaint = true;
											} else {
												tryMove(null);
											}
										}
									}
								}
							}
							break;
						default:
							needsRepaint = false;
							break;
					}
				}
			} else {
				// In MODE_SINGLE, the first key after the end sets state 2, which hides the end-game
				// panel because paint draws it only in state 1.
				if (ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE && gameOverState == 1) {
					gameOverState = 2;
				}
			}

			if (needsRepaint) {
				requestRepaint();
			}
		}
	}

	/**
	 * The waiting message is shown first. A move sent online sets moveInFlight, which pauses the
	 * clock until applyMoves runs; a refused move leaves the clock running.
	 */
	private void tryMove(String promotionPiece) {
		canvas.getRootPane().showMessage(midlet.getResourceString(756), 0);

		// Looks up the piece on the selected square by its "file:rank" key.
		String pieceIdAccess = midlet.chessBoard.idByPosition.get(selectedFile + ":" + selectedRank).toString();

		boolean showFailureMessage = false;
		if (pieceIdAccess == null) {
			midlet.rootPane.showMessage(midlet.getResourceString(413), 0);
		} else {
			// extract the piece's initial square ID
			int pieceId = Integer.parseInt(pieceIdAccess);
			pieceSelected = false;
			// Board file and rank are turned into engine square indexes, and findMove then matches
			// them with the promotion code against the legal moves.
			Move move = findMove(
					BoardUtil.squareIndex(BoardUtil.toColumn(selectedFile),
							BoardUtil.toRow(selectedRank)),
					BoardUtil.squareIndex(BoardUtil.toColumn(cursorFile),
							BoardUtil.toRow(cursorRank)),
					promotionPiece);

			if (move != null) {
				if (ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE) {
					// Packet type 25 holds mySide, then "type:id:file:rank" for the target square,
					// for example "N:6:5:2", and then the promotion letter if there is one.
					PackedRecord packet = new PackedRecord(25);
					packet.addInt(mySide);
					packet.addString(midlet.chessBoard.getPieceType(pieceId) + ":" + pieceId
							+ ":" + cursorFile + ":" + cursorRank);
					if (promotionPiece != null) {
						packet.addString(promotionPiece);
					}
					// send move packet
					moveInFlight = true;
					midlet.sendGameMessage(packet);
				} else {
					// makeMove can reject a move listed by legalMoves, which checkGameEnd also
					// relies on, so its result is checked before the display is changed.
					if (!midlet.chessBoard.position.makeMove(move)) {
						midlet.rootPane.showMessage(midlet.getResourceString(413), 0);
					} else {
						recordMove(move);
						// Hands the turn to side 1, where onTurnChanged checks for the end of the
						// game and starts the engine thread.
						onTurnChanged(1);
					}
				}
			} else {
				showFailureMessage = true;
			}

			if (showFailureMessage) {
				midlet.rootPane.showMessage(midlet.getResourceString(413), 0);
				requestRepaint();
			}
		}
	}

	/**
	 * Handles confirmation answers by request id. Request 0 answers a draw offer with packet 29:
	 * bit 1 of choice sends "1", otherwise bit 2 sends "2", and with neither bit set no answer
	 * string is added. Request 1 continues the last match, and request 2 leaves the game.
	 */
	public void userInput(int requestId, int choice) {
		if (requestId == 0) {
			PackedRecord packet = new PackedRecord(29);
			packet.addInt(1);

			if ((choice & 1) > 0) {
				packet.addString("1");
			} else if ((choice & 2) > 0) {
				packet.addString("2");
			}

			midlet.sendGameMessage(packet);
		} else if (requestId == 1) {
			if ((choice & 1) > 0) {
				midlet.continueLastMatch();
			}
		} else if (requestId == 2) {
			if ((choice & 1) > 0) {
				mySide = -1;
				exitRequested = true;
				midlet.runAsyncTask(5, null, midlet);
			}
		}
	}

	/**
	 * Drawing order matters: board, turn images, clocks, turn arrow, name, markers, selection
	 * outline and cursor come before the pieces, so pieces stay visible over the highlights. End
	 * panels, the promotion prompt and the pause cover are drawn last, over everything else.
	 */
	public void paint(Graphics g) {
		int x = getX();
		int y = getY();
		int width = getWidth();
		int height = getHeight();
		Font f;
		int w;
		int h;

		g.setColor(0xFFFFFF);

		// Centers the board horizontally and vertically within the band starting at actualY(37)
		// and actualY(229) tall. Example: a width of 240 with a 220-pixel image gives boardX = 10
		// + 10 = 20, and the image is drawn at 10.
		boardX = ((width - midlet.chessBoard.boardImage.getWidth()) / 2) + LEFT_BORDER;
		boardY = midlet.actualY(37)
				+ ((midlet.actualY(229) - midlet.chessBoard.boardImage.getHeight()) / 2)
				+ TOP_BORDER;
		// draw the chess board
		g.drawImage(midlet.chessBoard.boardImage, boardX - 10, boardY - 10, 0);
		// The wait image marks the bar of the side to move: the top bar at y 9 is the opponent's,
		// the bottom bar at y 268 ours, and the other bar gets "dull".
		if (sideToMove != mySide) {
			g.drawImage(midlet.getImage(ChessMIDlet.IMG_MATCH_WAIT), midlet.actualX(131), midlet.actualY(9), 0);
			g.drawImage(midlet.getImage("dull"), midlet.actualX(131), midlet.actualY(268), 0);
		} else {
			g.drawImage(midlet.getImage("dull"), midlet.actualX(131), midlet.actualY(9), 0);
			g.drawImage(midlet.getImage(ChessMIDlet.IMG_MATCH_WAIT), midlet.actualX(131), midlet.actualY(268), 0);
		}
		// draw the side to move time
		int mins = mySecondsLeft / 60;
		int secs = mySecondsLeft % 60;
		String txt;
		if (secs < 10) {
			txt = mins + ":0" + secs;
		} else {
			txt = mins + ":" + secs;
		}
		f = g.getFont();
		w = f.stringWidth(txt);
		txt = ChessCanvas.truncateText(f, txt, midlet.actualX(65));
		h = f.getHeight();
		// The text is centered in a 65-wide box when it fits; if the measured width reaches the
		// box width, the offset is 0.
		drawText(g, txt,
				midlet.actualX(161) + (w >= midlet.actualX(65) ? 0 : (midlet.actualX(65) - w) / 2),
				midlet.actualY(269) + (midlet.actualY(22) - h) / 2,
				midlet.actualX(65), midlet.actualY(22),
				0, 0, 0);

		// draw the other side time
		mins = opponentSecondsLeft / 60;
		secs = opponentSecondsLeft % 60;
		if (secs < 10) {
			txt = mins + ":0" + secs;
		} else {
			txt = mins + ":" + secs;
		}
		f = g.getFont();
		w = f.stringWidth(txt);
		txt = ChessCanvas.truncateText(f, txt, midlet.actualX(64));
		h = f.getHeight();
		drawText(g, txt,
				midlet.actualX(161) + (w >= midlet.actualX(64) ? 0 : (midlet.actualX(64) - w) / 2),
				midlet.actualY(10) + (midlet.actualY(22) - h) / 2,
				midlet.actualX(64), midlet.actualY(22),
				0, 0, 0);

		// A triangle points at the side to move: the top rows, boardY to boardY + 50, for the
		// opponent, and boardY + 150 to + 200 for us. The yellow inner triangle, inset by 3,
		// leaves a black outline.
		if (sideToMove != mySide) {
			g.setColor(0x000000);
			g.fillTriangle(x, boardY, x, boardY + 50, boardX, boardY + 25);
			g.setColor(0xFFFF00);
			int adj = 3;
			g.fillTriangle(x, boardY + adj, x, boardY + 50 - adj, boardX - adj, boardY + 25);
			g.setColor(0xffffff);
		} else {
			g.setColor(0x000000);
			g.fillTriangle(x, boardY + 150, x, boardY + 200, boardX, boardY + 175);
			g.setColor(0xFFFF00);
			int adj = 3;
			g.fillTriangle(x, boardY + 150 + adj, x, boardY + 200 - adj, boardX - adj, boardY + 175);
			g.setColor(0xffffff);

		}

		// draw the other player name
		if (opponentName != null) {
			f = g.getFont();
			txt = ChessCanvas.truncateText(f, opponentName, midlet.actualX(133));
			// Centering uses the width of the full name, so a truncated name starts at the box's
			// left edge.
			w = f.stringWidth(opponentName);
			h = f.getHeight();
			drawText(g, txt,
					midlet.actualX(11) + (w >= midlet.actualX(133) ? 0 : (midlet.actualX(133) - w) / 2),
					midlet.actualY(10) + (midlet.actualY(22) - h) / 2,
					midlet.actualX(133), midlet.actualY(22),
					0, 0, 0);
		}

		// draw the markers
		if (!midlet.chessBoard.markers.isEmpty()) {
			g.setColor(0x00FF0000);
			Enumeration markerEnum = midlet.chessBoard.markers.keys();
			while (markerEnum.hasMoreElements()) {
				String marker = markerEnum.nextElement().toString();
				String coords = midlet.chessBoard.markers.get(marker).toString();
				int file = flipIndex(Integer.parseInt(coords.substring(0, 1)));
				int rank = flipIndex(Integer.parseInt(coords.substring(2, 3)));

				// Rank 0 lands at boardY + 175 and rank 7 at boardY, so higher ranks appear higher
				// on screen.
				g.fillRect(boardX + file * SQUARE_SIZE, boardY + (7
						* SQUARE_SIZE) - rank * SQUARE_SIZE, SQUARE_SIZE, SQUARE_SIZE);
			}
		}

		if (pieceSelected) {
			g.setColor(0x00FFFFFF);
			g.drawRect(boardX + flipIndex(selectedFile) * SQUARE_SIZE, boardY + (7
					* SQUARE_SIZE) - flipIndex(selectedRank) * SQUARE_SIZE, SQUARE_SIZE, SQUARE_SIZE);
		}

		g.setColor(0x000000FF);
		g.fillRect(boardX + flipIndex(cursorFile) * SQUARE_SIZE, boardY + (7
				* SQUARE_SIZE) - flipIndex(cursorRank) * SQUARE_SIZE, SQUARE_SIZE, SQUARE_SIZE);

		// draw pieces
		Enumeration piecesEnum = midlet.chessBoard.idByPosition.elements();
		while (piecesEnum.hasMoreElements()) {
			String pieceId = piecesEnum.nextElement().toString();
			String coords = midlet.chessBoard.positionById.get(pieceId).toString();
			int file = flipIndex(Integer.parseInt(coords.substring(0, 1)));
			int rank = flipIndex(Integer.parseInt(coords.substring(2, 3)));

			g.drawImage(midlet.chessBoard.getPieceImage(Integer.parseInt(pieceId)), boardX
					+ file * SQUARE_SIZE, boardY + (7
					* SQUARE_SIZE) - rank * SQUARE_SIZE, 0);
		}

		// Online result panel: result line, optional rating-related line, white and black rating
		// changes, and an optional status line. The panel is h + 1 lines tall to leave half a line
		// above and below; with both optional lines h is 5 and the panel 6 lines.
		if (isGameOver() && ChessMIDlet.MODE != ChessMIDlet.MODE_SINGLE) {
			midlet.rootPane.showMessage(null, 0);
			String s;

			g.setColor(0xFFFFFF);
			f = deriveFont(g.getFont(), -1, 0, 8);
			g.setFont(f);

			w = width - END_TO_WIDTH * 2;
			h = (showExtraLine ? 4 : 3);
			if (statusText != null && !statusText.equals("")) {
				h++;
			}
			x = END_TO_WIDTH;
			y = ((height - f.getHeight()
					* h) / 2);

			drawRoundedPanel(g, x, y, w, f.getHeight()
					* (h + 1), 0x0080BB, 2, 3, 3);
			g.setColor(0x00000000);
			y += f.getHeight() / 2;

			// draw message

			s = midlet.getResourceString("80" + resultCode);
			if (!resultCode.equals("2")) {
				s = midlet.getResourceString(760, s);
			}
			drawText(g, s, 0, y, width, 0, 1, 0, 0);
			if (showExtraLine) {
				y += f.getHeight();
				drawText(g, midlet.getResourceString(321), 0, y, width, 0, 1, 0, 0);
			}
			y += f.getHeight();
			drawText(g, midlet.getResourceString(514,
					new String[]{whiteRatingChange}), 0, y, width, 0, 1, 0, 0);
			y += f.getHeight();
			drawText(g, midlet.getResourceString(515,
					new String[]{blackRatingChange}), 0, y, width, 0, 1, 0, 0);
			y += f.getHeight();
			if (statusText != null && !statusText.equals("")) {
				drawText(g, statusText, 0, y, width, 0, 1, 0, 0);
			}
		} else if (isGameOver() && gameOverState == 1 && ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
			// draw end game dialog
			midlet.rootPane.showMessage(null, 0);
			String s;

			g.setColor(0xFFFFFF);
			f = deriveFont(g.getFont(), -1, 0, 8);
			g.setFont(f);

			w = width - END_TO_WIDTH * 2;
			h = 1;
			x = END_TO_WIDTH;
			y = ((height - f.getHeight()
					* h) / 2);

			drawRoundedPanel(g, x, y, w, f.getHeight()
					* (h + 1), 0x0080BB, 2, 3, 3);
			g.setColor(0x00000000);
			y += f.getHeight() / 2;

			// draw message

			s = midlet.getResourceString("80" + resultCode);
			if (!resultCode.equals("2")) {
				s = midlet.getResourceString(760, s);
			}
			drawText(g, s, 0, y, width, 0, 1, 0, 0);
		} else if (promotionPending) {
			g.setColor(0xFFFFFF);
			f = deriveFont(g.getFont(), -1, 0, 8);
			g.setFont(f);

			w = width - END_TO_WIDTH * 2;
			h = 5;
			x = END_TO_WIDTH;
			y = ((height - f.getHeight()
					* h) / 2);

			drawRoundedPanel(g, x, y, w, f.getHeight()
					* (h + 1), 0x0080BB, 2, 3, 3);
			g.setColor(0x00000000);
			y += f.getHeight() / 2;

			drawText(g, midlet.getResourceString(316), 0, y, width, 0, 1, 0, 0);
			y += f.getHeight();
			drawText(g, midlet.getResourceString(317), 0, y, width, 0, 1, 0, 0);
			y += f.getHeight();
			drawText(g, midlet.getResourceString(318), 0, y, width, 0, 1, 0, 0);
			y += f.getHeight();
			drawText(g, midlet.getResourceString(319), 0, y, width, 0, 1, 0, 0);
			y += f.getHeight();
			drawText(g, midlet.getResourceString(320), 0, y, width, 0, 1, 0, 0);
		}

		// The local boardX and boardY shadow the fields and are shifted back by 10 to the image
		// corner. The 60-pixel red square is centered, and the two 10 by 30 white bars start at
		// photoX + 15 and photoX + 35, leaving a 10-pixel gap.
		if (timerStopped) {
			// cover the board and draw a pause icon over it
			g.setColor(0x000000);
			int boardX = this.boardX - 10;
			int boardY = this.boardY - 10;
			int boardWidth = midlet.chessBoard.boardImage.getWidth();
			int boardHeight = midlet.chessBoard.boardImage.getHeight();

			int squareSize = 60;

			g.fillRect(boardX, boardY, boardWidth, boardHeight);

			g.setColor(0xFF0000);
			int photoX = boardX + (boardWidth - squareSize) / 2;
			int photoY = boardY + (boardHeight - squareSize) / 2;

			int radius = 10;
			int barWidth = 10;
			int barHeight = squareSize * 1 / 2;

			g.fillRoundRect(photoX, photoY, squareSize, squareSize, radius, radius);

			g.setColor(0xFFFFFF);
			int startX = photoX + squareSize / 2 - 3 * barWidth / 2;
			int startY = photoY + (squareSize - barHeight) / 2;

			g.fillRect(startX, startY, barWidth, barHeight);
			startX = photoX + squareSize / 2 + barWidth / 2;
			g.fillRect(startX, startY, barWidth, barHeight);
		}
		if (midlet.newChatMessage) {
			g.drawImage(midlet.getImage("newChat"), width - 16, 0, 0);
		}
	}

	/**
	 * Maps a board coordinate to a screen column or row: for playerColor 2, 0 and 7 swap and 3
	 * becomes 4; otherwise it is unchanged.
	 */
	private int flipIndex(int index) {
		if (playerColor == 2) {
			return 7 - index;
		} else {
			return index;
		}
	}

	/**
	 * Records whose turn it is and sets the engine position's side indices: position side 0 moves
	 * on our turn when playerColor is 1, or on the opponent's turn when it is not. With the timer
	 * stopped, only that is done, and command "10" reruns the call later. The turn message
	 * replaces only an empty message or one containing resource 322.
	 */
	public void onTurnChanged(int side) {
		if (!exitRequested) {
			sideToMove = side;

			if ((side == mySide && playerColor == 1) || (side != mySide
					&& playerColor != 1)) {
				midlet.chessBoard.position.sideToMove = 0;
				midlet.chessBoard.position.otherSide = 1;
			} else {
				midlet.chessBoard.position.sideToMove = 1;
				midlet.chessBoard.position.otherSide = 0;
			}

			if (!timerStopped) {
				if (midlet.rootPane.message == null || midlet.rootPane.message.indexOf(
						midlet.getResourceString(322)) != -1) {
					midlet.rootPane.showMessage(side == mySide ? midlet.getResourceString(310)
							: midlet.getResourceString(309,
							new String[]{opponentName}), 0);
				}
				if (ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
					if (checkGameEnd()) {
						// checkGameEnd has already set the result and rebuilt the menu, so nothing
						// else is done here.
						return;
					}
					if (this.sideToMove != mySide) {
						// A new thread is made for each computer turn; the reference lets command
						// "10" see whether one is still running.
						mover = new AiMoveThread(this);
						mover.start();
					}
				}
				requestRepaint();
				rebuildMenu();
			}
		}
	}

	public void updateClock(int side, int secondsLeft) {
		if (side == mySide) {
			mySecondsLeft = secondsLeft;
		} else {
			opponentSecondsLeft = secondsLeft;
		}
		requestRepaint();
	}

	/**
	 * message[1] is the result code, and message[2] and [3] are the rating changes; non-negative
	 * values get a "+", so "0" becomes "+0" and "-5" stays as it is. Integer.parseInt throws on
	 * non-numeric text. It then switches to the playing state if needed so the panel is seen.
	 */
	public void showResult(String[] message, boolean hasRating) {
		showExtraLine = hasRating;
		resultCode = message[1];
		whiteRatingChange = (Integer.parseInt(message[2]) >= 0 ? ("+" + message[2])
				: message[2]);
		blackRatingChange = (Integer.parseInt(message[3]) >= 0 ? ("+" + message[3])
				: message[3]);
		gameOverState = 1;
		if (midlet.state != ChessMIDlet.STATE_PLAYING_MATCH) {
			midlet.goState(ChessMIDlet.STATE_PLAYING_MATCH, false);
		}
		rebuildMenu();
	}

	public void tick() {
		// The clock counts down only in STATE_PLAYING_MATCH, for timed matches (matchConfig[1] > 0),
		// and only while the game runs, no move is pending and the timer is not stopped. It never goes
		// below 0.
		if (midlet.state == ChessMIDlet.STATE_PLAYING_MATCH && midlet.matchConfig[ChessMIDlet.MATCH_TIME] > 0
				&& !isGameOver() && !moveInFlight && !timerStopped) {
			boolean changed = false;
			// Only the side to move loses a second, and a clock already at 0 stays there.
			if (sideToMove == mySide && mySecondsLeft > 0) {
				mySecondsLeft--;
				changed = true;
			} else if (sideToMove != mySide && opponentSecondsLeft > 0) {
				opponentSecondsLeft--;
				changed = true;
			}
			// In MODE_SINGLE an empty clock ends the game: ours gives result "0", the opponent's gives
			// "1".
			if (ChessMIDlet.MODE == ChessMIDlet.MODE_SINGLE) {
				if (mySecondsLeft <= 0) {
					resultCode = "0";
					gameOverState = 1;
					rebuildMenu();
				} else if (opponentSecondsLeft <= 0) {
					resultCode = "1";
					gameOverState = 1;
					rebuildMenu();
				}
			}
			if (changed) {
				requestRepaint();
			}
		}
	}

	/**
	 * Request id 0 sends the answer to the first branch of userInput.
	 */
	public void showDrawOffer() {
		ConfirmAlert alert = new ConfirmAlert(midlet.getResourceString(104),
				midlet.getResourceString(513, new String[]{opponentName}),
				3, this);
		alert.setRequestId(0);
		alert.show(Display.getDisplay(midlet));
	}

	/**
	 * Result "1" shows resource 323 and "2" shows 324, both with the opponent's name; other
	 * results only repaint.
	 */
	public void onDialogResult(String requestId, String result) {
		if (result.equals("1")) {
			midlet.rootPane.showMessage(midlet.getResourceString(
					323, new String[]{opponentName}),
					0);
		} else if (result.equals("2")) {
			midlet.rootPane.showMessage(midlet.getResourceString(
					324, new String[]{opponentName}),
					0);
		}
		requestRepaint();
	}

	/**
	 * Each entry is "type:id:file:rank". moveNumber rises once per call, so castling's king and
	 * rook pair counts as one move. Clearing moveInFlight lets tick count again.
	 */
	public void applyMoves(String[] moves) {
		// apply all the moves
		moveNumber++;
		moveInFlight = false;
		if (midlet.rootPane.message == midlet.getResourceString(756)) {
			midlet.rootPane.showMessage(null, 0);
		}

		// Each piece gets marker id + "1" for its new square and id + "0" for its old one, read
		// before movePiece changes it. Example: "P:12:4:3" puts "121" → "4:3" and "120" → its
		// previous square. Clearing first leaves only this call's squares.
		midlet.chessBoard.markers.clear(); // clear the markers since the last move is done
		// first save all markers since current move will cause some pieces to move out
		for (int i = 0; i < moves.length; i++) {
			String[] move = StringUtil.split(moves[i], ":", false);

			// first save the current piece and square before moving
			midlet.chessBoard.markers.put(move[1] + "1", move[2] + ":" + move[3]);
			if (midlet.chessBoard.positionById.containsKey(move[1])) {
				String mark = (String) midlet.chessBoard.positionById.get(move[1]);
				midlet.chessBoard.markers.put(move[1] + "0", mark);
			}

			midlet.chessBoard.movePiece(move[0], Integer.parseInt(move[1]), move[2] + ":" + move[3]);
		}
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * The same tab-separated text feeds the engine position and is then replayed entry by entry as
	 * "type:id:file:rank" moves on the display board.
	 */
	public void loadState(String message) {
		midlet.chessBoard.position.loadFrom(message);
		String[] chessMoves = StringUtil.split(message, "\t", false);

		// apply all the moves
		for (int i = 0; i < chessMoves.length; i++) {
			String[] moveCoords = StringUtil.split(chessMoves[i], ":", false);

			midlet.chessBoard.movePiece(moveCoords[0], Integer.parseInt(moveCoords[1]),
					moveCoords[2] + ":" + moveCoords[3]);
		}
		requestRepaint();
	}

	/**
	 * Scans the legal moves for a matching from and to square and promotion code: N 1, B 2, R 3, Q
	 * 4, and 0 for none or any other letter. It returns the first match, and null otherwise.
	 * foundMove is needed because move still holds the last element when the loop ends without a
	 * match.
	 */
	private Move findMove(int from, int to, String promotionPiece) {
		SortedVector moves = midlet.chessBoard.position.legalMoves();
		boolean foundMove = false;

		// determine promotion
		int promotion = 0;

		if (promotionPiece != null && !promotionPiece.equals("")) {
			if (promotionPiece.equals("N")) {
				promotion = 1;
			} else if (promotionPiece.equals("B")) {
				promotion = 2;
			} else if (promotionPiece.equals("R")) {
				promotion = 3;
			} else if (promotionPiece.equals("Q")) {
				promotion = 4;
			}
		}

		Move move = null;
		Enumeration e = moves.elements();
		while (e.hasMoreElements()) {
			move = (Move) e.nextElement();

			// determine if the move is allowed
			if (move.from == from && move.to == to) {
				if (move.promotion == promotion) {
					foundMove = true;
					break;
				}
			}
		}
		if (foundMove) {
			return move;
		} else {
			return null;
		}
	}

	/**
	 * The side to move has a move only if makeMove accepts at least one legal move, which is
	 * undone at once. With none it is mate when in check, otherwise stalemate. Threefold
	 * repetition and the halfMoveCount limit are checked next. Any result sets state 1 and
	 * rebuilds the menu, and the message text only marks that a result was found. Example:
	 * position side 0 mated while playerColor is 2 gives "1".
	 */
	boolean checkGameEnd() {
		SortedVector moves = midlet.chessBoard.position.legalMoves();
		boolean hasMoves = false;

		if (moves.size() >= 1) {
			Object move = null;
			Enumeration e = moves.elements();
			while (e.hasMoreElements()) {
				move = e.nextElement();
				if (midlet.chessBoard.position.makeMove((Move) move)) {
					midlet.chessBoard.position.unmakeMove();
					hasMoves = true;
					break;
				}
			}
		}

		String message = null;

		if (!hasMoves) {
			// stalemate or checkmate
			if (midlet.chessBoard.position.isInCheck(midlet.chessBoard.position.sideToMove)) {
				// checkmate
				if (midlet.chessBoard.position.sideToMove == 0) {
					message = "0 - 1 Black mates";
					if (playerColor == 2) {
						resultCode = "1";
					} else {
						resultCode = "0";
					}
				} else {
					message = "1 - 0 White mates";
					if (playerColor == 1) {
						resultCode = "1";
					} else {
						resultCode = "0";
					}
				}
				midlet.rootPane.showMessage(midlet.getResourceString(311), 0);
			} else {
				// stalemate
				message = "0 - 0 Stalemate";
				resultCode = "2";
			}
		} else if (midlet.chessBoard.position.repetitionCount() == MAX_POSITIONS_FOR_REPETITION) {
			message = "1/2 - 1/2 Draw by repetition";
			resultCode = "2";
		} else if (midlet.chessBoard.position.halfMoveCount >= MAX_MOVES_FOR_NOPROGRESS) {
			message = "1/2 - 1/2 Draw by fifty move rule";
			resultCode = "2";
		}

		if (message != null) {
			gameOverState = 1;
			rebuildMenu();
			return true;
		} else {
			// If play goes on and the side to move is in check, message 308 is shown.
			if (midlet.chessBoard.position.isInCheck(midlet.chessBoard.position.sideToMove)) {
				midlet.rootPane.showMessage(midlet.getResourceString(308), 0);
			}
			return false;
		}
	}

	/**
	 * Turns an engine move into display-board move strings and passes them to applyMoves. It must
	 * run before the display board changes, since the piece ID is read from the from square. A
	 * promotion is recorded with the new piece's type.
	 */
	private void recordMove(Move move) {
		Object moveInfo = null;
		String additionalMove = null;

		// get column and row information
		int fromCol = BoardUtil.toColumn(BoardUtil.column(move.from));
		int fromRow = BoardUtil.toRow(BoardUtil.row(move.from));
		int toCol = BoardUtil.toColumn(BoardUtil.column(move.to));
		int toRow = BoardUtil.toRow(BoardUtil.row(move.to));

		// extract the piece's initial square ID
		int pieceId = Integer.parseInt(midlet.chessBoard.idByPosition.get(
				fromCol + ":" + fromRow).toString());

		String promoPiece = null;
		if (move.promotion == 1) {
			promoPiece = "N";
		} else if (move.promotion == 2) {
			promoPiece = "B";
		} else if (move.promotion == 3) {
			promoPiece = "R";
		} else if (move.promotion == 4) {
			promoPiece = "Q";
		}

		// check for promotion type and piece to be moved
		String pieceType = null;

		if (promoPiece != null && !promoPiece.equals("")) {
			pieceType = promoPiece;
		} else {
			pieceType = midlet.chessBoard.getPieceType(pieceId);

			// check for castling
			if (pieceType.equals("K")) {
				// Castling also moves the rook. A king moving two files right takes the rook from
				// file 7 to toCol - 1, and two files left takes it from file 0 to toCol + 1.
				// Example: a king moving from 4 to 6 on rank 0 adds "R:<id>:5:0".
				if (toCol - fromCol == 2) {
					additionalMove = "R:" + midlet.chessBoard.idByPosition.get("7:" + toRow) + ":"
							+ (toCol - 1) + ":" + toRow;
				} else if (toCol - fromCol == -2) {
					additionalMove = "R:" + midlet.chessBoard.idByPosition.get("0:" + toRow) + ":"
							+ (toCol + 1) + ":" + toRow;
				}
			}
		}

		// add the actual move
		String extractedMove = pieceType + ":" + pieceId + ":" + toCol + ":" + toRow;

		if (additionalMove != null && !additionalMove.equals("")) {
			applyMoves(new String[]{extractedMove, additionalMove});
		} else {
			applyMoves(new String[]{extractedMove});
		}
	}

	private boolean isGameOver() {
		return gameOverState != 0;
	}

	/**
	 * After the display update the engine position is rebuilt from the serialized pieces, so both
	 * boards agree.
	 */
	public void applyOpponentMoves(String[] moves) {
		applyMoves(moves);
		midlet.chessBoard.position.loadFrom(midlet.chessBoard.serializePieces());
	}

	/**
	 * Returns the search made by the latest startMatch, or null before the first one.
	 */
	static ChessSearch getSearch(ChessGame g) {
		return g.search;
	}

	static ChessMIDlet getMidlet(ChessGame g) {
		return g.midlet;
	}

	/**
	 * Records a move through recordMove, the same path the player's local moves take.
	 */
	static void applyMoveTo(ChessGame g, Move move) {
		g.recordMove(move);
	}

	static String getMessage(ChessGame g) {
		return g.message;
	}
}
