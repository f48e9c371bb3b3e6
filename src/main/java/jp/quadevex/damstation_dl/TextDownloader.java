/*
 * Fetches a page's text either by GET or by POSTing a URL-encoded form. Both paths get their
 * connection from open(), which applies the proxy and the two timeouts given at construction. Both
 * end in read(), which decodes the whole body with the charset named in Content-Type, or UTF-8
 * when there is none, and then disconnects.
 */
package jp.quadevex.damstation_dl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP(S) でページのテキストを取得する。
 * クッキーは MainWindow が設定した CookieHandler が保持する。
 */
public class TextDownloader {

    /**
     * Content-Type の charset パラメータ。
     */
    private static final Pattern CHARSET_PATTERN =
        Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * 接続タイムアウト[ミリ秒]。
     */
    private final int connectTimeout;

    /**
     * 読み込みタイムアウト[ミリ秒]。
     */
    private final int readTimeout;

    /**
     * プロキシ。
     */
    private final Proxy proxy;

    /**
     * コンストラクタ。
     *
     * @param connectTimeout 接続タイムアウト[ミリ秒]。
     * @param readTimeout 読み込みタイムアウト[ミリ秒]。
     * @param proxy プロキシ。使わない場合は Proxy.NO_PROXY。
     */
    public TextDownloader(int connectTimeout, int readTimeout, Proxy proxy) {
        // Only the proxy is checked. A direct connection is requested with Proxy.NO_PROXY, which
        // is what ConfigData.getProxy returns for an empty host.
        if (proxy == null) {
            throw new NullPointerException("TextDownloader.TextDownloader");
        }
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.proxy = proxy;
    }

    /**
     * GET でページを取得する。
     *
     * @param url URL。
     *
     * @return ページのテキスト。
     *
     * @throws IOException I/O 例外が発生した場合。
     */
    public String download(String url) throws IOException {
        return read(open(url));
    }

    /**
     * パラメータをフォームとして POST し、ページを取得する。
     *
     * @param url URL。
     * @param parameters フォームのパラメータ。
     *
     * @return ページのテキスト。
     *
     * @throws IOException I/O 例外が発生した場合。
     */
    public String download(String url, Map<String, String> parameters)
        throws IOException
    {
        // Builds key=value pairs joined by '&' in the map's iteration order, URL-encoding each
        // side as UTF-8; for example card "12 34" and pass "a&b" give card=12+34&pass=a%26b.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            form.append('=');
            form.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }

        HttpURLConnection connection = open(url);
        // The method and headers must be set before getOutputStream, which starts the request.
        // Closing the stream at the end of the try sends the body before read() waits for the
        // response.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(
            "Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(url).openConnection(proxy);
        // A timeout of zero means wait without limit, and a negative value makes these setters
        // throw IllegalArgumentException.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    /**
     * 応答の本文を、応答が示す文字コード (無ければ UTF-8) で読む。
     */
    private String read(HttpURLConnection connection) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String contentType = connection.getContentType();
        if (contentType != null) {
            // For a Content-Type of text/html; Charset="Shift_JIS" the case-insensitive match
            // gives group 1 as Shift_JIS, without the quote.
            Matcher matcher = CHARSET_PATTERN.matcher(contentType);
            if (matcher.find()) {
                charset = Charset.forName(matcher.group(1));
            }
        }

        // getInputStream throws IOException for an error status such as 404, and the finally block
        // still disconnects.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(charset);
        } finally {
            connection.disconnect();
        }
    }
}
