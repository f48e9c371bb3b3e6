/*
 * Parses a scoring-result HTML page, read from a Reader, into two maps: song title and artist by
 * SongId, and ResultData2 results by ResultDate. The constructor passes the Reader to Swing's
 * ParserDelegator with an inner callback that tracks tags and text as a state machine. Each result
 * spans a pair of tables with class list_marking. The first table starts a fresh record, the
 * second continues it, and one cell counter runs across both. Text in fixed cells and image file
 * names from the second table fill string fields. When the second table closes, the record is
 * checked for cell count, missing fields and value ranges. It is then stored unless its date key
 * is already present. The getters are meaningful once the constructor has returned.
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

import jp.quadevex.damstation_dl.data.ResultData2;
import jp.quadevex.damstation_dl.data.ResultDate;
import jp.quadevex.damstation_dl.data.SongData;
import jp.quadevex.damstation_dl.data.SongId;

/**
 * 精密採点2の結果ページをパースするためのクラス<br>
 * <br>
 
 * 読み込みの入出力例外と実行時例外以外は発生しない。
 * 値の取得に失敗した結果はコレクションに追加されない
 */
public class Seimitsu2PageParser {
	
	/**
	 * 精密採点2の結果画面の一つの<td>要素数
	 */
	private static final int TD_ELEMENT_COUNT = 25;
	
	/**
	 * 採点日時を探し出すためのPattern
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}");
	
	/**
	 * ロングトーンや転調のファイル名パターン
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
	private Map<ResultDate, ResultData2> resultData2List = new HashMap<ResultDate, ResultData2>();
	
	/**
	 * 結果ページの各タグとテキストを読み込むコールバック
	 */
	private class Seimitsu2PageParserCallback extends ParserCallback {
		
		/**
		 * Scratch matcher shared by every field extraction; it is cleared when the input ends.
		 */
		private Matcher matcher;
		
		/**
		 * Counts images in the second table of the current record; counts 1 to 6 choose which
		 * grade field the file name fills, and later images are ignored.
		 */
		private int imgCount;
		/**
		 * Cell number within the current record; it is not reset when the second table opens, so
		 * both tables share one sequence that must end at TD_ELEMENT_COUNT.
		 */
		private int tdCount;
		/**
		 * Text chunks seen in the current cell, reset at each </td>, so cells 3 and 9 can pick a
		 * chunk by its position.
		 */
		private int textCount;
		
		/**
		 * isTitle is raised by <a> and isArtist by <p>, only in cell 2, and each is cleared by its
		 * own end tag; other text in cell 2 becomes the song ID.
		 */
		private boolean isTitle;
		private boolean isArtist;
		
		/**
		 * True only inside one of the two list_marking tables; every handler returns early when it
		 * is false, except the table-start test, so nothing between the two tables is counted.
		 */
		private boolean isChecking;
		
		/**
		 * False means the next list_marking table opens a new record; true means it completes the
		 * current one.
		 */
		private boolean isChecked1stTable;
		
		private String id;
		private String title;
		private String artist;
		
		/**
		 * date holds the value already converted by ResultDate.damStationDateToXmlDateTime; the
		 * fields below keep raw text, with units stripped, until the second table closes.
		 */
		private String date;
		private String score;
		private String vibratoType;
		private String vibratoTime;
		private String shakuri;
		private String kobushi;
		private String fall;
		private String interval;
		private String lowTone;
		private String highTone;
		private String vibratoSkill;
		private String longTone;
		private String modulation;
		private String rhythm;
		
		private Seimitsu2PageParserCallback() {
			super();
			
			this.matcher = null;
			
			this.imgCount = 0;
			this.tdCount = 0;
			this.textCount = 0;
			
			this.isTitle = false;
			this.isArtist = false;
			
			this.isChecking = false;
			
			this.isChecked1stTable = false;
		} // Seimitsu2PageParserCallback
		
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
			
			// Any </table> met while checking ends the current phase, including the end of a table
			// nested inside a list_marking table.
			if (Tag.TABLE.equals(t)) {
				// テーブル終了読み込みなら
				
				if (!this.isChecked1stTable) {
					// 楽曲情報とシステム点数のテーブル終了読み込みなら
					this.endCheck1stTable();
				} else {
					// その他のテーブル終了読み込みなら
					this.endCheck2ndTable();
				}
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
			
			// Images count only after the first table has closed, so icons in that table never
			// shift the order. The character just before .gif becomes the value: for src
			// /img/4.gif, the reluctant (.)+? repeats up to the suffix and group(1) keeps its last
			// repetition, 4, which endCheck2ndTable parses as an int.
			if (this.isChecked1stTable && Tag.IMG.equals(t)) {
				// テーブル読み込み済みで、イメージタグ読み込みなら
				
				this.imgCount++;
				
				// The image order fixes the field: 1 lowTone, 2 highTone, 3 vibratoSkill, 4
				// longTone, 5 modulation, 6 rhythm. A missing image leaves its field null, and the
				// record is then dropped.
				switch (this.imgCount) {
					case 1 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.lowTone = this.matcher.group(1);
							}
						}
						break;
					case 2 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.highTone = this.matcher.group(1);
							}
						}
						break;
					case 3 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.vibratoSkill = this.matcher.group(1);
							}
						}
						break;
					case 4 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.longTone = this.matcher.group(1);
							}
						}
						break;
					case 5 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.modulation = this.matcher.group(1);
							}
						}
						break;
					case 6 :
						this.matcher = FILENAME_PATTERN.matcher((String) a
						        .getAttribute(Attribute.SRC));
						if (this.matcher.find()) {
							if (this.matcher.groupCount() >= 1) {
								this.rhythm = this.matcher.group(1);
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
			
			// This runs before the isChecking test. A matching table either opens a new record,
			// with all state reset, or resumes the current one once the first table of the pair
			// has closed.
			if (Tag.TABLE.equals(t) && SEARCH_CLASSNAME.equals(a.getAttribute(Attribute.CLASS))) {
				// 当該テーブルを読み込みなら
				
				// 読み込み済みテーブル判定
				if (!this.isChecked1stTable) {
					// 1つ目のテーブルを読み込みなら
					this.startCheck1stTable();
				} else {
					// その他のテーブルを読み込みなら
					this.startCheck2ndTable();
				}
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
			
			// Cells are known only by their number in the pair: 1 date, 2 ID, title and artist, 3
			// score, 9 vibrato time and type, 10 to 12 counts with 回 removed, 13 interval with %
			// removed. A later chunk in the same cell overwrites an earlier one.
			switch (this.tdCount) {
				case 1 :
					// Only the first yyyy/MM/dd HH:mm:ss run in the chunk is used; a conversion
					// failure sets date to null, which later drops the record.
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
							// Keeps only the leading digits and dots, so 3.4 followed by a unit
							// gives 3.4; with no leading digit the field keeps its previous value.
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
					this.kobushi = new String(data).replace("回", "");
					break;
				case 12 :
					this.fall = new String(data).replace("回", "");
					break;
				case 13 :
					this.interval = new String(data).replace("%", "");
					break;
				default :
					break;
			}
		} // handleText
		
		/**
		 * Clears every counter and value so nothing from the previous pair carries into the new
		 * record.
		 */
		private void startCheck1stTable() {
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
			this.kobushi = null;
			this.fall = null;
			this.interval = null;
			this.lowTone = null;
			this.highTone = null;
			this.vibratoSkill = null;
			this.longTone = null;
			this.modulation = null;
			this.rhythm = null;
		} // startCheck1stTable
		
		/**
		 * Only resumes checking; the counters and values from the first table are kept so that
		 * cell numbering continues.
		 */
		private void startCheck2ndTable() {
			this.isChecking = true;
		} // startCheck2ndTable
		
		/**
		 * Fields are left intact for the second table, and all processing waits until that table
		 * closes.
		 */
		private void endCheck1stTable() {
			this.isChecked1stTable = true;
			this.isChecking = false;
		} // endCheck1stTable
		
		/**
		 * isChecked1stTable is cleared before any early return, so whatever the outcome, the next
		 * list_marking table starts a new record.
		 */
		private void endCheck2ndTable() {
			// チェック終了
			this.isChecking = false;
			
			// 次の楽曲結果の1つ目のテーブルをチェックするのに備えて
			this.isChecked1stTable = false;
			
			// tdの数が不正なら処理終了
			if (this.tdCount != Seimitsu2PageParser.TD_ELEMENT_COUNT) {
				return;
			}
			
			// Every grade field must have been captured; title and artist are not required here.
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
			} else if (this.kobushi == null) {
				return;
			} else if (this.fall == null) {
				return;
			} else if (this.interval == null) {
				return;
			} else if (this.lowTone == null) {
				return;
			} else if (this.highTone == null) {
				return;
			} else if (this.vibratoSkill == null) {
				return;
			} else if (this.longTone == null) {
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
			// Song info is stored only for the first record of an ID, and only when both title and
			// artist are present. It is added before the numeric checks, so it stays even if the
			// result is later rejected.
			if (!Seimitsu2PageParser.this.songDataList.containsKey(songId)) {
				if (this.title != null && this.artist != null) {
					Seimitsu2PageParser.this.songDataList.put(songId, new SongData(this.title,
					    this.artist));
				}
			}
			
			// 当該採点日時の楽曲結果が未取得なら各種変換を行ってから楽曲結果を追加
			ResultDate resultDate = ResultDate.getInstance(this.date);
			// A result whose date key is already present is ignored, so the first record for each
			// date wins.
			if (!Seimitsu2PageParser.this.resultData2List.containsKey(resultDate)) {
				try {
					// 数値系変換を行う
					double score = Double.parseDouble(this.score);
					// This uses SeimitsuPageParser's mapping: 無し becomes 0, A-1 through C-3 become
					// 1 to 9, and anything else throws ParseException.
					int vibratoType = SeimitsuPageParser.parseVibratoTypeInteger(this.vibratoType);
					double vibratoTime = Double.parseDouble(this.vibratoTime);
					int shakuri = Integer.parseInt(this.shakuri);
					int kobushi = Integer.parseInt(this.kobushi);
					int fall = Integer.parseInt(this.fall);
					int interval = Integer.parseInt(this.interval);
					int lowTone = Integer.parseInt(this.lowTone);
					int highTone = Integer.parseInt(this.highTone);
					int vibratoSkill = Integer.parseInt(this.vibratoSkill);
					int longTone = Integer.parseInt(this.longTone);
					int modulation = Integer.parseInt(this.modulation);
					int rhythm = Integer.parseInt(this.rhythm);
					
					// 値のチェック
					if (!ResultData2.isValidScore(score)) {
						return;
					} else if (!ResultData2.isValidVibratoType(vibratoType)) {
						return;
					} else if (!ResultData2.isValidVibratoTime(vibratoTime)) {
						return;
					} else if (!ResultData2.isValidShakuri(shakuri)) {
						return;
					} else if (!ResultData2.isValidKobushi(kobushi)) {
						return;
					} else if (!ResultData2.isValidFall(fall)) {
						return;
					} else if (!ResultData2.isValidInterval(interval)) {
						return;
					} else if (!ResultData2.isValidLowTone(lowTone)) {
						return;
					} else if (!ResultData2.isValidHighTone(highTone)) {
						return;
					} else if (!ResultData2.isValidVibratoSkill(vibratoSkill)) {
						return;
					} else if (!ResultData2.isValidLongTone(longTone)) {
						return;
					} else if (!ResultData2.isValidRhythm(rhythm)) {
						return;
					} else if (!ResultData2.isValidModulation(modulation)) {
						return;
					}
					
					// いよいよ楽曲結果を生成
					ResultData2 resultData = new ResultData2(songId, score, vibratoType, vibratoTime, shakuri,
					    kobushi, fall, interval, lowTone, highTone, vibratoSkill, longTone,
					    modulation, rhythm);
					
					// 生成に成功したなら当該楽曲結果コレクションに追加
					Seimitsu2PageParser.this.resultData2List.put(resultDate, resultData);
				} catch (NumberFormatException e1) {
					return;
				} catch (ParseException e2) {
					return;
				}
			}
		} // endCheck2ndTable
	} // Seimitsu2PageParserCallback
	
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
	 * @throws ParseException 引数が適合しない場合
	 */
	public static int parseVibratoTypeInteger(String vibratoType) throws ParseException {
		// equals is called on the constant, so null falls through every branch and ends in
		// ParseException.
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
		throw new ParseException("Seimitsu2PageParser.parseVibratoTypeInteger"
		        + "\n\tvibratoType=" + vibratoType, 0);
	} // parseVibratoTypeInteger
	
	/**
	 * 精密採点2の結果ページをパースする
	 * @param reader ソースを読み込むリーダクラスインスタンス
	 * @throws IOException 読み込み入出力例外
	 */
	public Seimitsu2PageParser(Reader reader) throws IOException {
		// Passing true as ignoreCharSet keeps a charset meta tag from aborting the parse with
		// ChangedCharSetException. Parsing runs to completion inside this constructor.
		ParserDelegator pStationParser = new ParserDelegator();
		ParserCallback callback = new Seimitsu2PageParserCallback();
		pStationParser.parse(reader, callback, true);
	} // Seimitsu2PageParser
	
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
	public Map<ResultDate, ResultData2> getResultData2List() {
		// Returns the map itself, so changes made by a caller alter this parser's map.
		return this.resultData2List;
	} // getResultData2List
} // Seimitsu2PageParser
