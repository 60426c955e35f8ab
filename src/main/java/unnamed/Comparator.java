package unnamed;

/**
 * Orders two objects: negative when o1 comes first, positive when o2 does.
 */
public interface Comparator {
	public int compare(Object o1, Object o2);
}
