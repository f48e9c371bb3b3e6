/*
 * Feeds hand-built list pages to the two page parsers and to DownloadThread's merge, so that each
 * rule can be seen on one result at a time. cells() gives the ten cells both kinds share,
 * seimitsu() gives one table and seimitsu2() gives a pair of tables. Each test mixes good results
 * with ones that break a single rule.
 */
package jp.quadevex.damstation_dl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.quadevex.damstation_dl.data.ConfigData;
import jp.quadevex.damstation_dl.data.ResultData;
import jp.quadevex.damstation_dl.data.ResultData2List;
import jp.quadevex.damstation_dl.data.ResultDataList;
import jp.quadevex.damstation_dl.data.ResultDate;
import jp.quadevex.damstation_dl.data.SongDataList;
import jp.quadevex.damstation_dl.data.SongId;

/** The rules by which a list page's results are kept or dropped, as the site's tables lay them out. */
class PageRulesTest {

    /** Cells 1 to 10 of a result: date, song, score, five others, vibrato, shakuri. */
    static String cells(String minute, String score, String vibratoType) {
        return "<td>2026/12/01 20:" + minute + ":00</td><td><a href=\"/s\">T</a><p>A</p>(1234-56)</td>"
            + "<td>点数<br>" + score + "点</td>" + "<td>-</td>".repeat(5)
            + "<td>1.5秒<br>" + vibratoType + "</td><td>12回</td>";
    }

    /**
     * With emptyCells 10 the table has 23 cells, a count the parser keeps; 9 gives 22, which it
     * drops.
     */
    static String seimitsu(String minute, String score, String vibratoType, int emptyCells) {
        return "<table class=\"list_marking\"><tr>" + cells(minute, score, vibratoType)
            + "<td>80%</td><td><img src=\"/r_2.gif\"></td><td><img src=\"/m_7.gif\"></td>"
            + "<td></td>".repeat(emptyCells) + "</tr></table>\n";
    }

    /**
     * The first table has 13 cells and the second has six images plus emptyCells; 6 gives 12
     * cells, which are kept, and 5 gives 11.
     */
    static String seimitsu2(String minute, String kobushi, String vibratoType, int emptyCells) {
        return "<table class=\"list_marking\"><tr>" + cells(minute, "90.5", vibratoType)
            + "<td>" + kobushi + "回</td><td>2回</td><td>80%</td></tr></table>\n"
            + "<table class=\"list_marking\"><tr>" + "<td><img src=\"/g_5.gif\"></td>".repeat(5) + "<td><img src=\"/r_1.gif\"></td>"
            + "<td></td>".repeat(emptyCells) + "</tr></table>\n";
    }

    static String page(String tables) {
        return "<html><body>\n" + tables + "</body></html>";
    }

    @Test
    void seimitsuDropsBadTablesValuesAndVibratoTypesAndKeepsTheFirstOfADate() throws Exception {
        // Minute 01 is the only good table: 02 lacks a cell, 03 scores past 100, 04 has vibrato
        // type D-1, and the last repeats 20:01 with other values.
        SeimitsuPageParser parser = new SeimitsuPageParser(new StringReader(page(
            seimitsu("01", "85.5", "A-1", 10) + seimitsu("02", "85.5", "A-1", 9)
            + seimitsu("03", "100.5", "A-1", 10) + seimitsu("04", "85.5", "D-1", 10)
            + seimitsu("01", "70.0", "B-1", 10))));

        Map<ResultDate, ResultData> results = parser.getResultDataList();
        assertEquals(1, results.size(), results.toString());
        // The first table of a date wins, so the score is 85.5, not 70.0; A-1 gives vibrato type
        // 1, while r_2.gif and m_7.gif give rhythm 2 and modulation 7.
        ResultData kept = results.get(ResultDate.getInstance("2026-12-01T20:01:00"));
        assertEquals(85.5, kept.getScore());
        assertEquals(1, kept.getVibratoType());
        assertEquals(2, kept.getRhythm());
        assertEquals(7, kept.getModulation());
        // The id comes from the parentheses, the title from the link and the artist from the
        // paragraph.
        assertEquals("{1234-56={title=T, artist=A}}", parser.getSongDataList().toString());
    }

    @Test
    void seimitsu2DropsBadPairsWithoutShiftingTheNextPair() throws Exception {
        // Minute 11's second table is one cell short, 12 has kobushi -1, 13 has vibrato 無 and 14
        // is good; 14 is still read as a pair after the dropped ones.
        Seimitsu2PageParser parser = new Seimitsu2PageParser(new StringReader(page(
            seimitsu2("11", "3", "A-1", 5) + seimitsu2("12", "-1", "A-1", 6)
            + seimitsu2("13", "3", "無", 6) + seimitsu2("14", "3", "C-3", 6))));

        assertEquals("[2026-12-01T20:14:00]", parser.getResultData2List().keySet().toString());
        // The first five images are all g_5, so long tone is 5 whichever of them it comes from.
        assertEquals(5, parser.getResultData2List().values().iterator().next().getLongTone());
    }

    @Test
    void mergingKeepsAResultWhoseDateIsAlreadyHeld(@TempDir Path dir) throws Exception {
        // None of these files exist, so the config and the lists start empty except for what the
        // test adds.
        ConfigData config = new ConfigData(dir.resolve("none.xml").toString());
        ResultDataList held = new ResultDataList(dir.resolve("none.xml").toString());
        held.add(ResultDate.getInstance("2026-12-01T20:01:00"),
            new ResultData(SongId.getInstance("1234-56"), 60.25, 0, 0, 0, 0, 0, 0));
        DownloadThread thread = new DownloadThread(new JButton(), new JTextArea(), config,
            new SongDataList(dir.resolve("none.xml").toString()), held,
            new ResultData2List(dir.resolve("none.xml").toString()));

        // The page repeats the held 20:01 with score 85.5 and adds 20:05.
        thread.updateResultData(page(seimitsu("01", "85.5", "A-1", 10) + seimitsu("05", "85.5", "A-1", 10)), 1);

        held.writeXml(dir.resolve("out.xml").toString());
        String written = Files.readString(dir.resolve("out.xml"));
        assertTrue(written.contains("<score>60.25</score>") && written.contains("2026-12-01T20:05:00"), written);
        // Splitting on "<result " with its space skips "<results>"; two results give three pieces,
        // hence 2.
        assertEquals(2, written.split("<result ").length - 1);
    }
}
