/*
 * Holds the title and artist of one song as non-null strings; there are no setters, so the values
 * are fixed once built.
 */
package jp.quadevex.damstation_dl.data;

/**
 * 楽曲情報。
 */
public class SongData
{
    /**
     * title 楽曲名
     */
    private String title;

    /**
     * artist アーティスト名
     */
    private String artist;

    /**
     * Both arguments are checked together, and the message shows both values so either null can be
     * spotted.
     */
    public SongData(String title, String artist)
    {
        if((null == title) || (null == artist))
        {
            throw new NullPointerException("SongData.SongData\n\t" + "title=" + title + "\n\tartist=" + artist);
        }
        this.title = title;
        this.artist = artist;
    }
    
    public String getArtist()
    {
        return artist;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Output has the form {title=..., artist=...}, with the text not escaped.
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("{");
        buffer.append("title=");
        buffer.append(this.title);
        buffer.append(", ");
        buffer.append("artist=");
        buffer.append(this.artist);
        buffer.append("}");
        
        return buffer.toString();
    }
}
