/*
 * Holds one move as from and to square indices, a promotion piece code and flag bits, plus a score
 * used for sorting. Equality and hashCode use only from, to and promotion. compareTo orders higher
 * scores first and breaks ties by hash, and toString writes coordinate notation through BoardUtil.
 */
package unnamed;

/**
 * A chess move
 */
public final class Move {
	public int from;
	public int to;

	public int promotion;

	int flags;

	int score = 0;

	public Move(int from, int to, int promotion, int flags) {
		this.from = from;
		this.to = to;
		this.promotion = promotion;
		this.flags = flags;
	}

	/**
	 * Score is used for sorting the move list
	 */
	int getScore() {
		return score;
	}

	/**
	 * Score is used for sorting the move list
	 * 
	 * @param score
	 *            the score
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public int hashCode() {
		// Packs from into the low byte, to at bit 8 and promotion at bit 16; for example, from 12
		// and to 28 give 12 + 7168 = 7180.
		return from + (to << 8) + (promotion << 16);
	}

	public boolean equals(Object o) {
		Move m = (Move) o;
		return m.from == from && m.to == to && m.promotion == promotion;
	}

	/**
	 * Compares by score (descending) and then hashCode (ascending)
	 */
	public int compareTo(Object o) {
		Move m = (Move) o;

		int hisScore = m.getScore();
		if (score < hisScore)
			return 1;
		else if (score > hisScore)
			return -1;
		else {
			int hisHashCode = m.hashCode();
			int hashCode = hashCode();
			if (hashCode > hisHashCode)
				return 1;
			else if (hashCode < hisHashCode)
				return -1;
			return 0;
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// promotion flag
		if ((flags & 0x20) != 0) {
			int promotionCh;
			switch (promotion) {
			case 1:
				promotionCh = 'n';
				break;
			case 2:
				promotionCh = 'b';
				break;
			case 3:
				promotionCh = 'r';
				break;
			default:
				promotionCh = 'q';
			}

			buffer.append((char) (BoardUtil.column(from) + 'a'));
			// Rank is 8 minus the board row, so row 0 prints as rank 8.
			buffer.append(8 - BoardUtil.row(from));
			buffer.append((char) (BoardUtil.column(to) + 'a'));
			buffer.append(8 - BoardUtil.row(to));
			buffer.append((char) promotionCh);
		} else {
			buffer.append((char) (BoardUtil.column(from) + 'a'));
			buffer.append(8 - BoardUtil.row(from));
			buffer.append((char) (BoardUtil.column(to) + 'a'));
			buffer.append(8 - BoardUtil.row(to));
		}
		return buffer.toString();
	}
}
