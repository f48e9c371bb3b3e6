/*
 * Stand-in for the karaoke member site, for trying and testing the program here, where the real
 * site cannot be reached. It is not the site: it serves only the three addresses that
 * DownloadThread asks for, computed from the request and a plain results file.
 *
 * It is an HTTP proxy on a loopback port. A CONNECT for www.clubdam.com:443 is tunnelled to its
 * own HTTPS server, whose certificate (made with keytool on the first start, in stubs/site.jks,
 * password "changeit") names that host. Start it from the project folder:
 *
 *   java stubs/MemberSiteStub.java PORT CARD_NUMBER PASSWORD [RESULTS_FILE]
 *
 * RESULTS_FILE (default stubs/results.txt) holds one result a line, tab-separated; see its top.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MemberSiteStub {

    static final String HOST = "www.clubdam.com";
    static final Path KEY_STORE = Path.of("stubs", "site.jks");
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final Charset CHARSET = Charset.forName("Shift_JIS");
    static final int RESULTS_PER_PAGE = 5;

    static String cardNumber;
    static String password;
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** The results of each kind ("1" or "2"), newest first; each is its file line's columns. */
    static final Map<String, List<String[]>> results = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        cardNumber = args[1];
        password = args[2];
        readResults(Path.of(args.length > 3 ? args[3] : "stubs/results.txt"));

        HttpsServer site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        site.createContext("/app/auth/memMemberLogin.do", MemberSiteStub::login);
        site.createContext("/app/membership/marking/listUp.do", exchange -> list(exchange, "1"));
        site.createContext("/app/membership/marking/listUpMarkingTwo.do", exchange -> list(exchange, "2"));
        site.setExecutor(Executors.newCachedThreadPool());
        site.start();

        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + proxy.getLocalSocketAddress());
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, site.getAddress())).start();
        }
    }

    static void readResults(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] columns = line.split("\t");
                results.computeIfAbsent(columns[0], kind -> new ArrayList<>()).add(columns);
            }
        }
        // The site lists the newest first; "yyyy/MM/dd HH:mm:ss" sorts as text.
        for (List<String[]> list : results.values()) {
            list.sort(Comparator.comparing((String[] columns) -> columns[1]).reversed());
        }
    }

    static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEY_STORE)) {
            Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-storetype", "PKCS12", "-keystore", KEY_STORE.toString(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE.toFile())) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Answers one proxy request: CONNECT to the site's host is joined to the HTTPS server. */
    static void tunnel(Socket client, InetSocketAddress site) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (!head.startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(site.getAddress(), site.getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = new Thread(() -> pump(server, client));
                back.start();
                pump(client, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // The connection is simply dropped.
        }
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // One side closed.
        }
    }

    static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(exchange.getRequestMethod())
            || !cardNumber.equals(form.get("cardNumber")) || !password.equals(form.get("password"))) {
            send(exchange, loginForm());
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        send(exchange, page("<p>会員ページ</p><a href=\"/app/auth/memMemberLogout.do\">ログアウト</a>"));
    }

    static void list(HttpExchange exchange, String kind) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !sessions.contains(cookie.replaceAll(".*session=([^;]*).*", "$1"))) {
            send(exchange, loginForm());
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        int page = Integer.parseInt(query.replaceAll(".*page=(\\d+).*", "$1"));
        List<String[]> list = results.getOrDefault(kind, List.of());
        StringBuilder body = new StringBuilder();
        for (int i = (page - 1) * RESULTS_PER_PAGE; i < Math.min(page * RESULTS_PER_PAGE, list.size()); i++) {
            body.append("1".equals(kind) ? seimitsu(list.get(i)) : seimitsu2(list.get(i)));
        }
        send(exchange, page(body.toString()));
    }

    /** Columns: kind, date, id, title, artist, score, vibrato time, vibrato type, shakuri, interval, rhythm, modulation. */
    static String seimitsu(String[] c) {
        return "<table class=\"list_marking\"><tr>" + firstCells(c)
            + cell(c[9] + "%") + cell(image("rhythm", c[10])) + cell(image("modulation", c[11]))
            + cell("").repeat(10) + "</tr></table>\n";
    }

    /** Columns as for 精密採点, then kobushi, fall, low tone, high tone, vibrato skill, long tone. */
    static String seimitsu2(String[] c) {
        return "<table class=\"list_marking\"><tr>" + firstCells(c)
            + cell(c[12] + "回") + cell(c[13] + "回") + cell(c[9] + "%") + "</tr></table>\n"
            + "<table class=\"list_marking\"><tr>" + cell(image("lowTone", c[14]))
            + cell(image("highTone", c[15])) + cell(image("vibratoSkill", c[16]))
            + cell(image("longTone", c[17])) + cell(image("modulation", c[11]))
            + cell(image("rhythm", c[10])) + cell("").repeat(6) + "</tr></table>\n";
    }

    /** Cells 1 to 10: date, song, score, five others, vibrato and shakuri. */
    static String firstCells(String[] c) {
        return cell(c[1])
            + cell("<a href=\"/app/song.do?id=" + c[2] + "\">" + escape(c[3]) + "</a><p>" + escape(c[4]) + "</p>(" + c[2] + ")")
            + cell("点数<br>" + c[5] + "点") + cell("-").repeat(5)
            + cell(c[6] + "秒<br>" + c[7]) + cell(c[8] + "回");
    }

    static String cell(String content) {
        return "<td>" + content + "</td>";
    }

    static String image(String name, String value) {
        return "<img src=\"/images/marking/" + name + "_" + value + ".gif\">";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String loginForm() {
        return page("<form method=\"post\" action=\"/app/auth/memMemberLogin.do\">"
            + "<input type=\"text\" name=\"cardNumber\"><input type=\"password\" name=\"password\">"
            + "<input type=\"submit\" value=\"ログイン\"></form>");
    }

    static String page(String body) {
        return "<html><head><meta charset=\"Shift_JIS\"></head><body>\n" + body + "</body></html>\n";
    }

    static void send(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(CHARSET);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=Shift_JIS");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
