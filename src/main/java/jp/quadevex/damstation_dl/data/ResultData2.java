package jp.quadevex.damstation_dl.data;

/**
 * 精密採点IIの点数及び各補正値情報、楽曲ID<br>
 * 
 * 精密採点の値に、こぶし、フォール、音域と表現力の各ゲージを加えたもの。
 */
public class ResultData2 extends ResultData
{
    /**
     * こぶし
     */
    private final short kobushi;

    /**
     * フォール
     */
    private final short fall;

    /**
     * 低音
     */
    private final byte lowTone;

    /**
     * 高音
     */
    private final byte highTone;

    /**
     * ビブラート＆ロングトーンのビブラート
     */
    private final byte vibratoSkill;

    /**
     * ロングトーン
     */
    private final byte longTone;

    /**
     * コンストラクタ。
     *
     * @param id 楽曲ID
     * @param score 点数
     * @param vibratoType ビブラート種別
     * @param vibratoTime ビブラート平均時間[秒]
     * @param shakuri シャクリ
     * @param kobushi こぶし
     * @param fall フォール
     * @param interval 歌声のなめらかさ
     * @param lowTone 低音
     * @param highTone 高音
     * @param vibratoSkill ビブラート
     * @param longTone ロングトーン
     * @param modulation 抑揚
     * @param rhythm リズムのとり方
     */
    public ResultData2(SongId id, double score, int vibratoType, double vibratoTime, int shakuri, int kobushi, int fall, int interval, int lowTone, int highTone, int vibratoSkill, int longTone, int modulation, int rhythm)
    {
        // The values that ResultData holds are checked there first, in its own order.
        super(id, score, vibratoType, vibratoTime, shakuri, interval, rhythm, modulation);
        if(!ResultData2.isValidKobushi(kobushi))
        {
            throw new IllegalArgumentException("ResultData2.ResultData2 kobushi is invalid.\n\tkobushi=" + kobushi);
        }
        if(!ResultData2.isValidFall(fall))
        {
            throw new IllegalArgumentException("ResultData2.ResultData2 fall is invalid.\n\tfall=" + fall);
        }
        if(!ResultData2.isValidLowTone(lowTone))
        {
            throw new IllegalArgumentException("ResultData2.ResultData2 lowTone is invalid.\n\tlowTone=" + lowTone);
        }
        if(!ResultData2.isValidHighTone(highTone))
        {
            throw new IllegalArgumentException("ResultData2.ResultData2 highTone is invalid.\n\thighTone=" + highTone);
        }
        if(!ResultData2.isValidVibratoSkill(vibratoSkill))
        {
            throw new IllegalArgumentException("ResultData2.ResultData2 vibratoSkill is invalid.\n\tvibratoSkill=" + vibratoSkill);
        }
        if(!ResultData2.isValidLongTone(longTone))
        {
            throw new IllegalArgumentException("ResultData2.ResultData2 longTone is invalid.\n\tlongTone=" + longTone);
        }

        this.kobushi = (short)kobushi;
        this.fall = (short)fall;
        this.lowTone = (byte)lowTone;
        this.highTone = (byte)highTone;
        this.vibratoSkill = (byte)vibratoSkill;
        this.longTone = (byte)longTone;
    }

    /**
     * @return kobushi 「こぶし」(0以上)
     */
    public short getKobushi()
    {
        return this.kobushi;
    }

    /**
     * @return fall 「フォール」(0以上)
     */
    public short getFall()
    {
        return this.fall;
    }

    /**
     * @return lowTone 「低音」(0~10)
     */
    public byte getLowTone()
    {
        return this.lowTone;
    }

    /**
     * @return highTone 「高音」(0~10)
     */
    public byte getHighTone()
    {
        return this.highTone;
    }

    /**
     * @return vibratoSkill 「ビブラート」(0~10)
     */
    public byte getVibratoSkill()
    {
        return this.vibratoSkill;
    }

    /**
     * @return longTone 「ロングトーン」(0~10)
     */
    public byte getLongTone()
    {
        return this.longTone;
    }

    /**
     * 「こぶし」の回数が正常な範囲にあるかチェックする。「シャクリ」と同じ範囲。
     */
    public static boolean isValidKobushi(int kobushi)
    {
        return ResultData.isValidShakuri(kobushi);
    }

    /**
     * 「フォール」の回数が正常な範囲にあるかチェックする。「シャクリ」と同じ範囲。
     */
    public static boolean isValidFall(int fall)
    {
        return ResultData.isValidShakuri(fall);
    }

    /**
     * 「低音」ゲージの値が正常な範囲にあるかチェックする。「抑揚」と同じ範囲。
     */
    public static boolean isValidLowTone(int lowTone)
    {
        return ResultData.isValidModulation(lowTone);
    }

    /**
     * 「高音」ゲージの値が正常な範囲にあるかチェックする。「抑揚」と同じ範囲。
     */
    public static boolean isValidHighTone(int highTone)
    {
        return ResultData.isValidModulation(highTone);
    }

    /**
     * 「ビブラート」ゲージの値が正常な範囲にあるかチェックする。「抑揚」と同じ範囲。
     */
    public static boolean isValidVibratoSkill(int vibratoSkill)
    {
        return ResultData.isValidModulation(vibratoSkill);
    }

    /**
     * 「ロングトーン」ゲージの値が正常な範囲にあるかチェックする。「抑揚」と同じ範囲。
     */
    public static boolean isValidLongTone(int longTone)
    {
        return ResultData.isValidModulation(longTone);
    }
}
