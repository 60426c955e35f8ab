package unnamed;

/**
 * Plain data holder with public fields and no behavior.
 */
public class Cell2 {
  public Component sprite;
  public int frameIndex, cellX, cellY, cellFlags;
}
