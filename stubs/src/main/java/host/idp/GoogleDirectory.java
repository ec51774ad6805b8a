// Stand-in for Google's Admin SDK directory API: the users, domains and org units of a Google tenant of the identity-provider stand-in's data.
package host.idp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paths under admin/directory/v1/: users/{id or primary email}; users?domain=|customer=[&query=orgUnitPath='..'][&maxResults=][&pageToken=];
 * customer/{id or my_customer}/domains; customer/{id or my_customer}/orgunits. Only a tenant's admin ("admin": true) reads them, each
 * with its admin.directory scope. A tenant lists its domains (domainName, isPrimary, verified) and org units (id, name, path); a user
 * is in the org unit of its orgUnitPath ("/" when not given).
 */
final class GoogleDirectory {

    private static final Pattern ORG_UNIT_QUERY = Pattern.compile("orgUnitPath='([^']*)'");

    private GoogleDirectory() {
    }

    /** The status and JSON body that answer the path's segments for the caller with the granted scope. */
    static Object[] answer(JSONObject tenant, JSONObject caller, String scope, String[] seg, Map<String, String> p) {
        if (!caller.optBoolean("admin", false)) {
            return error(403, "Not Authorized to access this resource/api", "forbidden");
        }
        boolean users = seg[0].equals("users");
        String kind = users ? "user" : seg.length == 3 && seg[0].equals("customer") ? seg[2].replaceAll("s$", "") : null;
        if (kind == null || !kind.matches("user|domain|orgunit")) {
            return error(404, "Not Found", "notFound");
        }
        if (!scope.contains("/auth/admin.directory." + kind)) {
            return error(403, "Request had insufficient authentication scopes.", "insufficientPermissions");
        }
        String customer = users ? p.get("customer") : seg[1];
        if (customer != null && !customer.equals(tenant.getString("id")) && !customer.equals("my_customer")) {
            return error(403, "Not Authorized to access this resource/api", "forbidden");
        }
        if (users && seg.length == 2) {
            for (Object u : tenant.getJSONArray("users")) {
                JSONObject user = (JSONObject) u;
                if (seg[1].equals(user.getString("id")) || seg[1].equalsIgnoreCase(user.getString("userName"))) {
                    return new Object[]{200, user(tenant, user)};
                }
            }
            return error(404, "Resource Not Found: userKey", "notFound");
        }
        if (users) {
            return listUsers(tenant, p);
        }
        if (kind.equals("domain")) {
            return new Object[]{200, new JSONObject().put("kind", "admin#directory#domains2").put("domains", tenant.getJSONArray("domains"))};
        }
        JSONArray units = new JSONArray();
        for (Object o : tenant.getJSONArray("orgUnits")) {
            JSONObject unit = (JSONObject) o;
            String path = unit.getString("path");
            units.put(new JSONObject().put("kind", "admin#directory#orgUnit").put("orgUnitId", "id:" + unit.getString("id")).put("name", unit.getString("name"))
                    .put("orgUnitPath", path).put("parentOrgUnitPath", path.lastIndexOf('/') == 0 ? "/" : path.substring(0, path.lastIndexOf('/'))));
        }
        return new Object[]{200, new JSONObject().put("kind", "admin#directory#orgUnits").put("organizationUnits", units)};
    }

    // The users of the domain (by their address) or of the customer, in the query's org unit, one page from the offset pageToken names.
    private static Object[] listUsers(JSONObject tenant, Map<String, String> p) {
        String domain = p.get("domain");
        if ((domain == null) == (p.get("customer") == null)) {
            return error(400, "Bad Request", "badRequest");
        }
        Matcher query = ORG_UNIT_QUERY.matcher(p.getOrDefault("query", ""));
        String orgUnit = query.find() ? query.group(1) : null;
        List<JSONObject> matched = new ArrayList<>();
        for (Object u : tenant.getJSONArray("users")) {
            JSONObject user = (JSONObject) u;
            if ((domain == null || user.getString("userName").toLowerCase().endsWith("@" + domain.toLowerCase()))
                    && (orgUnit == null || orgUnit.equals(user.optString("orgUnitPath", "/")))) {
                matched.add(user(tenant, user));
            }
        }
        int from = Integer.parseInt(p.getOrDefault("pageToken", "0"));
        int to = Math.min(matched.size(), from + Integer.parseInt(p.getOrDefault("maxResults", "100")));
        JSONObject page = new JSONObject().put("kind", "admin#directory#users");
        if (from < to) {
            page.put("users", new JSONArray(matched.subList(from, to)));
        }
        return new Object[]{200, to < matched.size() ? page.put("nextPageToken", String.valueOf(to)) : page};
    }

    private static JSONObject user(JSONObject tenant, JSONObject u) {
        return new JSONObject().put("kind", "admin#directory#user").put("id", u.getString("id")).put("primaryEmail", u.getString("userName"))
                .put("customerId", tenant.getString("id")).put("isAdmin", u.optBoolean("admin", false)).put("suspended", !u.optBoolean("active", true))
                .put("orgUnitPath", u.optString("orgUnitPath", "/")).put("name", new JSONObject().putOpt("givenName", u.opt("givenName"))
                        .putOpt("familyName", u.opt("surname")).putOpt("fullName", u.opt("displayName")));
    }

    /** Google's error body. */
    static Object[] error(int code, String message, String reason) {
        return new Object[]{code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("domain", "global").put("reason", reason))))};
    }
}
