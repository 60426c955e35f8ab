/*
 * Holds a rectangle's top-left corner and size, as given to its constructor.
 */
package unnamed;

/**
 * A plain rectangle.
 */
class Rect {
	int x;
	int y;
	int width;
	int height;

	Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
