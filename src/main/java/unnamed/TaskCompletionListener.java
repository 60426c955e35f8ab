/*
 * Declares one callback reporting a task's id, result code and result objects.
 */
package unnamed;

public interface TaskCompletionListener {
    public void taskCompleted(int taskId, Object[] toClear, int resultCode, Object[] results);

}
