/*
 * Holds the settings read from an XML file whose root is config and whose six child elements must
 * each appear exactly once. When the file is missing, the field defaults are kept. writeXml writes
 * all six back in the layout the constructor reads, escaping the text values. getProxy turns the
 * host and port into the Proxy that TextDownloader is built with. The password stays in its
 * encoded form throughout.
 */
package jp.quadevex.damstation_dl.data;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.w3c.dom.Element;

/**
 * 設定データ。config.xmlの内容を持つ。<br>
 * 
 * パスワードはPasswordUtilityで符号化したまま持つ。
 */
public class ConfigData
{
    /**
     * カード番号
     */
    private String cardNumber = "";

    /**
     * 符号化したパスワード
     */
    private String password = "";

    /**
     * 接続タイムアウト[ミリ秒]
     */
    private int connectTimeout = 30000;

    /**
     * 読み込みタイムアウト[ミリ秒]
     */
    private int readTimeout = 30000;

    /**
     * プロキシのホスト。空ならプロキシを使わない。
     */
    private String proxyHost = "";

    /**
     * プロキシのポート
     */
    private int proxyPort = 8080;

    /**
     * 設定XMLファイルから設定データを構築する。<br>
     * 
     * 注. filePathのファイルが存在しない場合は既定値になる。
     * 
     * @param filePath XMLファイルのパス
     * @throws IllegalStateException 読み込みに失敗した場合
     */
    public ConfigData(String filePath)
    {
        // A null root means only that the file could not be opened; a malformed file or a root
        // other than config throws IllegalStateException instead.
        Element root = DomUtility.readRootElement(filePath, "config");
        if(null == root)
        {
            // Returning here keeps the initializers: an empty card number and password, 30000 ms
            // for both timeouts, no proxy host and port 8080.
            return;
        }
        // If any of the six elements is missing or repeated, IllegalStateException is thrown, so
        // the load is all or nothing. The text is used untrimmed, so " 30000" makes
        // Integer.parseInt throw NumberFormatException.
        this.cardNumber = DomUtility.getSingleTextContentByTagName(root, "cardNumber");
        this.password = DomUtility.getSingleTextContentByTagName(root, "password");
        this.connectTimeout = Integer.parseInt(DomUtility.getSingleTextContentByTagName(root, "connectTimeout"));
        this.readTimeout = Integer.parseInt(DomUtility.getSingleTextContentByTagName(root, "readTimeout"));
        // An empty proxyHost element gives an empty string here, which getProxy reads as no proxy.
        this.proxyHost = DomUtility.getSingleTextContentByTagName(root, "proxyHost");
        this.proxyPort = Integer.parseInt(DomUtility.getSingleTextContentByTagName(root, "proxyPort"));
    }

    public String getCardNumber()
    {
        return this.cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        // Null is refused here because writeXml escapes this value, and the escape step rejects
        // null.
        if(null == cardNumber)
        {
            throw new NullPointerException("ConfigData.setCardNumber\n\t" + "cardNumber=" + cardNumber);
        }
        this.cardNumber = cardNumber;
    }

    /**
     * @return 符号化したパスワード
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * @param password 符号化したパスワード
     */
    public void setPassword(String password)
    {
        if(null == password)
        {
            throw new NullPointerException("ConfigData.setPassword\n\t" + "password=" + password);
        }
        this.password = password;
    }

    public int getConnectTimeout()
    {
        return this.connectTimeout;
    }

    public int getReadTimeout()
    {
        return this.readTimeout;
    }

    /**
     * @return プロキシのホストが空ならProxy.NO_PROXY、それ以外はHTTPプロキシ。
     */
    public Proxy getProxy()
    {
        if(this.proxyHost.isEmpty())
        {
            return Proxy.NO_PROXY;
        }
        // InetSocketAddress tries to resolve the host name when it is built, and a port outside 0
        // to 65535 throws IllegalArgumentException.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.proxyHost, this.proxyPort));
    }

    /**
     * 設定XMLファイルを出力する。
     * 
     * @param filePath XMLファイルのパス
     * @throws IOException ファイル書き込みエラー
     */
    public void writeXml(String filePath) throws IOException
    {
        if(null == filePath)
        {
            throw new NullPointerException("ConfigData.writeXml\n\t" + "filePath=" + filePath);
        }
        // FileOutputStream replaces any existing file. PrintWriter hides write errors, so
        // checkError is what turns a failed write into an IOException. The catch adds the path to
        // any IOException, including one raised while opening the file.
        try(PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"))))
        {
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<config>");
            writer.println("\t" + DomUtility.toElementString("cardNumber", DomUtility.escapeXmlEntityCharacter(this.cardNumber)));
            writer.println("\t" + DomUtility.toElementString("password", DomUtility.escapeXmlEntityCharacter(this.password)));
            // Numbers need no escaping; for example 30000 is written as
            // <connectTimeout>30000</connectTimeout>.
            writer.println("\t" + DomUtility.toElementString("connectTimeout", String.valueOf(this.connectTimeout)));
            writer.println("\t" + DomUtility.toElementString("readTimeout", String.valueOf(this.readTimeout)));
            writer.println("\t" + DomUtility.toElementString("proxyHost", DomUtility.escapeXmlEntityCharacter(this.proxyHost)));
            writer.println("\t" + DomUtility.toElementString("proxyPort", String.valueOf(this.proxyPort)));
            writer.println("</config>");
            if(writer.checkError())
            {
                throw new IOException("write failed");
            }
        }
        catch(IOException e)
        {
            throw new IOException("ConfigData.writeXml\n\t" + "filePath=" + filePath + "\n\te=" + e);
        }
    }
}
