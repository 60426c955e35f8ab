package unnamed;

public class IntParser {
	/**
	 * Returns the decimal value of text, or null for null or non-numeric text.
	 */
	public static Integer parse(String text) {
		try {
			return text == null ? null : new Integer(Integer.parseInt(text));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
