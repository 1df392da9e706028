/*
 * Starts the program, finds Swing components in it, drives one export through the window's file
 * chooser, and writes jxl workbooks. export depends on openWindow having shown the frame. It uses
 * find to reach the combo box, the 导出 button and the chooser, and returns only after the button's
 * click handler has returned.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Drives the tool's window and file chooser, and writes workbooks, for the tests. */
public class Fixtures {

    /** Starts the program as its jar does and returns its window. */
    public static JFrame openWindow() throws Exception {
        // Frame.getFrames also lists frames disposed by earlier tests, so only a displayable frame
        // with this title counts.
        Main.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable() && "导表工具".equals(f.getTitle())) {
                return (JFrame) f;
            }
        }
        throw new AssertionError("no window titled 导表工具");
    }

    /**
     * Depth-first search that returns the first match in component order, or null. A non-null text
     * is compared through AbstractButton, so it only works when type is a button class.
     */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the list entry, clicks 导出, approves the chooser with the files and waits for the export. */
    public static void export(JFrame frame, final int entry, final File... files) throws Exception {
        final JComboBox cmb = find(frame, JComboBox.class, null);
        final AbstractButton btn = find(frame, AbstractButton.class, "导出");
        final CountDownLatch done = new CountDownLatch(1);
        // The click runs on the event thread, and the latch is released only after doClick
        // returns, which the caller takes to mean the export has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cmb.setSelectedIndex(entry);
                btn.doClick();
                done.countDown();
            }
        });
        JFileChooser chooser = null;
        // Polls every 50 ms for up to 200 tries, about ten seconds, for a showing dialog that
        // holds a file chooser.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    chooser = find((JDialog) w, JFileChooser.class, null);
                }
            }
        }
        final JFileChooser dialog = chooser;
        // Selecting and approving run on the event thread; approving closes the chooser and lets
        // the click handler go on.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.setSelectedFiles(files);
                dialog.approveSelection();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the export did not finish");
        }
    }

    /** Writes a workbook with one sheet a name; null cells stay empty. */
    public static File workbook(File file, String[] names, String[][]... sheets) throws Exception {
        file.getParentFile().mkdirs();
        WritableWorkbook book = Workbook.createWorkbook(file);
        // Each sheet s gets names[s] at position s, so names needs at least as many entries as
        // sheets; jxl's Label takes the column before the row.
        for (int s = 0; s < sheets.length; s++) {
            WritableSheet sheet = book.createSheet(names[s], s);
            for (int r = 0; r < sheets[s].length; r++) {
                for (int c = 0; c < sheets[s][r].length; c++) {
                    if (sheets[s][r][c] != null) {
                        sheet.addCell(new Label(c, r, sheets[s][r][c]));
                    }
                }
            }
        }
        book.write();
        book.close();
        return file;
    }
}
