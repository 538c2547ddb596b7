package app.data;

import app.data2.BaseLogger;

/**
 * Base class for task sources.
 */
public abstract class AbstractTaskSource extends BaseLogger implements TaskSource {
}
