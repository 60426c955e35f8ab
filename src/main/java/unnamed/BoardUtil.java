package unnamed;

import com.valvonix.ichess.ChessMIDlet;

/**
 * The engine's chess position and rules. Squares run 0..63 from a8 (column = sq & 7, row = sq >> 3,
 * row 0 is Black's back row). Sides are 0 White and 1 Black. Every move played leaves a
 * HistoryEntry in the game record, which unmakeMove uses to restore the position.
 */
public class BoardUtil {

	/** Move flags, as Move.flags holds them; 0x20 marks a promotion. */
	static final int CAPTURE = 1, CASTLE = 2, EN_PASSANT = 4, PAWN_TWO = 8, PAWN_MOVE = 16, PROMOTE = 0x20;
	static final int PAWN = 0, KNIGHT = 1, BISHOP = 2, ROOK = 3, QUEEN = 4, KING = 5, EMPTY = 6;
	/** Castle rights in stateFlags: White king side, White queen side, Black king side, Black queen side. */
	static final int WHITE_SHORT = 1, WHITE_LONG = 2, BLACK_SHORT = 4, BLACK_LONG = 8;

	private static final String LETTERS = "PNBRQK";
	private static final int[] VALUE = {100, 300, 300, 500, 900, 0};
	/** Promotion codes 1..4 (N, B, R, Q) as piece types. */
	private static final int[] PROMOTED = {EMPTY, KNIGHT, BISHOP, ROOK, QUEEN};
	/** Steps as {column, row} changes. */
	private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
	private static final int[][] STRAIGHT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
	private static final int[][] DIAGONAL = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
	/** Castle rights kept after a move from or to each square. */
	private static final int[] CASTLE_MASK = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			CASTLE_MASK[i] = 15;
		}
		CASTLE_MASK[0] &= ~BLACK_LONG;
		CASTLE_MASK[7] &= ~BLACK_SHORT;
		CASTLE_MASK[4] &= ~(BLACK_LONG | BLACK_SHORT);
		CASTLE_MASK[56] &= ~WHITE_LONG;
		CASTLE_MASK[63] &= ~WHITE_SHORT;
		CASTLE_MASK[60] &= ~(WHITE_LONG | WHITE_SHORT);
	}

	public ChessMIDlet midlet;

	public int sideToMove;
	public int otherSide = 1;
	/** Full moves played: counts up after each Black move. */
	public int moveCount;
	/** Entries in the game record. */
	public int historyCount;
	/** Half moves since the last capture or pawn move. */
	public int halfMoveCount;
	/** Castle rights still open. */
	public int stateFlags;
	/** The game record. */
	public HistoryEntry[] history = new HistoryEntry[400];
	/** ChessSearch's history heuristic, [from][to]. */
	public int[][] historyHeuristic = new int[64][64];

	private final int[] color = new int[64];
	private final int[] piece = new int[64];
	/** Position keys before each move of the record they were taken for. */
	private final long[] positionKeys = new long[401];
	private HistoryEntry[] keyedRecord;

	public BoardUtil() {
		clear();
	}

	public static int column(int sq) {
		return sq & 7;
	}

	public static int row(int sq) {
		return sq >> 3;
	}

	public static int squareIndex(int column, int row) {
		return row * 8 + column;
	}

	/** Maps a drawn file to a column and back. */
	public static int toColumn(int file) {
		return file;
	}

	/** Maps a drawn rank (0 = White's back row) to a row and back. */
	public static int toRow(int rank) {
		return 7 - rank;
	}

	private void clear() {
		for (int i = 0; i < 64; i++) {
			color[i] = EMPTY;
			piece[i] = EMPTY;
		}
		sideToMove = 0;
		otherSide = 1;
		stateFlags = 0;
		moveCount = 0;
		historyCount = 0;
		halfMoveCount = 0;
		history = new HistoryEntry[400];
		keyedRecord = history;
	}

	/**
	 * Sets up the position from tab-separated "T:id:file:rank" entries; the colour comes from the
	 * id, the type from the letter. White moves first and castling stays open where the king and a
	 * rook still stand on their starting squares with their starting ids.
	 */
	public void loadFrom(String pieces) {
		clear();
		int[] idAt = new int[64];
		String[] entries = StringUtil.split(pieces, "\t", true);
		for (int i = 0; i < entries.length; i++) {
			String[] parts = StringUtil.split(entries[i], ":", false);
			int id = Integer.parseInt(parts[1]);
			int sq = squareIndex(toColumn(Integer.parseInt(parts[2])), toRow(Integer.parseInt(parts[3])));
			color[sq] = BoardRenderer.getPieceColor(id) == 1 ? 0 : 1;
			piece[sq] = LETTERS.indexOf(parts[0]);
			idAt[sq] = id;
		}
		if (idAt[60] == 1 && idAt[63] == 8) stateFlags |= WHITE_SHORT;
		if (idAt[60] == 1 && idAt[56] == 5) stateFlags |= WHITE_LONG;
		if (idAt[4] == 51 && idAt[7] == 58) stateFlags |= BLACK_SHORT;
		if (idAt[4] == 51 && idAt[0] == 55) stateFlags |= BLACK_LONG;
	}

	/**
	 * "moveCount:historyCount:halfMoveCount:stateFlags|" and the game record, one
	 * "from,to,promotion,flags,score:capture:castle:ep:fifty" entry per move, joined by tabs.
	 */
	public String toPositionString() {
		StringBuffer sb = new StringBuffer();
		sb.append(moveCount).append(':').append(historyCount).append(':').append(halfMoveCount).append(':').append(stateFlags).append('|');
		for (int i = 0; i < historyCount; i++) {
			HistoryEntry c = history[i];
			Move m = c.move;
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(m.from).append(',').append(m.to).append(',').append(m.promotion).append(',').append(m.flags).append(',').append(m.score);
			sb.append(':').append(c.captured).append(':').append(c.castling).append(':').append(c.enPassant).append(':').append(c.fifty);
		}
		return sb.toString();
	}

	/** Whether square sq is attacked by side s. */
	boolean isAttacked(int sq, int s) {
		int col = column(sq), r = row(sq);
		// a White pawn attacks towards row 0, so it stands one row below (greater row)
		int pawnRow = s == 0 ? r + 1 : r - 1;
		for (int dc = -1; dc <= 1; dc += 2) {
			if (isPiece(col + dc, pawnRow, s, PAWN)) return true;
		}
		for (int i = 0; i < 8; i++) {
			if (isPiece(col + KNIGHT_STEPS[i][0], r + KNIGHT_STEPS[i][1], s, KNIGHT)) return true;
		}
		for (int dc = -1; dc <= 1; dc++) {
			for (int dr = -1; dr <= 1; dr++) {
				if ((dc != 0 || dr != 0) && isPiece(col + dc, r + dr, s, KING)) return true;
			}
		}
		return slides(col, r, s, STRAIGHT, ROOK) || slides(col, r, s, DIAGONAL, BISHOP);
	}

	private boolean isPiece(int col, int r, int s, int type) {
		return col >= 0 && col < 8 && r >= 0 && r < 8 && color[r * 8 + col] == s && piece[r * 8 + col] == type;
	}

	private boolean slides(int col, int r, int s, int[][] steps, int type) {
		for (int i = 0; i < steps.length; i++) {
			int c = col + steps[i][0], rr = r + steps[i][1];
			while (c >= 0 && c < 8 && rr >= 0 && rr < 8) {
				int sq = rr * 8 + c;
				if (color[sq] != EMPTY) {
					if (color[sq] == s && (piece[sq] == type || piece[sq] == QUEEN)) return true;
					break;
				}
				c += steps[i][0];
				rr += steps[i][1];
			}
		}
		return false;
	}

	public boolean isInCheck(int s) {
		for (int i = 0; i < 64; i++) {
			if (piece[i] == KING && color[i] == s) {
				return isAttacked(i, s ^ 1);
			}
		}
		return true;
	}

	/**
	 * Every pseudo-legal move of the side to move, best-scored first; makeMove refuses the ones
	 * that leave the king attacked.
	 */
	public SortedVector legalMoves() {
		return generate(false);
	}

	/** Captures (and promotions) alone, for the quiescence search. */
	public SortedVector generateCaptures() {
		return generate(true);
	}

	private SortedVector generate(boolean capturesOnly) {
		SortedVector moves = new SortedVector(new MoveComparator());
		int s = sideToMove;
		int forward = s == 0 ? -1 : 1;
		int enPassant = enPassant();
		for (int sq = 0; sq < 64; sq++) {
			if (color[sq] != s) continue;
			int col = column(sq), r = row(sq);
			switch (piece[sq]) {
			case PAWN:
				for (int dc = -1; dc <= 1; dc += 2) {
					int c = col + dc, rr = r + forward;
					if (c < 0 || c > 7) continue;
					int to = rr * 8 + c;
					if (color[to] == (s ^ 1)) {
						addPawnMove(moves, sq, to, CAPTURE | PAWN_MOVE);
					} else if (to == enPassant) {
						add(moves, sq, to, 0, CAPTURE | EN_PASSANT | PAWN_MOVE);
					}
				}
				int one = sq + forward * 8;
				if (color[one] == EMPTY) {
					if (!capturesOnly || row(one) == 0 || row(one) == 7) {
						addPawnMove(moves, sq, one, PAWN_MOVE);
					}
					int two = one + forward * 8;
					if (!capturesOnly && r == (s == 0 ? 6 : 1) && color[two] == EMPTY) {
						add(moves, sq, two, 0, PAWN_TWO | PAWN_MOVE);
					}
				}
				break;
			case KNIGHT:
				steps(moves, sq, KNIGHT_STEPS, false, capturesOnly);
				break;
			case BISHOP:
				steps(moves, sq, DIAGONAL, true, capturesOnly);
				break;
			case ROOK:
				steps(moves, sq, STRAIGHT, true, capturesOnly);
				break;
			case QUEEN:
				steps(moves, sq, DIAGONAL, true, capturesOnly);
				steps(moves, sq, STRAIGHT, true, capturesOnly);
				break;
			case KING:
				steps(moves, sq, DIAGONAL, false, capturesOnly);
				steps(moves, sq, STRAIGHT, false, capturesOnly);
				if (!capturesOnly) {
					int home = s == 0 ? 60 : 4;
					if ((stateFlags & (s == 0 ? WHITE_SHORT : BLACK_SHORT)) != 0
							&& color[home + 1] == EMPTY && color[home + 2] == EMPTY) {
						add(moves, home, home + 2, 0, CASTLE);
					}
					if ((stateFlags & (s == 0 ? WHITE_LONG : BLACK_LONG)) != 0
							&& color[home - 1] == EMPTY && color[home - 2] == EMPTY && color[home - 3] == EMPTY) {
						add(moves, home, home - 2, 0, CASTLE);
					}
				}
				break;
			}
		}
		return moves;
	}

	private void steps(SortedVector moves, int from, int[][] steps, boolean slide, boolean capturesOnly) {
		for (int i = 0; i < steps.length; i++) {
			int c = column(from) + steps[i][0], r = row(from) + steps[i][1];
			while (c >= 0 && c < 8 && r >= 0 && r < 8) {
				int to = r * 8 + c;
				if (color[to] == sideToMove) break;
				if (color[to] != EMPTY) {
					add(moves, from, to, 0, CAPTURE);
					break;
				}
				if (!capturesOnly) add(moves, from, to, 0, 0);
				if (!slide) break;
				c += steps[i][0];
				r += steps[i][1];
			}
		}
	}

	/** A pawn reaching the last row gives four moves, one per promotion code N=1, B=2, R=3, Q=4. */
	private void addPawnMove(SortedVector moves, int from, int to, int flags) {
		if (row(to) == 0 || row(to) == 7) {
			for (int p = 1; p <= 4; p++) {
				add(moves, from, to, p, flags | PROMOTE);
			}
		} else {
			add(moves, from, to, 0, flags);
		}
	}

	private void add(SortedVector moves, int from, int to, int promotion, int flags) {
		Move m = new Move(from, to, promotion, flags);
		if ((flags & CAPTURE) != 0) {
			int victim = (flags & EN_PASSANT) != 0 ? PAWN : piece[to];
			m.setScore(1000000 + VALUE[victim] * 10 - piece[from]);
		} else {
			m.setScore(historyHeuristic[from][to]);
		}
		if (promotion != 0) {
			m.setScore(m.score + VALUE[PROMOTED[promotion]]);
		}
		moves.addElement(m);
	}

	/**
	 * Plays the move; if it leaves the mover's king attacked (or castles out of or through check)
	 * the move is taken back and false returned.
	 */
	public boolean makeMove(Move m) {
		int s = sideToMove;
		if ((m.flags & CASTLE) != 0) {
			if (isInCheck(s) || isAttacked((m.from + m.to) / 2, s ^ 1)) {
				return false;
			}
		}
		if (keyedRecord == history) {
			positionKeys[historyCount] = key();
		}
		HistoryEntry c = new HistoryEntry();
		c.move = m;
		c.captured = piece[m.to];
		c.castling = stateFlags;
		c.enPassant = enPassant();
		c.fifty = halfMoveCount;
		history[historyCount++] = c;

		if ((m.flags & CASTLE) != 0) {
			boolean shortSide = m.to > m.from;
			int rookFrom = shortSide ? m.from + 3 : m.from - 4;
			int rookTo = shortSide ? m.from + 1 : m.from - 1;
			place(rookTo, s, ROOK);
			place(rookFrom, EMPTY, EMPTY);
		}
		stateFlags &= CASTLE_MASK[m.from] & CASTLE_MASK[m.to];
		halfMoveCount = (m.flags & (CAPTURE | PAWN_MOVE)) != 0 ? 0 : halfMoveCount + 1;
		place(m.to, s, (m.flags & PROMOTE) != 0 ? PROMOTED[m.promotion] : piece[m.from]);
		place(m.from, EMPTY, EMPTY);
		if ((m.flags & EN_PASSANT) != 0) {
			place(m.to + (s == 0 ? 8 : -8), EMPTY, EMPTY);
		}
		if (s == 1) {
			moveCount++;
		}
		sideToMove = s ^ 1;
		otherSide = s;
		if (isInCheck(s)) {
			unmakeMove();
			return false;
		}
		return true;
	}

	private void place(int sq, int c, int p) {
		color[sq] = c;
		piece[sq] = p;
	}

	/** Takes back the last move of the game record. */
	public void unmakeMove() {
		HistoryEntry c = history[--historyCount];
		Move m = c.move;
		int s = sideToMove ^ 1;
		sideToMove = s;
		otherSide = s ^ 1;
		if (s == 1) {
			moveCount--;
		}
		stateFlags = c.castling;
		halfMoveCount = c.fifty;
		place(m.from, s, (m.flags & PROMOTE) != 0 ? PAWN : piece[m.to]);
		if ((m.flags & EN_PASSANT) != 0) {
			place(m.to, EMPTY, EMPTY);
			place(m.to + (s == 0 ? 8 : -8), s ^ 1, PAWN);
		} else if (c.captured != EMPTY) {
			place(m.to, s ^ 1, c.captured);
		} else {
			place(m.to, EMPTY, EMPTY);
		}
		if ((m.flags & CASTLE) != 0) {
			boolean shortSide = m.to > m.from;
			place(shortSide ? m.from + 3 : m.from - 4, s, ROOK);
			place(shortSide ? m.from + 1 : m.from - 1, EMPTY, EMPTY);
		}
	}

	/** How often the current position has stood, this time included: the game ends drawn at three. */
	public int repetitionCount() {
		return getRepetitions() + 1;
	}

	/** How often the current position stood before, with the same side to move, since the last capture or pawn move. */
	public int getRepetitions() {
		if (keyedRecord != history) {
			// the record was set from outside (a continued game): take the keys again by replaying it
			Move[] moves = new Move[historyCount];
			for (int i = historyCount - 1; i >= 0; i--) {
				moves[i] = history[i].move;
				unmakeMove();
			}
			keyedRecord = history;
			for (int i = 0; i < moves.length; i++) {
				makeMove(moves[i]);
			}
		}
		long current = key();
		int count = 0;
		for (int i = historyCount - 2; i >= 0 && i >= historyCount - halfMoveCount; i -= 2) {
			if (positionKeys[i] == current) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The square that the record's last move, a pawn's double step, passed over: a pawn can take
	 * there en passant. It comes from the record, so a record restored from outside gives it too.
	 */
	private int enPassant() {
		Move last = historyCount > 0 ? history[historyCount - 1].move : null;
		return last != null && (last.flags & PAWN_TWO) != 0 ? (last.from + last.to) / 2 : -1;
	}

	private long key() {
		long k = sideToMove * 31L + stateFlags * 7L + enPassant();
		for (int i = 0; i < 64; i++) {
			k = k * 1000003L + color[i] * 7 + piece[i];
		}
		return k;
	}

	/** Material and piece placement, from the side to move's view. */
	public int evaluate() {
		int[] score = new int[2];
		for (int sq = 0; sq < 64; sq++) {
			if (color[sq] == EMPTY) continue;
			int s = color[sq];
			int c = column(sq), advance = s == 0 ? 7 - row(sq) : row(sq);
			int centre = 6 - Math.abs(2 * c - 7) / 2 - Math.abs(2 * row(sq) - 7) / 2;
			int v = VALUE[piece[sq]];
			switch (piece[sq]) {
			case PAWN:
				v += advance * 5 + (c == 3 || c == 4 ? advance * 3 : 0);
				break;
			case KNIGHT:
			case BISHOP:
				v += centre * 4 - (advance == 0 ? 10 : 0);
				break;
			case KING:
				v += advance == 0 ? 10 : -advance * 10;
				break;
			default:
				v += centre;
			}
			score[s] += v;
		}
		return score[sideToMove] - score[sideToMove ^ 1];
	}
}
