/*
 * Mutable width and height pair, used as a component's preferred size.
 */
package unnamed;

public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Size() {
	}
}
