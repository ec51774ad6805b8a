// Stand-in for the host program: builds the database, runs the registrars and the startup task, serves the module, the login, the directory page and the identity-provider stand-in.
package host;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.idps.op.schedule.DirectoryStartupTask;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HostServer {

    private static final Logger LOGGER = Logger.getLogger(HostServer.class.getName());
    private static final Pattern FIRST_TABLE = Pattern.compile("CREATE TABLE (\\w+)");
    // A host registers each registrar once per process, however often the server is restarted.
    private static final Set<String> REGISTERED = new HashSet<>();
    private static Server server;
    private static host.idp.IdpServer idp;

    private HostServer() {
    }

    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static synchronized Server start() throws Exception {
        if (server != null && server.isStarted()) {
            return server;
        }
        buildDatabase(System.getProperty("host.db.url", "jdbc:h2:mem:idps;MODE=PostgreSQL;DB_CLOSE_DELAY=-1"));
        idp = host.idp.IdpServer.startFromSettings();
        for (String name : System.getProperty("host.registrars", "com.me.idps.op.IdpsOPImpl").split(",")) {
            register(name.trim());
        }
        String apiPath = System.getProperty("host.apiPath", "/api/idps");
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder jersey = new ServletHolder("idps-api", new ServletContainer());
        jersey.setInitParameter("javax.ws.rs.Application", "com.me.idps.core.IdpApplicationLoader");
        context.addServlet(jersey, apiPath + "/*");
        context.addServlet(HostLogin.class, "/login");
        context.addServlet(new ServletHolder(new host.idp.DomainPage()), "/webclient");
        server = new Server(Integer.getInteger("host.port", 8080));
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("host.port", String.valueOf(port));
        runStartupTask();
        System.out.println("Host serving http://" + System.getProperty("host.serverName", "localhost") + ":" + port + apiPath);
        return server;
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (idp != null) {
            idp.stop();
            idp = null;
        }
    }

    // The identity-provider stand-in serves its data file as it is now.
    public static synchronized void reloadIdpData() throws Exception {
        idp.reload();
    }

    private static void register(String name) throws Exception {
        if (REGISTERED.add(name)) {
            Class<?> registrar;
            try {
                registrar = Class.forName(name);
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.WARNING, "registrar {0} is not in the build yet", name);
                return;
            }
            ((DmFactoryRegApi) registrar.getDeclaredConstructor().newInstance()).register();
            LOGGER.log(Level.INFO, "registrar {0} registered", name);
        }
    }

    // The host's scheduler runs the module's startup task once the server is up.
    private static void runStartupTask() {
        SchedulerExecutionInterface task = new DirectoryStartupTask();
        task.executeTask(new Properties());
    }

    // Runs host-schema.sql then idps-schema.sql, each only when its first table does not exist yet.
    private static void buildDatabase(String url) throws Exception {
        try (Connection connection = DriverManager.getConnection(url)) {
            for (String file : new String[]{"host-schema.sql", "idps-schema.sql"}) {
                String sql = read(file);
                Matcher table = FIRST_TABLE.matcher(sql);
                if (table.find() && tableExists(connection, table.group(1))) {
                    continue;
                }
                try (Statement statement = connection.createStatement()) {
                    for (String part : sql.split(";\\s*(\\r?\\n|$)")) {
                        if (!part.trim().isEmpty()) {
                            statement.execute(part);
                        }
                    }
                }
            }
        }
    }

    private static boolean tableExists(Connection connection, String table) throws Exception {
        try (ResultSet tables = connection.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
            return tables.next();
        }
    }

    private static String read(String resource) {
        try (Scanner scanner = new Scanner(HostServer.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8.name())) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
