/*
 * Shows a small window, centred on screen, with a combo box of four export kinds and an export
 * button. Pressing the button reads the selected index and opens a multi-select file chooser in a
 * folder under the current user's home. If the user approves, the chosen files go either to the
 * one shared Export object or to a new UItoJson, whose constructor converts them straight away.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class Main {

    public static void main(String[] args) throws Exception {

        final JFrame f = new JFrame("导表工具");
        Container container = f.getContentPane();
        container.setLayout(new GridLayout(1, 2));
        String[] types = {"数据表c++", "美术c++", "数据表oc", "美术oc"};
        final JComboBox cmb = new JComboBox(types);
        cmb.setBorder(BorderFactory.createTitledBorder("选择导出数据类型"));
        container.add(cmb);
        final JButton btn = new JButton("导出");
        btn.setBackground(Color.GREEN);
        container.add(btn);
        f.pack();
        f.setVisible(true);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // This runs after pack() so that getWidth and getHeight return the real size; a 1440x900
        // screen and a 300x60 frame put the corner at (570, 420).
        f.setLocation(((screenSize.width - f.getWidth()) / 2), ((screenSize.height - f.getHeight()) / 2));

        // Created once and shared by every press of the button.
        final Export export = new Export();


        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                switch (cmb.getSelectedIndex()) {
                    case 0: {
                        String dataFolder = "/Documents/svn/TalesRomace/data/";
                        // The start folder joins /Users, the user.name system property and a fixed
                        // relative path, so it assumes home folders are laid out that way.
                        JFileChooser fileChooser = new JFileChooser("/Users/"+System.getProperty("user.name")+dataFolder);
                        fileChooser.setMultiSelectionEnabled(true);
                        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        // The dialog blocks until it is closed, and only the approve result leads
                        // to an export; cancelling or an error does nothing.
                        int returnVal = fileChooser.showOpenDialog(fileChooser);
                        if(returnVal == JFileChooser.APPROVE_OPTION) {
                            File files[] = fileChooser.getSelectedFiles();
                            export.start(files);
                        }
                    }
                    break;
                    case 1: {
                      JFileChooser fileChooser = new JFileChooser("/Users/"+System.getProperty("user.name")+"/Desktop/516/resource/uixls");
                      fileChooser.setMultiSelectionEnabled(true);
                      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                      int returnVal = fileChooser.showOpenDialog(fileChooser);
                      if(returnVal == JFileChooser.APPROVE_OPTION) {
                          File files[] = fileChooser.getSelectedFiles();
                          // The constructor does not read the type argument, so the value passed
                          // here has no effect.
                          new UItoJson(files,1);
                      }
                    }
                    break;
                }
            }
        });

    }
}
