// Stand-in for the host program: builds the database, runs the registrars and the startup task, serves the module, the login, the directory page,
// the admin actions and the identity-provider stand-in.
package host;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.idps.op.schedule.DirectoryStartupTask;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HostServer {

    private static final Logger LOGGER = Logger.getLogger(HostServer.class.getName());
    private static final Pattern FIRST_TABLE = Pattern.compile("CREATE TABLE (\\w+)");
    private static Server server;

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
        host.idp.IdpServer.startFromSettings();
        for (String name : System.getProperty("host.registrars", "com.me.idps.op.IdpsOPImpl").split(",")) {
            register(name.trim());
        }
        String apiPath = System.getProperty("host.apiPath", "/api/idps");
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder jersey = new ServletHolder("idps-api", new ServletContainer());
        jersey.setInitParameter("javax.ws.rs.Application", "com.me.idps.core.IdpApplicationLoader");
        context.addServlet(jersey, apiPath + "/*");
        context.addFilter(new FilterHolder(new HostLogin.SignedInUser()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(HostLogin.class, "/login");
        context.addServlet(HostLogin.class, "/j_security_check");
        context.addServlet(new ServletHolder(new host.idp.DomainPage()), "/webclient");
        context.addServlet(AdminPage.class, "/admin");
        // The server's root is the host's start page, the directory page.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.sendRedirect("/webclient");
            }
        }), "");
        server = new Server(Integer.getInteger("host.port", 8080));
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("host.port", String.valueOf(port));
        // The saved NAT settings: the server name setting (empty for none) and the port the server listens on.
        NATHandler.getInstance().loadNATSettings(new NATObject(System.getProperty("host.serverName", "localhost"), port));
        runStartupTask();
        System.out.println("Host serving http://" + System.getProperty("host.serverName", "localhost") + ":" + port + apiPath);
        return server;
    }

    private static void register(String name) throws Exception {
        ((DmFactoryRegApi) Class.forName(name).getDeclaredConstructor().newInstance()).register();
        LOGGER.log(Level.INFO, "registrar {0} registered", name);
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
