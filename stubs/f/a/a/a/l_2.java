package f.a.a.a;

/**
 * Stand-in for a crash-reporting kit's base class (the kit is not served here): a kit names
 * itself by its identifier.
 */
public abstract class l_2<R> {

    /** The kit's identifier. */
    public abstract String f();
}
