/*
 * Holds one immutable scoring result for a song: the song ID, the total score, and the vibrato,
 * shakuri, interval, rhythm and modulation values. The constructor runs each value through its
 * matching public static isValid method and throws on the first failure. As a result, a
 * constructed object holds only values inside those ranges. The same methods can be called
 * beforehand to check input without catching exceptions. Values arrive as int and are stored in
 * narrower byte or short fields, which the range checks make lossless.
 */
package jp.quadevex.damstation_dl.data;

/**
 * 点数及び各補正値情報、楽曲ID
 * 
 */
public class ResultData
{
    /**
     * 楽曲ID
     */
    private final SongId id;
    
    /**
     * 点数
     */
    private final double score;

    /**
     * ビブラート種別
     */
    private final byte vibratoType;

    /**
     * ビブラート平均時間[秒]
     */
    private final double vibratoTime;

    /**
     * シャクリ
     */
    private final short shakuri;

    /**
     * 歌声のなめらかさ
     */
    private final byte interval;

    /**
     * リズムのとり方
     */
    private final byte rhythm;

    /**
     * 抑揚
     */
    private final byte modulation;

    /**
     * コンストラクタ。
     *
     * @param id 楽曲ID
     * @param score 点数
     * @param vibratoType ビブラート種別
     * @param vibratoTime ビブラート平均時間[秒]
     * @param shakuri シャクリ
     * @param interval 歌声のなめらかさ
     * @param rhythm リズムのとり方
     * @param modulation 抑揚
     */
    public ResultData(SongId id, double score, int vibratoType, double vibratoTime, int shakuri, int interval, int rhythm, int modulation)
    {
        // The id is checked first, so a null id gives NullPointerException even when other
        // arguments are also out of range. After that, the first failing range check, in the order
        // below, decides which IllegalArgumentException message is thrown.
        if(null == id)
        {
            throw new NullPointerException("ResultData.ResultData\n\t" + "id=" + id);
        }
        if(!ResultData.isValidScore(score))
        {
            throw new IllegalArgumentException("ResultData.ResultData score is invalid.\n\tscore=" + score);
        }
        if(!ResultData.isValidVibratoType(vibratoType))
        {
            throw new IllegalArgumentException("ResultData.ResultData vibratoType is invalid.\n\tvibratoType=" + vibratoType);
        }
        if(!ResultData.isValidVibratoTime(vibratoTime))
        {
            throw new IllegalArgumentException("ResultData.ResultData vibratoTime is invalid.\n\tvibratoTime=" + vibratoTime);
        }
        if(!ResultData.isValidShakuri(shakuri))
        {
            throw new IllegalArgumentException("ResultData.ResultData shakuri is invalid.\n\tshakuri=" + shakuri);
        }
        if(!ResultData.isValidInterval(interval))
        {
            throw new IllegalArgumentException("ResultData.ResultData interval is invalid.\n\tinterval=" + interval);
        }
        if(!ResultData.isValidRhythm(rhythm))
        {
            throw new IllegalArgumentException("ResultData.ResultData rhythm is invalid.\n\trhythm=" + rhythm);
        }
        if(!ResultData.isValidModulation(modulation))
        {
            throw new IllegalArgumentException("ResultData.ResultData modulation is invalid.\n\tmodulation=" + modulation);
        }

        // Assignment happens only after every check passes, so the narrowing casts below never
        // change a value. Every accepted range fits in a byte, except shakuri, whose upper bound
        // is exactly Short.MAX_VALUE.
        this.id = id;
        this.score = score;
        this.vibratoType = (byte)vibratoType;
        this.vibratoTime = vibratoTime;
        // For example, shakuri 40000 is rejected above; without that bound, (short)40000 would
        // store -25536.
        this.shakuri = (short)shakuri;
        this.interval = (byte)interval;
        this.rhythm = (byte)rhythm;
        this.modulation = (byte)modulation;
    }

    /**
     * @return interval 「歌声のなめらかさ」(0~100)
     */
    public byte getInterval()
    {
        return this.interval;
    }

    /**
     * @return modulation 「抑揚」(0~10)
     */
    public byte getModulation()
    {
        return this.modulation;
    }

    /**
     * @return rhythm 「リズムのとり方」(マイナス3~プラス3)
     */
    public byte getRhythm()
    {
        return this.rhythm;
    }

    /**
     * @return score 点数(0.0~100.0)
     */
    public double getScore()
    {
        return this.score;
    }

    /**
     * @return shakuri 「シャクリ」(0以上)
     */
    public short getShakuri()
    {
        return this.shakuri;
    }

    /**
     * @return vibratoTime ビブラート平均時間[秒](0以上)
     */
    public double getVibratoTime()
    {
        return this.vibratoTime;
    }

    /**
     * @return vibratoType ビブラート種別(0~9)
     */
    public byte getVibratoType()
    {
        return this.vibratoType;
    }

    /**
     * 点数の値が正常な範囲にあるかチェックする。
     * 
     * @param score 点数
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidScore(double score)
    {
        // Both ends are inclusive: 0.0 and 100.0 pass, while 100.1 or -0.1 fail.
        if((0.0 > score) || (100.0 < score))
        {
            return false;
        }
        return true;
    }

    /**
     * 「歌声のなめらかさ」スコアの値が正常な範囲にあるかチェックする。
     * 
     * @param interval 「歌声のなめらかさ」スコア
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidInterval(int interval)
    {
        // Both ends are inclusive, so 0 and 100 pass and 101 fails; the whole range fits in the
        // byte field.
        if((0 > interval) || (100 < interval))
        {
            return false;
        }
        return true;
    }

    /**
     * ビブラートの平均時間スコアの平均値が正常な範囲にあるかチェックする。
     * 
     * @param vibratoTime ビブラートの平均時間スコア
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidVibratoTime(double vibratoTime)
    {
        // Only a lower bound of 0 is checked, so any non-negative average time is accepted.
        if(0 > vibratoTime)
        {
            return false;
        }
        return true;
    }

    /**
     * ビブラート種別スコアの値が正常な範囲にあるかチェックする。
     * 
     * @param vibratoType ビブラート種別スコア
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidVibratoType(int vibratoType)
    {
        // Accepts the ten values 0 through 9 inclusive; 10 or -1 fail.
        if((0 > vibratoType) || (9 < vibratoType))
        {
            return false;
        }
        return true;
    }

    /**
     * 「リズムのとり方」スコアの値が正常な範囲にあるかチェックする。
     * 
     * @param rhythm 「リズムのとり方」スコア
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidRhythm(int rhythm)
    {
        // This is the only range that allows negatives: the seven values -3 through 3 are kept
        // signed in the byte field.
        if((-3 > rhythm) || (3 < rhythm))
        {
            return false;
        }
        return true;
    }

    /**
     * 「シャクリ」スコアの値が正常な範囲にあるかチェックする。
     * 
     * @param shakuri 「シャクリ」スコア
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidShakuri(int shakuri)
    {
        // The upper bound is Short.MAX_VALUE (32767) because the field is a short; this bound
        // keeps the constructor's cast from wrapping.
        if((0 > shakuri) || (Short.MAX_VALUE < shakuri))
        {
            return false;
        }
        return true;
    }

    /**
     * 「抑揚」スコアの値が正常な範囲にあるかチェックする。
     * 
     * @param modulation 「抑揚」スコア
     * @return 正常な範囲にある場合、trueを返す。異常な範囲にある場合、falseを返す。
     */
    public static boolean isValidModulation(int modulation)
    {
        // Accepts 0 through 10 inclusive; 11 or -1 fail.
        if((0 > modulation) || (10 < modulation))
        {
            return false;
        }
        return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Produces a single-line form such as {id=..., score=..., ...} with fields in declaration
        // order. The id prints through SongId.toString, which returns the raw ID text.
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("{");
        buffer.append("id=");
        buffer.append(this.id);
        buffer.append(", ");
        buffer.append("score=");
        buffer.append(this.score);
        buffer.append(", ");
        buffer.append("vibratoType=");
        buffer.append(this.vibratoType);
        buffer.append(", ");
        buffer.append("vibratoTime=");
        buffer.append(this.vibratoTime);
        buffer.append(", ");
        buffer.append("shakuri=");
        buffer.append(this.shakuri);
        buffer.append(", ");
        buffer.append("interval=");
        buffer.append(this.interval);
        buffer.append(", ");
        buffer.append("rhythm=");
        buffer.append(this.rhythm);
        buffer.append(", ");
        buffer.append("modulation=");
        buffer.append(this.modulation);
        buffer.append("}");
        
        return buffer.toString();
    }

    /**
     * 楽曲IDを取得する。
     *
     * @return 楽曲ID
     */
    public SongId getId()
    {
        return this.id;
    }
}
