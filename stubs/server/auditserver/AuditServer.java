/*
 * Stand-in for the checklist server, which is not part of this project and can't be had here.
 * A small HTTP server (the JDK's own) that answers the app's requests from its data file
 * (stubs/server/data.json: users, checklist versions with areas, items and shops, and the
 * shop/version pairs a supervisor approved). It checks logins, passwords and tokens, issues a
 * new token at each login, keeps the evaluations, results, photos and log rows it receives, and
 * refuses what is wrong with {"erro":1}.
 * The app's host names reach it through stubs/hosts and -Djdk.net.hosts.file; it listens on
 * 127.0.0.1:80.
 */
package auditserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuditServer {
    private static final String REFUSAL = "{\"erro\":1}";

    private final JsonObject data;
    private final File photoDir;
    private final Map<String, String> tokens = new HashMap<>();
    /** Stored evaluations by user|shop|version|dataIni; each keeps its id and its results by idAux. */
    private final Map<String, JsonObject> evaluations = new HashMap<>();
    private final Map<Integer, Integer> resultIds = new HashMap<>();
    private final List<JsonElement> logs = new ArrayList<>();
    private int nextEvaluationId = 1;
    private int nextResultId = 1;

    public AuditServer(File dataFile, File photoDir) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        this.photoDir = photoDir;
        photoDir.mkdirs();
    }

    public void start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized List<JsonObject> getEvaluations() {
        return new ArrayList<>(evaluations.values());
    }

    public synchronized List<JsonElement> getLogs() {
        return new ArrayList<>(logs);
    }

    public File getPhotoDir() {
        return photoDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String answer;
        synchronized (this) {
            try {
                Map<String, String> form = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                if (type != null && type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.replaceAll(".*boundary=([^;\\s]+).*", "$1"), form, files);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), form);
                }
                answer = answer(exchange.getRequestURI().getPath(), form, files);
            } catch (RuntimeException e) {
                answer = REFUSAL;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        switch (path) {
            case "/app/webget4.php":
                JsonObject user = form.containsKey("login") ? login(form.get("login"), form.get("senha"))
                        : userByToken(form.get("idUsuario"), form.get("token"));
                return user == null ? REFUSAL : document(user).toString();
            case "/app/webget-lojas.php":
                return shops(userByToken(form.get("idUsuario"), form.get("token")));
            case "/app/webset.php":
                return storeEvaluation(JsonParser.parseString(form.get("json")).getAsJsonObject().getAsJsonObject("avaliacao"));
            case "/app/webphotset.php":
                return storePhoto(JsonParser.parseString(form.get("json")).getAsJsonObject(), files.get("img"));
            case "/checklist/log.php":
            case "/app/webset-log.php":
                if (userByToken(form.get("id"), form.get("token")) == null) {
                    return REFUSAL;
                }
                logs.addAll(JsonParser.parseString(form.get("json")).getAsJsonArray().asList());
                return "{\"finalizado\":1}";
            default:
                return REFUSAL;
        }
    }

    private JsonObject login(String login, String passwordMd5) {
        for (JsonElement element : data.getAsJsonArray("usuarios")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("login").getAsString().equals(login) && user.get("senha").getAsString().equals(passwordMd5)) {
                tokens.put(user.get("id").getAsString(), UUID.randomUUID().toString().replace("-", ""));
                return user;
            }
        }
        return null;
    }

    private JsonObject userByToken(String id, String token) {
        for (JsonElement element : data.getAsJsonArray("usuarios")) {
            JsonObject user = element.getAsJsonObject();
            String userId = user.get("id").getAsString();
            if (userId.equals(id) && token != null && token.equals(tokens.get(userId))) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user's document: the user with the current token and the user's checklist versions.
     */
    public JsonObject document(JsonObject user) {
        JsonObject usuario = new JsonObject();
        usuario.addProperty("id", user.get("id").getAsString());
        usuario.addProperty("nome", user.get("nome").getAsString());
        usuario.addProperty("token", tokens.get(user.get("id").getAsString()));
        usuario.addProperty("id_empresa", user.get("id_empresa").getAsString());
        JsonObject document = new JsonObject();
        document.add("usuario", usuario);
        document.add("versao", versions(user));
        return document;
    }

    /**
     * The document of a user by login, with a fresh token, as a login would give it.
     */
    public synchronized JsonObject document(String login) {
        for (JsonElement element : data.getAsJsonArray("usuarios")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("login").getAsString().equals(login)) {
                return document(login(login, user.get("senha").getAsString()));
            }
        }
        return null;
    }

    private JsonArray versions(JsonObject user) {
        JsonArray versions = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("versao")) {
            if (user.getAsJsonArray("versoes").contains(element.getAsJsonObject().get("id"))) {
                versions.add(element.deepCopy());
            }
        }
        return versions;
    }

    private String shops(JsonObject user) {
        if (user == null) {
            return REFUSAL;
        }
        JsonArray versions = new JsonArray();
        for (JsonElement element : versions(user)) {
            JsonObject version = new JsonObject();
            version.add("id", element.getAsJsonObject().get("id"));
            version.add("loja", element.getAsJsonObject().get("loja"));
            versions.add(version);
        }
        JsonObject answer = new JsonObject();
        answer.add("versao", versions);
        return answer.toString();
    }

    private String storeEvaluation(JsonObject sent) {
        String userId = sent.get("idUsuario").getAsString();
        if (userByToken(userId, sent.get("token").getAsString()) == null) {
            return REFUSAL;
        }
        for (JsonElement element : data.getAsJsonArray("aprovados")) {
            JsonObject approved = element.getAsJsonObject();
            if (approved.get("idLoja").getAsInt() == sent.get("idLoja").getAsInt()
                    && approved.get("idVersao").getAsInt() == sent.get("idVersao").getAsInt()) {
                return "{\"finalizado\":1}";
            }
        }
        String key = userId + "|" + sent.get("idLoja") + "|" + sent.get("idVersao") + "|" + sent.get("dataIni");
        JsonObject stored = evaluations.get(key);
        JsonObject ids = stored == null ? new JsonObject() : stored.getAsJsonObject("ids");
        int evaluationId = stored == null ? nextEvaluationId++ : stored.get("id").getAsInt();
        JsonArray answer = new JsonArray();
        for (JsonElement element : sent.getAsJsonArray("resultado")) {
            String idAux = element.getAsJsonObject().get("idAux").getAsString();
            if (!ids.has(idAux)) {
                ids.addProperty(idAux, nextResultId);
                resultIds.put(nextResultId++, evaluationId);
            }
            JsonObject row = new JsonObject();
            row.addProperty("idAux", Integer.parseInt(idAux));
            row.add("idNovo", ids.get(idAux));
            answer.add(row);
        }
        stored = sent.deepCopy();
        stored.addProperty("id", evaluationId);
        stored.add("ids", ids);
        evaluations.put(key, stored);
        JsonObject result = new JsonObject();
        result.addProperty("avaliacao", evaluationId);
        result.add("resultados", answer);
        return result.toString();
    }

    private String storePhoto(JsonObject json, byte[] photo) throws IOException {
        JsonElement resultId = json.get("idResultado");
        if (photo == null || resultId == null || resultId.isJsonNull() || !resultIds.containsKey(resultId.getAsInt())) {
            return REFUSAL;
        }
        File dir = new File(photoDir, resultId.getAsString());
        dir.mkdirs();
        Files.write(new File(dir, (dir.list().length + 1) + ".jpg").toPath(), photo);
        return "{\"ok\":1}";
    }

    private static void parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Splits a multipart body into its text fields and its file parts (by field name).
     */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            int nameStart = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            if (headers.contains("filename=")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
