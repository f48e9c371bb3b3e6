/*
 * Runs a background download that logs in to a remote site with the stored card number and
 * password, then fetches ten pages each of two score listings and merges the parsed songs and
 * results into shared lists. Progress text goes through publish to process, which appends it to
 * the text area on the event thread, and done re-enables the start button that the constructor
 * disabled. Cancellation is checked before the run and after each network or merge step, ending
 * the run early with null. Each shared list is locked while it is merged, and the window locks the
 * same lists when it saves them.
 */
package jp.quadevex.damstation_dl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import jp.quadevex.damstation_dl.data.ConfigData;
import jp.quadevex.damstation_dl.data.PasswordUtility;
import jp.quadevex.damstation_dl.data.ResultData;
import jp.quadevex.damstation_dl.data.ResultData2;
import jp.quadevex.damstation_dl.data.ResultData2List;
import jp.quadevex.damstation_dl.data.ResultDataList;
import jp.quadevex.damstation_dl.data.ResultDate;
import jp.quadevex.damstation_dl.data.SongData;
import jp.quadevex.damstation_dl.data.SongDataList;
import jp.quadevex.damstation_dl.data.SongId;

/**
 * ダウンロード処理を行うスレッド。
 */
public class DownloadThread extends SwingWorker<Object, String> {

    /**
     * 開始ボタン。
     */
    private final JButton button;

    /**
     * テキストエリア。
     */
    private final JTextArea textArea;

    /**
     * 設定データ。
     */
    private ConfigData configData;

    /**
     * 曲データ。
     */
    private final SongDataList songData;

    /**
     * 精密採点データ。
     */
    private final ResultDataList resultData;

    /**
     * 精密採点IIデータ。
     */
    private final ResultData2List resultData2;

    /**
     * コンストラクタ。
     *
     * @param button 開始ボタン。
     * @param textArea テキストエリア。
     * @param configData 設定データ。
     * @param songData 曲データ。
     * @param resultData 精密採点データ。
     * @param resultData2 精密採点IIデータ。
     */
    public DownloadThread(
        JButton button,
        JTextArea textArea,
        ConfigData configData,
        SongDataList songData,
        ResultDataList resultData,
        ResultData2List resultData2)
    {
        // Rejects a null for any argument before any field is set, so a worker is never created
        // with partial state.
        if ((button == null) ||
            (textArea == null) ||
            (configData == null) ||
            (songData == null) ||
            (resultData == null) ||
            (resultData2 == null))
        {
            throw new NullPointerException(
                "DownloadThread.DownloadThread");
        }

        this.button = button;
        this.textArea = textArea;
        this.configData = configData;
        this.songData = songData;
        this.resultData = resultData;
        this.resultData2 = resultData2;

        // The button stays disabled until done() runs, so the user cannot start a second download
        // while this one is live.
        this.button.setEnabled(false);
    }

    /**
     * バックグラウンドでダウンロード処理を行う。
     */
    @Override
    public Object doInBackground()
        throws Exception
    {
        // Cancel may already have been requested before the worker thread began; the return value
        // is null on every path and is not used.
        if (this.isCancelled()) {
            this.publish("エラー：処理を中断しました。\n");
            return null;
        }

        // Both credentials are checked before any network work, so an empty field costs no
        // request.
        if (configData.getCardNumber().isEmpty()) {
            this.publish("エラー：カード番号を入力してください。\n");
            this.publish("エラー：処理を中断しました。\n");
            return null;
        }
        // The password is held encoded in the config, so emptiness is tested on the decoded value.
        if (PasswordUtility.decode(configData.getPassword()).isEmpty()) {
            this.publish("エラー：パスワードを入力してください。\n");
            this.publish("エラー：処理を中断しました。\n");
            return null;
        }

        this.publish("処理を開始します。\n");
        try {
            // The login request and every page fetch go through this one downloader, built from
            // the configured timeouts and proxy.
            TextDownloader downloader =
                new TextDownloader(
                    configData.getConnectTimeout(),
                    configData.getReadTimeout(),
                    configData.getProxy());

            this.publish("ログインページに接続します。\n");
            String html = getLoginPageSource(downloader);

            if (this.isCancelled()) {
                this.publish("エラー：処理を中断しました。\n");
                return null;
            }

            // A false result ends the run without fetching either listing.
            if (!isLogin(html)) {
                this.publish("エラー：ログインに失敗しました。\n");
                this.publish("エラー：処理を中断しました。\n");
                return null;
            }
            this.publish("ログインに成功しました。\n");

            if (this.isCancelled()) {
                this.publish("エラー：処理を中断しました。\n");
                return null;
            }

            // Always fetches pages 1 to 10, however many the listing actually has; cancellation is
            // checked after both the fetch and the merge, so at most one more step runs after a
            // cancel request.
            for (int page = 1; page <= 10; ++page) {
                this.publish("精密採点の" + page + "ページ目に接続します。\n");
                html = getSeimitsuPageSource(downloader, page);

                if (this.isCancelled()) {
                    this.publish("エラー：処理を中断しました。\n");
                    return null;
                }

                updateResultData(html, page);

                if (this.isCancelled()) {
                    this.publish("エラー：処理を中断しました。\n");
                    return null;
                }
            }

            // The second listing is fetched only after all ten pages of the first have been
            // merged, with the same page range and checks.
            for (int page = 1; page <= 10; ++page) {
                this.publish("精密採点IIの" + page + "ページ目に接続します。\n");
                html = getSeimitsu2PageSource(downloader, page);

                if (this.isCancelled()) {
                    this.publish("エラー：処理を中断しました。\n");
                    return null;
                }

                updateResultData2(html, page);

                if (this.isCancelled()) {
                    this.publish("エラー：処理を中断しました。\n");
                    return null;
                }
            }
        } catch (Exception e) {
            this.publish("エラー：例外が発生しました。\n");
            this.publish(e.toString() + "\n");
            this.publish("エラー：処理を中断しました。\n");
            return null;
        }

        this.publish("処理が完了しました。\n");
        return null;
    }

    /**
     * テキストエリアにメッセージを出力する。
     */
    @Override
    protected void process(List<String> messageList) {
        // Runs on the event thread with a batch of published messages; once cancelled, queued
        // messages are dropped, and done() writes the single interruption line instead.
        for (String message : messageList) {
            if (!this.isCancelled()) {
                textArea.append(message);
            }
        }
    }

    /**
     * 処理終了時の後処理を行う。
     */
    @Override
    protected void done() {
        // Runs on the event thread after doInBackground returns, throws or is cancelled, so the
        // button is re-enabled on every path.
        if (this.isCancelled()) {
            textArea.append("エラー：処理を中断しました。\n");
        }

        // 開始ボタンを有効化する。
        button.setEnabled(true);
    }

    //
    // ログイン
    //

    public String getLoginPageSource(TextDownloader downloader)
        throws IOException
    {
        // Sends the card number and the decoded password as form fields of the login request.
        Map<String, String> map = new HashMap<String, String>();
        map.put("cardNumber", configData.getCardNumber());
        map.put("password", PasswordUtility.decode(configData.getPassword()));
        return downloader.download(
            "https://www.clubdam.com/app/auth/memMemberLogin.do", map);
    }

    public boolean isLogin(String html) throws IOException {
        // Wraps the fetched page text in a reader so the parser can read it line by line.
        return new LoginPageParser(new BufferedReader(new StringReader(html)))
            .isLogin();
    }

    //
    // 精密採点
    //

    /**
     * 精密採点ページのソースを取得する。
     *
     * @param downloader テキストダウンローダ。
     * @param page ページ。
     *
     * @return 取得したページのソース。
     *
     * @throws IOException I/O 例外が発生した場合。
     */
    public String getSeimitsuPageSource(TextDownloader downloader, int page)
        throws IOException
    {
        // The page number becomes a query parameter, e.g. page 3 appends "?page=3".
        return downloader.download(
            "https://www.clubdam.com/app/membership/marking/listUp.do" +
                "?page=" + page);
    }

    /**
     * 精密採点データを更新する。
     *
     * @param html 精密採点ページのソース。
     * @param page ページ。
     *
     * @throws IOException I/O 例外が発生した場合。
     */
    public void updateResultData(String html, int page)
        throws IOException
    {
        // One parse of the page yields both the song map and the result map used below.
        SeimitsuPageParser parser =
            new SeimitsuPageParser(
                new BufferedReader(new StringReader(html)));

        // 曲データを更新する。
        Map<SongId, SongData> dlSongDataList = parser.getSongDataList();
        int updateSongDataCount = 0;
        // Only song ids not already present are added and existing entries are never replaced;
        // e.g. 20 parsed songs of which 15 are known adds 5 and logs "5/20". The lock is shared
        // with the other listing's merge and with the save on close.
        synchronized(songData) {
            for (Map.Entry<SongId, SongData> entry :
                dlSongDataList.entrySet()
                )
            {
                if (!songData.hasSongData(entry.getKey())) {
                    songData.add(entry.getKey(), entry.getValue());
                    ++updateSongDataCount;
                }
            }
        }
        this.publish(
            "曲データに" + updateSongDataCount + "/" +
                dlSongDataList.size() + "件追加しました。\n");

        // 精密採点データを更新する。
        Map<ResultDate, ResultData> dlResultDataList =
            parser.getResultDataList();
        int updateResultDataCount = 0;
        // Results are keyed by date; a date already stored is skipped, so re-downloading the same
        // pages adds nothing.
        synchronized(resultData) {
            for (Map.Entry<ResultDate, ResultData> entry :
                dlResultDataList.entrySet()
                )
            {
                if (!resultData.hasResultData(entry.getKey())) {
                    resultData.add(entry.getKey(), entry.getValue());
                    ++updateResultDataCount;
                }
            }
        }
        this.publish(
            "結果データに" + updateResultDataCount + "/" +
                dlResultDataList.size() + "件追加しました。\n");
    }

    //
    // 精密採点II
    //

    /**
     * 精密採点IIページのソースを取得する。
     *
     * @param downloader テキストダウンローダ。
     * @param page ページ。
     *
     * @return 取得したページのソース。
     *
     * @throws IOException I/O 例外が発生した場合。
     */
    public String getSeimitsu2PageSource(TextDownloader downloader, int page)
        throws IOException
    {
        return downloader.download(
            "https://www.clubdam.com/app/membership/marking/" +
                "listUpMarkingTwo.do" +
                "?page=" + page);
    }

    /**
     * 精密採点IIデータを更新する。
     *
     * @param html 精密採点IIページのソース。
     * @param page ページ。
     *
     * @throws IOException I/O 例外が発生した場合。
     */
    public void updateResultData2(String html, int page)
        throws IOException
    {
        // Same merge as updateResultData, but this parser also yields results of the second score
        // type.
        Seimitsu2PageParser parser =
            new Seimitsu2PageParser(
                new BufferedReader(new StringReader(html)));

        // 曲データを更新する。
        Map<SongId, SongData> dlSongDataList = parser.getSongDataList();
        int updateSongDataCount = 0;
        // The song list is shared with the first listing, so songs it already added are counted as
        // known here.
        synchronized(songData) {
            for (Map.Entry<SongId, SongData> entry :
                dlSongDataList.entrySet()
                )
            {
                if (!songData.hasSongData(entry.getKey())) {
                    songData.add(entry.getKey(), entry.getValue());
                    ++updateSongDataCount;
                }
            }
        }
        this.publish(
            "曲データに" + updateSongDataCount + "/" +
                dlSongDataList.size() + "件追加しました。\n");

        // 精密採点IIデータを更新する。
        Map<ResultDate, ResultData2> dlResultData2List =
            parser.getResultData2List();
        int updateResultData2Count = 0;
        // Results of this type go to their own list and lock, separate from the first listing's
        // results.
        synchronized(resultData2) {
            for (Map.Entry<ResultDate, ResultData2> entry :
                dlResultData2List.entrySet()
                )
            {
                if (!resultData2.hasResultData(entry.getKey())) {
                    resultData2.add(entry.getKey(), entry.getValue());
                    ++updateResultData2Count;
                }
            }
        }
        // Uses the same log wording as the first listing; only the preceding page message tells
        // them apart.
        this.publish(
            "結果データに" + updateResultData2Count + "/" +
                dlResultData2List.size() + "件追加しました。\n");
    }
}
