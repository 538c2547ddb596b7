package b.i.e;

/**
 * Stand-in for a library interface that NotificationHolder implements (not served here; nothing
 * identifies it further and nothing calls it), so it has no members.
 */
public interface k_2 {
}
