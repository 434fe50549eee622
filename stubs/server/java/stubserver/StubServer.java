/*
 * Stand-in for the app's backend server, written from what the app's callers need: the POST
 * routes mobileApi/login, mobileApi/sync, mobileApi/create, mobileApi/update, mobileApi/delete
 * and mobileApi/getDocument (form bodies k=v&k=v), and GET files/<name> serving the documents'
 * images. Accounts come from stubs/server/accounts.json; pushed entities are kept in memory per
 * group (Store).
 *
 * Push requests (create, update, delete) carry the form fields token, tableName (the app's queue
 * table name) and json (the JSON the app builds for the queue entry); a document's create also
 * carries file, its image in Base64. They are answered 200 with the entity's server id as plain
 * text.
 *
 * Start: java -cp <classes>:<gson.jar> stubserver.StubServer [port]   (default 8080; prints its
 * base URL). Tests: StubServer.start(0) on a free loopback port.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static class Account {
        String login;
        String password;
        String genre;
        String nom;
        String prenom;
        String group;
        boolean active;
    }

    private static class Accounts {
        Account[] accounts;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Store store = new Store();
    private final SecureRandom random = new SecureRandom();

    private StubServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(accountsFile(), StandardCharsets.UTF_8)) {
            for (Account account : new Gson().fromJson(reader, Accounts.class).accounts)
                accounts.put(account.login, account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** stubs/server/accounts.json of the working directory, or the file named by -Dstubserver.accounts. */
    private static Path accountsFile() {
        return Path.of(System.getProperty("stubserver.accounts", "stubs/server/accounts.json"));
    }

    /** Starts the server on loopback; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** http://127.0.0.1:<port>/ */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer stubServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(stubServer.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
                byte[] image = store.image(path.substring("/files/".length()));
                if (image == null)
                    send(exchange, 404, "Document introuvable");
                else
                    send(exchange, 200, "image/jpeg", image);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, "POST attendu");
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (path) {
                case "/mobileApi/login":
                    login(exchange, form);
                    return;
                case "/mobileApi/sync":
                case "/mobileApi/create":
                case "/mobileApi/update":
                case "/mobileApi/delete":
                case "/mobileApi/getDocument":
                    Account account = form.get("token") == null ? null : tokens.get(form.get("token"));
                    if (account == null) {
                        send(exchange, 401, "Jeton inconnu");
                        return;
                    }
                    if (path.equals("/mobileApi/sync"))
                        send(exchange, 200, store.changesSince(account.group, Long.parseLong(form.get("lp"))).toString());
                    else if (path.equals("/mobileApi/getDocument"))
                        getDocument(exchange, account, Long.parseLong(form.get("documentId")));
                    else
                        push(exchange, account, path.substring("/mobileApi/".length()), form);
                    return;
                default:
                    send(exchange, 404, "Inconnu : " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, "Requête invalide : " + e);
        }
    }

    /** 200 with the profile and a new token; 422 for wrong credentials; 401 for an inactive account. */
    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        Account account = accounts.get(form.get("login"));
        if (account == null || !account.password.equals(form.get("password"))) {
            send(exchange, 422, "Identifiant ou mot de passe incorrect");
            return;
        }
        if (!account.active) {
            send(exchange, 401, "Compte inactif");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("genre", account.genre);
        answer.addProperty("nom", account.nom);
        answer.addProperty("prenom", account.prenom);
        answer.addProperty("login", account.login);
        send(exchange, 200, answer.toString());
    }

    /** create, update or delete of one entity for the account's group; answers its server id. */
    private void push(HttpExchange exchange, Account account, String action, Map<String, String> form) throws IOException {
        String kind = Store.KINDS.get(form.get("tableName"));
        if (kind == null) {
            send(exchange, 400, "Table inconnue : " + form.get("tableName"));
            return;
        }
        JsonObject pushed = JsonParser.parseString(form.get("json")).getAsJsonObject();
        long id;
        switch (action) {
            case "create":
                byte[] image = form.containsKey("file") ? Base64.getDecoder().decode(form.get("file")) : null;
                id = store.create(account.group, kind, fromPush(pushed, kind, account), image);
                break;
            case "update":
                id = pushed.get("serverId").getAsLong();
                if (!store.update(account.group, kind, id, fromPush(pushed, kind, account))) {
                    send(exchange, 404, "Inconnu : " + kind + " " + id);
                    return;
                }
                break;
            default:
                id = pushed.get("idRow").getAsLong();
                store.delete(account.group, kind, id);
        }
        send(exchange, 200, String.valueOf(id));
    }

    /**
     * The stored form of a pushed entity, in the keys the app's pull reads: the device's own keys
     * (id, serverId, class, fichierLocal, isSync) dropped, optional references of 0 or -1 (none)
     * dropped, kineLogin renamed kine_login, the kiné's nom and prenom added to an ordonnance, and
     * a séance's cotation null when the device sent none.
     */
    private JsonObject fromPush(JsonObject pushed, String kind, Account account) {
        JsonObject data = pushed.deepCopy();
        for (String key : new String[]{"id", "serverId", "class", "fichierLocal", "isSync", "kineLogin"})
            data.remove(key);
        for (String key : new String[]{"documentId", "vehiculeId", "bonDeTransportId"})
            if (data.has(key) && data.get(key).getAsLong() <= 0)
                data.remove(key);
        if (kind.equals("ordos") || kind.equals("seances")) {
            JsonElement kineLogin = pushed.get("kineLogin");
            Account kine = kineLogin == null ? account : accounts.getOrDefault(kineLogin.getAsString(), account);
            data.addProperty("kine_login", kine.login);
            if (kind.equals("ordos")) {
                data.addProperty("kine_nom", kine.nom);
                data.addProperty("kine_prenom", kine.prenom);
            } else if (!data.has("cotation")) {
                data.add("cotation", JsonNull.INSTANCE);
            }
        }
        return data;
    }

    /** 200 with the URL of the document's image, 404 when the group has no such document. */
    private void getDocument(HttpExchange exchange, Account account, long documentId) throws IOException {
        String file = store.documentFile(account.group, documentId);
        if (file == null)
            send(exchange, 404, "Document introuvable");
        else
            send(exchange, 200, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + file);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
