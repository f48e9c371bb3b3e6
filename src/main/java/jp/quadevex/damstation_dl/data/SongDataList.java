/*
 * Keeps a map from song ID to title and artist, loaded from and saved to an XML file. The file's
 * root is songs, with one song element per entry, each carrying an id attribute and title and
 * artist child elements. The path-taking constructor reads the file through DomUtility and fills
 * the map via add. writeXml writes the same shape back, so a list that is read, extended with add
 * and written can be read again.
 */
package jp.quadevex.damstation_dl.data;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SongDataList
{
    /**
     * Keyed by SongId; since getInstance returns one object per ID string, the default identity
     * equals and hashCode are enough for lookups.
     */
    private Map<SongId, SongData> map = new HashMap<SongId, SongData>();
    
    public SongDataList()
    {
    }
    
    /**
     * 楽曲情報XMLファイルから楽曲情報リストを構築する。<br>
     * 
     * 注. filePathのファイルが存在しない場合は何もせずreturn。<br>
     * 　　以降の処理でもSongDataList.hasSongData(id) == falseで処理可能。
     * 
     * @param filePath XMLファイルのパス
     */
    public SongDataList(String filePath)
    {
        if(null == filePath)
        {
            throw new NullPointerException("SongDataList.SongDataList\n\t" + "filePath=" + filePath);
        }
        Element root = DomUtility.readRootElement(filePath, "songs");
        if(null == root)
        {
            // ファイルが存在しない場合は何もせずリターンする。
            return;
        }
        // getElementsByTagName matches song elements at any depth below the root, in document
        // order.
        NodeList songNodeList = root.getElementsByTagName("song");
        for(int i = 0; songNodeList.getLength() > i; i++)
        {
            Element songElement = (Element)songNodeList.item(i);
            // An id attribute not in the four-digits, '-', two-digits form makes getInstance throw
            // IllegalArgumentException, aborting the whole load.
            SongId id = SongId.getInstance(DomUtility.getAttribute(songElement, "id"));
            // A repeated id in the file is an error rather than a silent overwrite, unlike add,
            // which replaces an existing entry.
            if(true == this.hasSongData(id))
            {
                throw new IllegalStateException("SongDataList.SongDataList samed id." + "\n\tfilePath=" + filePath + "\n\tid=" + id);
            }
            String title = DomUtility.getSingleTextContentByTagName(songElement, "title");
            String artist = DomUtility.getSingleTextContentByTagName(songElement, "artist");
            SongData data = new SongData(title, artist);
            this.add(id, data);
        }
    }
    

    /**
     * 指定した楽曲IDに対する楽曲情報があるかチェックする。
     * 
     * @param id 楽曲ID
     * @return 楽曲情報があればtrueを、無ければfalseを返す。
     */
    public boolean hasSongData(SongId id)
    {
        if(null == id)
        {
            throw new NullPointerException("SongDataList.hasSongData\n\t" + "id=" + id);
        }
        return this.map.containsKey(id);
    }

    /**
     * Replaces any entry already stored for the same id, as HashMap.put does.
     */
    public void add(SongId id, SongData data)
    {
        if((null == id) || (null == data))
        {
            throw new NullPointerException("SongDataList.add\n\t" + "id=" + id + "\n\tdata=" + data);
        }
        this.map.put(id, data);
    }

    /**
     * 楽曲XMLファイルを出力する。
     * 
     * @param filePath XMLファイルのパス
     * @throws IOException ファイル書き込みエラー
     */
    public void writeXml(String filePath) throws IOException
    {
        if(null == filePath)
        {
            throw new NullPointerException("SongDataList.writeXml\n\t" + "filePath=" + filePath);
        }
        
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8")));
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<songs>");
            // HashMap iteration order is unspecified, so songs may be written in a different order
            // than they were read.
            Iterator<Entry<SongId, SongData>> iterator = this.map.entrySet().iterator();
            while(iterator.hasNext())
            {
                Entry<SongId, SongData> entry = iterator.next();
                // The id is written without escaping, since its validated format of digits and '-'
                // contains no XML special characters.
                writer.println("\t<song id=\"" + entry.getKey().getValue() + "\">");
                // Title and artist are escaped because they are free text taken from the file or
                // from add.
                writer.println("\t\t" + DomUtility.toElementString("title", DomUtility.escapeXmlEntityCharacter(entry.getValue().getTitle())));
                writer.println("\t\t" + DomUtility.toElementString("artist", DomUtility.escapeXmlEntityCharacter(entry.getValue().getArtist())));
                writer.println("\t</song>");
            }
            writer.println("</songs>");
            if(writer.checkError())
            {
                throw new IOException("write failed");
            }
        }
        catch(IOException e)
        {
            // PrintWriter methods do not throw, so a failed write is found through checkError().
            // The cause is kept only as text.
            throw new IOException("SongDataList.writeXml\n\t" + "filePath=" + filePath + "\n\te=" + e);
        }
        finally
        {
            // writer is null only if opening the output failed, for example when FileOutputStream
            // could not create the file; closing it otherwise also closes the underlying stream.
            if(null != writer)
            {
                writer.close();
            }
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return this.map.toString();
    }
}
