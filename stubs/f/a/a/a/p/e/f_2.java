package f.a.a.a.p.e;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the crash-reporting kit's pinned key store (not served here): the key store (of the
 * platform's default type) loaded from a stream with its password.
 */
public class f_2 {

    final KeyStore keyStore;

    public f_2(InputStream stream, String password) {
        try (InputStream in = stream) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password.toCharArray());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not load the key store", e);
        }
    }
}
