/*
 * Declares one callback taking an integer input code and a parameter.
 */
package unnamed;

public interface UserInputListener {
  public void userInput(int inputCode, int parameter);
  
}
