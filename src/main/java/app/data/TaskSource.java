/*
 * Supplies runnable tasks and reports when it should next run.
 */
package app.data;

import java.util.List;

public interface TaskSource {

    List<Runnable> getTasks();

    Long getNextRunTime();

}
