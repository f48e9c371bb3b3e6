/*
 * Represents a song ID of the form four digits, '-', two digits, and shares instances: getInstance
 * keeps one SongId per distinct string in a static map, so equal IDs are the same object. The
 * constructor is private and validates through isValid, so only well-formed IDs ever enter the
 * map.
 */
package jp.quadevex.damstation_dl.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 楽曲ID。<br>
 * 
 * 楽曲IDは数字4桁、'-'、数字2桁の7文字。
 */
public class SongId
{
    /**
     * 楽曲IDの文字列表記の長さ。
     */
    public static final int ID_LENGTH = 7;
    
    private static Map<String, SongId> map = new HashMap<String, SongId>();
    
    /**
     * 楽曲ID
     */
    private String value;

    private SongId(String id)
    {
        if(null == id)
        {
            throw new NullPointerException("SongId.SongId\n\tid=" + id);
        }
        if(false == SongId.isValid(id))
        {
            throw new IllegalArgumentException("SongId.SongId\n\tid=" + id);
        }
        this.value = id;
    }

    public static SongId getInstance(String id)
    {
        // A null id misses the map, and then the constructor throws NullPointerException. An
        // invalid id throws before put, so a failure leaves the map unchanged.
        if(true == map.containsKey(id))
        {
            return map.get(id);
        }
        else
        {
            SongId instance = new SongId(id);
            map.put(id, instance);
            return instance;
        }
    }

    /**
     * 楽曲IDの書式が正しいかチェックする。
     * 
     * @param id 楽曲ID
     * @return 書式が正しければtrueを、異なればfalseを返す。
     */
    public static boolean isValid(String id)
    {
        if(null == id)
        {
            throw new NullPointerException("SongId.isValid\n\tid=" + id);
        }
        if(SongId.ID_LENGTH != id.length())
        {
            return false;
        }
        for(int i = 0; SongId.ID_LENGTH > i; i++)
        {
            // Index 4 (ID_LENGTH - 3) must be '-'; for example, "1234-56" passes, while "123-456"
            // fails at index 3, which must be a digit.
            if(SongId.ID_LENGTH - 3 == i)
            {
                if('-' != id.charAt(i))
                {
                    return false;
                }
            }
            else
            {
                // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
                if(false == Character.isDigit(id.charAt(i)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 楽曲IDの文字列表現を返す。
     * 
     * @return 楽曲IDの文字列表現。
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
