/*
 * Exercises BoardUtil's rules through its public methods. Positions are loaded from piece strings,
 * and moves are looked up in the generated list by squares and promotion. makeMove and unmakeMove
 * are then checked for castling, en passant, promotion, pins, mate, stalemate, undo and repetition
 * counts. Because legalMoves only generates for the side to move, several tests set sideToMove
 * back by hand after a move to query the same side again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.Test;

public class BoardUtilTest {

	/**
	 * The standard starting position, using the king and rook ids that loadFrom checks, so all
	 * four castle rights are open.
	 */
	static final String OPENING = "R:5:0:0\tN:4:1:0\tB:3:2:0\tQ:2:3:0\tK:1:4:0\tB:6:5:0\tN:7:6:0\tR:8:7:0"
			+ "\tP:9:0:1\tP:10:1:1\tP:11:2:1\tP:12:3:1\tP:13:4:1\tP:14:5:1\tP:15:6:1\tP:16:7:1"
			+ "\tP:59:0:6\tP:60:1:6\tP:61:2:6\tP:62:3:6\tP:63:4:6\tP:64:5:6\tP:65:6:6\tP:66:7:6"
			+ "\tR:55:0:7\tN:54:1:7\tB:53:2:7\tQ:52:3:7\tK:51:4:7\tB:56:5:7\tN:57:6:7\tR:58:7:7";

	/**
	 * loadFrom always leaves White to move, so both sideToMove and otherSide are set here.
	 */
	static BoardUtil board(String pieces, int side) {
		BoardUtil b = new BoardUtil();
		b.loadFrom(pieces);
		b.sideToMove = side;
		b.otherSide = side ^ 1;
		return b;
	}

	/** The move from/to (and promotion) in the generated list, or null. */
	static Move find(BoardUtil b, int from, int to, int promotion) {
		// legalMoves is pseudo-legal, so a move found here may still be refused by makeMove.
		for (Enumeration e = b.legalMoves().elements(); e.hasMoreElements();) {
			Move m = (Move) e.nextElement();
			if (m.from == from && m.to == to && m.promotion == promotion) {
				return m;
			}
		}
		return null;
	}

	/** What ChessGame.checkGameEnd asks: does any generated move pass makeMove? */
	static boolean hasPlayableMove(BoardUtil b) {
		for (Enumeration e = b.legalMoves().elements(); e.hasMoreElements();) {
			if (b.makeMove((Move) e.nextElement())) {
				// Undo an accepted move so the board is left as it was; a refused move was already
				// taken back inside makeMove.
				b.unmakeMove();
				return true;
			}
		}
		return false;
	}

	static int sq(String name) {
		// "e1" gives column 4 and rank 0, which is row 7, so 7 * 8 + 4 = 60.
		return BoardUtil.squareIndex(BoardUtil.toColumn(name.charAt(0) - 'a'), BoardUtil.toRow(name.charAt(1) - '1'));
	}

	@Test
	public void castlingMovesTheRookAndIsRefusedThroughCheck() {
		String pieces = "K:1:4:0\tR:8:7:0\tR:5:0:0\tK:51:4:7";
		BoardUtil b = board(pieces, 0);
		Move shortCastle = find(b, sq("e1"), sq("g1"), 0);
		assertNotNull(shortCastle);
		assertTrue(b.makeMove(shortCastle));
		// makeMove passed the turn to Black, so it is set back to look for White's pieces on their
		// new squares.
		b.sideToMove = 0;
		assertNotNull("the rook stands on f1", find(b, sq("f1"), sq("f2"), 0));
		assertNull(find(b, sq("h1"), sq("h2"), 0));

		// a black rook on f8 attacks f1, which the king crosses
		BoardUtil through = board(pieces + "\tR:58:5:7", 0);
		assertFalse(through.makeMove(find(through, sq("e1"), sq("g1"), 0)));
		assertTrue(through.makeMove(find(through, sq("e1"), sq("c1"), 0)));
		// in check, no castling at all
		BoardUtil inCheck = board(pieces + "\tR:58:4:6", 0);
		assertFalse(inCheck.makeMove(find(inCheck, sq("e1"), sq("c1"), 0)));
		// a rook that is not on its starting square with its starting id gives no right
		assertNull(find(board("K:1:4:0\tR:5:7:0\tK:51:4:7", 0), sq("e1"), sq("g1"), 0));
	}

	@Test
	public void enPassantTakesThePawnBesideAndOnlyRightAfterTheDoubleStep() {
		BoardUtil b = board("K:1:4:0\tP:13:4:4\tK:51:4:7\tP:62:3:6\tP:63:7:6", 1);
		// d7 is square 11 and d5 is square 27, so the passed-over square is (11 + 27) / 2 = 19,
		// which is d6.
		assertTrue(b.makeMove(find(b, sq("d7"), sq("d5"), 0)));
		Move ep = find(b, sq("e5"), sq("d6"), 0);
		assertNotNull(ep);
		assertTrue(b.makeMove(ep));
		assertNull("the black pawn on d5 is gone", find(b, sq("d5"), sq("d4"), 0));
		b.unmakeMove();
		// unmakeMove handed the turn back to White; Black is set to move to find the restored d5
		// pawn.
		b.sideToMove = 1;
		assertNotNull("undo puts it back", find(b, sq("d5"), sq("d4"), 0));

		BoardUtil late = board("K:1:4:0\tP:13:4:4\tK:51:4:7\tP:62:3:6\tP:63:7:6", 1);
		late.makeMove(find(late, sq("d7"), sq("d5"), 0));
		late.makeMove(find(late, sq("e1"), sq("e2"), 0));
		late.makeMove(find(late, sq("h7"), sq("h6"), 0));
		// The record's last move is no longer the double step, so enPassant() gives -1 and e5xd6
		// is not generated.
		assertNull(find(late, sq("e5"), sq("d6"), 0));
	}

	@Test
	public void promotionGivesFourMovesWithTheirCodes() {
		BoardUtil b = board("K:1:4:0\tP:10:1:6\tK:51:7:4", 0);
		// Indexed by promotion code: 1 N, 2 B, 3 R, 4 Q.
		String[] letters = {"", "n", "b", "r", "q"};
		for (int code = 1; code <= 4; code++) {
			Move m = find(b, sq("b7"), sq("b8"), code);
			assertNotNull(m);
			assertEquals(0x20, m.flags & 0x20);
			assertEquals("b7b8" + letters[code], m.toString());
		}
		// addPawnMove adds only the four promotion moves for a pawn reaching the last row, never a
		// plain push.
		assertNull(find(b, sq("b7"), sq("b8"), 0));
		assertTrue(b.makeMove(find(b, sq("b7"), sq("b8"), 4)));
		b.sideToMove = 0;
		// The b8-h2 diagonal move shows that code 4 placed a queen.
		assertNotNull("a queen moves on the diagonal", find(b, sq("b8"), sq("h2"), 0));
		assertNotNull("and on the file", find(b, sq("b8"), sq("b1"), 0));
	}

	@Test
	public void aMoveThatLeavesTheKingAttackedIsRefused() {
		// The White bishop on e2 is pinned by the Black rook on e8 against the king on e1.
		BoardUtil b = board("K:1:4:0\tB:6:4:1\tK:51:0:7\tR:55:4:7", 0);
		String before = b.toPositionString();
		// A refused move must leave the record, the counts and the side to move unchanged.
		assertFalse(b.makeMove(find(b, sq("e2"), sq("d3"), 0)));
		assertEquals(0, b.sideToMove);
		assertEquals(before, b.toPositionString());
		assertTrue(b.makeMove(find(b, sq("e1"), sq("d1"), 0)));
	}

	@Test
	public void mateAndStalemateAsCheckGameEndSeesThem() {
		// In both positions Black has no move that makeMove accepts; only isInCheck tells mate
		// from stalemate.
		BoardUtil mate = board("K:1:6:5\tQ:2:6:6\tK:51:7:7", 1);
		assertFalse(hasPlayableMove(mate));
		assertTrue(mate.isInCheck(mate.sideToMove));

		BoardUtil stalemate = board("K:1:0:0\tQ:2:6:5\tK:51:7:7", 1);
		assertFalse(hasPlayableMove(stalemate));
		assertFalse(stalemate.isInCheck(stalemate.sideToMove));

		assertTrue(hasPlayableMove(board(OPENING, 0)));
	}

	@Test
	public void undoRestoresThePositionAndTheCounts() {
		BoardUtil b = board(OPENING, 0);
		String start = b.toPositionString();
		int moves = b.legalMoves().size();
		String[] line = {"e2e4", "d7d5", "e4d5", "d8d5", "g1f3", "d5a5", "f1e2", "c8g4", "e1g1"};
		for (int i = 0; i < line.length; i++) {
			Move m = find(b, sq(line[i].substring(0, 2)), sq(line[i].substring(2, 4)), 0);
			assertTrue(line[i], b.makeMove(m));
		}
		assertEquals(line.length, b.historyCount);
		assertEquals(4, b.moveCount);
		// Four Black moves give moveCount 4; after the last capture, d8xd5, five non-pawn,
		// non-capture moves follow, giving halfMoveCount 5.
		assertEquals(5, b.halfMoveCount);
		for (int i = 0; i < line.length; i++) {
			b.unmakeMove();
		}
		assertEquals(start, b.toPositionString());
		assertEquals(moves, b.legalMoves().size());
		assertEquals(0, b.sideToMove);
	}

	@Test
	public void repetitionAndFiftyMoveCounts() {
		BoardUtil b = board(OPENING, 0);
		String[] shuffle = {"g1f3", "g8f6", "f3g1", "f6g8"};
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < shuffle.length; i++) {
				b.makeMove(find(b, sq(shuffle[i].substring(0, 2)), sq(shuffle[i].substring(2, 4)), 0));
			}
			// Only every second earlier key (same side to move) is compared, back as far as
			// halfMoveCount: after round one key 0 matches, after round two keys 0 and 4 match.
			assertEquals("the start and each round", round + 2, b.repetitionCount());
			assertEquals("the search's count: earlier ones", round + 1, b.getRepetitions());
		}
		assertEquals(8, b.halfMoveCount);
		b.makeMove(find(b, sq("e2"), sq("e4"), 0));
		assertEquals("a pawn move resets the count", 0, b.halfMoveCount);
		// With halfMoveCount 0 the loop checks no earlier key, so only the current standing
		// counts.
		assertEquals(1, b.repetitionCount());
	}
}
