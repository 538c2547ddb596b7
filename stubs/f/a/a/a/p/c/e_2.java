package f.a.a.a.p.c;

/**
 * Stand-in for the crash-reporting kit's task priorities (not served here).
 */
public enum e_2 {
    NORMAL, HIGH
}
