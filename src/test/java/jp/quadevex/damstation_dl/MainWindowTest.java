/*
 * Tests the main window end to end through WindowDriver. Every test runs the real program in the
 * shared working directory, where config.xml and data/ persist from one test to the next, so each
 * test sets up the files it needs before starting. On start, the card number and password go from
 * config.xml into the two fields. On close, they go back out together with the three data files.
 * The last test checks that a failed save keeps the window open and writes the failing path to the
 * log.
 */
package jp.quadevex.damstation_dl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import jp.quadevex.damstation_dl.data.ConfigData;
import jp.quadevex.damstation_dl.data.PasswordUtility;
import jp.quadevex.damstation_dl.data.ResultData2List;
import jp.quadevex.damstation_dl.data.ResultDataList;
import jp.quadevex.damstation_dl.data.ResultDate;
import jp.quadevex.damstation_dl.data.SongDataList;

class MainWindowTest {

    @Test
    void startShowsTheSavedCardNumberAndPassword() throws Exception {
        // The password is written to the file already encoded, so when the field shows the plain
        // text, it proves that start decodes it.
        WindowDriver window = WindowDriver.start(
            WindowDriver.config("1234567890", PasswordUtility.encode("pass&word"), "", 8080));

        assertEquals("1234567890", window.cardNumberField().getText());
        assertEquals("pass&word", new String(window.passwordField().getPassword()));
        assertTrue(window.close());
    }

    @Test
    void closeWritesTheFourFilesThatTheNextStartReadsBack() throws Exception {
        Files.createDirectories(Paths.get("data"));
        // With no config.xml the program starts with an empty card number, which the first
        // assertion below relies on.
        Files.deleteIfExists(Paths.get("config.xml"));
        // The title holds escaped &, < and >, and the song list read back later shows them
        // unescaped, so close must escape them again when it writes.
        WindowDriver.write("data/songs.xml", "<songs><song id=\"1234-56\">"
            + "<title>A &amp; B &lt;C&gt;</title><artist>D</artist></song></songs>");
        WindowDriver.write("data/results.xml", "<results><result date=\"2026-12-01T20:15:00\">"
            + "<id>1234-56</id><score>85.5</score><vibratoType>1</vibratoType>"
            + "<vibratoTime>1.5</vibratoTime><shakuri>12</shakuri><interval>80</interval>"
            + "<rhythm>-2</rhythm><modulation>7</modulation></result></results>");
        WindowDriver.write("data/results2.xml", "<results><result date=\"2026-12-02T20:15:00\">"
            + "<id>1234-56</id><score>90.0</score><vibratoType>0</vibratoType>"
            + "<vibratoTime>0.0</vibratoTime><shakuri>3</shakuri><interval>70</interval>"
            + "<rhythm>1</rhythm><modulation>5</modulation><kobushi>4</kobushi><fall>2</fall>"
            + "<lowTone>6</lowTone><highTone>8</highTone><vibratoSkill>9</vibratoSkill>"
            + "<longTone>10</longTone></result></results>");

        WindowDriver window = WindowDriver.startAsIs();
        assertEquals("", window.cardNumberField().getText());
        JTextField cardNumber = window.cardNumberField();
        JPasswordField password = window.passwordField();
        // Swing components are changed only on the event dispatch thread; the fields were found
        // beforehand, so only the edits run there.
        WindowDriver.onEdt(() -> {
            cardNumber.setText("9876");
            password.setText("secret");
            return null;
        });
        assertTrue(window.close());

        ConfigData config = new ConfigData("config.xml");
        assertEquals("9876", config.getCardNumber());
        // Close stores the password in the encoded form that start decodes.
        assertEquals(PasswordUtility.encode("secret"), config.getPassword());
        assertTrue(WindowDriver.read("config.xml").contains(PasswordUtility.encode("secret")));
        assertTrue(new SongDataList("data/songs.xml").toString().contains("title=A & B <C>"));
        String results = WindowDriver.read("data/results.xml");
        // The negative rhythm and the decimal score must come through close unchanged.
        assertTrue(results.contains("<rhythm>-2</rhythm>") && results.contains("<score>85.5</score>"));
        assertTrue(new ResultDataList("data/results.xml")
            .hasResultData(ResultDate.getInstance("2026-12-01T20:15:00")));
        assertTrue(WindowDriver.read("data/results2.xml").contains("<longTone>10</longTone>"));
        assertTrue(new ResultData2List("data/results2.xml")
            .hasResultData(ResultDate.getInstance("2026-12-02T20:15:00")));

        // A second start reads the files this close wrote.
        WindowDriver again = WindowDriver.startAsIs();
        assertEquals("9876", again.cardNumberField().getText());
        assertEquals("secret", new String(again.passwordField().getPassword()));
        assertTrue(again.close());
    }

    @Test
    void closeStaysOpenAndReportsAFailedSave() throws Exception {
        WindowDriver window = WindowDriver.start(
            WindowDriver.config("1234567890", PasswordUtility.encode("secret"), "", 8080));
        // start() removed the three data files, so data/ is empty and Files.delete can remove it,
        // which makes saving into data/ fail.
        Files.delete(Paths.get("data"));
        assertFalse(window.close());
        assertTrue(window.log().contains("エラー：保存に失敗しました。"));
        assertTrue(window.log().contains("filePath=data/results2.xml"));

        // A full disk: PrintWriter keeps the write error to itself until checkError().
        Files.createDirectories(Paths.get("data"));
        Files.createSymbolicLink(Paths.get("data/songs.xml"), Paths.get("/dev/full"));
        // The other files can be written again, but the songs file now points at /dev/full, where
        // every write fails for lack of space, so close still fails.
        assertFalse(window.close());
        assertTrue(window.log().contains("filePath=data/songs.xml\n\te=java.io.IOException"));

        Files.delete(Paths.get("data/songs.xml"));
        // With the link gone, close succeeds and writes a real songs file in its place.
        assertTrue(window.close());
        assertTrue(Files.exists(Paths.get("data/songs.xml")));
    }
}
