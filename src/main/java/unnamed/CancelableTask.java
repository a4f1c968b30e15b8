package unnamed;

/**
 * A running lookup that the screen can stop. The tasks are AsyncTasks, whose cancel(boolean)
 * implements this.
 */
public interface CancelableTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
