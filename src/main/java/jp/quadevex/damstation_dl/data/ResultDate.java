/*
 * Represents a scoring date as a checked 19-character string such as 2026-11-02T19:05:12, with one
 * shared instance per string. getInstance looks the string up in a static map under the class
 * lock. On a miss it builds and stores a new instance, after the private constructor has checked
 * the format. Both the check and the conversion from the site's format go through parse, which
 * uses a strict UTC SimpleDateFormat and also requires all 19 characters to be consumed.
 */
package jp.quadevex.damstation_dl.data;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * 採点日時。<br>
 * 
 * XMLのdateTime形式"yyyy-MM-ddTHH:mm:ss"の19文字。
 */
public class ResultDate
{
    /**
     * 採点日時の文字列表記の長さ。
     */
    public static final int DATE_LENGTH = 19;

    /**
     * DAMステーションの採点日時の書式。
     */
    private static final String DAM_STATION_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * XMLのdateTimeの書式。
     */
    private static final String XML_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * SongIdと同じく、値ごとに一つのインスタンスを保持する。HashMapのキーはこの同一性に頼る。
     */
    private static Map<String, ResultDate> map = new HashMap<String, ResultDate>();

    /**
     * 採点日時
     */
    private String value;

    private ResultDate(String date)
    {
        if(null == date)
        {
            throw new NullPointerException("ResultDate.ResultDate\n\tdate=" + date);
        }
        if(false == ResultDate.isValid(date))
        {
            throw new IllegalArgumentException("ResultDate.ResultDate\n\tdate=" + date);
        }
        this.value = date;
    }

    /**
     * A null date misses the map, since HashMap allows a null key, and the constructor then throws
     * NullPointerException. An invalid date throws IllegalArgumentException and is not stored.
     * Entries are never removed.
     */
    public static synchronized ResultDate getInstance(String date)
    {
        if(true == map.containsKey(date))
        {
            return map.get(date);
        }
        else
        {
            ResultDate instance = new ResultDate(date);
            map.put(date, instance);
            return instance;
        }
    }

    /**
     * 採点日時の書式が正しいかチェックする。
     * 
     * @param date 採点日時
     * @return 書式が正しければtrueを、異なればfalseを返す。
     */
    public static boolean isValid(String date)
    {
        if(null == date)
        {
            throw new NullPointerException("ResultDate.isValid\n\tdate=" + date);
        }
        try
        {
            ResultDate.parse(XML_DATE_TIME_FORMAT, date);
            return true;
        }
        catch(ParseException e)
        {
            return false;
        }
    }

    /**
     * DAMステーションの採点日時"yyyy/MM/dd HH:mm:ss"をXMLのdateTimeに変換する。
     * 
     * @param date DAMステーションの採点日時
     * @return XMLのdateTime
     * @throws ParseException 書式が正しくない場合
     */
    public static String damStationDateToXmlDateTime(String date) throws ParseException
    {
        if(null == date)
        {
            throw new NullPointerException("ResultDate.damStationDateToXmlDateTime\n\tdate=" + date);
        }
        // For example, 2026/11/02 19:05:12 becomes 2026-11-02T19:05:12; both sides use UTC, so the
        // time is not shifted.
        return ResultDate.createFormat(XML_DATE_TIME_FORMAT).format(ResultDate.parse(DAM_STATION_FORMAT, date));
    }

    private static Date parse(String pattern, String date) throws ParseException
    {
        ParsePosition position = new ParsePosition(0);
        // This parse overload returns null on failure instead of throwing, and leaves position at
        // the index after the last character it read.
        Date result = ResultDate.createFormat(pattern).parse(date, position);
        // 桁数の違いと末尾の余分な文字も誤りとする。
        if((null == result) || (DATE_LENGTH != date.length()) || (date.length() != position.getIndex()))
        {
            throw new ParseException("ResultDate.parse\n\tpattern=" + pattern + "\n\tdate=" + date, position.getErrorIndex());
        }
        return result;
    }

    private static SimpleDateFormat createFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects values such as month 13 or February 30 instead of rolling
        // them over into the next month.
        format.setLenient(false);
        // 夏時間の無いUTCで扱い、存在しない時刻を生じさせない。
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * 採点日時の文字列表現を返す。
     * 
     * @return 採点日時の文字列表現。
     */
    public String getValue()
    {
        return this.value;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return this.value;
    }
}
