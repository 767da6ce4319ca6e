/*
 * The start page that the DFU window's Back button hands control to: one button that opens the
 * DFU suffix window again.
 */
package ixlario;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FT9x_startpageGUI extends javax.swing.JFrame {

    private javax.swing.JButton jDFUSuffixButton;

    /**
     * Closing the start page ends the application, since it is the window the user returns to
     * once the DFU window is gone.
     */
    public FT9x_startpageGUI() {
        setTitle("FT9xx Programming Utility");
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new FlowLayout());
        jDFUSuffixButton = new javax.swing.JButton("DFU Suffix");
        jDFUSuffixButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("inside DFU Suffix button");
                // Disposed first, so only one window of the utility is open at a time.
                dispose();
                new FT9x_DFUSuffix().setVisible(true);
            }
        });
        getContentPane().add(jDFUSuffixButton);
        pack();
        setLocationRelativeTo(null);
    }
}
