package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend stub: a small working replacement for the app's own server, the one that
 * API/APIInterface.java talks to. It runs on the JDK's HTTP server (com.sun.net.httpserver) with
 * Gson, keeps all its data in memory, seeded at start from one data file (system property
 * "stub.data", default stubs/data.json), and computes every answer from that data and the request.
 * Answers have the shape the app's Modules read: {"success": true|false, "errors": [...], "data": ...};
 * connect/token answers OAuth-style {access_token, refresh_token} or HTTP 400 {"error": ...}.
 * Paths are matched case-insensitively. Start it with main (port argument, 0 = a free port) or
 * with start(port) from tests; it binds 127.0.0.1 only.
 */
public class BackendStub {

    static final int PAGE_SIZE = 10;
    private static final String GOOGLE_GRANT = "urn:ietf:params:oauth:grant-type:google_identity_token";
    private static final String FACEBOOK_GRANT = "urn:ietf:params:oauth:grant-type:facebook_identity_token";
    private static final List<String> LANGUAGES = Arrays.asList("ar", "tr", "en");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final JsonObject data;
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, String> accessTokens = new HashMap<>();   // token -> account id
    private final Map<String, String> refreshTokens = new HashMap<>();  // token -> account id
    private final Map<String, Section> sections = new HashMap<>();      // lower-case path name -> section
    private final Map<String, Map<String, JsonObject>> dictionary = new HashMap<>(); // lang -> word -> entry
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private int nextAccountId;

    /** One listing section (shops, market items, jobs): its category tree and its items. */
    private static final class Section {
        final String titleKey;
        final String categoryKey;
        final String categoryNameKey;
        final String categoryImageKey;
        final List<String> editable;
        final JsonArray tree;
        final Map<Integer, JsonObject> categories = new HashMap<>();
        final List<JsonObject> items = new ArrayList<>();
        int nextId = 1;

        Section(JsonObject source, String titleKey, String categoryKey, String categoryNameKey,
                String categoryImageKey, String... editable) {
            this.titleKey = titleKey;
            this.categoryKey = categoryKey;
            this.categoryNameKey = categoryNameKey;
            this.categoryImageKey = categoryImageKey;
            this.editable = Arrays.asList(editable);
            this.tree = source.getAsJsonArray("categories");
            indexCategories(tree, null);
            for (JsonElement e : source.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                item.addProperty("createdDateMs", LocalDateTime.parse(str(item, "createdDate"))
                        .toInstant(ZoneOffset.UTC).toEpochMilli());
                items.add(item);
                nextId = Math.max(nextId, item.get("id").getAsInt() + 1);
            }
        }

        private void indexCategories(JsonArray list, Integer parentId) {
            for (JsonElement e : list) {
                JsonObject c = e.getAsJsonObject();
                if (parentId != null) {
                    c.addProperty("parentId", parentId);
                }
                categories.put(c.get("id").getAsInt(), c);
                if (!c.has("subCategories")) {
                    c.add("subCategories", new JsonArray());
                }
                indexCategories(c.getAsJsonArray("subCategories"), c.get("id").getAsInt());
            }
        }

        /** The category and all categories below it. */
        Set<Integer> subtree(int id) {
            Set<Integer> ids = new HashSet<>();
            JsonObject c = categories.get(id);
            if (c != null) {
                ids.add(id);
                for (JsonElement e : c.getAsJsonArray("subCategories")) {
                    ids.addAll(subtree(e.getAsJsonObject().get("id").getAsInt()));
                }
            }
            return ids;
        }

        JsonObject find(int id) {
            for (JsonObject item : items) {
                if (item.get("id").getAsInt() == id) {
                    return item;
                }
            }
            throw new HttpError(404, "العنصر غير موجود");
        }
    }

    private static final class StoredFile {
        final byte[] bytes;
        final String contentType;

        StoredFile(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** Ends a request with an HTTP status and a CommonResponse error. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendStub(int port) throws IOException {
        String path = System.getProperty("stub.data", "stubs/data.json");
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            accounts.add(e.getAsJsonObject());
        }
        nextAccountId = accounts.size() + 1;
        for (JsonElement e : data.getAsJsonArray("tokens")) {
            JsonObject t = e.getAsJsonObject();
            accessTokens.put(str(t, "accessToken"), str(t, "accountId"));
            refreshTokens.put(str(t, "refreshToken"), str(t, "accountId"));
        }
        sections.put("shops", new Section(data.getAsJsonObject("shops"), "title", "categoryId", "category",
                "categoryImage", "title", "phoneNumber", "mobileNumber", "facebook", "twitter", "youtube",
                "instagram", "whatsApp", "email", "webSite", "address", "categoryId", "images", "description",
                "location", "youtubeVideoId"));
        sections.put("marketitems", new Section(data.getAsJsonObject("marketItems"), "name", "categoryId",
                "category", null, "name", "description", "price", "address", "phoneNumber", "categoryId",
                "images", "location"));
        sections.put("jobs", new Section(data.getAsJsonObject("jobs"), "title", "jobCategoryId", "jobCategory",
                "jobCategoryImage", "title", "corprate", "phoneNumber", "email", "jobCategoryId", "description",
                "jobType"));
        for (JsonElement e : data.getAsJsonArray("dictionary")) {
            JsonObject entry = e.getAsJsonObject();
            for (String lang : LANGUAGES) {
                dictionary.computeIfAbsent(lang, k -> new HashMap<>()).put(lower(str(entry, lang), lang), entry);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a stub with freshly loaded data on 127.0.0.1; port 0 takes a free port. */
    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub(port);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 0));
        System.out.println("Backend stub listening on http://127.0.0.1:" + stub.port());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            List<String> raw = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    raw.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            List<String> seg = new ArrayList<>();
            for (String s : raw) {
                seg.add(s.toLowerCase(Locale.ROOT));
            }
            Map<String, String> query = new HashMap<>();
            for (Map.Entry<String, String> e : parseForm(ex.getRequestURI().getRawQuery()).entrySet()) {
                query.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
            synchronized (this) {
                route(ex, ex.getRequestMethod().toUpperCase(Locale.ROOT), seg, raw, query, body);
            }
        } catch (HttpError e) {
            if (e.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            }
            send(ex, e.status, failure(e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, failure("خطأ في الخادم: " + e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, List<String> seg, List<String> raw,
                       Map<String, String> query, byte[] body) throws IOException {
        String path = String.join("/", seg);
        if (path.equals("connect/token")) {
            expect(method, "POST");
            token(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        if (seg.size() < 2 || !seg.get(0).equals("api")) {
            throw new HttpError(404, "المسار غير موجود: " + path);
        }
        String name = seg.get(1);
        if (sections.containsKey(name)) {
            section(ex, method, sections.get(name), name, seg, query, body);
            return;
        }
        switch (path) {
            case "api/account":
                if (method.equals("GET")) {
                    ok(ex, userView(caller(ex)));
                } else {
                    expect(method, "POST");
                    ok(ex, createAccount(json(body)));
                }
                return;
            case "api/account/updateuser":
                expect(method, "POST");
                ok(ex, updateUser(caller(ex), json(body)));
                return;
            case "api/account/changepassword":
                expect(method, "POST");
                changePassword(caller(ex), json(body));
                ok(ex, null);
                return;
            case "api/account/forgetpassword":
                expect(method, "POST");
                if (accountByEmail(str(json(body), "email")) == null) {
                    throw new HttpError(200, "البريد الإلكتروني غير مسجل لدينا");
                }
                ok(ex, null);
                return;
            case "api/banners":
                expect(method, "GET");
                ok(ex, data.get("banners"));
                return;
            case "api/articles":
                expect(method, "GET");
                ok(ex, articles(query));
                return;
            case "api/openpharmacies":
                expect(method, "GET");
                ok(ex, data.get("pharmacies"));
                return;
            case "api/weather":
                expect(method, "GET");
                ok(ex, data.get("weather"));
                return;
            case "api/currencies":
                expect(method, "GET");
                ok(ex, currencies());
                return;
            case "api/services/saveuploaded":
                expect(method, "POST");
                caller(ex);
                ok(ex, new JsonPrimitive(String.join(",", saveUploaded(ex, body))));
                return;
            case "api/notifications":
                expect(method, "POST");
                sendNotification(caller(ex), json(body));
                ok(ex, null);
                return;
            case "api/contact":
                expect(method, "POST");
                contact(json(body));
                ok(ex, null);
                return;
            case "api/translate":
                expect(method, "POST");
                ok(ex, translate(json(body)));
                return;
            default:
                if (seg.size() == 4 && path.startsWith("api/services/download/")) {
                    expect(method, "GET");
                    download(ex, raw.get(3));
                    return;
                }
                throw new HttpError(404, "المسار غير موجود: " + path);
        }
    }

    private static void expect(String method, String wanted) {
        if (!method.equals(wanted)) {
            throw new HttpError(405, "الطريقة غير مدعومة: " + method);
        }
    }

    // ------------------------------------------------------------------ tokens and accounts

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.getOrDefault("grant_type", "");
        JsonObject account;
        String refresh = null;
        if (grant.equals("password")) {
            account = accountByEmail(form.get("username"));
            if (account == null || !account.has("password")
                    || !str(account, "password").equals(form.get("password"))) {
                oauthError(ex, "invalid_grant");
                return;
            }
        } else if (grant.equals("refresh_token")) {
            refresh = form.get("refresh_token");
            String id = refresh == null ? null : refreshTokens.get(refresh);
            account = id == null ? null : accountById(id);
            if (account == null) {
                oauthError(ex, "invalid_grant");
                return;
            }
        } else if (grant.equals(GOOGLE_GRANT) || grant.equals(FACEBOOK_GRANT)) {
            String identity = form.get("access_token");
            if (identity == null || identity.trim().isEmpty()) {
                oauthError(ex, "invalid_grant");
                return;
            }
            account = externalAccount(grant.equals(GOOGLE_GRANT) ? "google" : "facebook", identity.trim());
        } else {
            oauthError(ex, "unsupported_grant_type");
            return;
        }
        if (!bool(account, "emailConfirmed")) {
            oauthError(ex, "email_not_confirmed");
            return;
        }
        String id = str(account, "id");
        String access = newToken();
        accessTokens.put(access, id);
        if (refresh == null) {
            refresh = newToken();
            refreshTokens.put(refresh, id);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        send(ex, 200, answer);
    }

    private static void oauthError(HttpExchange ex, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        send(ex, 400, answer);
    }

    /**
     * Stand-in for the Google and Facebook sign-in services: the token is taken as the account's
     * identity (an email when it looks like one), and the account is made on first use.
     */
    private JsonObject externalAccount(String provider, String identity) {
        String key = provider + ":" + identity;
        for (JsonObject a : accounts) {
            if (key.equals(str(a, "externalId"))) {
                return a;
            }
        }
        String email = identity.contains("@") ? identity : identity + "@" + provider + ".example";
        JsonObject account = accountByEmail(email);
        if (account == null) {
            account = newAccount(email, email.substring(0, email.indexOf('@')));
            account.addProperty("emailConfirmed", true);
            account.addProperty("externalId", key);
        }
        return account;
    }

    private JsonObject newAccount(String email, String displayName) {
        JsonObject a = new JsonObject();
        a.addProperty("id", "user-" + nextAccountId++);
        a.addProperty("email", email);
        a.addProperty("displayName", displayName);
        a.addProperty("isActive", true);
        a.addProperty("emailConfirmed", true);
        a.addProperty("isPremium", false);
        accounts.add(a);
        return a;
    }

    /** The account of the request's bearer token; 401 when the token is missing or unknown. */
    private JsonObject caller(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new HttpError(401, "رمز الدخول مفقود");
        }
        String id = accessTokens.get(header.substring(7).trim());
        JsonObject account = id == null ? null : accountById(id);
        if (account == null) {
            throw new HttpError(401, "رمز الدخول غير معروف أو منتهي");
        }
        return account;
    }

    private JsonObject accountById(String id) {
        for (JsonObject a : accounts) {
            if (str(a, "id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private JsonObject accountByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (JsonObject a : accounts) {
            if (str(a, "email").equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject userView(JsonObject account) {
        JsonObject view = account.deepCopy();
        view.remove("password");
        view.remove("externalId");
        return view;
    }

    private JsonObject createAccount(JsonObject body) {
        String email = text(body, "email");
        String password = str(body, "password");
        if (email == null || !email.contains("@")) {
            throw new HttpError(200, "البريد الإلكتروني غير صالح");
        }
        if (accountByEmail(email) != null) {
            throw new HttpError(200, "البريد الإلكتروني " + email + " مستخدم مسبقاً");
        }
        checkNewPassword(password, str(body, "confirmPassword"));
        String name = text(body, "displayName");
        JsonObject account = newAccount(email, name != null ? name : email.substring(0, email.indexOf('@')));
        account.addProperty("password", password);
        return userView(account);
    }

    private static void checkNewPassword(String password, String confirm) {
        if (password == null || password.length() < 6) {
            throw new HttpError(200, "يجب أن تتكون كلمة المرور من 6 محارف على الأقل");
        }
        if (!password.equals(confirm)) {
            throw new HttpError(200, "كلمتا المرور غير متطابقتين");
        }
    }

    /** Replaces the profile fields with the body's; the email only when one is given. */
    private JsonObject updateUser(JsonObject account, JsonObject body) {
        String email = text(body, "email");
        if (email != null && !email.equalsIgnoreCase(str(account, "email"))) {
            if (!email.contains("@")) {
                throw new HttpError(200, "البريد الإلكتروني غير صالح");
            }
            if (accountByEmail(email) != null) {
                throw new HttpError(200, "البريد الإلكتروني " + email + " مستخدم مسبقاً");
            }
            account.addProperty("email", email);
        }
        for (String key : Arrays.asList("displayName", "phoneNumber", "residenceLocation", "profilePhoto", "intro",
                "currentJob", "gender")) {
            JsonElement value = body.get(key);
            boolean empty = value == null || value.isJsonNull()
                    || (key.equals("profilePhoto") && (value.getAsString().isEmpty() || value.getAsString().equals("null")));
            if (key.equals("gender") && !empty && !Arrays.asList("0", "1").contains(value.getAsString())) {
                throw new HttpError(200, "قيمة الجنس غير صالحة");
            }
            if (empty) {
                account.remove(key);
            } else {
                account.add(key, value);
            }
        }
        return userView(account);
    }

    private static void changePassword(JsonObject account, JsonObject body) {
        if (!account.has("password") || !str(account, "password").equals(str(body, "oldPassword"))) {
            throw new HttpError(200, "PasswordMismatch");
        }
        checkNewPassword(str(body, "newPassword"), str(body, "confirmPassword"));
        account.addProperty("password", str(body, "newPassword"));
    }

    // ------------------------------------------------------------------ shops, market items, jobs

    private void section(HttpExchange ex, String method, Section s, String name, List<String> seg,
                         Map<String, String> query, byte[] body) throws IOException {
        if (seg.size() == 2) {
            if (method.equals("GET")) {
                ok(ex, list(s, query, null));
            } else if (method.equals("POST")) {
                ok(ex, create(s, caller(ex), json(body)));
            } else {
                expect(method, "PUT");
                ok(ex, edit(s, caller(ex), json(body)));
            }
            return;
        }
        if (seg.size() != 3) {
            throw new HttpError(404, "المسار غير موجود");
        }
        String last = seg.get(2);
        if (last.equals("categories")) {
            expect(method, "GET");
            ok(ex, s.tree);
        } else if (last.equals("mine")) {
            expect(method, "GET");
            ok(ex, list(s, query, str(caller(ex), "id")));
        } else if (last.equals("minelist") && name.equals("shops")) {
            expect(method, "GET");
            String owner = str(caller(ex), "id");
            JsonArray shops = new JsonArray();
            for (JsonObject item : s.items) {
                if (owner.equals(str(item, "ownerId"))) {
                    JsonObject shop = new JsonObject();
                    shop.add("id", item.get("id"));
                    shop.add("title", item.get("title"));
                    shops.add(shop);
                }
            }
            ok(ex, shops);
        } else {
            int id = integer(last, "id");
            if (method.equals("GET")) {
                ok(ex, view(s, s.find(id)));
            } else {
                expect(method, "DELETE");
                JsonObject item = own(s, caller(ex), id);
                s.items.remove(item);
                ok(ex, null);
            }
        }
    }

    private JsonArray list(Section s, Map<String, String> query, String ownerId) {
        Set<Integer> categories = query.containsKey("categoryid")
                ? s.subtree(integer(query.get("categoryid"), "categoryId")) : null;
        String q = query.containsKey("q") && !query.get("q").trim().isEmpty()
                ? query.get("q").trim().toLowerCase(Locale.ROOT) : null;
        Boolean featured = query.containsKey("featured") ? Boolean.valueOf(query.get("featured")) : null;
        double[] near = null;
        if (query.containsKey("lat") || query.containsKey("lng")) {
            near = location(query.get("lat") + "," + query.get("lng"));
            if (near == null) {
                throw new HttpError(400, "الإحداثيات غير صالحة");
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : s.items) {
            if ((ownerId != null && !ownerId.equals(str(item, "ownerId")))
                    || (categories != null && !categories.contains(item.get(s.categoryKey).getAsInt()))
                    || (q != null && !matches(item, q))
                    || (featured != null && bool(item, "isFeatured") != featured)
                    || (near != null && location(str(item, "location")) == null)) {
                continue;
            }
            found.add(item);
        }
        if (near != null) {
            final double[] from = near;
            found.sort(Comparator.comparingDouble(item -> distance(from, location(str(item, "location")))));
        } else {
            found.sort(Comparator.comparingLong((JsonObject item) -> item.get("createdDateMs").getAsLong())
                    .thenComparingInt(item -> item.get("id").getAsInt()).reversed());
        }
        Integer take = query.containsKey("take") ? integer(query.get("take"), "take") : null;
        if (query.containsKey("page") || take == null) {
            found = page(found, query);
        }
        if (take != null) {
            found = found.subList(0, Math.max(0, Math.min(take, found.size())));
        }
        JsonArray answer = new JsonArray();
        for (JsonObject item : found) {
            answer.add(view(s, item));
        }
        return answer;
    }

    private static boolean matches(JsonObject item, String q) {
        for (String key : Arrays.asList("title", "name", "description")) {
            String value = str(item, key);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> query) {
        int page = query.containsKey("page") ? integer(query.get("page"), "page") : 0;
        if (page < 0) {
            throw new HttpError(400, "رقم الصفحة غير صالح");
        }
        int from = (int) Math.min(list.size(), (long) page * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    /** The item as the app reads it, with the category, owner and premium keys computed. */
    private JsonObject view(Section s, JsonObject item) {
        JsonObject view = item.deepCopy();
        JsonObject category = s.categories.get(item.get(s.categoryKey).getAsInt());
        if (category != null) {
            view.add(s.categoryNameKey, category.get("title"));
            if (s.categoryImageKey != null && category.has("icon")) {
                view.add(s.categoryImageKey, category.get("icon"));
            }
        }
        JsonObject owner = accountById(str(item, "ownerId"));
        if (owner != null) {
            view.add("owner", owner.get("displayName"));
        }
        view.addProperty("isPremiumUser", owner != null && bool(owner, "isPremium"));
        return view;
    }

    private JsonObject create(Section s, JsonObject caller, JsonObject body) {
        JsonObject item = new JsonObject();
        copyEditable(s, body, item);
        item.addProperty("id", s.nextId++);
        item.addProperty("ownerId", str(caller, "id"));
        item.addProperty("isApproved", false);
        item.addProperty("isFeatured", false);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        item.addProperty("createdDate", now.toString());
        item.addProperty("createdDateMs", now.toInstant(ZoneOffset.UTC).toEpochMilli());
        s.items.add(item);
        return view(s, item);
    }

    private JsonObject edit(Section s, JsonObject caller, JsonObject body) {
        JsonElement id = body.get("id");
        if (id == null || id.isJsonNull()) {
            throw new HttpError(200, "رقم العنصر مفقود");
        }
        JsonObject item = own(s, caller, integer(id.getAsString(), "id"));
        copyEditable(s, body, item);
        return view(s, item);
    }

    private static JsonObject own(Section s, JsonObject caller, int id) {
        JsonObject item = s.find(id);
        if (!str(caller, "id").equals(str(item, "ownerId"))) {
            throw new HttpError(403, "لا يمكنك تعديل أو حذف عنصر لا تملكه");
        }
        return item;
    }

    /** Checks the body, then sets the section's editable keys from it (an absent key clears the value). */
    private static void copyEditable(Section s, JsonObject body, JsonObject item) {
        if (text(body, s.titleKey) == null) {
            throw new HttpError(200, "العنوان مطلوب");
        }
        JsonElement category = body.get(s.categoryKey);
        if (category == null || category.isJsonNull()
                || !s.categories.containsKey(integer(category.getAsString(), s.categoryKey))) {
            throw new HttpError(200, "يرجى اختيار تصنيف صحيح");
        }
        String location = text(body, "location");
        if (location != null && location(location) == null) {
            throw new HttpError(200, "الموقع غير صالح");
        }
        JsonElement price = body.get("price");
        if (price != null && !price.isJsonNull() && !(price.isJsonPrimitive() && price.getAsJsonPrimitive().isNumber()
                && price.getAsDouble() >= 0)) {
            throw new HttpError(200, "السعر غير صالح");
        }
        JsonElement jobType = body.get("jobType");
        boolean hasJobType = jobType != null && !jobType.isJsonNull();
        if (hasJobType && !Arrays.asList("0", "1").contains(jobType.getAsString())) {
            throw new HttpError(200, "نوع العمل غير صالح");
        }
        for (String key : s.editable) {
            JsonElement value = body.get(key);
            if (key.equals("jobType")) {
                // The app never sends jobType; its job screens add requests (0) and need a value.
                item.addProperty(key, hasJobType ? jobType.getAsInt() : item.has(key) ? item.get(key).getAsInt() : 0);
            } else if (key.equals(s.categoryKey)) {
                item.addProperty(key, value.getAsInt());
            } else if (value == null || value.isJsonNull()
                    || (value.isJsonPrimitive() && value.getAsString().trim().isEmpty()
                    && (key.equals("images") || key.equals("location")))) {
                item.remove(key);
            } else {
                item.add(key, value);
            }
        }
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] location(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ------------------------------------------------------------------ services

    private JsonArray articles(Map<String, String> query) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparing((JsonObject a) -> str(a, "createdDate"))
                .thenComparingInt(a -> a.get("id").getAsInt()).reversed());
        JsonArray answer = new JsonArray();
        for (JsonObject a : page(list, query)) {
            answer.add(a);
        }
        return answer;
    }

    /** The pairs the app reads, from each currency's units per US dollar. */
    private JsonObject currencies() {
        JsonObject units = data.getAsJsonObject("currencies").getAsJsonObject("unitsPerUsd");
        double usd = units.get("USD").getAsDouble();
        double eur = units.get("EUR").getAsDouble();
        double lira = units.get("TRY").getAsDouble();
        JsonObject answer = new JsonObject();
        answer.addProperty("usdtry", round(lira / usd));
        answer.addProperty("eurusd", round(usd / eur));
        answer.addProperty("eurtry", round(lira / eur));
        return answer;
    }

    private static double round(double value) {
        return Math.round(value * 10000) / 10000.0;
    }

    private void sendNotification(JsonObject caller, JsonObject body) {
        if (!bool(caller, "isPremium")) {
            throw new HttpError(200, "إرسال الإشعارات متاح للمستخدمين المميزين فقط");
        }
        String entityId = text(body, "entityId");
        JsonObject shop = null;
        for (JsonObject item : sections.get("shops").items) {
            if (item.get("id").getAsString().equals(entityId) && str(caller, "id").equals(str(item, "ownerId"))) {
                shop = item;
            }
        }
        if (shop == null) {
            throw new HttpError(200, "يمكنك إرسال إشعار لمتاجرك فقط");
        }
        if ((text(body, "titleAr") == null && text(body, "titleEn") == null)
                || (text(body, "textAr") == null && text(body, "textEn") == null)) {
            throw new HttpError(200, "عنوان الإشعار ونصه مطلوبان");
        }
        JsonObject notification = body.deepCopy();
        notification.addProperty("userId", str(caller, "id"));
        notification.addProperty("isApproved", false);
        notifications.add(notification);
    }

    private void contact(JsonObject body) {
        for (String key : Arrays.asList("displayName", "title", "email", "message")) {
            if (text(body, key) == null) {
                throw new HttpError(200, "جميع الحقول مطلوبة");
            }
        }
        if (!text(body, "email").contains("@")) {
            throw new HttpError(200, "البريد الإلكتروني غير صالح");
        }
        contacts.add(body);
    }

    // ------------------------------------------------------------------ translate

    private JsonObject translate(JsonObject body) {
        JsonElement contents = body.get("contents");
        String target = text(body, "targetLanguageCode");
        if (contents == null || !contents.isJsonArray() || contents.getAsJsonArray().size() == 0) {
            throw new HttpError(200, "لا يوجد نص للترجمة");
        }
        if (target == null || !LANGUAGES.contains(target.toLowerCase(Locale.ROOT))) {
            throw new HttpError(200, "لغة الترجمة غير مدعومة");
        }
        target = target.toLowerCase(Locale.ROOT);
        JsonArray translations = new JsonArray();
        for (JsonElement e : contents.getAsJsonArray()) {
            String text = e.isJsonNull() ? "" : e.getAsString();
            String source = detect(text);
            StringBuilder out = new StringBuilder();
            Matcher m = WORD.matcher(text);
            int last = 0;
            while (m.find()) {
                out.append(text, last, m.start()).append(translateWord(m.group(), source, target));
                last = m.end();
            }
            out.append(text.substring(last));
            JsonObject t = new JsonObject();
            t.addProperty("translatedText", out.toString());
            t.addProperty("detectedLanguageCode", source);
            translations.add(t);
        }
        JsonObject answer = new JsonObject();
        answer.add("translations", translations);
        return answer;
    }

    /** Arabic script -> ar, Turkish letters -> tr, else en. */
    private static String detect(String text) {
        if (text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.ARABIC)) {
            return "ar";
        }
        return text.matches("(?s).*[çğıöşüÇĞİÖŞÜ].*") ? "tr" : "en";
    }

    /** The dictionary word, looked up in the source language first; unknown words stay as they are. */
    private String translateWord(String word, String source, String target) {
        if (source.equals(target)) {
            return word;
        }
        JsonObject entry = lookup(word, source);
        for (int i = 0; entry == null && i < LANGUAGES.size(); i++) {
            entry = lookup(word, LANGUAGES.get(i));
        }
        if (entry == null) {
            return word;
        }
        String translated = str(entry, target);
        if (Character.isUpperCase(word.codePointAt(0)) && !target.equals("ar")) {
            translated = translated.substring(0, 1).toUpperCase(locale(target)) + translated.substring(1);
        }
        return translated;
    }

    /** The dictionary entry of a word; an Arabic word is also tried without its article. */
    private JsonObject lookup(String word, String lang) {
        String key = lower(word, lang);
        JsonObject entry = dictionary.get(lang).get(key);
        if (entry == null && lang.equals("ar") && key.startsWith("ال") && key.length() > 3) {
            entry = dictionary.get(lang).get(key.substring(2));
        }
        return entry;
    }

    private static Locale locale(String lang) {
        return lang.equals("tr") ? new Locale("tr") : Locale.ROOT;
    }

    private static String lower(String word, String lang) {
        return word.toLowerCase(locale(lang));
    }

    // ------------------------------------------------------------------ uploads

    /** Stores each file part of a multipart/form-data body and returns the stored names. */
    private List<String> saveUploaded(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !b.find()) {
            throw new HttpError(400, "يجب إرسال الملفات بصيغة multipart/form-data");
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<String> names = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new HttpError(400, "جسم الطلب غير صالح");
        }
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + 4);
            if (end < 0) {
                throw new HttpError(400, "جسم الطلب غير صالح");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?im)^content-type:\\s*([^\\s;]+)").matcher(headers);
            if (file.find()) {
                String partType = contentType.find() ? contentType.group(1).toLowerCase(Locale.ROOT) : null;
                String name = fileName(file.group(1), partType);
                files.put(name, new StoredFile(Arrays.copyOfRange(body, headersEnd + 4, end), partType));
                names.add(name);
            }
            pos = end + next.length;
        }
        return names;
    }

    private static String fileName(String original, String type) {
        Matcher ext = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(original);
        String suffix = ext.find() ? ext.group(1).toLowerCase(Locale.ROOT)
                : type == null ? null : type.equals("image/jpeg") ? "jpg"
                : type.matches("image/(png|gif|webp)") ? type.substring(6) : null;
        byte[] id = new byte[8];
        RANDOM.nextBytes(id);
        StringBuilder name = new StringBuilder();
        for (byte x : id) {
            name.append(String.format("%02x", x));
        }
        return suffix == null ? name.toString() : name + "." + suffix;
    }

    private void download(HttpExchange ex, String name) throws IOException {
        StoredFile file = files.get(name);
        if (file == null) {
            throw new HttpError(404, "الملف غير موجود: " + name);
        }
        String type = file.contentType != null && !file.contentType.contains("*") ? file.contentType
                : URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        write(ex, 200, file.bytes);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    private static void ok(HttpExchange ex, JsonElement payload) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("errors", new JsonArray());
        if (payload != null) {
            answer.add("data", payload);
        }
        send(ex, 200, answer);
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        JsonArray errors = new JsonArray();
        errors.add(message);
        answer.add("errors", errors);
        return answer;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        write(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static JsonObject json(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "جسم الطلب ليس كائن JSON صالحاً");
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new HttpError(400, "ترميز الطلب غير صالح");
            }
        }
        return form;
    }

    private static int integer(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new HttpError(400, "قيمة غير صالحة لـ " + name + ": " + value);
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte x : bytes) {
            token.append(String.format("%02x", x));
        }
        return token.toString();
    }

    /** The key's string value, or null when it is absent or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Like str, but blank text also counts as absent. */
    private static String text(JsonObject o, String key) {
        String value = str(o, key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
