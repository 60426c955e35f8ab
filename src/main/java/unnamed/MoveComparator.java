/*
 * Comparator that sorts moves by descending score, ties by ascending hash.
 */
package unnamed;

public class MoveComparator implements Comparator {

	public int compare(final Object o1, final Object o2) {
		return ((Move) o1).compareTo((Move) o2);
	}
}
