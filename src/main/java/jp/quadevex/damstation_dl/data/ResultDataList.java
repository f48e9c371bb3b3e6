/*
 * Keeps one scoring result per scoring date in a HashMap keyed by ResultDate, loading it from an
 * XML file with root results and writing it back. Each result element carries its date as an
 * attribute and its values as child elements. The constructor and writeXml call the protected
 * hooks toResultData and writeValues for every entry, and a subclass adds elements there.
 * ResultDate defines no equals or hashCode, so keys match by identity. This works because
 * ResultDate.getInstance returns one object per date string.
 */
package jp.quadevex.damstation_dl.data;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 精密採点の結果データを採点日時ごとに一つ持つリスト。<br>
 * 
 * SongDataListと同じく、ファイルにはHashMapの順で書き出す。
 */
public class ResultDataList
{
    private Map<ResultDate, ResultData> map = new HashMap<ResultDate, ResultData>();

    /**
     * 結果XMLファイルから結果リストを構築する。<br>
     * 
     * 注. filePathのファイルが存在しない場合は空のリストになる。
     * 
     * @param filePath XMLファイルのパス
     * @throws IllegalStateException 読み込みに失敗した場合、同じ採点日時がある場合
     */
    public ResultDataList(String filePath)
    {
        Element root = DomUtility.readRootElement(filePath, "results");
        if(null == root)
        {
            return;
        }
        // Result elements are found at any depth below the root and are handled in document order.
        NodeList resultNodeList = root.getElementsByTagName("result");
        for(int i = 0; resultNodeList.getLength() > i; i++)
        {
            Element resultElement = (Element)resultNodeList.item(i);
            // A missing date attribute throws IllegalStateException and a malformed date throws
            // IllegalArgumentException; either one ends the whole load.
            ResultDate date = ResultDate.getInstance(DomUtility.getAttribute(resultElement, "date"));
            // A repeated date fails the load instead of letting the later result replace the
            // earlier one, unlike add, which overwrites.
            if(true == this.hasResultData(date))
            {
                throw new IllegalStateException("ResultDataList.ResultDataList samed date." + "\n\tfilePath=" + filePath + "\n\tdate=" + date);
            }
            this.map.put(date, this.toResultData(resultElement));
        }
    }

    /**
     * result要素から結果データを作る。
     */
    protected ResultData toResultData(Element element)
    {
        // The arguments follow ResultData's constructor order, which ends with interval, rhythm
        // and modulation. Text that is not a number throws NumberFormatException.
        return new ResultData(
            SongId.getInstance(DomUtility.getSingleTextContentByTagName(element, "id")),
            Double.parseDouble(DomUtility.getSingleTextContentByTagName(element, "score")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "vibratoType")),
            Double.parseDouble(DomUtility.getSingleTextContentByTagName(element, "vibratoTime")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "shakuri")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "interval")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "rhythm")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "modulation")));
    }

    /**
     * 指定した採点日時に対する結果データがあるかチェックする。
     * 
     * @param date 採点日時
     * @return 結果データがあればtrueを、無ければfalseを返す。
     */
    public boolean hasResultData(ResultDate date)
    {
        if(null == date)
        {
            throw new NullPointerException("ResultDataList.hasResultData\n\t" + "date=" + date);
        }
        return this.map.containsKey(date);
    }

    public void add(ResultDate date, ResultData data)
    {
        if((null == date) || (null == data))
        {
            throw new NullPointerException("ResultDataList.add\n\t" + "date=" + date + "\n\tdata=" + data);
        }
        this.map.put(date, data);
    }

    /**
     * 結果XMLファイルを出力する。
     * 
     * @param filePath XMLファイルのパス
     * @throws IOException ファイル書き込みエラー
     */
    public void writeXml(String filePath) throws IOException
    {
        if(null == filePath)
        {
            throw new NullPointerException("ResultDataList.writeXml\n\t" + "filePath=" + filePath);
        }
        // As in ConfigData.writeXml, the file is replaced, checkError reports write failures that
        // the PrintWriter would otherwise hide, and the catch adds the path.
        try(PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"))))
        {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<results>");
            // Entries are written in HashMap iteration order, not sorted by date.
            for(Entry<ResultDate, ResultData> entry : this.map.entrySet())
            {
                writer.println("\t<result date=\"" + entry.getKey().getValue() + "\">");
                this.writeValues(writer, entry.getValue());
                writer.println("\t</result>");
            }
            writer.println("</results>");
            if(writer.checkError())
            {
                throw new IOException("write failed");
            }
        }
        catch(IOException e)
        {
            throw new IOException("ResultDataList.writeXml\n\t" + "filePath=" + filePath + "\n\te=" + e);
        }
    }

    /**
     * 結果データの各値を要素として書き出す。
     */
    protected void writeValues(PrintWriter writer, ResultData data)
    {
        ResultDataList.writeElement(writer, "id", data.getId().getValue());
        // String.valueOf of a double gives text that Double.parseDouble reads back; for example
        // 85.512 is written as 85.512 and 1.5 as 1.5.
        ResultDataList.writeElement(writer, "score", data.getScore());
        ResultDataList.writeElement(writer, "vibratoType", data.getVibratoType());
        ResultDataList.writeElement(writer, "vibratoTime", data.getVibratoTime());
        ResultDataList.writeElement(writer, "shakuri", data.getShakuri());
        ResultDataList.writeElement(writer, "interval", data.getInterval());
        ResultDataList.writeElement(writer, "rhythm", data.getRhythm());
        ResultDataList.writeElement(writer, "modulation", data.getModulation());
    }

    protected static void writeElement(PrintWriter writer, String tagName, Object value)
    {
        // The value is written exactly as String.valueOf gives it, without escaping, indented by
        // two tabs inside a result.
        writer.println("\t\t" + DomUtility.toElementString(tagName, String.valueOf(value)));
    }
}
