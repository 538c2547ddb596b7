package app.utils;

/**
 * Stand-in for the push-notification SDK's push player-state synchronizer (not served here).
 */
public class d3 extends e3 {

    /** The app id the player belongs to. */
    public String k() {
        return p1.r();
    }
}
