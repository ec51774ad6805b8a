package host;

import com.adventnet.db.api.RelationalAPI;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.h2.tools.RunScript;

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

    /** The first column of the first row the query answers on the host's database. */
    public static long queryLong(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getLong(1);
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
