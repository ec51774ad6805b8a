// Stand-in for an identity provider: Entra-style and Okta-style OAuth, token and directory endpoints on localhost, served from a data file.
package host.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
 * Entra-style paths: /{tenant}/oauth2/v2.0/authorize|token|logout and Graph /v1.0/organization, /v1.0/users[/{id}],
 * /v1.0/groups[/{id}/members]. Okta-style paths: /oauth2/v1/authorize|token|revoke|logout, /login/signout and
 * /api/v1/users[/{id}], /api/v1/groups[/{id}/users]. The data names tenants (provider "entra" or "okta", id, name,
 * displayName, signIn user, users, groups) and clients (clientId, clientSecret, tenant); expiresIn is optional.
 */
public class IdpServer {

	private final JSONObject data;
	private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
	private HttpServer server;

	public IdpServer(JSONObject data) {
		this.data = data;
	}

	/** Reads the data from a file path, or the shipped default when the path is empty. */
	public static IdpServer fromFile(String path) throws IOException {
		try (InputStream in = path == null || path.isEmpty() ? IdpServer.class.getResourceAsStream("idp-data.json") : new FileInputStream(path)) {
			return new IdpServer(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Starts on host.idp.port with host.idp.data, and points the providers' base-URL settings that are not given
	 * at this server.
	 */
	private static final String[] PROVIDER_URL_SETTINGS = {"idps.azure.loginUrl", "idps.azure.graphUrl", "idps.okta.url"};

	public static IdpServer startFromSettings() throws IOException {
		IdpServer idp = fromFile(System.getProperty("host.idp.data")).start(Integer.getInteger("host.idp.port", 0));
		for (String key : PROVIDER_URL_SETTINGS) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, idp.getBaseUrl());
			}
		}
		return idp;
	}

	public synchronized IdpServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			// Settings that point at this stand-in are dropped with it, so a restart points them anew.
			for (String key : PROVIDER_URL_SETTINGS) {
				if (getBaseUrl().equals(System.getProperty(key))) {
					System.clearProperty(key);
				}
			}
			server.stop(0);
			server = null;
		}
	}

	public String getBaseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			}
			String[] seg = path.substring(1).split("/");
			if (path.matches("/[^/]+/oauth2/v2\\.0/authorize") || path.equals("/oauth2/v1/authorize")) {
				authorize(ex, params, seg.length == 4 ? seg[0] : null, seg.length == 4 ? "entra" : "okta");
			} else if (path.matches("/[^/]+/oauth2/v2\\.0/token") || path.equals("/oauth2/v1/token")) {
				token(ex, params, seg.length == 4 ? "entra" : "okta");
			} else if (path.equals("/oauth2/v1/revoke")) {
				JSONObject client = client(ex, params);
				if (client == null) {
					send(ex, 401, error("invalid_client", "client authentication failed"));
				} else {
					JSONObject grant = refreshTokens.get(String.valueOf(params.get("token")));
					if (grant != null && grant.getString("client_id").equals(client.getString("clientId"))) {
						refreshTokens.remove(params.get("token"));
					}
					send(ex, 200, "");
				}
			} else if (path.endsWith("/logout") || path.equals("/login/signout")) {
				String back = params.containsKey("post_logout_redirect_uri") ? params.get("post_logout_redirect_uri") : params.get("fromURI");
				if (back != null) {
					ex.getResponseHeaders().set("Location", back);
					send(ex, 302, "");
				} else {
					sendHtml(ex, 200, "<html><body>Signed out.</body></html>");
				}
			} else if (path.startsWith("/v1.0/") || path.startsWith("/api/v1/")) {
				directory(ex, path, params);
			} else {
				send(ex, 404, error("not_found", path));
			}
		} catch (Exception e) {
			send(ex, 500, error("server_error", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private void authorize(HttpExchange ex, Map<String, String> p, String tenantSeg, String provider) throws IOException {
		String redirectUri = p.get("redirect_uri");
		if (redirectUri == null || !redirectUri.startsWith("http")) {
			sendHtml(ex, 400, "<html><body>redirect_uri is missing or invalid</body></html>");
			return;
		}
		Map<String, String> back = new LinkedHashMap<>();
		JSONObject client = find(data.getJSONArray("clients"), "clientId", p.get("client_id"));
		JSONObject tenant = client == null ? null : find(data.getJSONArray("tenants"), "id", client.getString("tenant"));
		JSONObject user = null;
		if (tenant != null && tenant.getString("provider").equals(provider) && (tenantSeg == null || tenantSeg.equals("organizations")
				|| tenantSeg.equals("common") || tenantSeg.equals(tenant.getString("id")) || tenantSeg.equals(tenant.getString("name")))) {
			String hint = p.get("login_hint");
			for (Object o : tenant.getJSONArray("users")) {
				JSONObject u = (JSONObject) o;
				if (hint != null ? u.getString("userName").equalsIgnoreCase(hint) : u.getString("userName").equals(tenant.optString("signIn"))) {
					user = u;
				}
			}
		}
		if (client == null || tenant == null || !tenant.getString("provider").equals(provider)) {
			back.put("error", "unauthorized_client");
			back.put("error_description", "Application with identifier '" + p.get("client_id") + "' was not found in the directory.");
		} else if (user == null || !user.optBoolean("active", true)) {
			back.put("error", "access_denied");
			back.put("error_description", "The user is not assigned to this application or is not active.");
		} else if (!"code".equals(p.get("response_type"))) {
			back.put("error", "unsupported_response_type");
			back.put("error_description", "response_type must be code");
		} else {
			String code = UUID.randomUUID().toString();
			codes.put(code, new JSONObject().put("client_id", client.getString("clientId")).put("redirect_uri", redirectUri)
					.put("nonce", p.getOrDefault("nonce", "")).put("scope", p.getOrDefault("scope", "openid"))
					.put("tenant", tenant.getString("id")).put("user", user.getString("id")).put("at", System.currentTimeMillis()));
			back.put("code", code);
		}
		if (p.containsKey("state")) {
			back.put("state", p.get("state"));
		}
		if ("form_post".equals(p.get("response_mode"))) {
			StringBuilder sb = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
					.append(esc(redirectUri)).append("\">");
			for (Map.Entry<String, String> e : back.entrySet()) {
				sb.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>");
			}
			sendHtml(ex, 200, sb.append("<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>").toString());
		} else {
			StringBuilder sb = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? "&" : "?");
			for (Map.Entry<String, String> e : back.entrySet()) {
				sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			}
			ex.getResponseHeaders().set("Location", sb.substring(0, sb.length() - 1));
			send(ex, 302, "");
		}
	}

	private void token(HttpExchange ex, Map<String, String> p, String provider) throws Exception {
		JSONObject client = client(ex, p);
		if (client == null) {
			send(ex, 401, error("invalid_client", "Invalid client secret provided."));
			return;
		}
		String clientId = client.getString("clientId");
		JSONObject grant;
		if ("authorization_code".equals(p.get("grant_type"))) {
			grant = codes.remove(String.valueOf(p.get("code")));
			if (grant == null || !grant.getString("client_id").equals(clientId) || !grant.getString("redirect_uri").equals(p.get("redirect_uri"))
					|| System.currentTimeMillis() - grant.getLong("at") > 600000L) {
				send(ex, 400, error("invalid_grant", "The authorization code is invalid or has expired."));
				return;
			}
		} else if ("refresh_token".equals(p.get("grant_type"))) {
			grant = refreshTokens.get(String.valueOf(p.get("refresh_token")));
			if (grant == null || !grant.getString("client_id").equals(clientId)) {
				send(ex, 400, error("invalid_grant", "The refresh token is invalid or has been revoked."));
				return;
			}
			grant = new JSONObject(grant.toString()).put("nonce", "");
		} else {
			send(ex, 400, error("unsupported_grant_type", String.valueOf(p.get("grant_type"))));
			return;
		}
		JSONObject tenant = find(data.getJSONArray("tenants"), "id", grant.getString("tenant"));
		JSONObject user = find(tenant.getJSONArray("users"), "id", grant.getString("user"));
		long now = System.currentTimeMillis() / 1000;
		long expiresIn = data.optLong("expiresIn", 3600);
		boolean entra = "entra".equals(provider);
		String iss = entra ? "https://login.microsoftonline.com/" + tenant.getString("id") + "/v2.0" : "https://" + tenant.getString("name");
		JSONObject idClaims = new JSONObject().put("iss", iss).put("aud", clientId).put("iat", now).put("exp", now + expiresIn)
				.put("sub", user.getString("id")).put("name", user.optString("displayName")).put("preferred_username", user.getString("userName"))
				.put("email", user.optString("mail", user.getString("userName")));
		if (!grant.getString("nonce").isEmpty()) {
			idClaims.put("nonce", grant.getString("nonce"));
		}
		JSONObject atClaims = new JSONObject().put("iss", iss).put("iat", now).put("exp", now + expiresIn).put("sub", user.getString("id"))
				.put("scp", grant.getString("scope"));
		if (entra) {
			idClaims.put("tid", tenant.getString("id")).put("oid", user.getString("id")).put("login_hint", user.getString("userName"));
			atClaims.put("aud", "https://graph.microsoft.com").put("tid", tenant.getString("id")).put("oid", user.getString("id"))
					.put("upn", user.getString("userName"));
		} else {
			idClaims.put("idp", tenant.getString("id"));
			atClaims.put("aud", iss).put("cid", clientId).put("uid", user.getString("id"));
		}
		String secret = client.getString("clientSecret");
		String accessToken = jwt(atClaims.put("jti", UUID.randomUUID().toString()), secret);
		accessTokens.put(accessToken, new JSONObject(grant.toString()).put("exp", now + expiresIn));
		JSONObject resp = new JSONObject().put("token_type", "Bearer").put("expires_in", expiresIn).put("scope", grant.getString("scope"))
				.put("access_token", accessToken);
		if (grant.getString("scope").contains("openid")) {
			resp.put("id_token", jwt(idClaims, secret));
		}
		if (grant.getString("scope").contains("offline_access")) {
			String refreshToken = "authorization_code".equals(p.get("grant_type")) ? UUID.randomUUID().toString() : p.get("refresh_token");
			refreshTokens.put(refreshToken, grant.put("nonce", ""));
			resp.put("refresh_token", refreshToken);
		}
		send(ex, 200, resp.toString());
	}

	private void directory(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		boolean entra = path.startsWith("/v1.0/");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		JSONObject grant = auth == null || !auth.startsWith("Bearer ") ? null : accessTokens.get(auth.substring(7));
		if (grant == null || grant.getLong("exp") < System.currentTimeMillis() / 1000) {
			send(ex, 401, entra ? new JSONObject().put("error", new JSONObject().put("code", "InvalidAuthenticationToken")
					.put("message", "Access token is missing, invalid or has expired.")).toString()
					: new JSONObject().put("errorCode", "E0000011").put("errorSummary", "Invalid token provided").toString());
			return;
		}
		JSONObject tenant = find(data.getJSONArray("tenants"), "id", grant.getString("tenant"));
		String[] seg = path.substring(entra ? 6 : 8).split("/");
		JSONArray out = new JSONArray();
		Object single = null;
		if (entra && seg[0].equals("organization")) {
			out.put(new JSONObject().put("id", tenant.getString("id")).put("displayName", tenant.optString("displayName"))
					.put("verifiedDomains", new JSONArray().put(new JSONObject().put("name", tenant.getString("name")).put("isDefault", true).put("isInitial", true))));
		} else if (entra && seg[0].equals("me")) {
			single = user(find(tenant.getJSONArray("users"), "id", grant.getString("user")), true);
		} else if (seg[0].equals("users") && seg.length == 2) {
			JSONObject u = find(tenant.getJSONArray("users"), "id", seg[1]);
			single = u == null ? null : user(u, entra);
		} else if (seg[0].equals("users") && seg.length == 1) {
			for (Object u : tenant.getJSONArray("users")) {
				out.put(user((JSONObject) u, entra));
			}
		} else if (seg[0].equals("groups") && seg.length == 1) {
			for (Object o : tenant.getJSONArray("groups")) {
				JSONObject g = (JSONObject) o;
				out.put(entra ? new JSONObject().put("id", g.getString("id")).put("displayName", g.getString("displayName")).put("description", g.optString("description"))
						: new JSONObject().put("id", g.getString("id")).put("type", "OKTA_GROUP")
								.put("profile", new JSONObject().put("name", g.getString("displayName")).put("description", g.optString("description"))));
			}
		} else if (seg[0].equals("groups") && seg.length == 3 && (seg[2].equals("members") || seg[2].equals("users"))) {
			JSONObject g = find(tenant.getJSONArray("groups"), "id", seg[1]);
			if (g == null) {
				send(ex, 404, notFound(entra, seg[1]));
				return;
			}
			for (Object m : g.getJSONArray("members")) {
				JSONObject u = find(tenant.getJSONArray("users"), "id", (String) m);
				if (u != null) {
					out.put(user(u, entra));
				}
			}
		} else {
			send(ex, 404, notFound(entra, path));
			return;
		}
		if (single != null || seg.length == 2) {
			send(ex, single == null ? 404 : 200, single == null ? notFound(entra, seg[1]) : single.toString());
			return;
		}
		// Pages of $top/limit objects; the next page is named by @odata.nextLink (Entra) or a Link header (Okta).
		int size = Integer.parseInt(p.getOrDefault(entra ? "$top" : "limit", "200"));
		int from = Integer.parseInt(p.getOrDefault(entra ? "$skiptoken" : "after", "0"));
		JSONArray page = new JSONArray();
		for (int i = from; i < Math.min(out.length(), from + size); i++) {
			page.put(out.get(i));
		}
		String next = from + size < out.length() ? getBaseUrl() + path + "?" + (entra ? "$top" : "limit") + "=" + size + "&" + (entra ? "$skiptoken" : "after") + "=" + (from + size) : null;
		if (entra) {
			JSONObject body = new JSONObject().put("value", page);
			send(ex, 200, (next == null ? body : body.put("@odata.nextLink", next)).toString());
		} else {
			if (next != null) {
				ex.getResponseHeaders().add("Link", "<" + next + ">; rel=\"next\"");
			}
			send(ex, 200, page.toString());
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

	/** The client named by form parameters or HTTP Basic credentials, when its secret matches. */
	private JSONObject client(HttpExchange ex, Map<String, String> p) {
		String id = p.get("client_id");
		String secret = p.get("client_secret");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			id = pair[0];
			secret = pair.length > 1 ? pair[1] : null;
		}
		JSONObject client = find(data.getJSONArray("clients"), "clientId", id);
		return client != null && client.getString("clientSecret").equals(secret) ? client : null;
	}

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

	private static String notFound(boolean entra, String what) {
		return entra ? new JSONObject().put("error", new JSONObject().put("code", "Request_ResourceNotFound").put("message", "Resource '" + what + "' does not exist.")).toString()
				: new JSONObject().put("errorCode", "E0000007").put("errorSummary", "Not found: " + what).toString();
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
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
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
