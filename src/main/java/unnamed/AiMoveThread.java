/*
 * Runs the computer's move on its own thread: the game's search runs and its best move is tried on
 * the midlet's board position. When makeMove accepts that move, it is applied to the game and the
 * turn is handed over with mySide. Otherwise findValidMove reloads the position from the game's
 * message and takes the first legal move that makeMove accepts. Failures end in an error alert
 * titled with resource string 400.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;

 class AiMoveThread extends Thread {
     private final ChessGame game;
     
     AiMoveThread(ChessGame chessgame) {
        game = chessgame;
     }
 
     public void run() {
        Move move = null;
        try {
           ChessGame.getSearch(game).search(1, 3000, 32);
           move = ChessGame.getSearch(game).getBestMove();
           // The move reaches the game only when makeMove returns true; a null or refused move
           // drops through to the fallback below.
           if(move != null && ChessGame.getMidlet(game).chessBoard.position.makeMove(move)) {
              ChessGame.applyMoveTo(game,move);
              game.onTurnChanged(game.mySide);
              return;
           }
 
           // fall back to the first valid move
           Move fallbackMove = this.findValidMove();
           if(fallbackMove != null) {
              ChessGame.applyMoveTo(game,fallbackMove);
              // Unlike the main path, the fallback reloads the position from the board's
              // serialized pieces after the move is applied to the game.
              ChessGame.getMidlet(game).chessBoard.position.loadFrom(ChessGame.getMidlet(game).chessBoard.serializePieces());
              game.onTurnChanged(game.mySide);
           } else {
              // With no usable move the turn is not handed over; only the alert is shown.
              ChessGame.getMidlet(game).showAlert(ChessGame.getMidlet(game).getResourceString(400), "AI error", AlertType.ERROR, null, 3000, null, null);
           }
        } catch (Exception ex) {
           ChessGame.getMidlet(game).showAlert(ChessGame.getMidlet(game).getResourceString(400), ex.toString(), AlertType.ERROR, null, 3000, null, null);
        }
     }
 
     private Move findValidMove() {
        try {
           ChessGame.getMidlet(game).chessBoard.position.loadFrom(ChessGame.getMessage(game));
           ChessGame.getMidlet(game).showAlert("gen valid move", "", AlertType.ERROR, null, 3000, null, null);
           SortedVector validMoves = ChessGame.getMidlet(game).chessBoard.position.legalMoves();
           if(validMoves == null) {
              ChessGame.getMidlet(game).showAlert("valid move null", "", AlertType.ERROR, null, 3000, null, null);
              return null;
           } else {
              ChessGame.getMidlet(game).showAlert("got valid move", "", AlertType.ERROR, null, 3000, null, null);
              Enumeration moves = validMoves.elements();
 
              Move candidate;
              // Each pass checks for another element first, so an empty list returns null without
              // calling makeMove.
              do {
                 if(!moves.hasMoreElements()) {
                    return null;
                 }
                 candidate = (Move) moves.nextElement();
              } while(!ChessGame.getMidlet(game).chessBoard.position.makeMove(candidate));
              return candidate;
           }
        } catch (Exception ex) {
           ChessGame.getMidlet(game).showAlert("exception1", ex.toString(), AlertType.ERROR, null, 3000, null, null);
           return null;
        }
     }
  }
