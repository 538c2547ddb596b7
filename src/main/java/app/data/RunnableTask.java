package app.data;

import app.data2.BaseLogger;

/**
 * Base class for runnable tasks.
 */
public abstract class RunnableTask extends BaseLogger implements Runnable {
}
