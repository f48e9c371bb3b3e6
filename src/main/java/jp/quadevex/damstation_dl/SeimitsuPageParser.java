/*
 * Parses a scoring-result HTML page, read from a Reader, into song title and artist by SongId and
 * ResultData results by ResultDate. The constructor hands the Reader to Swing's ParserDelegator
 * with an inner callback. That callback treats each list_marking table as one record: it numbers
 * the cells, picks text from fixed cells and file names from the first two images. On </table> it
 * checks the cell count, missing fields and ranges, then stores the result unless its date key is
 * already present.
 */
package jp.quadevex.damstation_dl;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Attribute;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;
import javax.swing.text.html.parser.ParserDelegator;

import jp.quadevex.damstation_dl.data.ResultData;
import jp.quadevex.damstation_dl.data.ResultDate;
import jp.quadevex.damstation_dl.data.SongData;
import jp.quadevex.damstation_dl.data.SongId;

/**
 * 精密採点の結果ページをパースするためのクラス<br>
 * <br>
 
 * 読み込みの入出力例外と実行時例外以外は発生しない。
 * 値の取得に失敗した結果はコレクションに追加されない
 */
public class SeimitsuPageParser {
	
	/**
	 * 精密採点の結果画面の一つの<td>要素数
	 */
	private static final int TD_ELEMENT_COUNT = 23;
	
	/**
	 * 採点日時を探し出すためのPattern
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}");
	
	/**
	 * リズムや転調のファイル名パターン
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile("/(.)+?[.]gif$");
	
	/**
	 * ビブラート時間数の数値部分を探すためのPattern
	 */
	private static final Pattern VIBRATO_TIME_PATTERN = Pattern.compile("^[0-9.]+");
	
	/**
	 * 検索に使うテーブルのclass名
	 */
	private static final String SEARCH_CLASSNAME = "list_marking";
	
	/**
	 * パースし終えて読み込んだ楽曲情報一覧を保持するコレクション
	 */
	private Map<SongId, SongData> songDataList = new HashMap<SongId, SongData>();
	
	/**
	 * パースし終えて読み込んだ楽曲結果一覧を保持するコレクション
	 */
	private Map<ResultDate, ResultData> resultDataList = new HashMap<ResultDate, ResultData>();
	
	/**
	 * 結果ページの各タグとテキストを読み込むコールバック
	 */
	private class SeimitsuPageParserCallback extends ParserCallback {
		
		/**
		 * Scratch matcher shared by every field extraction; it is cleared when the input ends.
		 */
		private Matcher matcher;
		
		/**
		 * Counts images in the current table: the first fills rhythm, the second modulation, and
		 * later ones are ignored.
		 */
		private int imgCount;
		/**
		 * Cell number within the current table; it must equal TD_ELEMENT_COUNT when the table
		 * closes.
		 */
		private int tdCount;
		/**
		 * Text chunks seen in the current cell, reset at each </td>, so cells 3 and 9 can pick a
		 * chunk by position.
		 */
		private int textCount;
		
		/**
		 * Raised by <a> and <p> only in cell 2 and cleared by their end tags; other text in cell 2
		 * becomes the song ID.
		 */
		private boolean isTitle;
		private boolean isArtist;
		
		/**
		 * True only inside a list_marking table; every handler returns early when it is false,
		 * except the table-start test.
		 */
		private boolean isChecking;
		
		private String id;
		private String title;
		private String artist;
		
		/**
		 * date holds the converted value; the other fields keep raw text, with units stripped,
		 * until the table closes.
		 */
		private String date;
		private String score;
		private String vibratoType;
		private String vibratoTime;
		private String shakuri;
		private String interval;
		private String rhythm;
		private String modulation;
		
		private SeimitsuPageParserCallback() {
			super();
			
			this.matcher = null;
			
			this.imgCount = 0;
			this.tdCount = 0;
			this.textCount = 0;
			
			this.isTitle = false;
			this.isArtist = false;
			
			this.isChecking = false;
		} // SeimitsuPageParserCallback
		
		/**
		 * The Swing parser calls this once the whole stream has been read; it only drops the
		 * matcher reference.
		 */
		@Override
		public void handleEndOfLineString(String data) {
			super.handleEndOfLineString(data);
			this.matcher = null;
		} // handleEndOfLineString
		
		@Override
		public void handleEndTag(Tag t, int pos) {
			super.handleEndTag(t, pos);
			
			// チェック中でないなら、直ちに処理を抜ける
			if (!this.isChecking) {
				return;
			}
			
			// Any </table> met while checking ends and processes the record, including the end of
			// a nested table.
			if (Tag.TABLE.equals(t)) {
				// テーブル終了読み込みなら
				
				this.endCheck();
			} else if (Tag.A.equals(t) && this.isTitle) {
				//　タイトル終了読み込みなら
				
				this.isTitle = false;
			} else if (Tag.P.equals(t) && this.isArtist) {
				// アーティスト終了読み込みなら
				
				this.isArtist = false;
			} else if (Tag.TD.equals(t)) {
				// セル終了読み込みなら
				this.textCount = 0;
			}
		} // handleEndTag
		
		@Override
		public void handleSimpleTag(Tag t, MutableAttributeSet a, int pos) {
			super.handleSimpleTag(t, a, pos);
			
			// チェック中でないなら、直ちに処理を抜ける
			if (!this.isChecking) {
				return;
			}
			
			// Every image in the table counts. The character before .gif becomes the value: src
			// /img/2.gif gives 2, because group(1) of the reluctant (.)+? keeps its last
			// repetition.
			if (Tag.IMG.equals(t)) {
				// イメージタグ読み込みなら
				
				this.imgCount++;
				
				switch (this.imgCount) {
					case 1 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.rhythm = this.matcher.group(1);
							}
						}
						break;
					case 2 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.modulation = this.matcher.group(1);
							}
						}
						break;
					default :
						break;
				}
			}
		} // handleSimpleTag
		
		@Override
		public void handleStartTag(Tag t, MutableAttributeSet a, int pos) {
			super.handleStartTag(t, a, pos);
			
			// Each matching table start resets the record, so any further list_marking table would
			// form a record of its own.
			if (Tag.TABLE.equals(t) && SEARCH_CLASSNAME.equals(a.getAttribute(Attribute.CLASS))) {
				// テーブルの読み込みなら
				// 当該のclassを持つテーブルは一つだけ
				this.startCheck();
			}
			
			// チェック中なら、タイトルやアーティスト名、セルの読み込みを行う
			if (!this.isChecking) {
				return;
			}
			
			// Cell 2 carries the title in <a>, the artist in <p> and the ID as its other text; the
			// flags are raised only while tdCount is exactly 2.
			if (Tag.TD.equals(t)) {
				// セル読み込みなら
				
				this.tdCount++;
				
			} else if (Tag.A.equals(t) && this.tdCount == 2) {
				// タイトルがあるセル読み込みなら
				
				this.isTitle = true;
			} else if (Tag.P.equals(t) && this.tdCount == 2) {
				// アーティストがあるセル読み込みなら
				
				this.isArtist = true;
			}
		} // handleStartTag
		
		@Override
		public void handleText(char[] data, int pos) {
			super.handleText(data, pos);
			
			// チェック中でないなら、直ちに処理を抜ける
			if (!this.isChecking) {
				return;
			}
			
			this.textCount++;
			
			// Cells are known by number only: 1 date, 2 ID, title and artist, 3 score, 9 vibrato
			// time and type, 10 shakuri with 回 removed, 11 interval with % removed. A later chunk
			// in the same cell overwrites an earlier one.
			switch (this.tdCount) {
				case 1 :
					// Only the first yyyy/MM/dd HH:mm:ss run is used; a conversion failure leaves
					// date null, which drops the record.
					this.matcher = DATE_PATTERN.matcher(new String(data));
					if (this.matcher.find()) {
						try {
							this.date = ResultDate.damStationDateToXmlDateTime(this.matcher.group(0));
						} catch (ParseException e) {
							this.date = null;
						}
					}
					break;
				case 2 :
					if (this.isTitle) {
						this.title = new String(data);
					} else if (this.isArtist) {
						this.artist = new String(data);
					} else {
						// The ID comes with its parentheses stripped: (123) gives 123.
						this.id = new String(data).replace("(", "").replace(")", "");
					}
					break;
				case 3 :
					// The score is the second text chunk of cell 3 with 点 removed: 85.123点 gives
					// 85.123.
					if (this.textCount == 2) {
						this.score = new String(data).replace("点", "");
					}
					break;
				case 9 :
					switch (this.textCount) {
						case 1 :
							// Keeps the leading digits and dots, so 3.4 followed by a unit gives
							// 3.4; with no leading digit the field stays as it was.
							this.matcher = VIBRATO_TIME_PATTERN.matcher(new String(data));
							if (this.matcher.find()) {
								this.vibratoTime = this.matcher.group(0);
							}
							break;
						case 2 :
							this.vibratoType = new String(data);
							break;
						default :
							break;
					}
					break;
				case 10 :
					this.shakuri = new String(data).replace("回", "");
					break;
				case 11 :
					this.interval = new String(data).replace("%", "");
					break;
				default :
					break;
			}
		} // handleText
		
		/**
		 * Clears every counter and value so nothing from an earlier table leaks into this record.
		 */
		private void startCheck() {
			this.imgCount = 0;
			this.tdCount = 0;
			this.textCount = 0;
			
			this.isTitle = false;
			this.isArtist = false;
			
			this.isChecking = true;
			
			this.id = null;
			this.title = null;
			this.artist = null;
			
			this.date = null;
			this.score = null;
			this.vibratoType = null;
			this.vibratoTime = null;
			this.shakuri = null;
			this.interval = null;
			this.rhythm = null;
			this.modulation = null;
		} // startCheck
		
		private void endCheck() {
			// チェック終了
			this.isChecking = false;
			
			// tdの数が不正なら処理終了
			if (this.tdCount != SeimitsuPageParser.TD_ELEMENT_COUNT) {
				// Any cell count other than 23 skips the record.
				return;
			}
			
			// Every result field must have been captured; title and artist are not required here.
			if (this.id == null) {
				// 何かの値取得に失敗したなら処理終了
				return;
			} else if (this.date == null) {
				return;
			} else if (this.score == null) {
				return;
			} else if (this.vibratoType == null) {
				return;
			} else if (this.vibratoTime == null) {
				return;
			} else if (this.shakuri == null) {
				return;
			} else if (this.interval == null) {
				return;
			} else if (this.rhythm == null) {
				return;
			} else if (this.modulation == null) {
				return;
			}
			
			// 中身がない楽曲IDか採点日時は無視するので処理終了
			if (!SongId.isValid(this.id) || !ResultDate.isValid(this.date)) {
				return;
			}
			
			// 当該楽曲IDが未取得なら、楽曲情報を設定する
			SongId songId = SongId.getInstance(this.id);
			// Song info is stored only for the first record of an ID, and only with both title and
			// artist. It is added before the numeric checks, so it stays even if the result is
			// rejected.
			if (!SeimitsuPageParser.this.songDataList.containsKey(songId)) {
				if (this.title != null && this.artist != null) {
					SeimitsuPageParser.this.songDataList.put(songId, new SongData(this.title,
					        this.artist));
				}
			}
			
			// 当該採点日時の楽曲結果が未取得なら各種変換を行ってから楽曲結果を追加
			ResultDate resultDate = ResultDate.getInstance(this.date);
			// An existing date key means the result is ignored; the first record for each date
			// wins.
			if (!SeimitsuPageParser.this.resultDataList.containsKey(resultDate)) {
				try {
					// 数値系変換を行う
					double score = Double.parseDouble(this.score);
					int vibratoType = parseVibratoTypeInteger(this.vibratoType);
					double vibratoTime = Double.parseDouble(this.vibratoTime);
					int shakuri = Integer.parseInt(this.shakuri);
					int interval = Integer.parseInt(this.interval);
					int rhythm = Integer.parseInt(this.rhythm);
					int modulation = Integer.parseInt(this.modulation);
					
					// 値のチェック
					if (!ResultData.isValidScore(score)) {
						return;
					} else if (!ResultData.isValidVibratoType(vibratoType)) {
						return;
					} else if (!ResultData.isValidVibratoTime(vibratoTime)) {
						return;
					} else if (!ResultData.isValidShakuri(shakuri)) {
						return;
					} else if (!ResultData.isValidInterval(interval)) {
						return;
					} else if (!ResultData.isValidRhythm(rhythm)) {
						return;
					} else if (!ResultData.isValidModulation(modulation)) {
						return;
					}
					
					// いよいよ楽曲結果を生成
					ResultData resultData = new ResultData(songId, score, vibratoType, vibratoTime, shakuri,
					        interval, rhythm, modulation);
					
					// 生成に成功したなら当該楽曲結果コレクションに追加
					SeimitsuPageParser.this.resultDataList.put(resultDate, resultData);
				} catch (NumberFormatException e1) {
					return;
				} catch (ParseException e2) {
					return;
				}
			}
		} // endCheck
	} // SeimitsuPageParserCallback
	
	/**
	 * ビブラートの種類文字列を数値に変換する<br>
	 * <br>
	 
	 * <ul>
	 * <li>{@code "無し"　→　0}</li>
	 * <li>{@code "A-1"　→　1}</li>
	 * <li>{@code "A-2"　→　2}</li>
	 * <li>{@code "A-3"　→　3}</li>
	 * <li>{@code "B-1"　→　4}</li>
	 * <li>{@code "B-2"　→　5}</li>
	 * <li>{@code "B-3"　→　6}</li>
	 * <li>{@code "C-1"　→　7}</li>
	 * <li>{@code "C-2"　→　8}</li>
	 * <li>{@code "C-3"　→　9}</li>
	 * </ul>
	 * 
	 * <br>
	 
	 * @param vibratoType ビブラートの種類文字列
	 * @return ビブラートの種類数値 0:無し - 9:C-3
	 * @throws NullPointerException 引数がnullの場合
	 * @throws ParseException 引数が適合しない場合
	 */
	public static int parseVibratoTypeInteger(String vibratoType) throws ParseException {
		// null is reported as NullPointerException rather than ParseException; endCheck never
		// passes null, because it checks vibratoType first.
		if (vibratoType == null) {
			throw new NullPointerException("SeimitsuPageParser.parseVibratoTypeInteger"
			        + "\n\tvibratoType=" + vibratoType);
		}
		if ("無し".equals(vibratoType)) {
			return 0;
		} else if ("A-1".equals(vibratoType)) {
			return 1;
		} else if ("A-2".equals(vibratoType)) {
			return 2;
		} else if ("A-3".equals(vibratoType)) {
			return 3;
		} else if ("B-1".equals(vibratoType)) {
			return 4;
		} else if ("B-2".equals(vibratoType)) {
			return 5;
		} else if ("B-3".equals(vibratoType)) {
			return 6;
		} else if ("C-1".equals(vibratoType)) {
			return 7;
		} else if ("C-2".equals(vibratoType)) {
			return 8;
		} else if ("C-3".equals(vibratoType)) {
			return 9;
		}
		
		// The error offset is 0 because the whole string failed to match.
		throw new ParseException("SeimitsuPageParser.parseVibratoTypeInteger"
		        + "\n\tvibratoType=" + vibratoType, 0);
	} // parseVibratoTypeInteger
	
	/**
	 * 精密採点の結果ページをパースする
	 * @param reader ソースを読み込むリーダクラスインスタンス
	 * @throws IOException 読み込み入出力例外
	 */
	public SeimitsuPageParser(Reader reader) throws IOException {
		// Passing true as ignoreCharSet keeps a charset meta tag from aborting the parse with
		// ChangedCharSetException. Parsing completes inside this constructor.
		ParserDelegator pStationParser = new ParserDelegator();
		ParserCallback callback = new SeimitsuPageParserCallback();
		pStationParser.parse(reader, callback, true);
	} // SeimitsuPageParser
	
	/**
	 * パースし終えて読み込んだ楽曲一覧を返す<br>
	 * <br>
	 
	 * 楽曲情報テーブルにある楽曲IDへの紐付けのみである<br>
	 * ただ楽曲結果一覧と違い採点日時では無く、単に楽曲IDに対する楽曲情報を保持しているに過ぎない
	 * @return 読み込んだ楽曲情報コレクション
	 */
	public Map<SongId, SongData> getSongDataList() {
		// Returns the map itself, so changes made by a caller alter this parser's map.
		return this.songDataList;
	} // getSongDataList
	
	/**
	 * パースし終えて読み込んだ楽曲結果一覧を返す<br>
	 * <br>
	 
	 * 採点日時から探したい楽曲結果が設定されている
	 * @return 読み込んだ楽曲結果コレクション
	 */
	public Map<ResultDate, ResultData> getResultDataList() {
		// Returns the map itself, so changes made by a caller alter this parser's map.
		return this.resultDataList;
	} // getResultDataList
} // SeimitsuPageParser
