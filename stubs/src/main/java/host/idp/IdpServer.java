// Stand-in for an identity provider: Entra-style and Okta-style OAuth, token and directory endpoints on localhost, served from a data file
// that it reads again when the file changes.
package host.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entra-style paths: /{tenant}/oauth2/v2.0/authorize|token and Graph /v1.0/organization, /v1.0/users[/{id}],
 * /v1.0/groups[/{id}/members], /v1.0/devices (an Entra tenant's optional devices, as the data gives them). Okta-style paths:
 * /oauth2/v1/authorize|token and /api/v1/users[/{id}], /api/v1/groups[/{id}/users]. Google-style paths: /o/oauth2/auth, /token and the
 * Admin SDK directory /admin/directory/v1/ (GoogleDirectory). The data names tenants (provider "entra" or "okta", id, name, signIn user, users,
 * groups) and clients (clientId, clientSecret, tenant); expiresIn is optional. The authorize page signs in the user its login_hint
 * names, or offers the tenant's users with the signIn user first; a user who is not active is refused.
 */
public class IdpServer {

    // The providers' base-URL settings, pointed at this server when they are not given.
    private static final String[] PROVIDER_URL_SETTINGS = {"idps.azure.loginUrl", "idps.azure.graphUrl", "idps.okta.url", "idps.google.accountsUrl", "host.google.apiUrl"};

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final File dataFile;
    private long dataVersion;
    private JSONObject data;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private IdpServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        if (dataFile == null) {
            try (InputStream in = IdpServer.class.getResourceAsStream("idp-data.json")) {
                data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        data();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on host.idp.port with the data file host.idp.data, or the shipped one when it is not given. */
    public static void startFromSettings() throws IOException {
        String path = System.getProperty("host.idp.data");
        IdpServer idp = new IdpServer(path == null ? null : new File(path), Integer.getInteger("host.idp.port", 0));
        for (String key : PROVIDER_URL_SETTINGS) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, idp.getBaseUrl());
            }
        }
    }

    // The data, read again from its file when the file changed.
    private synchronized JSONObject data() throws IOException {
        if (dataFile != null && dataFile.lastModified() + dataFile.length() != dataVersion) {
            dataVersion = dataFile.lastModified() + dataFile.length();
            try (InputStream in = new FileInputStream(dataFile)) {
                data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        return data;
    }

    private String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String provider = path.startsWith("/oauth2/v1/") ? "okta" : "entra";
            if (path.matches("/[^/]+/oauth2/v2\\.0/authorize") || path.equals("/oauth2/v1/authorize")) {
                authorize(ex, params, provider);
            } else if (path.matches("/[^/]+/oauth2/v2\\.0/token") || path.equals("/oauth2/v1/token")) {
                token(ex, params, provider);
            } else if (path.startsWith("/v1.0/") || path.startsWith("/api/v1/")) {
                directory(ex, path);
            } else if (path.equals("/o/oauth2/auth")) {
                // Google-style: authorize, token (with the JWT grant of a service account) and the Admin SDK directory (GoogleDirectory).
                authorize(ex, params, "google");
            } else if (path.equals("/token")) {
                token(ex, params, "google");
            } else if (path.startsWith("/admin/directory/v1/")) {
                googleDirectory(ex, path, params);
            } else {
                send(ex, 404, error("not_found", path));
            }
        } catch (Exception e) {
            send(ex, 500, error("server_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // Signs in the login_hint's user, else the tenant's signIn user, and form-posts code and state, or the error, to redirect_uri.
    private void authorize(HttpExchange ex, Map<String, String> p, String provider) throws IOException {
        // The answer always goes back as an HTML form that posts to redirect_uri exactly as given,
        // with no check that the client registered that URI, and response_type and response_mode
        // are ignored. Entra and Okta refuse a redirect URI that was not registered. Unless
        // response_mode=form_post is asked for, they return the code in the query string of a
        // redirect.
        Map<String, String> back = new LinkedHashMap<>();
        JSONObject client = find(data().getJSONArray("clients"), "clientId", p.get("client_id"));
        JSONObject tenant = client == null ? null : find(data().getJSONArray("tenants"), "id", client.getString("tenant"));
        String hint = p.get("login_hint");
        JSONObject user = tenant == null ? null : find(tenant.getJSONArray("users"), "userName", hint == null ? tenant.getString("signIn") : hint);
        StringBuilder others = new StringBuilder();
        if (tenant == null || !tenant.getString("provider").equals(provider)) {
            back.put("error", "unauthorized_client");
            back.put("error_description", "Application with identifier '" + p.get("client_id") + "' was not found in the directory.");
        } else if (user == null || !user.optBoolean("active", true)) {
            back.put("error", "access_denied");
            back.put("error_description", "The user '" + (hint == null ? tenant.getString("signIn") : hint) + "' cannot sign in to this directory.");
        } else {
            String code = UUID.randomUUID().toString();
            // The code keeps neither redirect_uri nor code_challenge, so the token request is not
            // matched against them and PKCE is never verified. Entra, Okta and Google verify the
            // code_verifier when a code_challenge was sent. Codes here also stay valid until they
            // are redeemed, with no lifetime.
            codes.put(code, new JSONObject().put("client_id", client.getString("clientId")).putOpt("nonce", p.get("nonce"))
                    .put("scope", p.getOrDefault("scope", "openid")).put("tenant", tenant.getString("id")).put("user", user.getString("id")));
            back.put("code", code);
            if (hint == null) {
                for (Object other : tenant.getJSONArray("users")) {
                    String name = ((JSONObject) other).getString("userName");
                    others.append("<li><a href=\"").append(esc(ex.getRequestURI() + "&login_hint=" + URLEncoder.encode(name, "UTF-8"))).append("\">")
                            .append(esc(name)).append("</a></li>");
                }
            }
        }
        if (p.containsKey("state")) {
            back.put("state", p.get("state"));
        }
        // The page posts itself unless the person may still choose another user.
        StringBuilder sb = new StringBuilder(others.length() == 0 ? "<html><body onload=\"document.forms[0].submit()\">" : "<html><body>")
                .append("<form method=\"post\" action=\"").append(esc(p.get("redirect_uri"))).append("\">");
        for (Map.Entry<String, String> e : back.entrySet()) {
            sb.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>");
        }
        sb.append("<button type=\"submit\">Continue").append(user == null || others.length() == 0 ? "" : " as " + esc(user.getString("userName"))).append("</button></form>");
        if (others.length() > 0) {
            sb.append("<p>Or sign in as:</p><ul>").append(others).append("</ul>");
        }
        sendHtml(ex, 200, sb.append("</body></html>").toString());
    }

    // Exchanges a code this server issued, or a refresh token, of the authenticated client.
    private void token(HttpExchange ex, Map<String, String> p, String provider) throws Exception {
        if (JWT_BEARER.equals(p.get("grant_type"))) {
            serviceAccountToken(ex, p);
            return;
        }
        JSONObject client = find(data().getJSONArray("clients"), "clientId", p.get("client_id"));
        // Client credentials are read only from the client_id and client_secret parameters. An
        // HTTP Basic Authorization header is ignored here, while Entra, Okta and Google also
        // accept client authentication that way.
        if (client == null || !client.getString("clientSecret").equals(p.get("client_secret"))) {
            send(ex, 401, error("invalid_client", "Invalid client secret provided."));
            return;
        }
        boolean refresh = "refresh_token".equals(p.get("grant_type"));
        JSONObject grant = refresh ? refreshTokens.get(String.valueOf(p.get("refresh_token"))) : codes.remove(String.valueOf(p.get("code")));
        if (grant == null || !grant.getString("client_id").equals(client.getString("clientId"))) {
            send(ex, 400, error("invalid_grant", "The code or refresh token is invalid or has expired."));
            return;
        }
        JSONObject tenant = find(data().getJSONArray("tenants"), "id", grant.getString("tenant"));
        JSONObject user = find(tenant.getJSONArray("users"), "id", grant.getString("user"));
        String secret = client.getString("clientSecret");
        String scope = grant.getString("scope");
        String accessToken = jwt(new JSONObject().put("sub", user.getString("id")).put("jti", UUID.randomUUID().toString()), secret);
        // Access tokens stay in this map for the life of the server, so they are still accepted
        // after the expires_in the response reports. The real providers refuse a token once it has
        // expired.
        accessTokens.put(accessToken, grant);
        JSONObject resp = new JSONObject().put("token_type", "Bearer").put("expires_in", data().optLong("expiresIn", 3600)).put("scope", scope)
                .put("access_token", accessToken);
        if (scope.contains("openid")) {
            JSONObject claims = new JSONObject().put("sub", user.getString("id")).put("preferred_username", user.getString("userName"))
                    .putOpt("nonce", grant.opt("nonce"));
            if ("entra".equals(provider)) {
                claims.put("tid", tenant.getString("id")).put("oid", user.getString("id"));
            } else {
                claims.put("iss", "https://" + tenant.getString("name")).put("idp", tenant.getString("id"));
            }
            resp.put("id_token", jwt(claims, secret));
        }
        // Google gives a refresh token for every code, as the module always asks it for offline access.
        if (scope.contains("offline_access") || "google".equals(provider) && !refresh) {
            String refreshToken = refresh ? p.get("refresh_token") : UUID.randomUUID().toString();
            JSONObject refreshGrant = new JSONObject(grant.toString());
            refreshGrant.remove("nonce");
            refreshTokens.put(refreshToken, refreshGrant);
            resp.put("refresh_token", refreshToken);
        }
        if ("google".equals(provider)) {
            googleIdToken(resp, grant, tenant, user, secret);
        }
        send(ex, 200, resp.toString());
    }

    // Google answers an id_token for its profile scopes.
    private static void googleIdToken(JSONObject resp, JSONObject grant, JSONObject tenant, JSONObject user, String secret) throws Exception {
        resp.put("id_token", jwt(new JSONObject().put("iss", "https://accounts.google.com").put("aud", grant.getString("client_id")).put("sub", user.getString("id"))
                .put("email", user.getString("userName")).put("email_verified", true).put("hd", tenant.getString("name")).putOpt("nonce", grant.opt("nonce")), secret));
    }

    // Google's JWT grant: the assertion of a service account of a tenant ("serviceAccounts") acts for the tenant's user it names (sub) with
    // the scope it names; its signature is not checked.
    private void serviceAccountToken(HttpExchange ex, Map<String, String> p) throws Exception {
        String[] parts = String.valueOf(p.get("assertion")).split("\\.");
        JSONObject claims = parts.length < 2 ? new JSONObject() : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        JSONObject user = null;
        JSONObject grant = null;
        for (Object t : data().getJSONArray("tenants")) {
            JSONObject tenant = (JSONObject) t;
            if (tenant.has("serviceAccounts") && tenant.getJSONArray("serviceAccounts").toList().contains(claims.optString("iss"))) {
                user = find(tenant.getJSONArray("users"), "userName", claims.optString("sub", null));
                grant = new JSONObject().put("client_id", claims.getString("iss")).put("tenant", tenant.getString("id")).put("scope", claims.optString("scope"));
            }
        }
        if (user == null) {
            send(ex, 400, error("invalid_grant", "Invalid JWT: the service account or the user it acts for is not known."));
            return;
        }
        String accessToken = jwt(new JSONObject().put("sub", user.getString("id")).put("jti", UUID.randomUUID().toString()), claims.getString("iss"));
        accessTokens.put(accessToken, grant.put("user", user.getString("id")));
        send(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", data().optLong("expiresIn", 3600)).put("access_token", accessToken).toString());
    }

    // Google's Admin SDK directory (GoogleDirectory) of the access token's tenant, as its user reads it.
    private void googleDirectory(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject grant = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        Object[] answer;
        if (grant == null) {
            answer = GoogleDirectory.error(401, "Invalid Credentials", "authError");
        } else {
            JSONObject tenant = find(data().getJSONArray("tenants"), "id", grant.getString("tenant"));
            answer = GoogleDirectory.answer(tenant, find(tenant.getJSONArray("users"), "id", grant.getString("user")), grant.getString("scope"),
                    path.substring("/admin/directory/v1/".length()).split("/"), p);
        }
        send(ex, (Integer) answer[0], answer[1].toString());
    }

    // The directory of the access token's tenant; Graph wraps lists in "value".
    private void directory(HttpExchange ex, String path) throws IOException {
        boolean entra = path.startsWith("/v1.0/");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject grant = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (grant == null) {
            send(ex, 401, error("invalid_token", "Access token is missing or invalid."));
            return;
        }
        JSONObject tenant = find(data().getJSONArray("tenants"), "id", grant.getString("tenant"));
        JSONArray users = tenant.getJSONArray("users");
        String[] seg = path.substring(entra ? 6 : 8).split("/");
        Object body = null;
        if (entra && seg[0].equals("organization")) {
            body = new JSONArray().put(new JSONObject().put("verifiedDomains", new JSONArray().put(new JSONObject().put("name", tenant.getString("name")).put("isDefault", true))));
        } else if (seg[0].equals("users") && seg.length == 2) {
            JSONObject u = find(users, "id", seg[1]);
            body = u == null ? null : user(u, entra);
        } else if (seg[0].equals("users")) {
            JSONArray out = new JSONArray();
            for (Object u : users) {
                out.put(user((JSONObject) u, entra));
            }
            body = out;
        } else if (entra && seg[0].equals("devices")) {
            body = tenant.has("devices") ? tenant.getJSONArray("devices") : new JSONArray();
        } else if (seg[0].equals("groups") && seg.length == 1) {
            JSONArray out = new JSONArray();
            for (Object o : tenant.getJSONArray("groups")) {
                JSONObject g = (JSONObject) o;
                out.put(new JSONObject().put("id", g.getString("id")).put(entra ? "displayName" : "profile",
                        entra ? g.getString("displayName") : new JSONObject().put("name", g.getString("displayName"))));
            }
            body = out;
        } else if (seg[0].equals("groups") && seg.length == 3) {
            JSONObject g = find(tenant.getJSONArray("groups"), "id", seg[1]);
            if (g != null) {
                JSONArray out = new JSONArray();
                for (Object m : g.getJSONArray("members")) {
                    out.put(user(find(users, "id", (String) m), entra));
                }
                body = out;
            }
        }
        if (body == null) {
            send(ex, 404, error("not_found", path));
        } else {
            send(ex, 200, (entra && body instanceof JSONArray ? new JSONObject().put("value", body) : body).toString());
        }
    }

    private static JSONObject user(JSONObject u, boolean entra) {
        boolean active = u.optBoolean("active", true);
        if (entra) {
            return new JSONObject().put("@odata.type", "#microsoft.graph.user").put("id", u.getString("id")).put("userPrincipalName", u.getString("userName"))
                    .put("givenName", u.opt("givenName")).put("surname", u.opt("surname")).put("displayName", u.opt("displayName"))
                    .put("mail", u.opt("mail")).put("accountEnabled", active);
        }
        return new JSONObject().put("id", u.getString("id")).put("status", active ? "ACTIVE" : "DEPROVISIONED")
                .put("profile", new JSONObject().put("login", u.getString("userName")).put("firstName", u.opt("givenName"))
                        .put("lastName", u.opt("surname")).put("displayName", u.opt("displayName")).put("email", u.opt("mail")));
    }

    /**
     * Tokens are signed HS256, keyed with the client secret or, for a service account, with its
     * iss. Entra, Okta and Google sign ID tokens with RS256 keys they publish at their JWKS
     * endpoints, so a client that checks signatures against those keys rejects these tokens.
     */
    private static String jwt(JSONObject claims, String key) throws Exception {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String signed = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return signed + "." + enc.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject find(JSONArray arr, String key, String value) {
        for (Object o : arr) {
            if (value != null && value.equals(((JSONObject) o).optString(key, null))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static String error(String code, String description) {
        return new JSONObject().put("error", code).put("error_description", description).toString();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendHtml(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        write(ex, status, body);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        write(ex, status, body);
    }

    private static void write(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
