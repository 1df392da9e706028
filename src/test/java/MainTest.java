/*
 * Starts the program through Fixtures and checks that its window offers the four export entries,
 * in the order the export tests select by index, and a 导出 button; the window is disposed even if a
 * check fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.Test;

public class MainTest {

    @Test
    public void mainOpensTheWindowWithItsFourEntriesAndTheExportButton() throws Exception {
        JFrame frame = Fixtures.openWindow();
        try {
            JComboBox cmb = Fixtures.find(frame, JComboBox.class, null);
            assertEquals(4, cmb.getItemCount());
            String[] entries = {"数据表c++", "美术c++", "数据表oc", "美术oc"};
            for (int i = 0; i < entries.length; i++) {
                assertEquals(entries[i], cmb.getItemAt(i));
            }
            assertNotNull(Fixtures.find(frame, JButton.class, "导出"));
        } finally {
            frame.dispose();
        }
    }
}
