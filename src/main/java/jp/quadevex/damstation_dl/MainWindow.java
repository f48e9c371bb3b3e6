/*
 * Swing window with card number and password fields, start and stop buttons and a log area. The
 * constructor installs a process-wide cookie manager, loads the settings and three data lists from
 * XML files, and fills the fields from the settings. Start copies the fields into the settings and
 * launches a DownloadThread on the shared lists; stop cancels it. Closing is ignored while a
 * download runs; otherwise the settings and lists are written back, each under its own lock, and
 * the window is disposed only if every write succeeded.
 */
package jp.quadevex.damstation_dl;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import jp.quadevex.damstation_dl.data.ConfigData;
import jp.quadevex.damstation_dl.data.PasswordUtility;
import jp.quadevex.damstation_dl.data.ResultData2List;
import jp.quadevex.damstation_dl.data.ResultDataList;
import jp.quadevex.damstation_dl.data.SongDataList;

/**
 * Each input and output path pair names the same file, so data read at startup is written back
 * over it when the window closes.
 */
public class MainWindow extends JFrame {

    //
    // 定数
    //

    /**
     * 設定データ入力ファイル。
     */
    public static final String CONFIG_FILE_IN = "config.xml";

    /**
     * 設定データ出力ファイル。
     */
    public static final String CONFIG_FILE_OUT = "config.xml";

    /**
     * 曲データ入力ファイル。
     */
    public static final String SONG_FILE_IN = "data/songs.xml";

    /**
     * 曲データ出力ファイル。
     */
    public static final String SONG_FILE_OUT = "data/songs.xml";

    /**
     * 結果データ入力ファイル。
     */
    public static final String RESULT_FILE_IN = "data/results.xml";

    /**
     * 結果データ出力ファイル。
     */
    public static final String RESULT_FILE_OUT = "data/results.xml";

    /**
     * 結果データ入力ファイルII。
     */
    public static final String RESULT2_FILE_IN = "data/results2.xml";

    /**
     * 結果データ出力ファイルII。
     */
    public static final String RESULT2_FILE_OUT = "data/results2.xml";

    //
    // フィールド
    //

    /**
     * 設定データ。
     */
    private final ConfigData configData;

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
     * ダウンロード スレッド。
     */
    private DownloadThread thread = null;


    /**
     * コンストラクタ。
     */
    public MainWindow() {
        initComponents();

        // このアプリケーション全体で1つのクッキーを使う。
        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ALL keeps cookies from any host, and setDefault replaces the JVM-wide handler
        // that URL connections consult, so it affects every request the process makes.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // Loaded after initComponents and before setFieldValue, which needs both the fields and
        // the settings to exist.
        configData = new ConfigData(CONFIG_FILE_IN);
        songData = new SongDataList(SONG_FILE_IN);
        resultData = new ResultDataList(RESULT_FILE_IN);
        resultData2 = new ResultData2List(RESULT2_FILE_IN);

        setFieldValue();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jCardNumberField = new JTextField();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jButton1 = new JButton();
        jScrollPane1 = new JScrollPane();
        jTextArea = new JTextArea();
        jPasswordField = new JPasswordField();
        jButton2 = new JButton();

        // Closing goes only through the windowClosing listener added in init(), which can refuse
        // to close the window.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("DAMステーションダウンローダ");
        setResizable(false);

        jLabel1.setText("カード番号");
        jLabel2.setText("パスワード");

        jButton1.setText("開始");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jTextArea.setColumns(20);
        jTextArea.setRows(5);
        jScrollPane1.setViewportView(jTextArea);

        // Masks typed characters with a full-width asterisk.
        jPasswordField.setEchoChar('＊');

        jButton2.setText("中止");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(9, 9, 9)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jButton1, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jCardNumberField, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                                .addComponent(jLabel2)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, 162, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jCardNumberField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2))
                .addGap(23, 23, 23)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 204, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // A SwingWorker can run only once, so a new worker is made for each start; the fields are
        // copied into the settings first so the worker reads the current card number and password.
        if ((thread == null) || thread.isDone()) {
            getFieldValue();
            thread =
                new DownloadThread(
                    jButton1, jTextArea, configData, songData, resultData, resultData2);
            thread.execute();
        }
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        if ((thread != null) && !thread.isDone()) {
            // cancel(true) also interrupts the worker thread; the worker's own isCancelled checks
            // end the run between steps, and done() then logs the interruption and re-enables
            // start.
            thread.cancel(true);
        }
    }

    public static void main(String args[]) {
        // The window is built and shown on the event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                MainWindow frame = new MainWindow();
                // init() must run before the window is shown, because closing relies on the
                // listener it adds.
                frame.init();
                frame.setVisible(true);
            }
        });
    }

    /**
     * メインウィンドウを初期化する。
     */
    private void init() {

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // While a download is running the close request is ignored; the user must stop it
                // and wait for it to finish.
                if ((thread != null) && !thread.isDone()) {
                    return;
                }

                // Each save holds the same lock the worker takes while merging. A failed write is
                // reported in the log and the window stays open, so closing can be tried again.
                boolean saved = true;
                synchronized(configData) {
                    // Copies the current field contents into the settings so edits made since the
                    // last start are saved too.
                    getFieldValue();
                    if (configData != null) {
                        try {
                            configData.writeXml(CONFIG_FILE_OUT);
                        } catch (IOException ex) {
                            jTextArea.append("エラー：保存に失敗しました。\n" + ex + "\n");
                            saved = false;
                        }
                    }
                }

                synchronized(songData) {
                    if (songData != null) {
                        try {
                            songData.writeXml(SONG_FILE_OUT);
                        } catch (IOException ex) {
                            jTextArea.append("エラー：保存に失敗しました。\n" + ex + "\n");
                            saved = false;
                        }
                    }
                }

                synchronized(resultData) {
                    if (resultData != null) {
                        try {
                            resultData.writeXml(RESULT_FILE_OUT);
                        } catch (IOException ex) {
                            jTextArea.append("エラー：保存に失敗しました。\n" + ex + "\n");
                            saved = false;
                        }
                    }
                }

                synchronized(resultData2) {
                    if (resultData2 != null) {
                        try {
                            resultData2.writeXml(RESULT2_FILE_OUT);
                        } catch (IOException ex) {
                            jTextArea.append("エラー：保存に失敗しました。\n" + ex + "\n");
                            saved = false;
                        }
                    }
                }

                // All four writes are attempted even when an earlier one failed, but any single
                // failure keeps the window open.
                if (saved) {
                    dispose();
                }
            }
        });
    }

    /**
     * The stored password is decoded so the field shows the plain text.
     */
    private void setFieldValue() {
        jCardNumberField.setText(configData.getCardNumber());
        jPasswordField.setText(
            PasswordUtility.decode(configData.getPassword()));
    }

    /**
     * The password is read as a char array, then encoded before it is stored in the settings.
     */
    private void getFieldValue() {
        configData.setCardNumber(jCardNumberField.getText());
        configData.setPassword(
            PasswordUtility.encode(new String(jPasswordField.getPassword())));
    }

    private JButton jButton1;
    private JButton jButton2;
    private JTextField jCardNumberField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPasswordField jPasswordField;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea;
}
