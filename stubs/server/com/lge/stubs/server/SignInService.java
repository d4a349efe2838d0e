// Stands in for the account sign-in service: what its stand-in server (AccountServer) answers,
// from the state it keeps: users from a data file, and the request tokens, verifiers, access
// tokens and sessions it issued. It cannot check OAuth signatures (the consumer secret is hidden
// in the app); it checks that the OAuth parameters are there.
package com.lge.stubs.server;

import com.lge.stubs.server.AccountServer.Request;
import com.lge.stubs.server.AccountServer.Response;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SignInService {
    private static final String OAUTH_CALLBACK = "callback://lgaccount_oauth_callback";
    private static final String PAGE_CALLBACK = "callback://lgaccount_callback";
    /** API_AUTHENTICATION_ERROR: AccountManager2.isTokenExpired reads it as an expired token. */
    private static final String AUTHENTICATION_ERROR = "LG.OAUTH.EC.1002";
    private static final String INVALID_HEADERS = "LG.OAUTH.EC.1004";
    private static final String INVALID_PARAMETERS = "LG.OAUTH.EC.1005";
    private static final String REQUEST_TOKEN_INVALID_STATUS = "LG.OAUTH.EC.3003";
    private static final String REQUEST_TOKEN_NOT_FOUND = "LG.OAUTH.EC.3004";
    private static final String VERIFIER_NOT_FOUND = "LG.OAUTH.EC.3005";
    private static final String[] SIGNED = {"oauth_consumer_key", "oauth_nonce", "oauth_signature",
            "oauth_signature_method", "oauth_timestamp", "oauth_version"};

    /** Host of the sign-in page (authorize_url) and host given back as oauth_endpoint. */
    static final String SIGN_IN_HOST = "signin.mobile.login-portal.example";
    static final String API_HOST = "api.account-server.example";

    private static final class User {
        String id, password, displayName, country, type, userNo, googleId;
        String firstName = "", lastName = "", countryName = ""; // empty, not null, when unknown
        final Map<String, String> services = new LinkedHashMap<>(); // code -> join date
        final Set<String> terms = new LinkedHashSet<>();
        boolean deleted;
    }

    private static final class RequestToken {
        String token, secret, country, verifier, userId;
        boolean exchanged;
    }

    private static final class AccessToken {
        String token, secret, userId;
    }

    private static final class Refusal extends RuntimeException {
        final int http;
        final String code;

        Refusal(int http, String code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> serviceNames = new HashMap<>();
    private final Map<String, List<String>> serviceCountries = new HashMap<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    private final Set<String> revoked = new LinkedHashSet<>();
    private final Set<String> expired = new LinkedHashSet<>();
    private final Map<String, String> sessions = new HashMap<>(); // session -> access token
    private List<String> noRedirectUrls = new ArrayList<>();

    SignInService(Path usersFile) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        Pattern userKey = Pattern.compile("user\\.([^.]+)\\.id");
        Pattern serviceKey = Pattern.compile("service\\.([^.]+)\\.(name|countries)");
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            Matcher m = userKey.matcher(key);
            if (m.matches()) {
                String p = "user." + m.group(1) + ".";
                User u = newUser(data.getProperty(key).trim(), data.getProperty(p + "password", ""),
                        data.getProperty(p + "country", "US"), data.getProperty(p + "type", "LGE"));
                u.displayName = data.getProperty(p + "displayName", u.id);
                u.firstName = data.getProperty(p + "firstName", "");
                u.lastName = data.getProperty(p + "lastName", "");
                u.countryName = data.getProperty(p + "countryName", "");
                u.userNo = data.getProperty(p + "userNo", u.userNo);
                u.googleId = data.getProperty(p + "googleId");
                for (String code : list(data.getProperty(p + "services"))) u.services.put(code, today());
                u.terms.addAll(list(data.getProperty(p + "terms")));
            }
            m = serviceKey.matcher(key);
            if (m.matches() && "name".equals(m.group(2))) serviceNames.put(m.group(1), data.getProperty(key));
            if (m.matches() && "countries".equals(m.group(2))) serviceCountries.put(m.group(1), list(data.getProperty(key)));
        }
    }

    //==== hooks and state ========================================================================

    synchronized void revoke(String token) {
        revoked.add(token);
    }

    synchronized void expire(String token) {
        expired.add(token);
    }

    synchronized List<String> issuedTokens(String userId) {
        List<String> tokens = new ArrayList<>();
        for (AccessToken t : accessTokens.values()) if (t.userId.equals(userId)) tokens.add(t.token);
        return tokens;
    }

    synchronized Set<String> revokedTokens() {
        return new LinkedHashSet<>(revoked);
    }

    synchronized void addUser(String userId, String password, String country, String... services) {
        User u = newUser(userId, password, country, "LGE");
        u.firstName = "Test";
        u.lastName = "User";
        u.countryName = country;
        for (String code : services) u.services.put(code, today());
    }

    /** A user of this id, with the next user number, known from now on; the caller sets the rest. */
    private User newUser(String id, String password, String country, String type) {
        User u = new User();
        u.id = id;
        u.password = password;
        u.displayName = id;
        u.country = country;
        u.type = type;
        u.userNo = "10000" + (users.size() + 1);
        users.put(u.id, u);
        return u;
    }

    synchronized void setNoRedirectUrls(List<String> urls) {
        noRedirectUrls = new ArrayList<>(urls);
    }

    synchronized List<String> services(String userId) {
        return new ArrayList<>(user(userId).services.keySet());
    }

    synchronized List<String> agreedTerms(String userId) {
        return new ArrayList<>(user(userId).terms);
    }

    private User user(String userId) {
        User u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("no such user: " + userId);
        return u;
    }

    //==== dispatch ===============================================================================

    synchronized Response handle(Request r) {
        // The clock: ServerClock reads the Date header of a HEAD on any URL.
        if ("HEAD".equals(r.method)) return Response.of(200, "text/html; charset=utf-8", "");
        try {
            switch (r.path) {
                case "/oauth1/request_token": return requestToken(r);
                case "/oauth1/access_token": return accessToken(r);
                case "/oauth1/revoke_token": return revokeToken(r);
                case "/users/profile": return json(200, obj("status", 1, "account", profileOf(userOf(access(r, "GET")))));
                case "/users/services": return services(r);
                case "/users/emp_session": return empSession(r);
                case "/config/config": return json(200, obj("NO_REDIRECT_URLS", noRedirectUrls));
                case "/login/signin": return signInPage(r);
                case "/member/edit_info_confirm_password": return confirmPasswordPage(r);
                case "/member/edit_info": return editInfoPage(r);
                case "/member/delete_account_intro": return deleteAccountPage(r);
                case "/member/service": return servicePage(r);
                case "/member/support": return page(200, "Help and support",
                        "<p>Answers about your account, sign-in and services.</p>\n");
                case "/login/add_each_service": return addServicePage(r);
                case "/login/terms_update": return termsUpdatePage(r);
                case "/member/serviceTerms": return page(200, "Terms of service",
                        "<p>Terms of " + esc(serviceName(first(r.param("svcCode")))) + " for country "
                                + esc(r.param("country")) + ".</p>\n");
                case "/member/confirm_user": return confirmUserPage(r);
                case "/": return page(200, "Account service", "<p>Account sign-in service stand-in.</p>\n");
                default: return page(404, "Not found", "<p>" + esc(r.path) + "</p>\n");
            }
        } catch (Refusal e) {
            return json(e.http, obj("status", 0, "message", e.getMessage(), "lgoauth_error_code", e.code));
        }
    }

    //==== OAuth 1.0 and the user API ============================================================

    private Response requestToken(Request r) {
        method(r, "POST");
        // Unlike an OAuth 1.0 provider, which later redirects the browser to the callback the
        // client gives here, this stub only checks that oauth_callback has a value. It neither
        // stores nor uses that value, and the sign-in page always redirects to OAUTH_CALLBACK.
        oauth(r, "oauth_callback");
        RequestToken t = new RequestToken();
        t.token = random(16);
        t.secret = random(20);
        t.country = r.param("country_code");
        requestTokens.put(t.token, t);
        return json(200, obj("status", 1, "oauth_token", t.token, "oauth_token_secret", t.secret,
                "authorize_url", "https://" + SIGN_IN_HOST + "/login/signin?oauth_token=" + t.token,
                "oauth_callback_confirmed", true));
    }

    private Response accessToken(Request r) {
        method(r, "POST");
        Map<String, String> p = oauth(r, "oauth_token", "oauth_verifier");
        RequestToken t = requestTokens.get(p.get("oauth_token"));
        if (t == null) throw new Refusal(401, REQUEST_TOKEN_NOT_FOUND, "OAuth1 request token is not found");
        if (t.exchanged) throw new Refusal(401, REQUEST_TOKEN_INVALID_STATUS, "OAuth1 request token is invalid status");
        if (t.verifier == null || !t.verifier.equals(p.get("oauth_verifier"))) {
            throw new Refusal(401, VERIFIER_NOT_FOUND, "OAuth1 Verifier is not found");
        }
        t.exchanged = true;
        AccessToken a = new AccessToken();
        a.token = random(16);
        a.secret = random(20);
        a.userId = t.userId;
        accessTokens.put(a.token, a);
        return json(200, obj("status", 1, "oauth_token", a.token, "oauth_token_secret", a.secret));
    }

    private Response revokeToken(Request r) {
        revoked.add(access(r, "POST").token);
        return json(200, obj("status", 1));
    }

    private Response services(Request r) {
        User u = userOf(access(r, "GET"));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> s : u.services.entrySet()) {
            list.add(obj("svcCode", s.getKey(), "svcName", serviceName(s.getKey()), "isService", "Y", "joinDate", s.getValue()));
        }
        return json(200, obj("status", 1, "account", obj("serviceList", list)));
    }

    private Response empSession(Request r) {
        AccessToken a = access(r, "GET");
        if (r.query.get("service_id") == null) throw new Refusal(400, INVALID_PARAMETERS, "service_id missing");
        String session = random(16);
        sessions.put(session, a.token);
        return json(200, obj("status", 1, "emp_session", session));
    }

    private Map<String, Object> profileOf(User u) {
        Map<String, Object> ids = "GGL".equals(u.type)
                ? obj("thirdPartyIDList", List.of(obj("thirdParty", "GGL", "thirdPartyID", u.googleId)))
                : obj("lgeIDList", List.of(obj("userID", u.id, "lgeIDType", u.type)));
        return obj("userID", u.id, "userNo", u.userNo, "country", u.country, "countryName", u.countryName,
                "lgAccount", "Y", "authUser", "Y", "blacklist", "N", "isSubscribe", "N", "isReceiveSms", "N",
                "firstName", u.firstName, "lastName", u.lastName, "changePw", "N", "toEmailId", "N", "periodPw", "N",
                "userIDType", u.type, "displayUserID", u.displayName, "userIDList", List.of(ids),
                // The fields this service keeps for nobody here come back empty.
                "gender", "", "dateOfBirth", "", "subEmailAddr", "", "age", "", "addr", "", "roadAddr", "",
                "city", "", "usState", "", "postal", "", "mblPhnNo", "");
    }

    private static void method(Request r, String method) {
        if (!method.equals(r.method)) throw new Refusal(405, INVALID_PARAMETERS, method + " expected");
    }

    /** The Authorization header's OAuth parameters; each of SIGNED and of more must be there. */
    private static Map<String, String> oauth(Request r, String... more) {
        Map<String, String> p = new HashMap<>();
        String header = r.headers.get("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String part : header.substring(6).split(",")) {
                int eq = part.indexOf('=');
                // In OAuth 1.0 the header's values are percent-encoded and a provider decodes
                // them. Here only the quotes around each value are stripped, so a value keeps any
                // percent escapes it was sent with.
                if (eq > 0) p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
            }
        }
        // Unlike an OAuth 1.0 provider, this stub checks each required parameter only for a value.
        // It accepts a repeated oauth_nonce and any oauth_timestamp, and it never reads the token
        // secrets it issues.
        List<String> required = new ArrayList<>(Arrays.asList(SIGNED));
        required.addAll(Arrays.asList(more));
        for (String name : required) {
            String value = p.get(name);
            // The app writes a missing value as the text "null".
            if (value == null || value.isEmpty() || "null".equals(value)) {
                throw new Refusal(400, INVALID_HEADERS, "Invalid request headers: " + name + " missing");
            }
        }
        return p;
    }

    /** The access token the call is signed with; refused when not issued, revoked or expired. */
    private AccessToken access(Request r, String method) {
        method(r, method);
        AccessToken a = accessTokens.get(oauth(r, "oauth_token").get("oauth_token"));
        if (a == null || !valid(a)) throw new Refusal(401, AUTHENTICATION_ERROR, "API Authentication Error");
        return a;
    }

    private boolean valid(AccessToken a) {
        return !revoked.contains(a.token) && !expired.contains(a.token) && !users.get(a.userId).deleted;
    }

    private User userOf(AccessToken a) {
        return users.get(a.userId);
    }

    //==== the sign-in page =======================================================================

    private Response signInPage(Request r) {
        RequestToken t = requestTokens.get(r.param("oauth_token"));
        if (t == null || t.exchanged || t.verifier != null) {
            return page(400, "Sign in", "<p>This sign-in link is not valid.</p>\n");
        }
        boolean google = "GGL".equals(r.param("thirdParty"));
        if ("POST".equals(r.method)) {
            User u = google ? googleUser(r, t) : users.get(r.param("user_id"));
            boolean ok = u != null && !u.deleted && (google
                    || passwordMatches(u, r.param("password")));
            if (ok) {
                t.userId = u.id;
                t.verifier = random(12);
                String svc = first(r.param("svcCode"));
                return Response.redirect(OAUTH_CALLBACK + "?oauth_token=" + enc(t.token) + "&oauth_verifier="
                        + enc(t.verifier) + "&oauth_endpoint=" + enc("https://" + API_HOST)
                        + (svc != null && !supported(svc, u.country) ? "&unsupported_service=true" : ""));
            }
        }
        String message = "POST".equals(r.method)
                ? (google ? "<p>The Google sign-in could not be used.</p>\n" : "<p>The ID or password is incorrect.</p>\n")
                : "";
        if (google) {
            return page(200, "Sign in", message + "<p>Continue as " + esc(r.param("user_display_name")) + " (Google)</p>\n"
                    + form(r.url(), hidden("oauth_token", t.token) + hidden("thirdParty", "GGL")
                            + hidden("thirdPartyId", r.param("thirdPartyId"))
                            + hidden("user_display_name", r.param("user_display_name"))
                            + hidden("thirdPartyToken", r.param("thirdPartyToken")), "Continue"));
        }
        return page(200, "Sign in", message + form(r.url(), hidden("oauth_token", t.token)
                + input("ID (e-mail)", "email", "user_id", r.param("user_id")) + input("Password", "password", "password", ""),
                "Sign in"));
    }

    /** The user of a Google identity; a new Google identity makes a new user of type GGL. */
    private User googleUser(Request r, RequestToken t) {
        String googleId = r.param("thirdPartyId");
        String email = r.param("user_display_name");
        String idToken = r.param("thirdPartyToken");
        if (googleId == null || googleId.isEmpty() || email == null || email.isEmpty() || idToken == null || idToken.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if ("GGL".equals(u.type) && googleId.equals(u.googleId) && !u.deleted) return u;
        }
        User u = newUser(email, "", t.country != null ? t.country : r.param("country") != null ? r.param("country") : "US", "GGL");
        u.googleId = googleId;
        return u;
    }

    //==== the account pages ======================================================================

    /** The user of the page's session (X-emp_session header, or the emp_session form field). */
    private User sessionUser(Request r) {
        String session = session(r);
        AccessToken a = session != null ? accessTokens.get(sessions.get(session)) : null;
        return a != null && valid(a) ? userOf(a) : null;
    }

    private static String session(Request r) {
        return r.form.containsKey("emp_session") ? r.form.get("emp_session") : r.headers.get("X-emp_session");
    }

    private static Response callback(Request r, String query) {
        return Response.redirect(callbackUrl(r, query));
    }

    /** The page's callback (the app's callbackUrl, else the default) with this query. */
    private static String callbackUrl(Request r, String query) {
        String callback = r.query.get("callbackUrl");
        return (callback != null ? callback : PAGE_CALLBACK) + "?" + query;
    }

    /** A user with no password (a Google user) matches none. */
    private static boolean passwordMatches(User u, String password) {
        return !u.password.isEmpty() && u.password.equals(password);
    }

    private static boolean confirms(User u, String password) {
        return u.password.isEmpty() || u.password.equals(password);
    }

    private Response confirmPasswordPage(Request r) {
        User u = sessionUser(r);
        if (u == null) return callback(r, "opCode=999&errorCode=-1");
        if ("POST".equals(r.method) && confirms(u, r.param("password"))) {
            return editInfo(r, u);
        }
        return page(200, "Confirm password", ("POST".equals(r.method) ? "<p>The password is incorrect.</p>\n" : "")
                + "<p>Enter the password of " + esc(u.id) + ".</p>\n"
                + form(r.url(), hidden("emp_session", session(r)) + input("Password", "password", "password", ""), "Confirm"));
    }

    private Response editInfoPage(Request r) {
        User u = sessionUser(r);
        if (u == null) return callback(r, "opCode=999&errorCode=-1");
        if ("POST".equals(r.method) && "profile".equals(r.param("op"))) {
            if (nonEmpty(r.param("displayName"))) u.displayName = r.param("displayName");
            if (r.param("firstName") != null) u.firstName = r.param("firstName");
            if (r.param("lastName") != null) u.lastName = r.param("lastName");
            return callback(r, "opCode=100&errorCode=0");
        }
        if ("POST".equals(r.method) && "password".equals(r.param("op"))) {
            if (passwordMatches(u, r.param("password")) && nonEmpty(r.param("newPassword"))) {
                u.password = r.param("newPassword");
                revoked.addAll(issuedTokens(u.id));
                return callback(r, "opCode=200&errorCode=0");
            }
            return callback(r, "opCode=200&errorCode=1");
        }
        return editInfo(r, u);
    }

    private Response editInfo(Request r, User u) {
        String action = "https://" + r.host + "/member/edit_info" + (r.rawQuery != null ? "?" + r.rawQuery : "");
        String session = hidden("emp_session", session(r));
        return page(200, "Account information", "<p>" + esc(u.id) + "</p>\n"
                + form(action, session + hidden("op", "profile") + input("Display name", "text", "displayName", u.displayName)
                        + input("First name", "text", "firstName", u.firstName)
                        + input("Last name", "text", "lastName", u.lastName), "Save")
                + form(action, session + hidden("op", "password") + input("Current password", "password", "password", "")
                        + input("New password", "password", "newPassword", ""), "Change password"));
    }

    private Response deleteAccountPage(Request r) {
        User u = sessionUser(r);
        if (u == null) return callback(r, "opCode=999&errorCode=-1");
        if ("POST".equals(r.method) && confirms(u, r.param("password"))) {
            u.deleted = true;
            revoked.addAll(issuedTokens(u.id));
            return callback(r, "opCode=" + ("Y".equals(r.param("directCancelMembership")) ? 800 : 300) + "&errorCode=0");
        }
        return page(200, "Delete account", ("POST".equals(r.method) ? "<p>The password is incorrect.</p>\n" : "")
                + "<p>Deleting " + esc(u.id) + " removes the account and its services.</p>\n"
                + form(r.url(), hidden("emp_session", session(r)) + input("Password", "password", "password", ""), "Delete account"));
    }

    private Response servicePage(Request r) {
        User u = sessionUser(r);
        if (u == null) return callback(r, "opCode=999&errorCode=-1");
        if ("POST".equals(r.method)) {
            boolean removed = u.services.remove(r.param("svcCode")) != null;
            return callback(r, "opCode=301&errorCode=" + (removed ? 0 : 1));
        }
        StringBuilder body = new StringBuilder();
        for (String code : u.services.keySet()) {
            body.append("<p>").append(esc(serviceName(code))).append(" (").append(esc(code)).append(")</p>\n")
                    .append(form(r.url(), hidden("emp_session", session(r)) + hidden("svcCode", code), "Withdraw"));
        }
        return page(200, "Services", u.services.isEmpty() ? "<p>No services.</p>\n" : body.toString());
    }

    private Response addServicePage(Request r) {
        User u = sessionUser(r);
        if (u == null) return callback(r, "errorCode=-1");
        String svc = first(r.param("svcCode"));
        if (svc == null) return callback(r, "errorCode=-2");
        if (!supported(svc, u.country)) return callback(r, "errorCode=2");
        if (u.services.containsKey(svc)) return callback(r, "errorCode=1");
        if ("POST".equals(r.method)) {
            u.services.put(svc, today());
            return callback(r, "errorCode=0");
        }
        String cancel = callbackUrl(r, "errorCode=-2");
        return page(200, "Add " + serviceName(svc), "<p>Use " + esc(serviceName(svc)) + " with " + esc(u.id)
                + " and agree to its terms.</p>\n"
                + form(r.url(), hidden("emp_session", session(r)), "Agree and continue")
                + "<p><a href=\"" + esc(cancel) + "\">Cancel</a></p>\n");
    }

    private Response termsUpdatePage(Request r) {
        User u = sessionUser(r);
        if (u == null) return callback(r, "errorCode=4");
        String svc = first(r.param("svcCode"));
        if (svc == null) return callback(r, "errorCode=100");
        if (u.terms.contains(svc)) return callback(r, "errorCode=200");
        if ("POST".equals(r.method)) {
            u.terms.add(svc);
            return callback(r, "errorCode=0");
        }
        return page(200, "Updated terms", "<p>The terms of " + esc(serviceName(svc)) + " have changed.</p>\n"
                + form(r.url(), hidden("emp_session", session(r)), "Agree"));
    }

    /** The page reports through the onyx bridge: set_result 0 (confirmed), 200 (e-mail differs), 300 (password). */
    private Response confirmUserPage(Request r) {
        String userId = r.param("user_id");
        String result = "";
        if ("POST".equals(r.method)) {
            // The app sends the account's name: the login id, or the display id where it differs.
            User u = users.containsKey(userId) ? users.get(userId) : users.values().stream()
                    .filter(user -> user.displayName.equals(userId)).findFirst().orElse(null);
            int code = u == null || u.deleted ? 1
                    : !u.id.equals(r.param("email")) ? 200
                    : !passwordMatches(u, r.param("password")) ? 300 : 0;
            result = "<p>" + (code == 0 ? "Confirmed." : code == 200 ? "The e-mail does not match."
                    : code == 300 ? "The password is incorrect." : "No such account.") + "</p>\n"
                    + "<script>onyx.call('native.exec', '{\"functionName\":\"set_result\",\"functionCallback\":null,"
                    + "\"functionArguments\":[{\"type\":\"number\",\"value\":" + code + "}]}');</script>\n";
            if (code == 0 || code == 1) return page(200, "Confirm your account", result);
        }
        return page(200, "Confirm your account", result + form(r.url(), input("E-mail", "email", "email", "")
                + input("Password", "password", "password", ""), "Confirm"));
    }

    //==== helpers ================================================================================

    private boolean supported(String svc, String country) {
        List<String> countries = serviceCountries.get(svc);
        return countries == null || countries.contains(country);
    }

    private String serviceName(String code) {
        return serviceNames.getOrDefault(code, code);
    }

    private String random(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<>();
        if (commaSeparated != null) {
            for (String item : commaSeparated.split(",")) if (!item.trim().isEmpty()) items.add(item.trim());
        }
        return items;
    }

    private static String first(String commaSeparated) {
        List<String> items = list(commaSeparated);
        return items.isEmpty() ? null : items.get(0);
    }

    private static boolean nonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Response page(int status, String title, String body) {
        return Response.of(status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n");
    }

    private static String form(String action, String inputs, String button) {
        return "<form method=\"post\" action=\"" + esc(action) + "\">\n" + inputs
                + "<button type=\"submit\">" + esc(button) + "</button>\n</form>\n";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
    }

    private static String input(String label, String type, String name, String value) {
        return "<label>" + esc(label) + " <input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\"></label>\n";
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A field with no value is left out.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Response json(int status, Map<String, Object> value) {
        return Response.of(status, "application/json; charset=utf-8", new JSONObject(value).toString());
    }
}
