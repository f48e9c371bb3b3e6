/*
 * Checks rules of the data classes without any window: strict reading of the site's dates into
 * ResultDate, the value ranges of ResultData2, and how the list and config files react to a
 * repeated entry or a missing file.
 */
package jp.quadevex.damstation_dl.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataRulesTest {

    @Test
    void resultDateConvertsTheSiteDateAndRefusesOthers() throws Exception {
        assertEquals("2026-03-29T02:30:00", ResultDate.damStationDateToXmlDateTime("2026/03/29 02:30:00"));
        // These are refused, in order: a day February lacks, hour 24, the XML form itself, a
        // trailing space, and a day without its leading zero.
        for (String bad : new String[] {"2026/02/30 20:00:00", "2026/12/01 24:00:00",
            "2026-12-01T20:00:00", "2026/12/01 20:00:00 ", "2026/12/1 20:00:00"}) {
            assertThrows(ParseException.class, () -> ResultDate.damStationDateToXmlDateTime(bad), bad);
        }
        assertTrue(ResultDate.isValid("2026-12-01T20:00:00"));
        assertFalse(ResultDate.isValid("2026/12/01 20:00:00"));
        assertFalse(ResultDate.isValid("2026-13-01T20:00:00"));
        // getInstance gives the same object for the same text, so equal dates are one object.
        assertSame(ResultDate.getInstance("2026-12-01T20:00:00"), ResultDate.getInstance("2026-12-01T20:00:00"));
        assertThrows(IllegalArgumentException.class, () -> ResultDate.getInstance("2026-12-01"));
    }

    @Test
    void resultData2KeepsResultDataRangesAndChecksItsOwn() {
        SongId id = SongId.getInstance("1234-56");
        // This call is accepted at its edges: score 100.0, Short.MAX_VALUE as the sixth argument
        // and -3 as the last. The calls below refuse score 100.1, 4 as the last argument and 11 as
        // the twelfth.
        new ResultData2(id, 100.0, 9, 0.0, 0, Short.MAX_VALUE, 0, 100, 0, 10, 0, 10, 10, -3);
        assertThrows(IllegalArgumentException.class,
            () -> new ResultData2(id, 100.1, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class,
            () -> new ResultData2(id, 50.0, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4));
        assertFalse(ResultData2.isValidKobushi(-1));
        // Short.MAX_VALUE + 1 is the int 32768, just past the short range.
        assertFalse(ResultData2.isValidFall(Short.MAX_VALUE + 1));
        assertFalse(ResultData2.isValidLowTone(11));
        assertFalse(ResultData2.isValidHighTone(-1));
        assertFalse(ResultData2.isValidVibratoSkill(11));
        assertFalse(ResultData2.isValidLongTone(11));
        assertThrows(IllegalArgumentException.class,
            () -> new ResultData2(id, 50.0, 0, 0.0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 0));
    }

    @Test
    void listFilesRefuseARepeatedEntryAndMissingFilesAreEmpty(@TempDir Path dir) throws Exception {
        String result = "<result date=\"2026-12-01T20:15:00\"><id>1234-56</id><score>85.5</score>"
            + "<vibratoType>1</vibratoType><vibratoTime>1.5</vibratoTime><shakuri>12</shakuri>"
            + "<interval>80</interval><rhythm>0</rhythm><modulation>7</modulation></result>";
        Path file = dir.resolve("results.xml");
        Files.write(file, ("<results>" + result + result + "</results>").getBytes(StandardCharsets.UTF_8));
        // Two results with the same date make the constructor throw, rather than one replacing the
        // other.
        assertThrows(IllegalStateException.class, () -> new ResultDataList(file.toString()));

        String missing = dir.resolve("none.xml").toString();
        // A missing file gives an empty list and a config with an empty card number, not an
        // exception.
        assertFalse(new ResultData2List(missing).hasResultData(ResultDate.getInstance("2026-12-01T20:15:00")));
        assertEquals("", new ConfigData(missing).getCardNumber());
    }
}
