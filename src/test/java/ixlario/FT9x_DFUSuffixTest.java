package ixlario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The window's own rules: what the device and the radios unlock, Apply's checks, and Back. */
public class FT9x_DFUSuffixTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FT9x_DFUSuffix frame;

    @Before
    public void open() throws Exception {
        frame = Ui.open();
    }

    @After
    public void close() throws Exception {
        Ui.closeAll();
    }

    @Test
    public void deviceComboEnablesTheInputsOnlyForADevice() throws Exception {
        List<String> inputs = Arrays.asList("jinputBinFileTextFieldDFU", "jinputBrowseBtn",
                "joutputBinFileTextFieldDFU", "joutputBrowseBtn", "jDFUSettingsDefaultRadioButton",
                "jDFUSettingsCustomRadioButton", "jDFUApplybutton");
        Ui.select(frame, 1);
        for (String name : inputs) {
            assertTrue(name, Ui.<Component>get(frame, name).isEnabled());
        }
        Ui.select(frame, 0);
        for (String name : inputs) {
            assertFalse(name, Ui.<Component>get(frame, name).isEnabled());
        }
    }

    @Test
    public void customizeUnlocksTheSuffixFieldsAndAutoDetectLocksThem() throws Exception {
        List<String> fields = Arrays.asList("jVIDTextFieldDFU", "jPIDTextFieldDFU", "jBCDTextFieldDFU");
        Ui.select(frame, 1);
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        for (String name : fields) {
            assertTrue(name, Ui.<Component>get(frame, name).isEnabled());
        }
        Ui.click(frame, "jDFUSettingsDefaultRadioButton", null);
        for (String name : fields) {
            assertFalse(name, Ui.<Component>get(frame, name).isEnabled());
        }
    }

    @Test
    public void applyRejectsAMissingPathAnEmptyFileAndABadVid() throws Exception {
        Ui.select(frame, 1);
        assertEquals(Arrays.asList("Error: Please specify a binary file"),
                Ui.click(frame, "jDFUApplybutton", null));

        File empty = tmp.newFile("empty.bin");
        Ui.type(frame, "jinputBinFileTextFieldDFU", empty.getPath());
        Ui.type(frame, "joutputBinFileTextFieldDFU", new File(tmp.getRoot(), "out.bin").getPath());
        assertEquals(Arrays.asList("Error: The binary file size cannot be 0 or exceed the flash size (256 KB)"),
                Ui.click(frame, "jDFUApplybutton", null));

        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), new byte[64]);
        Ui.type(frame, "jinputBinFileTextFieldDFU", plain.getPath());
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        Ui.type(frame, "jVIDTextFieldDFU", "12G4");
        Ui.type(frame, "jPIDTextFieldDFU", "3C4D");
        Ui.type(frame, "jBCDTextFieldDFU", "0102");
        assertEquals(Arrays.asList("Error: Invalid VID. VID must be a 4-digit hex value."),
                Ui.click(frame, "jDFUApplybutton", null));
        assertFalse(new File(tmp.getRoot(), "out.bin").exists());
    }

    @Test
    public void backSavesTheFolderAndTheStartPageReopensTheWindowThere() throws Exception {
        File folder = tmp.newFolder("firmware");
        JFileChooser chooser = Ui.get(frame, "jfc");
        Ui.run(() -> chooser.setCurrentDirectory(folder), null);

        Ui.click(frame, "jDFUbackButton", null);
        String saved = System.getenv("APPDATA") + "\\FTDI\\FT900Prog\\" + "lastLoc.dat";
        assertEquals(folder.getAbsolutePath(), Files.readAllLines(Paths.get(saved)).get(0));
        assertFalse(frame.isDisplayable());
        FT9x_startpageGUI start = showing(FT9x_startpageGUI.class);
        assertNotNull(start);

        JButton dfuSuffix = Ui.find(JButton.class, start);
        assertEquals("DFU Suffix", dfuSuffix.getText());
        Ui.run(dfuSuffix::doClick, null);
        FT9x_DFUSuffix reopened = showing(FT9x_DFUSuffix.class);
        assertNotNull(reopened);
        assertFalse(start.isDisplayable());
        assertEquals(folder, Ui.<JFileChooser>get(reopened, "jfc").getCurrentDirectory());
    }

    private static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }
}
