/*
 * A JUnit rule that reads the catalogue and starts a StandInServer on it before each test, then
 * stops the server after; tests reach both through its public fields.
 */
package standin;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server on the catalogue of stubs/catalogue.txt for the length of a test. */
public class StandIn extends ExternalResource {
    public Catalogue catalogue;
    public StandInServer server;

    @Override
    protected void before() throws IOException {
        catalogue = Catalogue.read(Paths.get("stubs/catalogue.txt"));
        server = StandInServer.start(catalogue);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
