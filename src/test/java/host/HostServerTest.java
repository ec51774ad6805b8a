/*
 * Starts the host server once for the class, then checks that a request for an unknown path below
 * the API path gets a 404. The 404 must come from the host's servlet.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostServerTest {

    @BeforeClass
    public static void startHost() throws Exception {
        // Only set when absent, so a port given on the command line is kept.
        if (System.getProperty("host.port") == null) {
            System.setProperty("host.port", "0");
        }
        HostServer.start();
    }

    @Test
    public void unknownResourceUnderApiPathIsAnsweredByTheJaxRsApplication() throws Exception {
        // The API path falls back to /api/idps when host.apiPath is unset.
        URL url = new URL("http://localhost:" + System.getProperty("host.port")
                + System.getProperty("host.apiPath", "/api/idps") + "/no-such-resource");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        assertEquals(404, connection.getResponseCode());
        try (InputStream in = connection.getErrorStream(); Scanner body = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The error page names the servlet that answered: the host's JAX-RS servlet, not Jetty's fallback.
            assertTrue(body.useDelimiter("\\A").next().contains("idps-api"));
        }
    }
}
