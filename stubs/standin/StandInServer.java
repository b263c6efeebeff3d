// Stands in for the platform's regional servers (domain list, accounts and sign-on, contacts, chat messages,
// file upload and download, family numbers, teaching resources, web packages and pages): one HTTP server on
// 127.0.0.1:8765 (the port of R.string.domain_list_url), working on the state read from stubs/standin/data.json.
// Errors are HTTP 4xx with {"msg": "..."}.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final int PORT = 8765;
    private static final Gson GSON = new Gson();
    private static final Pattern PART = Pattern.compile("(?<!file)name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private static final Pattern ZIP = Pattern.compile(".*/teachapp/(\\d+)/extendAppWebpage\\.zip");
    private static StandInServer instance;
    // Robolectric loads this class again for each sandbox (test classes of other configurations, e.g. native
    // graphics), each copy with its own statics: the copy that started the server lends the others its reset and stop.
    private static final String SHARED_RESET = "standin.reset";
    private static final String SHARED_STOP = "standin.stop";

    private final HttpServer http;
    private final String dataPath;
    private JsonObject data;
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> uts = new HashMap<>(); // user_id -> sign-on token
    private long lastStamp;

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String text) {
            this(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** The one server of this JVM, started on the first call, on the data file stubs/standin/data.json. */
    public static StandInServer start() {
        return start("stubs/standin/data.json");
    }

    /** Same, with the data file at dataPath (relative to the working directory, or absolute). */
    public static synchronized StandInServer start(String dataPath) {
        if (instance == null && !System.getProperties().containsKey(SHARED_RESET)) {
            try {
                instance = new StandInServer(dataPath);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.getProperties().put(SHARED_RESET, (Runnable) StandInServer::reset);
            System.getProperties().put(SHARED_STOP, (Runnable) StandInServer::stop);
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance = null;
            System.getProperties().remove(SHARED_RESET);
            System.getProperties().remove(SHARED_STOP);
        } else if (System.getProperties().get(SHARED_STOP) != null) {
            ((Runnable) System.getProperties().get(SHARED_STOP)).run();
        }
    }

    /** Back to the state of the data file: stored messages, uploads, tokens and edits are dropped. */
    public static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                instance.load();
            }
        } else if (System.getProperties().get(SHARED_RESET) != null) {
            ((Runnable) System.getProperties().get(SHARED_RESET)).run();
        }
    }

    private StandInServer(String dataPath) throws IOException {
        this.dataPath = dataPath;
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    private void load() {
        try {
            data = GSON.fromJson(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        messages.clear();
        uts.clear();
        files.clear();
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("files").entrySet()) {
            files.put(f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            Map<String, String[]> uploads = new HashMap<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), p, uploads);
            } else {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), p, uploads);
            }
        } catch (Exception e) {
            reply = error(400, "请求无效: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(String path, Map<String, String> p, Map<String, String[]> up) throws IOException {
        Matcher zip = ZIP.matcher(path);
        String name = path.substring(path.lastIndexOf('/') + 1), type = URLConnection.guessContentTypeFromName(name);
        JsonObject u = user(p.get("user_id"));
        if (p.containsKey("user_id") && u == null) {
            return error(404, "用户不存在");
        } else if (path.contains("/files/")) {
            byte[] file = files.get(name);
            return file == null ? error(404, "文件不存在") : new Reply(200, type == null ? "application/octet-stream" : type, file);
        } else if (zip.matches()) {
            return zip(zip.group(1));
        } else if (path.endsWith("/domains")) {
            return json(data.get("domains"));
        } else if (path.endsWith("/user/related")) {
            return related(p.get("login_name"));
        } else if (path.endsWith("/user/login")) {
            return login(p.get("register_name"), p.get("password"));
        } else if (path.endsWith("/contacts")) {
            return contacts(u);
        } else if (path.endsWith("/app/authority")) {
            return authority(u);
        } else if (path.endsWith("/sso/authinfo")) {
            return json(ssoInfo(u));
        } else if (path.endsWith("/sso/service")) {
            return service(p.get("code"), p.get("ut"));
        } else if (path.endsWith("/sso/schools") || path.endsWith("/sso/classes")) {
            return json(pick(path.endsWith("/sso/schools"), p));
        } else if (path.endsWith("/sso/school") || path.endsWith("/sso/class")) {
            return choose(path.endsWith("/sso/school"), u, p);
        } else if (path.endsWith("/ads")) {
            return json(data.get("ads"));
        } else if (path.endsWith("/zip/versions")) {
            return json(data.get("zip_versions"));
        } else if (path.endsWith("/voice/upload") || path.endsWith("/upload")) {
            return upload(up.get(path.endsWith("/voice/upload") ? "filename" : "file"), path.endsWith("/voice/upload"));
        } else if (path.endsWith("/message/send")) {
            return send(p);
        } else if (path.endsWith("/message/new")) {
            return newMessages(u, stamp(p.get("p2p_message_sync_at")), stamp(p.get("group_message_sync_at")));
        } else if (path.endsWith("/resource/rcode")) {
            JsonElement list = data.getAsJsonObject("resources").get(p.getOrDefault("rcode", ""));
            return json(obj("res_list", list != null && find("users", "register_name", p.get("register_name")) != null ? list : new JsonArray()));
        } else if (path.endsWith("/family/codes") || path.endsWith("/family/save")) {
            return family(p.getOrDefault("family_code", ""), path.endsWith("/family/save") ? p.get("parents") : null);
        } else if (path.matches(".*/work/(finish|online|revise)/finished")) {
            boolean ok = u != null && !p.getOrDefault("work", "").isEmpty();
            return json(obj("success", ok, "message", ok ? "" : "没有作业"));
        }
        for (Map.Entry<String, JsonElement> page : data.getAsJsonObject("pages").entrySet()) {
            if (path.endsWith(page.getKey())) {
                return html(200, page.getValue().getAsString(), "");
            }
        }
        return error(404, "未找到: " + path);
    }

    private Reply related(String loginName) {
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (loginName != null && !loginName.isEmpty()
                    && (loginName.equals(str(u, "register_name")) || loginName.equals(str(u, "mobile")))) {
                List<String> ids = ids(u, "linked");
                ids.add(0, str(u, "user_id"));
                for (String id : ids) {
                    if (seen.add(id)) {
                        out.add(friend(user(id), null));
                    }
                }
            }
        }
        return json(out);
    }

    private Reply login(String registerName, String password) {
        JsonObject u = find("users", "register_name", registerName);
        if (u == null) {
            return error(404, "用户不存在");
        } else if (!str(u, "password").equals(password)) {
            return error(401, "密码错误");
        }
        JsonObject user = profile(u);
        user.addProperty("session_id", UUID.randomUUID().toString().replace("-", ""));
        // No sign-on info with the login answer when the account has none or the platform refuses its sign-on:
        // the app then fetches it itself after sign-in.
        JsonObject sso = ssoInfo(u);
        boolean withSso = !(u.has("yjt") && !u.get("yjt").getAsBoolean()) && "0".equals(str(sso, "authFlg"));
        user.addProperty("yjt_response", withSso ? GSON.toJson(sso) : "");
        return json(user);
    }

    private Reply contacts(JsonObject u) {
        JsonArray friends = new JsonArray();
        for (String id : ids(u, "friends")) {
            friends.add(friend(user(id), u));
        }
        JsonArray groups = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            if (ids(g, "members").contains(str(u, "user_id"))) {
                JsonArray members = new JsonArray();
                for (String id : ids(g, "members")) {
                    members.add(friend(user(id), u));
                }
                groups.add(obj("group_id", str(g, "group_id"), "group_name", str(g, "group_name"), "members", members));
            }
        }
        return json(obj("user", profile(u), "friends", friends, "groups", groups));
    }

    private Reply authority(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            out.add(obj("appName", str(app, "appName"), "isOpen", str(app, "types").contains(str(u, "type")), "tip", str(app, "tip")));
        }
        return json(out);
    }

    private JsonObject ssoInfo(JsonObject u) {
        JsonObject info = u.getAsJsonObject("sso").deepCopy();
        info.addProperty("ut", uts.computeIfAbsent(str(u, "user_id"), k -> UUID.randomUUID().toString().replace("-", "")));
        if (!info.has("authFlg")) { // an account whose sign-on the platform refuses carries its own authFlg
            info.addProperty("authFlg", "0");
        }
        return info;
    }

    private Reply service(String code, String ut) {
        JsonElement title = data.getAsJsonObject("services").get(code == null ? "" : code);
        for (Map.Entry<String, String> e : uts.entrySet()) {
            if (e.getValue().equals(ut)) {
                return title == null ? html(404, "服务不存在", "code " + code)
                        : html(200, title.getAsString(), str(user(e.getKey()), "real_name"));
            }
        }
        return html(401, "登录已失效", "请重新登录");
    }

    /** The schools of an area, or the classes of a school. */
    private JsonArray pick(boolean schools, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("schools")) {
            JsonObject s = e.getAsJsonObject();
            if (schools && str(s, "areaId").equals(p.get("area_id"))) {
                out.add(obj("schoolId", str(s, "schoolId"), "schoolName", str(s, "schoolName")));
            } else if (!schools && str(s, "schoolId").equals(p.get("school_id"))) {
                out.addAll(s.getAsJsonArray("classes"));
            }
        }
        return out;
    }

    /** Saves the user's school (its classes then start empty), or a class of the user's school (a teacher's is added). */
    private Reply choose(boolean school, JsonObject u, Map<String, String> p) {
        JsonObject sso = u == null ? null : u.getAsJsonObject("sso");
        JsonObject s = u == null ? null : find("schools", "schoolId", school ? p.get("school_id") : str(sso, "schoolId"));
        if (s == null) {
            return error(404, "用户或学校不存在");
        } else if (school) {
            sso.addProperty("schoolId", str(s, "schoolId"));
            sso.addProperty("schoolName", str(s, "schoolName"));
            sso.add("schoolClasses", new JsonArray());
            return json(obj());
        }
        for (JsonElement c : s.getAsJsonArray("classes")) {
            if (str(c.getAsJsonObject(), "classId").equals(p.get("class_id"))) {
                JsonArray classes = "3".equals(str(u, "type")) ? sso.getAsJsonArray("schoolClasses") : new JsonArray();
                if (!classes.contains(c)) {
                    classes.add(c);
                }
                sso.add("schoolClasses", classes);
                return json(obj());
            }
        }
        return error(404, "班级不存在");
    }

    private Reply upload(String[] file, boolean voice) {
        if (file == null) {
            return error(400, "没有上传文件");
        }
        String name = (++lastStamp) + "_" + file[0].replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, file[1].getBytes(StandardCharsets.ISO_8859_1));
        if (!voice) {
            return new Reply(200, "text/plain; charset=utf-8", "/uxin/files/" + name);
        }
        String url = str(data.getAsJsonArray("domains").get(0).getAsJsonObject(), "download_url") + "/files/" + name;
        return json(obj("issuc", 1, "filename", url, "msg", ""));
    }

    private Reply send(Map<String, String> p) {
        boolean toGroup = "2".equals(p.get("receiver_type"));
        JsonObject group = group(p.getOrDefault("group_id", "").isEmpty() ? p.get("receiver_id") : p.get("group_id"));
        if (user(p.get("sender_id")) == null) {
            return error(404, "发送者不存在");
        } else if (toGroup ? group == null || !ids(group, "members").contains(p.get("sender_id")) : user(p.get("receiver_id")) == null) {
            return error(404, toGroup ? "群组不存在或您不在该群组" : "接收者不存在");
        } else if ((p.getOrDefault("content", "") + p.getOrDefault("audio_path", "") + p.getOrDefault("source_image_url", "")
                + p.getOrDefault("thumb_image_url", "")).isEmpty()) {
            return error(400, "消息内容为空");
        }
        JsonObject m = obj("message_id", String.valueOf(nextStamp()), "receiver_type", toGroup ? 2 : 1,
                "message_type", Math.max(1, (int) stamp(p.get("message_type"))));
        for (String k : new String[]{"sender_id", "receiver_id", "group_id", "content", "audio_path", "thumb_image_url",
                "source_image_url", "created_at"}) {
            m.addProperty(k, p.getOrDefault(k, ""));
        }
        if (toGroup) {
            m.addProperty("group_id", str(group, "group_id"));
            m.addProperty("receiver_id", str(group, "group_id"));
        }
        messages.add(m);
        return json(m);
    }

    /** Messages to the user or to the user's groups, not sent by the user, newer than the stamps (the message ids). */
    private Reply newMessages(JsonObject u, long p2pAt, long groupAt) {
        String id = str(u, "user_id");
        long p2p = p2pAt, grp = groupAt;
        JsonArray out = new JsonArray();
        for (JsonObject m : messages) {
            long at = Long.parseLong(str(m, "message_id"));
            boolean toGroup = m.get("receiver_type").getAsInt() == 2;
            if (!id.equals(str(m, "sender_id")) && (toGroup ? at > groupAt && ids(group(str(m, "group_id")), "members").contains(id)
                    : at > p2pAt && id.equals(str(m, "receiver_id")))) {
                out.add(m);
                p2p = toGroup ? p2p : Math.max(p2p, at);
                grp = toGroup ? Math.max(grp, at) : grp;
            }
        }
        return json(obj("messages", out, "sync", obj("p2p_message_sync_at", p2p == 0 ? "" : String.valueOf(p2p),
                "group_message_sync_at", grp == 0 ? "" : String.valueOf(grp))));
    }

    /** The family numbers of a card; with parents (a JSON array of slots) they are saved first. */
    private Reply family(String code, String parents) {
        JsonObject families = data.getAsJsonObject("families");
        String message = !families.has(code) ? "亲情号不存在" : "";
        if (message.isEmpty() && parents != null) {
            JsonArray slots = GSON.fromJson(parents, JsonArray.class);
            for (int i = 0; i < slots.size(); i++) {
                JsonObject slot = slots.get(i).getAsJsonObject();
                if (!str(slot, "parent_mobile").matches("(1\\d{10})?")) {
                    message = "第" + (i + 1) + "个亲情号码格式不正确";
                }
                slot.addProperty("order", i + 1);
                slot.addProperty("id", str(slot, "id").isEmpty() ? code + "-" + (i + 1) : str(slot, "id"));
            }
            if (message.isEmpty()) {
                families.add(code, slots);
            }
        }
        return json(obj("success", message.isEmpty(), "message", message, "data", message.isEmpty() ? families.get(code) : new JsonArray()));
    }

    /** The web package of a published version, built here: one page at extendAppWebpage/html/extendAppWebpage.html. */
    private Reply zip(String version) throws IOException {
        for (JsonElement e : data.getAsJsonArray("zip_versions")) {
            if (str(e.getAsJsonObject(), "extend_web_version").equals(version)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("extendAppWebpage/html/extendAppWebpage.html"));
                    zip.write(html(200, "教学应用", "版本 " + version).body);
                }
                return new Reply(200, "application/zip", out.toByteArray());
            }
        }
        return error(404, "没有这个版本");
    }

    private JsonObject profile(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"user_id", "register_name", "real_name", "type", "mobile", "header_image_url"}) {
            o.addProperty(k, str(u, k));
        }
        return o;
    }

    /** A contact as viewer sees it: a parent of the viewer carries the viewer's register name as student_number. */
    private JsonObject friend(JsonObject u, JsonObject viewer) {
        JsonObject f = profile(u);
        boolean parentOfViewer = viewer != null && "2".equals(str(u, "type")) && ids(u, "linked").contains(str(viewer, "user_id"));
        f.addProperty("student_number", parentOfViewer ? str(viewer, "register_name") : str(u, "student_number"));
        return f;
    }

    private JsonObject user(String id) {
        return find("users", "user_id", id);
    }

    private JsonObject group(String id) {
        return find("groups", "group_id", id);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> ids(JsonObject o, String key) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) {
            ids.add(e.getAsString());
        }
        return ids;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long stamp(String s) {
        return s == null || !s.matches("\\d+") ? 0 : Long.parseLong(s);
    }

    /** Message ids rise with time and stay unique across resets, so they double as the sync stamps. */
    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** A JSON object of key, value pairs (values of any kind). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e));
    }

    private static Reply error(int status, String msg) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(obj("msg", msg)));
    }

    private static Reply html(int status, String title, String text) {
        return new Reply(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> p = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** Fields into p; files into uploads as field -> {file name, content as ISO-8859-1 text}. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, String[]> uploads) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String content = part.substring(split + 4, part.length() - 2);
            Matcher m = PART.matcher(head);
            if (m.find() && m.group(2) != null) {
                uploads.put(m.group(1), new String[]{m.group(2), content});
            } else if (m.find(0)) {
                p.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
