/*
 * Mutable pair of integer coordinates; the no-argument form starts at 0, 0.
 */
package unnamed;

public class Point
{
    public int posX;
    public int posY;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        posX = x;
        posY = y;
    }
}
