package jp.quadevex.damstation_dl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.quadevex.damstation_dl.data.PasswordUtility;

/** The 開始 and 中止 jobs against the site's stand-in, stubs/MemberSiteStub.java. */
class DownloadTest {

    static final String DONE = "処理が完了しました。\n";
    static final String STOPPED = "エラー：処理を中断しました。\n";

    static Process stub;
    static int port;

    @BeforeAll
    static void startStub() throws Exception {
        Path basedir = Paths.get(System.getProperty("basedir", "../.."));
        port = freePort();
        // Starts the server from its source file with the same JDK's java launcher, passing the
        // port and the card number and password it accepts.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/MemberSiteStub.java", String.valueOf(port), "1234567890", "secret")
            .directory(basedir.toFile()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the server prints a line starting with "listening on", echoing earlier
        // lines. Error output is merged in, so startup errors also appear.
        for (String line = out.readLine(); !line.startsWith("listening on"); line = out.readLine()) {
            System.out.println(line);
        }
        // As the README's start command passes them; read at the first HTTPS connection.
        System.setProperty("javax.net.ssl.trustStore", basedir.resolve("stubs/site.jks").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static WindowDriver start(String cardNumber, String password, int proxyPort) throws Exception {
        return WindowDriver.start(WindowDriver.config(
            cardNumber, PasswordUtility.encode(password), "127.0.0.1", proxyPort));
    }

    @Test
    void downloadMergesEachPageAndASecondRunAddsNothing() throws Exception {
        WindowDriver window = start("1234567890", "secret", port);
        window.click("開始");
        String log = window.awaitEnd();
        // Each pair of counts is added out of found. The first mode's pages end at page 3, which
        // finds nothing.
        assertTrue(log.startsWith("処理を開始します。\nログインページに接続します。\nログインに成功しました。\n"
            + "精密採点の1ページ目に接続します。\n曲データに5/5件追加しました。\n結果データに5/5件追加しました。\n"
            + "精密採点の2ページ目に接続します。\n曲データに1/2件追加しました。\n結果データに2/2件追加しました。\n"
            + "精密採点の3ページ目に接続します。\n曲データに0/0件追加しました。\n結果データに0/0件追加しました。\n"), log);
        assertTrue(log.contains("精密採点IIの1ページ目に接続します。\n曲データに3/5件追加しました。\n結果データに5/5件追加しました。\n"
            + "精密採点IIの2ページ目に接続します。\n曲データに0/1件追加しました。\n結果データに1/1件追加しました。\n"), log);
        assertTrue(log.endsWith("精密採点IIの10ページ目に接続します。\n曲データに0/0件追加しました。\n結果データに0/0件追加しました。\n" + DONE), log);

        window.click("開始");
        // The log keeps the first run's lines, so the second run's output is whatever follows the
        // first log's length.
        String second = window.awaitEnd().substring(log.length());
        assertTrue(second.endsWith(DONE) && second.contains("曲データに0/5件追加しました。\n結果データに0/5件追加しました。\n"), second);
        // With (?s) the pattern spans lines, so any count from 1 upward anywhere in the second run
        // fails the test.
        assertFalse(second.matches("(?s).*に[1-9][0-9]*/.*"), second);

        assertTrue(window.close());
        String results = WindowDriver.read("data/results.xml");
        // Splitting on "<result " with its space skips the <results> root and yields one more
        // piece than there are results; 7 is the 5 plus 2 from the first mode.
        assertEquals(7, results.split("<result ").length - 1);
        assertTrue(results.contains("<result date=\"2026-11-02T19:05:12\">\n\t\t<id>1234-56</id>\n\t\t<score>85.512</score>\n"
            + "\t\t<vibratoType>1</vibratoType>\n\t\t<vibratoTime>1.5</vibratoTime>\n\t\t<shakuri>12</shakuri>\n"
            + "\t\t<interval>78</interval>\n\t\t<rhythm>2</rhythm>\n\t\t<modulation>7</modulation>\n"), results);
        String results2 = WindowDriver.read("data/results2.xml");
        assertEquals(6, results2.split("<result ").length - 1);
        assertTrue(results2.contains("<rhythm>1</rhythm>\n\t\t<modulation>8</modulation>\n\t\t<kobushi>3</kobushi>\n"
            + "\t\t<fall>1</fall>\n\t\t<lowTone>8</lowTone>\n\t\t<highTone>7</highTone>\n"
            + "\t\t<vibratoSkill>6</vibratoSkill>\n\t\t<longTone>9</longTone>\n"), results2);
        String songs = WindowDriver.read("data/songs.xml");
        // The nine songs are the 5 and 1 added by the first mode plus the 3 added by the second.
        assertEquals(9, songs.split("<song ").length - 1);
        assertTrue(songs.contains("<title>Rock &amp; &lt;Roll&gt;</title>") && songs.contains("<title>青い空の歌</title>"), songs);
    }

    @Test
    void stopEndsARunningDownloadAndClosingWaitsForIt() throws Exception {
        WindowDriver window = start("1234567890", "secret", port);
        // A stopped stand-in holds the run at its first request, whatever the machine's speed.
        signal("-STOP");
        try {
            window.click("開始");
            window.awaitLog("ログインページに接続します。\n");
            // While a run is active, close returns false and the start button stays disabled.
            assertFalse(window.close());
            assertFalse(window.button("開始").isEnabled());

            window.click("中止");
            assertTrue(window.log().endsWith("ログインページに接続します。\n" + STOPPED), window.log());
            assertTrue(window.button("開始").isEnabled());
        } finally {
            signal("-CONT");
        }
        // After the server resumes, this wait gives its delayed reply time to arrive, showing that
        // the stopped run does not go on to log in.
        Thread.sleep(1000);
        assertFalse(window.log().contains("ログインに成功しました。"), window.log());
        assertTrue(window.close());
    }

    static void signal(String signal) throws Exception {
        // Suspends or resumes the server with the system kill command and waits for that command
        // to finish.
        new ProcessBuilder("kill", signal, String.valueOf(stub.pid())).start().waitFor();
    }

    @Test
    void eachFailureEndsTheRunWithItsOwnErrorLine() throws Exception {
        // Each row holds a card number, a password, a proxy port and an expected log fragment. The
        // last row's port comes from freePort, so nothing is listening there and the connection is
        // refused.
        String[][] cases = {
            {"", "secret", String.valueOf(port), "エラー：カード番号を入力してください。\n"},
            {"1234567890", "", String.valueOf(port), "エラー：パスワードを入力してください。\n"},
            {"1234567890", "wrong", String.valueOf(port),
                "ログインページに接続します。\nエラー：ログインに失敗しました。\n"},
            {"1234567890", "secret", String.valueOf(freePort()),
                "ログインページに接続します。\nエラー：例外が発生しました。\njava.net.ConnectException"},
        };
        for (String[] c : cases) {
            WindowDriver window = start(c[0], c[1], Integer.parseInt(c[2]));
            window.click("開始");
            String log = window.awaitEnd();
            assertTrue(log.contains(c[3]) && log.endsWith(STOPPED), log);
            assertFalse(log.contains("ページ目"), log);
            assertTrue(window.close());
        }
    }
}
