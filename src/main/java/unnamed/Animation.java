package unnamed;

/**
 * One running animation: every interval passes of the canvas loop it advances a step and hands
 * itself to the component's handleEvent.
 */
public class Animation {
  public Component component;
  public int steps, interval, step, countdown;
}
