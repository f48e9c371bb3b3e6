/*
 * Decides whether a page returned by the login request is a logged-in page by running the Swing
 * HTML parser over it once, inside the constructor. The inner callback receives each start tag and
 * sets the outer object's flag when an anchor's href contains "Logout". isLogin() then only
 * reports that flag.
 */
package jp.quadevex.damstation_dl;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Attribute;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * ログイン要求が返したページをパースするためのクラス<br>
 * <br>
 
 * ログアウトへのリンクがあれば、会員としてログインしたページと判断する。
 */
public class LoginPageParser {
	
	/**
	 * ログアウトへのリンクが含む文字列
	 */
	private static final String LOGOUT = "Logout";
	
	/**
	 * ログアウトへのリンクがあったか
	 */
	private boolean isLogin = false;
	
	/**
	 * リンクのhrefを調べるコールバック
	 */
	private class LoginPageParserCallback extends ParserCallback {
		
		@Override
		public void handleStartTag(Tag t, MutableAttributeSet a, int pos) {
			super.handleStartTag(t, a, pos);
			
			if (Tag.A.equals(t)) {
				Object href = a.getAttribute(Attribute.HREF);
				// The match is case-sensitive and may fall anywhere in the href, so "/Logout.do"
				// sets the flag but "/logout" does not.
				if (href != null && href.toString().contains(LOGOUT)) {
					LoginPageParser.this.isLogin = true;
				}
			}
		} // handleStartTag
	} // LoginPageParserCallback
	
	/**
	 * ログイン要求が返したページをパースする
	 * @param reader ソースを読み込むリーダクラスインスタンス
	 * @throws IOException 読み込み入出力例外
	 */
	public LoginPageParser(Reader reader) throws IOException {
		new ParserDelegator().parse(reader, new LoginPageParserCallback(), true);
	} // LoginPageParser
	
	/**
	 * @return ログインしたページならtrue
	 */
	public boolean isLogin() {
		return this.isLogin;
	} // isLogin
} // LoginPageParser
