// Stand-in for the host's admin actions at /admin: console users (add, change, remove), customers (add) and the NAT settings, each firing the host's hub;
// the MDM edition's enrolled devices (add, remove a device with its certificate).
package host;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;

import host.idp.DomainPage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * POST action=addUser (user_name, domain_name, password), changeUser (login_id, user_name, domain_name), removeUser (login_id),
 * addCustomer, nat (nat_address, nat_port; an empty address leaves the host without one), addDevice (device_name, certificate_name,
 * issuer_dn: an enrolled device's resource and certificate), removeCertificate (certificate_id). GET lists the console users, the NAT settings
 * and the enrolled devices with the directory device each is bound to.
 * POST action=adUserSync saves the AD user provisioning settings: sync ("on" or not) and, with domain_name, that domain's security groups (groups, comma-separated).
 */
public class AdminPage extends HttpServlet {

    private static final String ACCOUNTS = "SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = ?";
    // The host's resource type of an enrolled device.
    private static final int DEVICE_RESOURCE_TYPE = 120;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (signedInUser(request, response) == null) {
            return;
        }
        NATObject nat = NATHandler.getInstance().getNATSettings();
        StringBuilder page = new StringBuilder("<html><head><title>Admin</title></head><body><h1>Console users</h1>")
                .append("<table border=\"1\"><tr><th>Login</th><th>Name</th><th>Domain</th><th>Status</th></tr>");
        rows(page, "SELECT l.LOGIN_ID, l.NAME, l.DOMAINNAME, CASE WHEN s.STATUS = 0 AND s.REMARKS = 1 THEN 'active' ELSE 'inactive' END"
                + " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID LEFT JOIN AaaAccountStatusExtn s ON s.ACCOUNT_ID = a.ACCOUNT_ID ORDER BY l.LOGIN_ID");
        page.append("</table><form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"addUser\"/>User <input name=\"user_name\"/>")
                .append(" Domain <input name=\"domain_name\"/> Password <input name=\"password\"/> <button>Add user</button></form>")
                .append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"changeUser\"/>Login <input name=\"login_id\"/>")
                .append(" User <input name=\"user_name\"/> Domain <input name=\"domain_name\"/> <button>Change user</button></form>")
                .append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"removeUser\"/>Login <input name=\"login_id\"/> <button>Remove user</button></form>")
                .append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"addCustomer\"/><button>Add customer</button></form>")
                .append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"adUserSync\"/>AD user sync <input type=\"checkbox\" name=\"sync\"/>")
                .append(" Domain <input name=\"domain_name\"/> Security groups <input name=\"groups\"/> <button>Save AD user sync</button></form>")
                .append("<h1>NAT settings</h1><form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"nat\"/>Server name <input name=\"nat_address\" value=\"")
                .append(DomainPage.escape(nat.getNatAddress())).append("\"/> Port <input name=\"nat_port\" value=\"").append(nat.getNatPort())
                .append("\"/> <button>Save</button></form>");
        devices(page);
        page.append("</body></html>");
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(page.toString());
    }

    // A table row for each row the query answers.
    private static void rows(StringBuilder page, String sql) throws ServletException {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                page.append("<tr>");
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    page.append("<td>").append(DomainPage.escape(rows.getString(i))).append("</td>");
                }
                page.append("</tr>");
            }
        } catch (SQLException e) {
            throw new ServletException(e);
        }
    }

    // The enrolled devices and, through DirResRel, the directory device bound to each.
    private static void devices(StringBuilder page) throws ServletException {
        page.append("<h1>Enrolled devices</h1><table border=\"1\"><tr><th>Resource</th><th>Device</th><th>Certificate</th><th>Certificate name</th><th>Bound directory device</th></tr>");
        rows(page, "SELECT r.RESOURCE_ID, r.NAME, c.CERTIFICATE_ID, c.CERTIFICATE_NAME, d.GUID FROM MdCertificateResourceRel cr"
                + " JOIN Resource r ON r.RESOURCE_ID = cr.RESOURCE_ID JOIN MdCertificateInfo c ON c.CERTIFICATE_ID = cr.CERTIFICATE_ID"
                + " LEFT JOIN DirResRel d ON d.RESOURCE_ID = r.RESOURCE_ID ORDER BY c.CERTIFICATE_ID");
        page.append("</table><form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"addDevice\"/>Device <input name=\"device_name\"/>")
                .append(" Certificate name <input name=\"certificate_name\"/> Issuer <input name=\"issuer_dn\" value=\"CN=MS-Organization-Access\"/> <button>Add device</button></form>")
                .append("<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"removeCertificate\"/>Certificate <input name=\"certificate_id\"/>")
                .append(" <button>Remove certificate</button></form>");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession admin = signedInUser(request, response);
        if (admin == null) {
            return;
        }
        String action = String.valueOf(request.getParameter("action"));
        String result;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            switch (action) {
                case "addUser":
                    long userId = insert(connection, "INSERT INTO AaaUser DEFAULT VALUES");
                    long loginId = insert(connection, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME, PASSWORD) VALUES (?, ?, ?, ?)", userId,
                            request.getParameter("user_name"), request.getParameter("domain_name"), request.getParameter("password"));
                    long accountId = insert(connection, "INSERT INTO AaaAccount (LOGIN_ID) VALUES (?)", loginId);
                    update(connection, "INSERT INTO AaaAccountStatusExtn (ACCOUNT_ID, STATUS, REMARKS) VALUES (?, 0, 1)", accountId);
                    update(connection, "INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (?, ?)", userId, admin.getAttribute("CUSTOMER_ID"));
                    UserListenerHandler.getInstance().userAdded(loginId);
                    result = "LOGIN_ID=" + loginId;
                    break;
                case "changeUser":
                    loginId = Long.parseLong(request.getParameter("login_id"));
                    update(connection, "UPDATE AaaLogin SET NAME = ?, DOMAINNAME = ? WHERE LOGIN_ID = ?", request.getParameter("user_name"),
                            request.getParameter("domain_name"), loginId);
                    UserListenerHandler.getInstance().userModified(loginId);
                    result = "LOGIN_ID=" + loginId;
                    break;
                case "removeUser":
                    // The listeners are told while the login still exists; then its sessions end and its rows go.
                    loginId = Long.parseLong(request.getParameter("login_id"));
                    UserListenerHandler.getInstance().userDeleted(loginId);
                    HostLogin.endSessions(loginId);
                    update(connection, "DELETE FROM AaaAccHttpSession WHERE SESSION_ID IN (SELECT SESSION_ID FROM AaaAccSession WHERE ACCOUNT_ID IN (" + ACCOUNTS + "))", loginId);
                    update(connection, "DELETE FROM AaaAccSession WHERE ACCOUNT_ID IN (" + ACCOUNTS + ")", loginId);
                    update(connection, "DELETE FROM AaaAccountStatusExtn WHERE ACCOUNT_ID IN (" + ACCOUNTS + ")", loginId);
                    update(connection, "DELETE FROM AaaAccount WHERE LOGIN_ID = ?", loginId);
                    update(connection, "DELETE FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
                    result = "LOGIN_ID=" + loginId;
                    break;
                case "addCustomer":
                    long customerId = insert(connection, "INSERT INTO CustomerInfo DEFAULT VALUES");
                    update(connection, "INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (?, ?)", admin.getAttribute("USER_ID"), customerId);
                    CustomerHandler.getInstance().customerAdded(customerId);
                    result = "CUSTOMER_ID=" + customerId;
                    break;
                case "addDevice":
                    long resourceId = insert(connection, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, ?)", request.getParameter("device_name"),
                            DEVICE_RESOURCE_TYPE, admin.getAttribute("CUSTOMER_ID"));
                    long certificateId = insert(connection, "INSERT INTO MdCertificateInfo (CERTIFICATE_NAME, CERTIFICATE_ISSUER_DN) VALUES (?, ?)",
                            request.getParameter("certificate_name"), request.getParameter("issuer_dn"));
                    update(connection, "INSERT INTO MdCertificateResourceRel (CERTIFICATE_ID, RESOURCE_ID) VALUES (?, ?)", certificateId, resourceId);
                    result = "RESOURCE_ID=" + resourceId + " CERTIFICATE_ID=" + certificateId;
                    break;
                case "removeCertificate":
                    certificateId = Long.parseLong(request.getParameter("certificate_id"));
                    update(connection, "DELETE FROM MdCertificateInfo WHERE CERTIFICATE_ID = ?", certificateId);
                    result = "CERTIFICATE_ID=" + certificateId;
                    break;
                case "nat":
                    String port = request.getParameter("nat_port");
                    NATObject nat = new NATObject(request.getParameter("nat_address"), port == null || port.isEmpty() ? 0 : Integer.parseInt(port));
                    if (!NATHandler.getInstance().updateNAT(nat)) {
                        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "The NAT change was refused.");
                        return;
                    }
                    result = "NAT saved";
                    break;
                case "adUserSync":
                    boolean syncOn = "on".equals(request.getParameter("sync"));
                    update(connection, "DELETE FROM ADUserSyncSettings");
                    update(connection, "INSERT INTO ADUserSyncSettings (SYNC_ON) VALUES (?)", syncOn);
                    String domainName = request.getParameter("domain_name");
                    if (domainName != null && !domainName.isEmpty()) {
                        update(connection, "DELETE FROM ADUserSecGroupSettings WHERE DOMAIN_NAME = ?", domainName);
                        String groups = request.getParameter("groups");
                        for (String group : groups == null ? new String[0] : groups.split(",")) {
                            if (!group.trim().isEmpty()) {
                                update(connection, "INSERT INTO ADUserSecGroupSettings (DOMAIN_NAME, GROUP_NAME) VALUES (?, ?)", domainName, group.trim());
                            }
                        }
                    }
                    result = "AD user sync " + (syncOn ? "on" : "off");
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action.");
                    return;
            }
        } catch (SQLException | RuntimeException e) {
            throw new ServletException(e);
        }
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(result);
    }

    private static HttpSession signedInUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("USER_ID") == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in at /login first.");
            return null;
        }
        return session;
    }

    private static long insert(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = RelationalAPI.getInstance().prepare(connection, sql, Arrays.asList(values))) {
            statement.executeUpdate();
        }
    }
}
