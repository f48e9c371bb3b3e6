/*
 * Every Swing call goes through onEdt, which runs it on the event dispatch thread with
 * invokeAndWait and rethrows its exception on the test thread, so no method here may be called
 * from that thread. The window is found once at start and kept in frame. Components are looked up
 * on each call by walking its content pane depth first and matching the exact class, so the first
 * JTextField, JPasswordField and JTextArea found are taken as the card number, password and log.
 */
package jp.quadevex.damstation_dl;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Starts the program through MainWindow.main() in surefire's working directory and reaches its
 * components the way a user sees them.
 */
class WindowDriver {

    final MainWindow frame;

    private WindowDriver(MainWindow frame) {
        this.frame = frame;
    }

    /** Writes config.xml and empties data/, then starts the program as its jar does. */
    static WindowDriver start(String config) throws Exception {
        // Only the three data files are removed, so any other files in data/ stay; config.xml is
        // overwritten in full.
        Path data = Paths.get("data");
        Files.createDirectories(data);
        for (String name : new String[] {"songs.xml", "results.xml", "results2.xml"}) {
            Files.deleteIfExists(data.resolve(name));
        }
        write("config.xml", config);
        return startAsIs();
    }

    static WindowDriver startAsIs() throws Exception {
        // Earlier windows are disposed first so the search below cannot find one of them;
        // getFrames also lists disposed frames, which is why the search checks isDisplayable.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        MainWindow.main(new String[0]);
        // Because invokeAndWait queues the search behind any event main has already posted, a
        // window that main creates with invokeLater exists by then.
        return new WindowDriver(onEdt(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof MainWindow && frame.isDisplayable()) {
                    return (MainWindow) frame;
                }
            }
            throw new IllegalStateException("no main window");
        }));
    }

    /**
     * The values are inserted unescaped, so they must hold no XML markup characters; both timeouts
     * are fixed at 5000.
     */
    static String config(String cardNumber, String password, String proxyHost, int proxyPort) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>"
            + "<cardNumber>" + cardNumber + "</cardNumber>"
            + "<password>" + password + "</password>"
            + "<connectTimeout>5000</connectTimeout><readTimeout>5000</readTimeout>"
            + "<proxyHost>" + proxyHost + "</proxyHost>"
            + "<proxyPort>" + proxyPort + "</proxyPort></config>\n";
    }

    static void write(String path, String text) throws IOException {
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Any Exception from the callable, checked or not, is held and rethrown here; an Error instead
     * comes out of invokeAndWait wrapped in InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    <T extends Component> List<T> find(Class<T> type) throws Exception {
        return onEdt(() -> {
            List<T> found = new ArrayList<>();
            collect(frame.getContentPane(), type, found);
            return found;
        });
    }

    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            // The class must match exactly: JPasswordField extends JTextField, yet
            // find(JTextField.class) never returns it, so the card number is the first plain text
            // field.
            if (type == component.getClass()) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                collect((Container) component, type, found);
            }
        }
    }

    JTextField cardNumberField() throws Exception {
        // get(0) throws IndexOutOfBoundsException when the window has no such component.
        return find(JTextField.class).get(0);
    }

    JPasswordField passwordField() throws Exception {
        return find(JPasswordField.class).get(0);
    }

    JButton button(String text) throws Exception {
        for (JButton button : find(JButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new IllegalStateException(text);
    }

    String log() throws Exception {
        // The area is found in one trip to the event thread and read in a second.
        JTextArea area = find(JTextArea.class).get(0);
        return onEdt(area::getText);
    }

    void click(String text) throws Exception {
        JButton button = button(text);
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /** Asks the window to close as its close box does; true when it went away. */
    boolean close() throws Exception {
        return onEdt(() -> {
            // dispatchEvent handles the event at once on this thread, so isDisplayable already
            // shows whether the window's close handling disposed it.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return !frame.isDisplayable();
        });
    }

    /** Waits up to 30 seconds for the log to hold the text, and returns the log. */
    String awaitLog(String text) throws Exception {
        // The log is returned even when the text never appeared, so callers must check it
        // themselves.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !log().contains(text)) {
            Thread.sleep(50);
        }
        return log();
    }

    /** Waits up to 30 seconds for a run to end, when 開始 is enabled again, and returns the log. */
    String awaitEnd() throws Exception {
        // If 開始 is already enabled, this returns at once, so it should be called only after a run
        // has started.
        JButton start = button("開始");
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !onEdt(start::isEnabled)) {
            Thread.sleep(50);
        }
        return log();
    }
}
