package c.b.a.d;

import java.io.InputStream;

/**
 * Stand-in for the crash-reporting kit's pinning information provider (not served here): field a
 * gives the stream of the key store that holds the trusted certificates, and its password.
 */
public class i0 {

    /** The source of the key store. */
    public interface PinningInfo {
        /** The key store's stream. */
        InputStream a();

        /** The key store's password. */
        String c();
    }

    public PinningInfo a;
}
