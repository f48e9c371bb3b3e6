/*
 * Adds six values per result by overriding the two hooks the parent list calls. toResultData gets
 * the eight shared values through the parent, then reads kobushi, fall and the four gauges.
 * writeValues writes the parent's eight elements first and these six after them. Reading looks
 * elements up by tag name, so their order inside a result does not matter.
 */
package jp.quadevex.damstation_dl.data;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * 精密採点IIの結果データを採点日時ごとに一つ持つリスト。<br>
 * 
 * ファイルの形式はResultDataListに精密採点IIの値の要素を加えたもの。
 */
public class ResultData2List extends ResultDataList
{
    /**
     * 精密採点II結果XMLファイルから結果リストを構築する。<br>
     * 
     * 注. filePathのファイルが存在しない場合は空のリストになる。
     * 
     * @param filePath XMLファイルのパス
     */
    public ResultData2List(String filePath)
    {
        // The parent constructor calls the overridden toResultData while this object is still
        // being built, so a field added to this class would not yet be set during loading.
        super(filePath);
    }

    @Override
    protected ResultData toResultData(Element element)
    {
        ResultData data = super.toResultData(element);
        return new ResultData2(
            data.getId(),
            data.getScore(),
            data.getVibratoType(),
            data.getVibratoTime(),
            data.getShakuri(),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "kobushi")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "fall")),
            data.getInterval(),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "lowTone")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "highTone")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "vibratoSkill")),
            Integer.parseInt(DomUtility.getSingleTextContentByTagName(element, "longTone")),
            data.getModulation(),
            data.getRhythm());
    }

    @Override
    protected void writeValues(PrintWriter writer, ResultData data)
    {
        super.writeValues(writer, data);
        // Every stored entry must be a ResultData2, or this cast throws ClassCastException while
        // writing.
        ResultData2 data2 = (ResultData2)data;
        ResultDataList.writeElement(writer, "kobushi", data2.getKobushi());
        ResultDataList.writeElement(writer, "fall", data2.getFall());
        ResultDataList.writeElement(writer, "lowTone", data2.getLowTone());
        ResultDataList.writeElement(writer, "highTone", data2.getHighTone());
        ResultDataList.writeElement(writer, "vibratoSkill", data2.getVibratoSkill());
        ResultDataList.writeElement(writer, "longTone", data2.getLongTone());
    }
}
