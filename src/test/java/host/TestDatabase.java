package host;

import com.adventnet.db.api.RelationalAPI;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.h2.tools.RunScript;

import static org.junit.Assert.assertTrue;

/**
 * A new in-memory database with the host's and the module's schemas, made the host's database
 * (host.db.url) for one test class.
 */
public final class TestDatabase {

    private static String previousUrl;

    private TestDatabase() {
    }

    /** A connection to the new database, to insert the test's rows with. */
    public static Connection create(String name) throws Exception {
        previousUrl = System.setProperty("host.db.url", "jdbc:h2:mem:" + name + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(System.getProperty("host.db.url"));
        for (String script : new String[]{"/host-schema.sql", "/idps-schema.sql"}) {
            RunScript.execute(connection, new InputStreamReader(TestDatabase.class.getResourceAsStream(script), StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** The first column of the first row the query answers on the host's database; -1 when it answers no row. */
    public static long queryLong(String sql) throws Exception {
        String value = queryString(sql);
        return value == null ? -1 : Long.parseLong(value);
    }

    /** The first column of the first row the query answers, as text; null when it answers no row. */
    public static String queryString(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    public static void execute(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** Waits up to 20 seconds for the condition to hold, and fails when it does not. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    public static void restore() {
        if (previousUrl == null) {
            System.clearProperty("host.db.url");
        } else {
            System.setProperty("host.db.url", previousUrl);
        }
    }
}
