// Stand-in for the host's directory page at /webclient: lists the customer's DMDomain rows and starts an OAuth integration (?integrate=<domain type>).
package host.idp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.oauth.OAuthStateImpl;
import com.me.idps.core.oauth.OauthServiceAPI;
import com.me.idps.core.oauth.OauthUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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
            } catch (Exception e) {
                throw new ServletException(e);
            }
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
                    page.append("</tr>");
                }
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        page.append("</table><p><a href=\"?integrate=3\">Integrate Microsoft Entra ID</a> | <a href=\"?integrate=301\">Integrate Okta</a></p></body></html>");
        if (entraDomainId != null && OauthUtil.getInstance().getOauthState((byte) 3) != null) {
            // The MDM edition's page, as the MDM UI does: asks the module's MDM endpoint for this admin's link to a purpose for the first Entra domain and follows it.
            page.insert(page.lastIndexOf("</body>"), "<p>MDM: <a href=\"javascript:mdm(3)\">Entra conditional access</a> | <a href=\"javascript:mdm(4)\">Entra MAM</a></p>"
                    + "<script>function mdm(p){fetch('" + System.getProperty("host.apiPath", "/api/idps")
                    + "/oauth/mdm/'+p+'?domain_type=3&domain_id=" + entraDomainId + "').then(r=>r.json()).then(j=>location=j.oauth_url)}</script>");
        }
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(page.toString());
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
