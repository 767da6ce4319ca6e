/*
 * Lets the user pick a device, an input binary and an output path, reads the suffix parameters
 * (VID, PID, BCD) already in the binary by running an external command-line program, and writes
 * new ones by running it again with validated hex values. ClickListner receives every button,
 * radio and combo event. Both the read and write paths fill the shared cmd array, set curAction
 * and reset the two termination flags, then start a Task SwingWorker. Task launches the process
 * and parses its standard output line by line, and done() restores the cursor and curAction. A
 * modal MyJDialog is shown while the task runs and is closed by SwingWorkerCompletionWaiter when
 * the worker reaches DONE, and the chooser's last directory persists in a file under APPDATA
 * between sessions.
 */
package ixlario;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class FT9x_DFUSuffix extends javax.swing.JFrame {

    /**
     * One chooser is shared by both Browse buttons, so a directory picked for the input is where
     * the output dialog opens, and its current directory is what saveLocation persists.
     */
    private final JFileChooser jfc;
    private final ClickListner cl;
    /**
     * The process started by the latest Task; done() destroys it once the output has been read.
     */
    private Process pr;
    /**
     * Argument vector built by the listener and read by Task.doInBackground through
     * ProcessBuilder, so it must be fully assigned before task.execute() is called.
     */
    private String cmd[];
    /**
     * Set true in done(); the Apply branch shows its success message only when this is true and
     * isAbnormalTermination is still false.
     */
    private boolean isProgTerminated;
    /**
     * Set true by Task when the program's output reports an error line, and reset to false before
     * every run so an earlier failure does not hide a later success.
     */
    private boolean isAbnormalTermination;
    private javax.swing.ImageIcon iconLogo;
    /**
     * Chooses which output-parsing rules doInBackground applies and what done() restores; it is
     * NONE between runs and set just before each task starts.
     */
    private Action_suffix curAction;

    public void set_value( String name)
    {
        // jLabel1 is the "Output File" caption, so this replaces that caption's text.
        this.jLabel1.setText(name);
    }
    
    /**
     * Inside ClickListner, this refers to the listener, so the Back branch calls this to reach the
     * enclosing frame and dispose it.
     */
    private Object get_this()
    {
        return this;
    }
    
    /**
     * Persists the chooser's current directory so the next session's constructor can reopen it
     * there; write failures are only printed and never stop the caller.
     */
    private void saveLocation(){
        
        // mkdir creates only the last path element, so the parent folder is created first and the
        // program subfolder second; reversing the order would make the second mkdir fail on a
        // fresh profile.
        File folder = new File(System.getenv("APPDATA") + "\\FTDI");
        if (folder.exists() == false){
            folder.mkdir();
        }
        
        folder = new File(System.getenv("APPDATA") + "\\FTDI\\FT900Prog");
        if (folder.exists() == false){
            folder.mkdir();
        }
        
        String path = System.getenv("APPDATA") + "\\FTDI\\FT900Prog\\" + "lastLoc.dat";
 
        try{
            FileWriter fileWriter = new FileWriter(path);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                        
            // Written as a single line with no line break, which is exactly what the constructor's
            // readLine reads back.
            bufferedWriter.write(jfc.getCurrentDirectory().getAbsolutePath());
            bufferedWriter.close();            
            
        }
        catch(IOException ex){
            System.out.println("Can't save settings");
        }
    }
    
    /**
     * Builds the window, wires one listener to every interactive control and restores the last
     * chooser directory; until a device is chosen every input and Apply stay disabled by
     * initComponents.
     */
    public FT9x_DFUSuffix() {
        // Both image paths are relative, so they resolve against the process working directory
        // rather than the class location.
        setIconImage(Toolkit.getDefaultToolkit().getImage("..//resources//jigsaw_icon.png"));
        setTitle("FT9xx Programming Utility");
        initComponents();
        // initComponents set EXIT_ON_CLOSE, and the later setDefaultCloseOperation below overrides
        // it, so closing this window disposes only this frame instead of ending the application.
        this.setExtendedState(JFrame.MAXIMIZED_HORIZ);
        this.setResizable(false);
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // NONE until a listener branch sets it right before starting a task.
        this.curAction  = Action_suffix.NONE;
        iconLogo = new ImageIcon("..//resources//rainbow_logo.png");
        // Scaled to 100 by 55 so the logo fits the label that the layout sizes at 125 wide and 57
        // high.
        iconLogo = new ImageIcon(iconLogo.getImage().getScaledInstance(100, 55,
            java.awt.Image.SCALE_SMOOTH));
        Logolabel.setIcon(iconLogo);
        jfc = new JFileChooser();
        cl = new ClickListner();
        // The same ClickListner instance serves all controls and tells them apart by event source,
        // so a new control needs both a registration here and a branch there.
        jinputBrowseBtn.addActionListener(cl);
        jDFUbackButton.addActionListener(cl);
        joutputBrowseBtn.addActionListener(cl);
        jDFUApplybutton.addActionListener(cl);
        jdfuSelectDeviceComboBox.addActionListener(cl);
        jDFUSettingsDefaultRadioButton.addActionListener(cl);
        jDFUSettingsCustomRadioButton.addActionListener(cl);
        // The BCD-DFU caption and its field are hidden; the BCD value the user edits lives in
        // jBCDTextFieldDFU, shown beside the VERSION caption.
        jLabel28.setVisible(false);
        jDFUTextFieldDFU.setVisible(false);
        
        // Reads the path saveLocation writes; if the file is missing, FileReader throws
        // FileNotFoundException, which is caught below, and the chooser keeps its default
        // directory.
        String path = System.getenv("APPDATA") + "\\FTDI\\FT900Prog\\" + "lastLoc.dat";
        
        try{
            FileReader filereader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(filereader);
            String lastLoc = bufferedReader.readLine();
            
            System.out.println("last location =" + lastLoc);
            
            // readLine returns the whole saved line, which is the absolute directory path without
            // a trailing line break.
            jfc.setCurrentDirectory(new File(lastLoc));
            bufferedReader.close();            
            
        }
        catch(IOException ex){
            System.out.println("Can't read settings");
        }
        
    }
    
    /**
     * Creates every widget, sets their initial enabled state and lays them out with nested
     * GroupLayout groups: the device row, the input and output rows, the bordered settings panel
     * and the Back and Apply row.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        Logolabel = new javax.swing.JLabel();
        jLabel29 = new javax.swing.JLabel();
        jinputBinFileTextFieldDFU = new javax.swing.JTextField();
        jinputBrowseBtn = new javax.swing.JButton();
        jPanel11 = new javax.swing.JPanel();
        jDFUSettingsDefaultRadioButton = new javax.swing.JRadioButton();
        jDFUSettingsCustomRadioButton = new javax.swing.JRadioButton();
        jLabel25 = new javax.swing.JLabel();
        jVIDTextFieldDFU = new javax.swing.JTextField();
        jLabel26 = new javax.swing.JLabel();
        jPIDTextFieldDFU = new javax.swing.JTextField();
        jLabel27 = new javax.swing.JLabel();
        jDFUTextFieldDFU = new javax.swing.JTextField();
        jSeparator2 = new javax.swing.JSeparator();
        jLabel28 = new javax.swing.JLabel();
        jBCDTextFieldDFU = new javax.swing.JTextField();
        jDFUbackButton = new javax.swing.JButton();
        jDFUApplybutton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        joutputBinFileTextFieldDFU = new javax.swing.JTextField();
        joutputBrowseBtn = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jdfuSelectDeviceComboBox = new javax.swing.JComboBox<>();
        jLabel3 = new javax.swing.JLabel();

        // Overridden to DISPOSE_ON_CLOSE by the constructor after this method returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        jLabel29.setText("Input File");
        jLabel29.setToolTipText("");

        // Path fields, Browse buttons, radios and Apply all start disabled; the device combo's
        // listener enables them once a real device is selected.
        jinputBinFileTextFieldDFU.setEnabled(false);
        jinputBinFileTextFieldDFU.setName(""); // NOI18N

        jinputBrowseBtn.setText("Browse...");
        jinputBrowseBtn.setEnabled(false);

        jPanel11.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Grouping the two radios makes them mutually exclusive, but neither is selected
        // initially, so the settings fields keep their state until one is clicked.
        buttonGroup1.add(jDFUSettingsDefaultRadioButton);
        jDFUSettingsDefaultRadioButton.setText("Auto-detect");
        jDFUSettingsDefaultRadioButton.setEnabled(false);

        buttonGroup1.add(jDFUSettingsCustomRadioButton);
        jDFUSettingsCustomRadioButton.setText("Customize");
        jDFUSettingsCustomRadioButton.setEnabled(false);

        jLabel25.setText("VID");

        jVIDTextFieldDFU.setEnabled(false);
        jVIDTextFieldDFU.setName(""); // NOI18N

        jLabel26.setText("PID");

        jPIDTextFieldDFU.setEnabled(false);
        jPIDTextFieldDFU.setName(""); // NOI18N

        jLabel27.setText("VERSION");

        jDFUTextFieldDFU.setText("0100");
        jDFUTextFieldDFU.setEnabled(false);

        jLabel28.setText("BCD-DFU");

        jBCDTextFieldDFU.setEnabled(false);

        javax.swing.GroupLayout jPanel11Layout = new javax.swing.GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel11Layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addGroup(jPanel11Layout.createSequentialGroup()
                                .addComponent(jLabel25)
                                .addGap(18, 18, 18)
                                .addComponent(jVIDTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(jPanel11Layout.createSequentialGroup()
                                .addComponent(jLabel27)
                                .addGap(18, 18, 18)
                                .addComponent(jBCDTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE))))
                    .addGroup(jPanel11Layout.createSequentialGroup()
                        .addGap(76, 76, 76)
                        .addComponent(jDFUSettingsDefaultRadioButton)))
                .addGap(70, 70, 70)
                .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addGroup(jPanel11Layout.createSequentialGroup()
                            .addComponent(jLabel26)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                            .addComponent(jPIDTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel11Layout.createSequentialGroup()
                            .addComponent(jLabel28)
                            .addGap(14, 14, 14)
                            .addComponent(jDFUTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jDFUSettingsCustomRadioButton, javax.swing.GroupLayout.Alignment.TRAILING))
                .addGap(83, 83, 83))
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addComponent(jSeparator2)
                .addContainerGap())
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jDFUSettingsCustomRadioButton)
                    .addComponent(jDFUSettingsDefaultRadioButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 5, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel25)
                    .addComponent(jVIDTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel26)
                    .addComponent(jPIDTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(21, 21, 21)
                .addGroup(jPanel11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel27)
                    .addComponent(jDFUTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel28)
                    .addComponent(jBCDTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(19, 19, 19))
        );

        jDFUbackButton.setText("Back");

        jDFUApplybutton.setText("Apply");
        jDFUApplybutton.setEnabled(false);

        jLabel1.setText("Output File");

        joutputBinFileTextFieldDFU.setEnabled(false);

        joutputBrowseBtn.setText("Browse");
        joutputBrowseBtn.setEnabled(false);

        jLabel2.setText("Device");

        // Index 0 is the placeholder; the listener treats it as no device and disables all inputs,
        // and index 1 enables them.
        jdfuSelectDeviceComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "--Please Select--", "FT900" }));

        jLabel3.setText("DFU Suffix Settings");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jLabel2)
                                .addComponent(jLabel29, javax.swing.GroupLayout.Alignment.TRAILING)
                                .addComponent(jLabel1))
                            .addGap(18, 18, 18)
                            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    .addComponent(jdfuSelectDeviceComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addGap(125, 125, 125)
                                    .addComponent(Logolabel, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                        .addComponent(jinputBinFileTextFieldDFU, javax.swing.GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                                        .addComponent(joutputBinFileTextFieldDFU))
                                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(joutputBrowseBtn, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jinputBrowseBtn))
                                    .addGap(0, 0, Short.MAX_VALUE)))
                            .addGap(38, 38, 38))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addContainerGap()))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel3)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(25, 25, 25)
                                .addComponent(jDFUbackButton, javax.swing.GroupLayout.PREFERRED_SIZE, 75, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(225, 225, 225)
                                .addComponent(jDFUApplybutton, javax.swing.GroupLayout.PREFERRED_SIZE, 75, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(76, 76, 76))))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(Logolabel, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel2)
                            .addComponent(jdfuSelectDeviceComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jinputBrowseBtn)
                    .addComponent(jinputBinFileTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel29, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(6, 6, 6)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(joutputBinFileTextFieldDFU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(joutputBrowseBtn)
                    .addComponent(jLabel1))
                .addGap(35, 35, 35)
                .addComponent(jLabel3)
                .addGap(1, 1, 1)
                .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jDFUbackButton)
                    .addComponent(jDFUApplybutton)))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 458, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the frame from the layout first, so setLocationRelativeTo(null) can center
        // the final size on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Tries to switch to the Nimbus look and feel before any component exists; if it is not
     * installed the loop just ends, and any of the four failures is logged while the default look
     * stays.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FT9x_DFUSuffix.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FT9x_DFUSuffix.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FT9x_DFUSuffix.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FT9x_DFUSuffix.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
 
        // The frame is built and shown on the event dispatch thread, as Swing requires for
        // component creation.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new FT9x_DFUSuffix().setVisible(true);
            }
        });
    }

    private javax.swing.JButton jinputBrowseBtn;
    private javax.swing.JButton jDFUbackButton;
    private javax.swing.JLabel Logolabel;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jDFUApplybutton;
    private javax.swing.JComboBox<String> jdfuSelectDeviceComboBox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel28;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel29;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JButton joutputBrowseBtn;
    private javax.swing.JTextField joutputBinFileTextFieldDFU;
    private javax.swing.JTextField jinputBinFileTextFieldDFU;
    private javax.swing.JRadioButton jDFUSettingsDefaultRadioButton;
    private javax.swing.JRadioButton jDFUSettingsCustomRadioButton;
    private javax.swing.JTextField jVIDTextFieldDFU;
    private javax.swing.JTextField jPIDTextFieldDFU;
    private javax.swing.JTextField jDFUTextFieldDFU;
    private javax.swing.JTextField jBCDTextFieldDFU;

    /**
     * Routes each control's event by comparing its source; the Auto-detect radio and the input
     * Browse button share one branch because both end by re-reading the suffix from the current
     * input file.
     */
    private class ClickListner implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Customize only unlocks the VID, PID and BCD fields and keeps their text, so values
            // read from the file can be edited in place.
            if (e.getSource() == jDFUSettingsCustomRadioButton) {
                jVIDTextFieldDFU.setEnabled(true);
                jPIDTextFieldDFU.setEnabled(true);
                jBCDTextFieldDFU.setEnabled(true);
            }  else if (e.getSource() == jDFUSettingsDefaultRadioButton || e.getSource() == jinputBrowseBtn) {
                if (e.getSource() == jinputBrowseBtn) {
                    if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        // The output path is set to the same file as the input, so Apply writes
                        // over the input unless the user picks another output; for example
                        // choosing app.bin in C:\fw fills both fields with C:\fw\app.bin.
                        jinputBinFileTextFieldDFU.setText(jfc.getCurrentDirectory() + File.separator + jfc.getSelectedFile().getName());
                        joutputBinFileTextFieldDFU.setText(jfc.getCurrentDirectory() + File.separator +  jfc.getSelectedFile().getName());
                        System.out.println("chooser input called ");
                    }
                }
                if (e.getSource() == jDFUSettingsDefaultRadioButton) {
                    // Auto-detect locks the fields again, but they are still refilled by the read
                    // run below and sent by Apply.
                    jVIDTextFieldDFU.setEnabled(false);
                    jPIDTextFieldDFU.setEnabled(false);
                    jBCDTextFieldDFU.setEnabled(false);
                }
                // Fields are emptied before the read run so values from a previously selected file
                // do not survive when the program reports no parameters.
                jVIDTextFieldDFU.setText(null);
                jPIDTextFieldDFU.setText(null);
                jBCDTextFieldDFU.setText(null);
                 isProgTerminated = false;
                isAbnormalTermination = false;
                // Must be set before execute so doInBackground applies the read-mode parsing rules
                // to the program's output.
                curAction = Action_suffix.CHECK_DFU_SUFFIX;
                // The read command has exactly three elements: the program in the working
                // directory, the -C option and the input path.
                cmd = new String[3];
                cmd[0] = "." + File.separator + "FT900Prog.exe";
                cmd[1] = "-C";


                if (jinputBinFileTextFieldDFU.getText().length() == 0) {
                    return;
                }
                cmd[2] = jinputBinFileTextFieldDFU.getText();
                for (String cmd1 : cmd) {
                    System.out.print(cmd1);
                    System.out.print(" ");
                }
                // The completion listener is attached before execute so the DONE state change
                // cannot be missed.
                Task task = new Task();
                MyJDialog dialog =  new MyJDialog(FT9x_DFUSuffix.this, "Please wait", "Fetching suffix settings...");
                task.addPropertyChangeListener(new SwingWorkerCompletionWaiter(dialog));
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                task.execute();
                // The dialog is modal, so this call blocks the event thread while still pumping
                // events; the worker's state events arrive on the event thread and the waiter
                // hides the dialog inside that loop, which returns control here.
                dialog.setVisible(true);
                try {
                    // By the time the dialog closes the worker is DONE, so get() returns at once
                    // and only surfaces an exception thrown by doInBackground.
                    task.get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(FT9x_DFUSuffix.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (e.getSource() == joutputBrowseBtn) {
                // Changes only the output path; the input field and the suffix fields are left as
                // they are.
                if (jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    joutputBinFileTextFieldDFU.setText(jfc.getCurrentDirectory() + File.separator + jfc.getSelectedFile().getName());
                    System.out.println("chooser output called ");
                }
            } else if (e.getSource() == jdfuSelectDeviceComboBox) {
                // With the placeholder selected every input, the suffix fields and Apply are
                // disabled so no command can be built without a device.
                if (jdfuSelectDeviceComboBox.getSelectedIndex() == 0
                        || jdfuSelectDeviceComboBox.getSelectedIndex() == 2) {
                    jinputBinFileTextFieldDFU.setEnabled(false);
                    jinputBrowseBtn.setEnabled(false);
                    joutputBinFileTextFieldDFU.setEnabled(false);
                    joutputBrowseBtn.setEnabled(false);
                    jDFUSettingsDefaultRadioButton.setEnabled(false);
                    jDFUSettingsCustomRadioButton.setEnabled(false);
                    jVIDTextFieldDFU.setEnabled(false);
                    jPIDTextFieldDFU.setEnabled(false);
                    jBCDTextFieldDFU.setEnabled(false);
                    jDFUTextFieldDFU.setEnabled(false);
                    jDFUApplybutton.setEnabled(false);
                } else {

                    jinputBinFileTextFieldDFU.setEnabled(true);
                    jinputBrowseBtn.setEnabled(true);
                    joutputBinFileTextFieldDFU.setEnabled(true);
                    joutputBrowseBtn.setEnabled(true);
                    jDFUSettingsDefaultRadioButton.setEnabled(true);
                    jDFUSettingsCustomRadioButton.setEnabled(true);
                    // The suffix fields follow whichever radio is selected; with neither selected
                    // yet, both branches are skipped and the fields stay as they were.
                    if (jDFUSettingsDefaultRadioButton.isSelected()) {
                        jVIDTextFieldDFU.setEnabled(false);
                        jPIDTextFieldDFU.setEnabled(false);
                        jBCDTextFieldDFU.setEnabled(false);
                    } else if (jDFUSettingsCustomRadioButton.isSelected()) {
                        jVIDTextFieldDFU.setEnabled(true);
                        jPIDTextFieldDFU.setEnabled(true);
                        jBCDTextFieldDFU.setEnabled(true);
                    }
                    jDFUApplybutton.setEnabled(true);
                }
                // The selected device name is only printed; the commands built below do not depend
                // on it.
                if (jdfuSelectDeviceComboBox.getSelectedItem().equals("FT900")) {
                    System.out.println("FT900");
                } else if (jdfuSelectDeviceComboBox.getSelectedItem().equals("FT930")) {
                    System.out.println("FT930");
                }
            } else if (e.getSource() == jDFUbackButton) {
                System.out.println("inside back button");
                // Saved before disposing so reopening this window, in this or a later session,
                // starts the chooser in the same folder.
                saveLocation();
                JFrame myframe = (JFrame) get_this();
                myframe.dispose();
                // Disposing this frame and constructing FT9x_startpageGUI hands control back to
                // that window.
                new FT9x_startpageGUI().setVisible(true);
            } else if (e.getSource() == jDFUApplybutton) {
                System.out.println("inside apply button");
                byte[] dfuBin;
                // Both path fields must be non-empty before any file is read or command built.
                if (jinputBinFileTextFieldDFU.getText().length() == 0) {
                    JOptionPane.showMessageDialog(jPanel1, "Please specify a binary file", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (joutputBinFileTextFieldDFU.getText().length() == 0) {
                    JOptionPane.showMessageDialog(jPanel1, "Please specify output file", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Set before the task starts so doInBackground uses the write-mode error check and
                // done() re-enables Apply.
                curAction = Action_suffix.ADD_DFU_SUFFIX;
                isProgTerminated = false;
                isAbnormalTermination = false;
                Path path = Paths.get(jinputBinFileTextFieldDFU.getText());
                try {
                    // The whole input is read into memory so its size can be checked and a copy
                    // written to the temporary file.
                    dfuBin = Files.readAllBytes(path);
                    // Empty files and files longer than 258064 bytes are rejected with a message
                    // and nothing is run.
                    if(dfuBin.length > 258064 || dfuBin.length == 0)
                    {
                        JOptionPane.showMessageDialog(jPanel1, "The binary file size cannot be 0 or exceed the flash size (256 KB)", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // A file that passes the check above but is longer than 258048 bytes is cut to
                    // its first 258048 bytes; for example 258060 bytes loses its last 12 bytes.
                    if(dfuBin.length > 258048)
                        dfuBin = Arrays.copyOfRange(dfuBin,0, 258048);
                    
                    //write temp file
                    path = Paths.get(System.getenv("APPDATA") + "\\FTDI\\FT900Prog\\" + "tempdfu.dat"); 
                    try
                    {
                       Files.write(path, dfuBin);
                    }
                    catch(IOException ex) {
                        System.out.println("Can't write to dfu-file");
                        JOptionPane.showMessageDialog(jPanel1, "Can't write to dfu-file", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                } catch (Exception ex1) {
                    // Without this return the program would run on whatever temporary copy an
                    // earlier Apply left behind.
                    JOptionPane.showMessageDialog(jPanel1, "Can't read the binary file", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Sized for the worst case: five fixed elements plus three option pairs is eleven,
                // and the array is trimmed to cmdLength once all three values pass.
                cmd = new String[11];
                cmd[0] = "." + File.separator + "FT900Prog.exe";
                cmd[1] = "-g";
                cmd[2] = System.getenv("APPDATA") + "\\FTDI\\FT900Prog\\" + "tempdfu.dat";
                cmd[3] = "-o";
                cmd[4] = joutputBinFileTextFieldDFU.getText();
                int cmdLength = 5;
                // In both modes the VID field must hold exactly four characters; in Auto-detect
                // mode it holds the value from the read run, so Apply writes it back unchanged,
                // and an empty field stops here with an error.
                if (jVIDTextFieldDFU.getText().length() != 4) {
                    JOptionPane.showMessageDialog(jPanel1, "Invalid VID. VID must be a 4-digit hex value.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    // The parse only validates the text as hex, and its result is discarded; the
                    // program receives the field text with a 0x prefix, so 1A2B becomes 0x1A2B.
                    Integer.parseInt(jVIDTextFieldDFU.getText(), 16);
                    cmd[cmdLength] = "-V";
                    ++cmdLength;
                    cmd[cmdLength] = "0x" + jVIDTextFieldDFU.getText();
                    ++cmdLength;
                } catch (NumberFormatException nex) {
                    JOptionPane.showMessageDialog(jPanel1, "Invalid VID. VID must be a 4-digit hex value.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // PID follows the same four-character and hex rules as VID and is passed after the
                // -P option.
                if (jPIDTextFieldDFU.getText().length() != 4) {
                    JOptionPane.showMessageDialog(jPanel1, "Invalid PID. PID must be a 4-digit hex value.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    Integer.parseInt(jPIDTextFieldDFU.getText(), 16);
                    cmd[cmdLength] = "-P";
                    ++cmdLength;
                    cmd[cmdLength] = "0x" + jPIDTextFieldDFU.getText();
                    ++cmdLength;
                } catch (NumberFormatException nex) {
                    JOptionPane.showMessageDialog(jPanel1, "Invalid PID. PID must be a 4-digit hex value.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The BCD value follows the same rules and is passed after the -B option.
                if (jBCDTextFieldDFU.getText().length() != 4) {
                    JOptionPane.showMessageDialog(jPanel1, "Invalid bcdDevice. bcdDevice must be a 4-digit hex value.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                try {
                    Integer.parseInt(jBCDTextFieldDFU.getText(), 16);
                    cmd[cmdLength] = "-B";
                    ++cmdLength;
                    cmd[cmdLength] = "0x" + jBCDTextFieldDFU.getText();
                    ++cmdLength;
                } catch (NumberFormatException nex) {
                    JOptionPane.showMessageDialog(jPanel1, "Invalid bcdDevice. bcdDevice must be a 4-digit hex value.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                System.out.println("all bcd parameters are valid");
                // With all three values accepted cmdLength is 11, so the copy keeps every element;
                // this trim keeps the array exactly as long as the arguments actually set.
                cmd = Arrays.copyOfRange(cmd, 0, cmdLength);
                // Apply stays disabled while the program runs so a second write cannot start;
                // done() re-enables it for write runs.
                jDFUApplybutton.setEnabled(false);
                isProgTerminated = false;
                isAbnormalTermination = false;

                // Same start-and-wait order as the read path: listener attached, wait cursor set,
                // worker started, then the modal dialog blocks until DONE.
                Task task = new Task();
                MyJDialog dialog =  new MyJDialog(FT9x_DFUSuffix.this, "Please wait", "Applying changes...");
                task.addPropertyChangeListener(new SwingWorkerCompletionWaiter(dialog));
                setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                task.execute();
                dialog.setVisible(true);
                try {
                    task.get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(FT9x_DFUSuffix.class.getName()).log(Level.SEVERE, null, ex);

                }
                
                // Success is reported only when done() has run and no error line was seen in the
                // program's output.
                if(isProgTerminated == true && isAbnormalTermination == false)
                    JOptionPane.showMessageDialog(jPanel1, "DFU-suffix has been modified successfully", "Success", JOptionPane.INFORMATION_MESSAGE);

            }
        }
    }

    /**
     * Closes the modal wait dialog when its worker finishes, which releases the listener code
     * blocked in that dialog's setVisible call.
     */
    private class SwingWorkerCompletionWaiter implements PropertyChangeListener {

        private final MyJDialog dialog;

        public SwingWorkerCompletionWaiter(MyJDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // SwingWorker fires "state" property changes; only the transition to DONE ends the
            // wait, while earlier states such as STARTED are ignored.
            if ("state".equals(event.getPropertyName())
                    && SwingWorker.StateValue.DONE == event.getNewValue()) {
                System.gc();
                // Hiding the dialog returns from the blocked setVisible(true) in the listener, and
                // dispose then frees the dialog's native resources.
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }

    /**
     * Runs the command held in cmd off the event thread and reacts to the program's standard
     * output according to curAction; it returns no value, and all of its effects go through the
     * shared fields and the text fields.
     */
    class Task extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            try {
                // The command is used exactly as built, with the program path relative to the
                // working directory.
                ProcessBuilder builder = new ProcessBuilder(cmd);
                try {
                    pr = builder.start();
                } catch (IOException e) {
                    System.out.println(e.toString());
                    System.out.println("exception in  task area");
                    // The run failed; returning keeps the previous run's process from being read.
                    isAbnormalTermination = true;
                    return null;
                }
                // Only standard output is read; the read loop ends when the program closes that
                // stream.
                BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                String line;
                System.out.println("at start of background line");
                // Each line is echoed to the console before it is matched, so the program's full
                // output is visible there.
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                    if(curAction == Action_suffix.ADD_DFU_SUFFIX)
                    {
                        // In write mode a line starting with "Error:" marks the run as failed, and
                        // the message after the seven-character "Error: " prefix is shown; "Error:
                        // bad file" shows "bad file".
                        if ((line.length() > 7) && (line.substring(0, 6).equals("Error:"))) {
                            isAbnormalTermination = true;
                            String message = line.substring(7, line.length());
                            javax.swing.SwingUtilities.invokeLater(() ->
                                    JOptionPane.showMessageDialog(jPanel1, message, "Error", JOptionPane.ERROR_MESSAGE));
                            break;
                        }
                    }
                    else if(curAction == Action_suffix.CHECK_DFU_SUFFIX)
                    {
                        // In read mode this output means the input is not a valid binary for the
                        // program, so the run is marked abnormal and no fields are filled.
                        if ((line.length() > 7) && (line.contains("Error: not valid DFU-binary"))) {
                            isAbnormalTermination = true;
                            break;
                        }
                        else if ((line.length() > 7) && (line.contains("In-valid dfu-suffix"))) {
                            javax.swing.SwingUtilities.invokeLater(() -> {
                                jVIDTextFieldDFU.setText(null);
                                jPIDTextFieldDFU.setText(null);
                                jBCDTextFieldDFU.setText(null);
                                JOptionPane.showMessageDialog(jPanel1, "specifed binary contains in-valid dfu-suffix", "Caution", JOptionPane.INFORMATION_MESSAGE);
                            });
                        }
                        else if ((line.length() > 7) && (line.contains("DFU params:"))) {
                                int first_index = line.indexOf("VID=");
                                first_index = line.indexOf('=', first_index) + 1;
                                int second_index = line.indexOf(',', first_index);
                                String val = line.substring(first_index, second_index);
                                // Parsed as hex and reformatted to four upper-case digits, so the
                                // text always passes Apply's four-character check; a line such as
                                // "DFU params: VID=1a2b, PID=3c, BCD=100." yields 1A2B, 003C and
                                // 0100.
                                String vid = String.format("%04X", Integer.parseInt(val, 16));
                                javax.swing.SwingUtilities.invokeLater(() -> jVIDTextFieldDFU.setText(vid));
                                first_index = line.indexOf("PID=");
                                first_index = line.indexOf('=', first_index) + 1;
                                second_index = line.indexOf(',', first_index);
                                val = line.substring(first_index, second_index);
                                String pid = String.format("%04X", Integer.parseInt(val, 16));
                                javax.swing.SwingUtilities.invokeLater(() -> jPIDTextFieldDFU.setText(pid));
                                first_index = line.indexOf("BCD=");
                                first_index = line.indexOf('=', first_index) + 1;
                                second_index = line.indexOf('.', first_index);
                                val = line.substring(first_index, second_index);
                                String bcd = String.format("%04X", Integer.parseInt(val, 16));
                                javax.swing.SwingUtilities.invokeLater(() -> jBCDTextFieldDFU.setText(bcd));
                        }
                    }
                }
                System.out.println("background line");
                // SwingWorker invokes done() on the event thread after doInBackground returns.
            } catch (IOException | NullPointerException ex) {
                System.out.printf("exception at task area\n");
                System.out.println(ex.toString());
            }
            return null;
        }

        /**
         * Ends the external process, marks the run as terminated for the Apply branch's success
         * check, restores the default cursor and re-enables Apply after a write run.
         */
        @Override
        protected void done() {
            if (pr != null) {
                pr.destroy();
            }
            isProgTerminated = true;
            System.out.println("Inside done");
            if (curAction == Action_suffix.ADD_DFU_SUFFIX) {
                jDFUApplybutton.setEnabled(true);
                setCursor(java.awt.Cursor.getDefaultCursor());
            } else if (curAction == Action_suffix.CHECK_DFU_SUFFIX) {
                setCursor(java.awt.Cursor.getDefaultCursor());
            }
            // Back to NONE, so later output lines or calls match neither the read nor the write
            // branch until a new run sets it again.
            curAction = Action_suffix.NONE;
        }
    }

    /**
     * Modal wait dialog: the third super argument is true, so a setVisible(true) call blocks its
     * caller until the dialog is hidden or disposed.
     */
    public class MyJDialog extends JDialog {

        public MyJDialog(JFrame parent, String title, String message) {

            super(parent, title, true);
            JPanel messagePane = new JPanel();
            messagePane.add(new JLabel(message));
            getContentPane().add(messagePane);
            // If the user closes it, the dialog is disposed, which also returns from the blocked
            // setVisible, while the worker keeps running.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // Requests a fixed 330 by 100 size so the one-line message has room; pack then applies
            // it.
            setPreferredSize(new Dimension(330, 100));
            setLocationRelativeTo(null);
            pack();

        }

    }
}
