package unnamed;

/**
 * Pairs two BigNumber values with the active state passed to Flag.
 */
public class MovePair extends Flag {
	private BigNumber first;
	private BigNumber second;

	public MovePair(boolean active, BigNumber first, BigNumber second) {
		super(active);

		this.first = first;
		this.second = second;
	}

	public BigNumber getFirst() {

		return first;

	}

	public BigNumber getSecond() {

		return second;
	}
}
