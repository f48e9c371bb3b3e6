/*
 * Reads an XML file into a DOM and checks its shape, and builds XML text as plain strings for
 * writing. The readers throw IllegalStateException when the document differs from what the caller
 * expects: a wrong root tag, a missing attribute, or a tag count other than one. Only
 * readRootElement treats a file that cannot be opened as absent. toElementString adds no escaping,
 * so text must first go through escapeXmlEntityCharacter. Null arguments throw
 * NullPointerException naming the arguments.
 */
package jp.quadevex.damstation_dl.data;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOMの読み込みとXML文字列の書き出しを補助する。
 */
public class DomUtility
{
    /**
     * No instances are made; every method is static.
     */
    private DomUtility()
    {
    }

    /**
     * XMLファイルを読み込み、ルート要素を返す。
     * 
     * @param filePath XMLファイルのパス
     * @param tagName ルート要素のタグ名
     * @return ルート要素。ファイルが存在しない場合はnull。
     * @throws IllegalStateException 読み込みに失敗した場合
     */
    static Element readRootElement(String filePath, String tagName)
    {
        if(null == filePath)
        {
            throw new NullPointerException("DomUtility.readRootElement\n\t" + "filePath=" + filePath);
        }
        // FileInputStream throws FileNotFoundException for a missing file and also for a directory
        // or an unreadable file, and each of these returns null below. The reader decodes as UTF-8
        // whatever the XML declaration says, since the parser receives characters rather than
        // bytes.
        try(InputStreamReader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(filePath)), "UTF-8"))
        {
            DOMParser parser = new DOMParser();
            // DOCTYPE宣言を禁止し、外部エンティティの読み込みを防ぐ。
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            parser.parse(new InputSource(in));
            // A root with another tag throws IllegalStateException from getRootElementByTagName,
            // and the catch blocks below leave it as it is.
            return DomUtility.getRootElementByTagName(parser.getDocument(), tagName);
        }
        catch(FileNotFoundException e)
        {
            // ファイルが存在しない場合はnullを返す。
            return null;
        }
        catch(SAXException | IOException e)
        {
            throw new IllegalStateException("DomUtility.readRootElement" + "\n\tfilePath=" + filePath + "\n\te=" + e);
        }
    }

    /**
     * ルート要素を取得する。
     * 
     * @param document ドキュメント
     * @param tagName ルート要素のタグ名
     * @return ルート要素
     * @throws IllegalStateException ルート要素のタグ名が異なる場合
     */
    public static Element getRootElementByTagName(Document document, String tagName)
    {
        if((null == document) || (null == tagName))
        {
            throw new NullPointerException("DomUtility.getRootElementByTagName\n\t" + "document=" + document + "\n\ttagName=" + tagName);
        }
        Element root = document.getDocumentElement();
        // The comparison is exact and case-sensitive, so a root named Config fails a request for
        // config.
        if((null == root) || (false == tagName.equals(root.getTagName())))
        {
            throw new IllegalStateException("DomUtility.getRootElementByTagName\n\t" + "tagName=" + tagName + "\n\troot=" + root);
        }
        return root;
    }

    /**
     * 属性値を取得する。
     * 
     * @param element 要素
     * @param name 属性名
     * @return 属性値
     * @throws IllegalStateException 属性が無い場合
     */
    public static String getAttribute(Element element, String name)
    {
        if((null == element) || (null == name))
        {
            throw new NullPointerException("DomUtility.getAttribute\n\t" + "element=" + element + "\n\tname=" + name);
        }
        // getAttributeNode is used because Element.getAttribute returns an empty string for a
        // missing attribute, which could not be told apart from an attribute set to "".
        Attr attribute = element.getAttributeNode(name);
        if(null == attribute)
        {
            throw new IllegalStateException("DomUtility.getAttribute no attribute.\n\t" + "element=" + element + "\n\tname=" + name);
        }
        return attribute.getValue();
    }

    /**
     * 指定したタグ名のただ一つの子孫要素のテキストを取得する。
     * 
     * @param element 要素
     * @param tagName タグ名
     * @return テキスト
     * @throws IllegalStateException 該当する要素がちょうど一つでない場合
     */
    public static String getSingleTextContentByTagName(Element element, String tagName)
    {
        if((null == element) || (null == tagName))
        {
            throw new NullPointerException("DomUtility.getSingleTextContentByTagName\n\t" + "element=" + element + "\n\ttagName=" + tagName);
        }
        // getElementsByTagName searches all descendants, not only children, so a same-named
        // element nested at any depth also counts toward the single one required.
        NodeList nodeList = element.getElementsByTagName(tagName);
        if(1 != nodeList.getLength())
        {
            throw new IllegalStateException("DomUtility.getSingleTextContentByTagName\n\t" + "tagName=" + tagName + "\n\tcount=" + nodeList.getLength());
        }
        // Entity references in the text are already resolved, so Rock &amp; Roll reads as Rock &
        // Roll, and the text is not trimmed.
        return nodeList.item(0).getTextContent();
    }

    /**
     * 要素の文字列表現を返す。内容はエスケープ済みであること。
     * 
     * @param tagName タグ名
     * @param content 内容
     * @return {@code <tagName>content</tagName>}
     */
    public static String toElementString(String tagName, String content)
    {
        if((null == tagName) || (null == content))
        {
            throw new NullPointerException("DomUtility.toElementString\n\t" + "tagName=" + tagName + "\n\tcontent=" + content);
        }
        return "<" + tagName + ">" + content + "</" + tagName + ">";
    }

    /**
     * XMLの特殊文字を実体参照に置き換える。
     * 
     * @param text テキスト
     * @return 置き換えたテキスト
     */
    public static String escapeXmlEntityCharacter(String text)
    {
        // For example, Rock & <Roll> becomes Rock &amp; &lt;Roll&gt;.
        if(null == text)
        {
            throw new NullPointerException("DomUtility.escapeXmlEntityCharacter\n\t" + "text=" + text);
        }
        // '&'を最初に置き換え、後の実体参照を二重に置き換えないようにする。
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
