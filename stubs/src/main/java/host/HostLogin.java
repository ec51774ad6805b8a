// Stand-in for the host's console login: GET /login shows its form and the module's OAuth sign-in links; POST /login with user_name and
// password, or /j_security_check after the module's OAuth sign-in, opens a session for that host user.
package host;

import com.adventnet.authentication.PAM;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.idps.op.oauth.OAuthLoginService;
import com.me.idps.op.oauth.model.login.OAuthLoginModel;
import com.me.idps.op.oauth.model.login.OauthLoginDomainDataModel;

import host.idp.DomainPage;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class HostLogin extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(HostLogin.class.getName());
    // Live HTTP sessions per login, so that a disabled account's sessions can be ended.
    private static final Map<Long, Set<HttpSession>> SESSIONS = new ConcurrentHashMap<>();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if ("/j_security_check".equals(request.getServletPath())) {
            oauthSignIn(request, response);
            return;
        }
        // The module's sign-in links, made for this browser's address and User-Agent, one list per domain type.
        StringBuilder links = new StringBuilder();
        SecurityRequestWrapper srw = new SecurityRequestWrapper(request);
        for (OAuthLoginModel login : OAuthLoginService.getOAuthLogins(srw.getRemoteUserIPAddr(), srw.getUserAgent().toString())) {
            links.append("<h3>Domain type ").append(login.getDomainType()).append("</h3><ul>");
            for (OauthLoginDomainDataModel domain : login.getDomainData()) {
                links.append("<li><a href=\"").append(DomainPage.escape(domain.getOauthLoginUrl())).append("\">Sign in with ")
                        .append(DomainPage.escape(domain.getDomainName())).append("</a></li>");
            }
            links.append("</ul>");
        }
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write("<html><head><title>Sign in</title></head><body><form method=\"post\" action=\"/login\">"
                + "<input type=\"hidden\" name=\"next\" value=\"/webclient\"/>User <input name=\"user_name\"/> Password <input type=\"password\" name=\"password\"/>"
                + " <button type=\"submit\">Sign in</button></form>" + links + "</body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        signIn(request, response, "l.NAME = ? AND l.PASSWORD = ?", request.getParameter("user_name"), request.getParameter("password"),
                request.getParameter("next"));
    }

    // The module's OAuth sign-in left a session naming the user (j_username) of a domain: that completes the sign-in, with no password.
    private static void oauthSignIn(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpSession session = request.getSession(false);
        if (session == null || !"true".equals(session.getAttribute("OAUTH")) || !"success".equals(session.getAttribute("login_status"))) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        signIn(request, response, "LOWER(l.NAME) = LOWER(?) AND LOWER(l.DOMAINNAME) = LOWER(?)", (String) session.getAttribute("j_username"),
                (String) session.getAttribute(PAM.DOMAINNAME), "/webclient");
    }

    // Opens a session for the active login that the condition finds, and sends the browser on.
    private static void signIn(HttpServletRequest request, HttpServletResponse response, String condition, String first, String second, String next)
            throws IOException {
        Long loginId = null;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT l.LOGIN_ID FROM AaaLogin l"
                     + " JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAccountStatusExtn s ON s.ACCOUNT_ID = a.ACCOUNT_ID"
                     + " WHERE " + condition + " AND s.STATUS = 0 AND s.REMARKS = 1")) {
            statement.setString(1, first);
            statement.setString(2, second);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    loginId = rs.getLong(1);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "login lookup failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        if (loginId == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        startSession(request, loginId);
        if (next != null) {
            response.sendRedirect(next);
        }
    }

    // The host's authentication layer: a request of a signed-in session, or of one the module's OAuth sign-in completed, carries its user as the principal.
    public static final class SignedInUser implements Filter {

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpSession session = ((HttpServletRequest) req).getSession(false);
            String user = session == null ? null : (String) session.getAttribute("j_username");
            chain.doFilter(user == null ? req : new HttpServletRequestWrapper((HttpServletRequest) req) {
                @Override
                public Principal getUserPrincipal() {
                    return () -> user;
                }
            }, res);
        }

        @Override
        public void destroy() {
        }
    }

    // Replaces the request's session with one signed in as the login: USER_ID, LOGIN_ID, CUSTOMER_ID, j_username and DOMAINNAME,
    // and records it as an ACTIVE AaaAccSession row until the session ends.
    private static void startSession(HttpServletRequest request, long loginId) {
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        HttpSession session = request.getSession(true);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            long accountId;
            try (PreparedStatement statement = connection.prepareStatement("SELECT l.USER_ID, l.NAME, l.DOMAINNAME, a.ACCOUNT_ID,"
                    + " (SELECT MIN(m.CUSTOMER_ID) FROM LoginUserCustomerMapping m WHERE m.DC_USER_ID = l.USER_ID)"
                    + " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID WHERE l.LOGIN_ID = ?")) {
                statement.setLong(1, loginId);
                try (ResultSet rs = statement.executeQuery()) {
                    rs.next();
                    session.setAttribute("USER_ID", rs.getLong(1));
                    session.setAttribute("LOGIN_ID", loginId);
                    session.setAttribute("j_username", rs.getString(2));
                    session.setAttribute(PAM.DOMAINNAME, rs.getString(3));
                    accountId = rs.getLong(4);
                    session.setAttribute("CUSTOMER_ID", rs.getObject(5, Long.class));
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO AaaAccSession (ACCOUNT_ID, STATUS) VALUES (?, 'ACTIVE')", Statement.RETURN_GENERATED_KEYS)) {
                statement.setLong(1, accountId);
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    long sessionRowId = keys.getLong(1);
                    try (PreparedStatement http = connection.prepareStatement("INSERT INTO AaaAccHttpSession (SESSION_ID, HTTP_SESSION_ID) VALUES (?, ?)")) {
                        http.setLong(1, sessionRowId);
                        http.setString(2, session.getId());
                        http.executeUpdate();
                    }
                    session.setAttribute("HOST_SESSION", new SessionRecord(loginId, sessionRowId));
                }
            }
        } catch (Exception e) {
            session.invalidate();
            throw new IllegalStateException("could not start a session for login " + loginId, e);
        }
    }

    // Ends every live session of the login.
    public static void endSessions(long loginId) {
        Set<HttpSession> sessions = SESSIONS.remove(loginId);
        if (sessions != null) {
            for (HttpSession session : sessions) {
                try {
                    session.invalidate();
                } catch (IllegalStateException alreadyEnded) {
                    // ended meanwhile
                }
            }
        }
    }

    // Tracks a session while it lives and closes its AaaAccSession row when it ends.
    private static final class SessionRecord implements HttpSessionBindingListener {

        private final long loginId;
        private final long sessionRowId;

        private SessionRecord(long loginId, long sessionRowId) {
            this.loginId = loginId;
            this.sessionRowId = sessionRowId;
        }

        @Override
        public void valueBound(HttpSessionBindingEvent event) {
            SESSIONS.computeIfAbsent(loginId, id -> ConcurrentHashMap.newKeySet()).add(event.getSession());
        }

        @Override
        public void valueUnbound(HttpSessionBindingEvent event) {
            Set<HttpSession> sessions = SESSIONS.get(loginId);
            if (sessions != null) {
                sessions.removeIf(s -> Objects.equals(s.getId(), event.getSession().getId()));
            }
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement statement = connection.prepareStatement("UPDATE AaaAccSession SET STATUS = 'CLOSED' WHERE SESSION_ID = ?")) {
                statement.setLong(1, sessionRowId);
                statement.executeUpdate();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "could not close session row " + sessionRowId, e);
            }
        }
    }
}
