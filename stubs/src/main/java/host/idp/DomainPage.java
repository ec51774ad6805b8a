// Stand-in for the host's directory page at /webclient: lists the customer's DMDomain rows, starts an OAuth integration (?integrate=<domain type>) or a sync (?sync=<domain id>)
// and deletes a domain (POST delete=<domain id>) once the module approves.
package host.idp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjAPIExceptionMapper;
import com.me.idps.core.crud.DMDomainDataHandler;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthServiceAPI;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

public class DomainPage extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Long userId = session == null ? null : (Long) session.getAttribute("USER_ID");
        Long customerId = session == null ? null : (Long) session.getAttribute("CUSTOMER_ID");
        if (userId == null || customerId == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in at /login first.");
            return;
        }
        String integrate = request.getParameter("integrate");
        if (integrate != null) {
            // As the host does: the provider of that domain type makes the one-time link, for this admin and no domain.
            int domainType = Integer.parseInt(integrate);
            OauthServiceAPI provider = IdpsFactoryProvider.getOauthImpl(IdpsFactoryProvider.getIdpsAccessAPI(domainType).getOAuthType());
            SecurityRequestWrapper srw = new SecurityRequestWrapper(request);
            try {
                response.sendRedirect(provider.getInternalOauthUrlGenerator(srw.getRemoteUserIPAddr(), srw.getUserAgent().toString(), customerId, null,
                        null, null, userId, OAuthStateImpl.INTEGRATION, false, null));
            } catch (DmjAPIException e) {
                sendError(response, e);
            } catch (Exception e) {
                throw new ServletException(e);
            }
            return;
        }
        String sync = request.getParameter("sync");
        if (sync != null) {
            // As the host's "sync now" does: the module syncs the customer's domain.
            DomainModel domainModel = DMDomainDataHandler.getDmDomainById(Long.valueOf(sync));
            try {
                if (domainModel != null && customerId.equals(domainModel.getCustomerId())) {
                    DirectoryUtil.syncDomain(domainModel, false);
                }
            } catch (Exception e) {
                throw new ServletException(e);
            }
            response.sendRedirect("/webclient");
            return;
        }
        String entraDomainId = null;
        StringBuilder page = new StringBuilder("<html><head><title>Directories</title></head><body><h1>Directories</h1>")
                .append("<table border=\"1\"><tr><th>ID</th><th>Name</th><th>Type</th><th>Tenant</th><th>Fetch status</th><th>Remarks</th></tr>");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT d.DOMAIN_ID, d.NAME, d.CLIENT_ID, d.TENANT_ID, s.FETCH_STATUS, s.REMARKS"
                     + " FROM DMDomain d LEFT JOIN DMDomainSyncDetails s ON s.DM_DOMAIN_ID = d.DOMAIN_ID WHERE d.CUSTOMER_ID = ? ORDER BY d.DOMAIN_ID")) {
            statement.setLong(1, customerId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    entraDomainId = entraDomainId == null && "3".equals(rows.getString(3)) ? rows.getString(1) : entraDomainId;
                    page.append("<tr>");
                    for (int i = 1; i <= 6; i++) {
                        page.append("<td>").append(escape(rows.getString(i))).append("</td>");
                    }
                    page.append("<td><a href=\"?sync=").append(rows.getLong(1)).append("\">Sync now</a></td>");
                    page.append("</tr>");
                }
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        page.append("</table><form method=\"post\">Domain ID <input name=\"delete\"/> <button>Delete domain</button></form>")
                .append("<p>OAuth sign-in message (IDP_OAUTH_LOGIN): ").append(MessageProvider.getInstance().isMessageHidden("IDP_OAUTH_LOGIN", customerId) ? "hidden" : "shown")
                .append("</p><p><a href=\"?integrate=3\">Integrate Microsoft Entra ID</a> | <a href=\"?integrate=301\">Integrate Okta</a></p></body></html>");
        if (entraDomainId != null && OauthUtil.getInstance().getOauthState((byte) 3) != null) {
            // The MDM edition's page, as the MDM UI does: asks the module's MDM endpoint for this admin's link to a purpose for the first Entra domain and follows it.
            page.insert(page.lastIndexOf("</body>"), "<p>MDM: <a href=\"javascript:mdm(3)\">Entra conditional access</a> | <a href=\"javascript:mdm(4)\">Entra MAM</a></p>"
                    + "<script>function mdm(p){fetch('" + System.getProperty("host.apiPath", "/api/idps")
                    + "/oauth/mdm/'+p+'?domain_type=3&domain_id=" + entraDomainId + "').then(r=>r.json()).then(j=>location=j.oauth_url)}</script>");
        }
        if (OauthUtil.getInstance().getOauthState((byte) 6) != null) {
            // The MDM edition's Google Workspace page, as the MDM UI does: asks the module's MDM endpoint for this admin's link to integrate
            // the directory (6), or the directory with Chrome management (7), and follows it.
            page.insert(page.lastIndexOf("</body>"), "<p>MDM: <a href=\"javascript:google(6)\">Integrate Google Workspace</a> | <a href=\"javascript:google(7)\">"
                    + "Integrate Google Workspace with Chrome management</a></p><script>function google(p){fetch('" + System.getProperty("host.apiPath", "/api/idps")
                    + "/oauth/mdm/'+p+'?domain_type=101').then(r=>r.json()).then(j=>location=j.oauth_url)}</script>");
        }
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(page.toString());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Long customerId = session == null ? null : (Long) session.getAttribute("CUSTOMER_ID");
        if (customerId == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in at /login first.");
            return;
        }
        long domainId = Long.parseLong(request.getParameter("delete"));
        try {
            // As the host does: the products approve first; a refusal is the module's error.
            IdpsUtil.approveDomainDeletion(DMDomainDataHandler.getDmDomainById(domainId));
        } catch (DmjAPIException e) {
            sendError(response, e);
            return;
        }
        // The domain's directory rows, tokens and sync details go with it.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM DMDomain WHERE DOMAIN_ID = ? AND CUSTOMER_ID = ?")) {
            statement.setLong(1, domainId);
            statement.setLong(2, customerId);
            statement.executeUpdate();
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.sendRedirect("/webclient");
    }

    // The module's error as the host's API answers it.
    private static void sendError(HttpServletResponse response, DmjAPIException e) throws IOException {
        Response answer = new DmjAPIExceptionMapper().toResponse(e);
        response.setStatus(answer.getStatus());
        response.setContentType("application/json");
        response.getWriter().write(String.valueOf(answer.getEntity()));
    }

    public static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
