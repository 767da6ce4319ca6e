/*
 * Exercises the DFU suffix window end to end: each test opens a fresh window through Ui with the
 * first device chosen, drives its widgets on the event thread, and checks both the dialogs it
 * shows and the files it leaves behind. Dialog text is compared exactly as "title: message", so
 * any change of wording fails a test. The Apply and read tests need FT900Prog.exe in the working
 * directory, and the browse test needs a dfu-suffix program on the PATH. Files live in a per-test
 * temporary folder, and every window is disposed after each test.
 */
package ixlario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The window's jobs as a user meets them: what the device and the radios unlock, Apply's checks,
 * Back, and reading and writing the suffix through ./FT900Prog.exe, run from stubs/.
 */
public class FT9x_DFUSuffixTest {

    /**
     * Ui.run waits as long as the action has not returned, so a dialog it can't answer or a hung
     * program would otherwise stall the whole run; this turns that into a failed test.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);
    /**
     * Gives each test its own folder, deleted afterwards, so outputs such as out.bin never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in VID, PID, BCD order, because customize and assertFields pair these names with their
     * arguments by index.
     */
    private static final List<String> FIELDS = Arrays.asList("jVIDTextFieldDFU", "jPIDTextFieldDFU", "jBCDTextFieldDFU");

    private FT9x_DFUSuffix frame;

    @Before
    public void open() throws Exception {
        // The window is shown before selection, so the combo's listener runs against a live frame
        // as it would for a user.
        frame = Ui.open();
        // Index 1 is the first real device; index 0 leaves every input disabled, as the next test
        // shows.
        Ui.select(frame, 1);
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
        for (String name : inputs) {
            assertTrue(name, Ui.<Component>get(frame, name).isEnabled());
        }
        // Going back to index 0 must disable again what index 1 enabled, so the test covers both
        // directions of the same listener.
        Ui.select(frame, 0);
        for (String name : inputs) {
            assertFalse(name, Ui.<Component>get(frame, name).isEnabled());
        }
    }

    @Test
    public void customizeUnlocksTheSuffixFieldsAndAutoDetectLocksThem() throws Exception {
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        for (String name : FIELDS) {
            assertTrue(name, Ui.<Component>get(frame, name).isEnabled());
        }
        Ui.click(frame, "jDFUSettingsDefaultRadioButton", null);
        for (String name : FIELDS) {
            assertFalse(name, Ui.<Component>get(frame, name).isEnabled());
        }
    }

    @Test
    public void applyRejectsAMissingPathAnEmptyOrMissingFileAndABadVid() throws Exception {
        // With both paths still empty, the click must give exactly this one dialog and nothing
        // after it.
        assertEquals(Arrays.asList("Error: Please specify a binary file"),
                Ui.click(frame, "jDFUApplybutton", null));

        File empty = tmp.newFile("empty.bin");
        File out = new File(tmp.getRoot(), "out.bin");
        Ui.type(frame, "jinputBinFileTextFieldDFU", empty.getPath());
        Ui.type(frame, "joutputBinFileTextFieldDFU", out.getPath());
        // A zero-length file triggers the size error; the message names 256 KB as the upper limit,
        // but no test here reaches it.
        assertEquals(Arrays.asList("Error: The binary file size cannot be 0 or exceed the flash size (256 KB)"),
                Ui.click(frame, "jDFUApplybutton", null));

        // Points the input at a file that was never created, with otherwise valid values, so only
        // the read can fail.
        customize(new File(tmp.getRoot(), "gone.bin"), out, "1A2B", "3C4D", "0102");
        assertEquals(Arrays.asList("Error: Can't read the binary file"),
                Ui.click(frame, "jDFUApplybutton", null));

        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), new byte[64]);
        // The G in 12G4 is not a hex digit, so the VID check rejects it even though the input file
        // is readable.
        customize(plain, out, "12G4", "3C4D", "0102");
        assertEquals(Arrays.asList("Error: Invalid VID. VID must be a 4-digit hex value."),
                Ui.click(frame, "jDFUApplybutton", null));
        // None of the four rejected clicks may have written an output file.
        assertFalse(out.exists());
    }

    @Test
    public void backSavesTheFolderAndTheStartPageReopensTheWindowThere() throws Exception {
        File folder = tmp.newFolder("firmware");
        JFileChooser chooser = Ui.get(frame, "jfc");
        // Sets the chooser's folder on the event thread, as browsing would, so Back has a folder
        // to save.
        Ui.run(() -> chooser.setCurrentDirectory(folder), null);

        Ui.click(frame, "jDFUbackButton", null);
        // Built from the APPDATA environment variable with backslashes, so this test assumes
        // Windows.
        String saved = System.getenv("APPDATA") + "\\FTDI\\FT900Prog\\" + "lastLoc.dat";
        assertEquals(folder.getAbsolutePath(), Files.readAllLines(Paths.get(saved)).get(0));
        assertFalse(frame.isDisplayable());
        FT9x_startpageGUI start = showing(FT9x_startpageGUI.class);
        assertNotNull(start);

        // The start page holds a single button, so the first JButton found is the DFU Suffix one.
        JButton dfuSuffix = Ui.find(JButton.class, start);
        assertEquals("DFU Suffix", dfuSuffix.getText());
        Ui.run(dfuSuffix::doClick, null);
        FT9x_DFUSuffix reopened = showing(FT9x_DFUSuffix.class);
        assertNotNull(reopened);
        assertFalse(start.isDisplayable());
        // The new window's chooser must start in the folder the old one saved, proving the saved
        // file is read back on construction.
        assertEquals(folder, Ui.<JFileChooser>get(reopened, "jfc").getCurrentDirectory());
    }

    @Test
    public void appliedSuffixReadsBackAndIsReplacedOnTheNextApply() throws Exception {
        byte[] firmware = new byte[300];
        // A fixed seed gives the same 300 bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(firmware);
        File in = tmp.newFile("app.bin");
        Files.write(in.toPath(), firmware);
        File out = new File(tmp.getRoot(), "out.bin");
        customize(in, out, "1A2B", "3C4D", "0102");
        assertEquals(Arrays.asList("Success: DFU-suffix has been modified successfully"),
                Ui.click(frame, "jDFUApplybutton", null));
        byte[] written = Files.readAllBytes(out.toPath());
        // 300 input bytes must come out as 316: the firmware unchanged at the front, followed by a
        // 16-byte DFU suffix.
        assertEquals(firmware.length + 16, written.length);
        assertArrayEquals(firmware, Arrays.copyOf(written, firmware.length));

        Ui.type(frame, "jinputBinFileTextFieldDFU", out.getPath());
        // Reading the suffixed output back through Auto-Detect must show no dialog and refill the
        // three fields with the values just written.
        assertEquals(Collections.emptyList(), Ui.click(frame, "jDFUSettingsDefaultRadioButton", null));
        assertFields("1A2B", "3C4D", "0102");

        // Input and output are now the same suffixed file, and with Auto-Detect on, Apply rewrites
        // it with the values it just read.
        assertEquals(Arrays.asList("Success: DFU-suffix has been modified successfully"),
                Ui.click(frame, "jDFUApplybutton", null));
        // The length stays 316, not 332, so the second Apply replaces the existing suffix instead
        // of adding another.
        assertEquals(written.length, out.length());
    }

    @Test
    public void inputBrowseReadsTheChosenFileAndOutputBrowseSetsOnlyTheOutput() throws Exception {
        File in = tmp.newFile("fw.bin");
        Files.write(in.toPath(), new byte[100]);
        // Uses a separate tool to write a suffix with known values, so reading is tested apart
        // from this program's own writing; output goes to a log file so the process never waits on
        // a full pipe.
        Process add = new ProcessBuilder("dfu-suffix", "-v", "0x0403", "-p", "0x0FDE", "-d", "0x0200", "-a", in.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "dfu-suffix.log")).start();
        assertEquals(0, add.waitFor());

        // Ui answers the chooser with this file; browsing the input must set both paths to it and
        // read its suffix without a dialog.
        assertEquals(Collections.emptyList(), Ui.click(frame, "jinputBrowseBtn", in));
        assertEquals(in.getPath(), Ui.text(frame, "jinputBinFileTextFieldDFU"));
        assertEquals(in.getPath(), Ui.text(frame, "joutputBinFileTextFieldDFU"));
        assertFields("0403", "0FDE", "0200");

        File out = new File(tmp.getRoot(), "other.bin");
        // Only the output path may change; the input path and the values read from the input stay
        // as they were.
        Ui.click(frame, "joutputBrowseBtn", out);
        assertEquals(out.getPath(), Ui.text(frame, "joutputBinFileTextFieldDFU"));
        assertEquals(in.getPath(), Ui.text(frame, "jinputBinFileTextFieldDFU"));
        assertFields("0403", "0FDE", "0200");
    }

    @Test
    public void readWithoutSuffixCautionsAndWithoutPathStaysSilent() throws Exception {
        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), new byte[100]);
        customize(plain, plain, "1A2B", "3C4D", "0102");
        // A file of zeros has no valid suffix, so the read must warn (wording checked as the
        // program spells it) and clear the fields set by customize.
        assertEquals(Arrays.asList("Caution: specifed binary contains in-valid dfu-suffix"),
                Ui.click(frame, "jDFUSettingsDefaultRadioButton", null));
        assertFields("", "", "");

        // With an empty input path the read must show no dialog at all, and the fields must still
        // end up empty.
        customize(new File(""), plain, "1A2B", "3C4D", "0102");
        assertEquals(Collections.emptyList(), Ui.click(frame, "jDFUSettingsDefaultRadioButton", null));
        assertFields("", "", "");
    }

    @Test
    public void applyToAMissingFolderShowsTheProgramsReason() throws Exception {
        File in = tmp.newFile("app.bin");
        Files.write(in.toPath(), new byte[100]);
        // The subfolder is never created, so writing the output fails.
        File out = new File(tmp.getRoot(), "missing/out.bin");
        customize(in, out, "1A2B", "3C4D", "0102");
        List<String> seen = Ui.click(frame, "jDFUApplybutton", null);
        assertEquals(seen.toString(), 1, seen.size());
        // Checks only the prefix and that the output path appears, leaving the rest of the wording
        // to FT900Prog.exe.
        assertTrue(seen.get(0), seen.get(0).startsWith("Error: ") && seen.get(0).contains(out.getPath()));
    }

    @Test
    public void applyWithoutTheProgramReportsNoSuccessAndCanBeClickedAgain() throws Exception {
        File in = tmp.newFile("app.bin");
        Files.write(in.toPath(), new byte[100]);
        File out = new File(tmp.getRoot(), "out.bin");
        customize(in, out, "1A2B", "3C4D", "0102");
        // Resolved against the working directory, the same place the window runs the program from.
        Path program = Paths.get("FT900Prog.exe");
        Path aside = Paths.get("FT900Prog.exe.aside");
        // Moving the program aside makes its launch fail.
        Files.move(program, aside);
        try {
            // The failed launch must not produce any dialog, success included.
            assertEquals(Collections.emptyList(), Ui.click(frame, "jDFUApplybutton", null));
        } finally {
            // Restored in finally so that later tests still find the program, even if the
            // assertion above fails.
            Files.move(aside, program);
        }
        // The button must be enabled again after the failed run, so the user can retry.
        assertTrue(Ui.<Component>get(frame, "jDFUApplybutton").isEnabled());
        assertFalse(out.exists());
    }

    /** Sets both paths and, under Customize, the three values that Apply sends. */
    private void customize(File in, File out, String vid, String pid, String bcd) throws Exception {
        Ui.type(frame, "jinputBinFileTextFieldDFU", in.getPath());
        Ui.type(frame, "joutputBinFileTextFieldDFU", out.getPath());
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        List<String> values = Arrays.asList(vid, pid, bcd);
        for (int i = 0; i < FIELDS.size(); i++) {
            Ui.type(frame, FIELDS.get(i), values.get(i));
        }
    }

    /**
     * Compares all three fields as one list, so a failure shows every value at once.
     */
    private void assertFields(String vid, String pid, String bcd) throws Exception {
        assertEquals(Arrays.asList(vid, pid, bcd), Arrays.asList(Ui.text(frame, FIELDS.get(0)),
                Ui.text(frame, FIELDS.get(1)), Ui.text(frame, FIELDS.get(2))));
    }

    /**
     * Window.getWindows can still list windows that were disposed, so only one that is showing
     * counts; returns null if none is.
     */
    private static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return type.cast(w);
            }
        }
        return null;
    }
}
