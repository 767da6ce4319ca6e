package ixlario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Reading and writing the suffix through ./FT900Prog.exe, as the window runs it from stubs/. */
public class ReadWriteSuffixTest {

    private static final List<String> FIELDS = Arrays.asList("jVIDTextFieldDFU", "jPIDTextFieldDFU", "jBCDTextFieldDFU");

    @Rule
    public Timeout timeout = Timeout.seconds(60);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FT9x_DFUSuffix frame;

    @Before
    public void open() throws Exception {
        frame = Ui.open();
        Ui.select(frame, 1);
    }

    @After
    public void close() throws Exception {
        Ui.closeAll();
    }

    @Test
    public void appliedSuffixReadsBackAndIsReplacedOnTheNextApply() throws Exception {
        byte[] firmware = new byte[300];
        new Random(7).nextBytes(firmware);
        File in = tmp.newFile("app.bin");
        Files.write(in.toPath(), firmware);
        File out = new File(tmp.getRoot(), "out.bin");
        Ui.type(frame, "jinputBinFileTextFieldDFU", in.getPath());
        Ui.type(frame, "joutputBinFileTextFieldDFU", out.getPath());
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        fill("1A2B", "3C4D", "0102");
        assertEquals(Arrays.asList("Success: DFU-suffix has been modified successfully"),
                Ui.click(frame, "jDFUApplybutton", null));
        byte[] written = Files.readAllBytes(out.toPath());
        assertEquals(firmware.length + 16, written.length);
        assertArrayEquals(firmware, Arrays.copyOf(written, firmware.length));

        Ui.type(frame, "jinputBinFileTextFieldDFU", out.getPath());
        assertEquals(Collections.emptyList(), Ui.click(frame, "jDFUSettingsDefaultRadioButton", null));
        assertFields("1A2B", "3C4D", "0102");

        assertEquals(Arrays.asList("Success: DFU-suffix has been modified successfully"),
                Ui.click(frame, "jDFUApplybutton", null));
        assertEquals(written.length, out.length());
    }

    @Test
    public void inputBrowseReadsTheChosenFileAndOutputBrowseSetsOnlyTheOutput() throws Exception {
        File in = tmp.newFile("fw.bin");
        Files.write(in.toPath(), new byte[100]);
        Process add = new ProcessBuilder("dfu-suffix", "-v", "0x0403", "-p", "0x0FDE", "-d", "0x0200", "-a", in.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "dfu-suffix.log")).start();
        assertEquals(0, add.waitFor());

        assertEquals(Collections.emptyList(), Ui.click(frame, "jinputBrowseBtn", in));
        assertEquals(in.getPath(), Ui.text(frame, "jinputBinFileTextFieldDFU"));
        assertEquals(in.getPath(), Ui.text(frame, "joutputBinFileTextFieldDFU"));
        assertFields("0403", "0FDE", "0200");

        File out = new File(tmp.getRoot(), "other.bin");
        Ui.click(frame, "joutputBrowseBtn", out);
        assertEquals(out.getPath(), Ui.text(frame, "joutputBinFileTextFieldDFU"));
        assertEquals(in.getPath(), Ui.text(frame, "jinputBinFileTextFieldDFU"));
        assertFields("0403", "0FDE", "0200");
    }

    @Test
    public void readWithoutSuffixCautionsAndWithoutPathStaysSilent() throws Exception {
        File plain = tmp.newFile("plain.bin");
        Files.write(plain.toPath(), new byte[100]);
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        fill("1A2B", "3C4D", "0102");
        Ui.type(frame, "jinputBinFileTextFieldDFU", plain.getPath());
        assertEquals(Arrays.asList("Caution: specifed binary contains in-valid dfu-suffix"),
                Ui.click(frame, "jDFUSettingsDefaultRadioButton", null));
        assertFields("", "", "");

        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        fill("1A2B", "3C4D", "0102");
        Ui.type(frame, "jinputBinFileTextFieldDFU", "");
        assertEquals(Collections.emptyList(), Ui.click(frame, "jDFUSettingsDefaultRadioButton", null));
        assertFields("", "", "");
    }

    @Test
    public void applyToAMissingFolderShowsTheProgramsReason() throws Exception {
        File in = tmp.newFile("app.bin");
        Files.write(in.toPath(), new byte[100]);
        File out = new File(tmp.getRoot(), "missing/out.bin");
        Ui.type(frame, "jinputBinFileTextFieldDFU", in.getPath());
        Ui.type(frame, "joutputBinFileTextFieldDFU", out.getPath());
        Ui.click(frame, "jDFUSettingsCustomRadioButton", null);
        fill("1A2B", "3C4D", "0102");
        List<String> seen = Ui.click(frame, "jDFUApplybutton", null);
        assertEquals(seen.toString(), 1, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("Error: ") && seen.get(0).contains(out.getPath()));
    }

    private void fill(String vid, String pid, String bcd) throws Exception {
        List<String> values = Arrays.asList(vid, pid, bcd);
        for (int i = 0; i < FIELDS.size(); i++) {
            Ui.type(frame, FIELDS.get(i), values.get(i));
        }
    }

    private void assertFields(String vid, String pid, String bcd) throws Exception {
        assertEquals(Arrays.asList(vid, pid, bcd), Arrays.asList(Ui.text(frame, FIELDS.get(0)),
                Ui.text(frame, FIELDS.get(1)), Ui.text(frame, FIELDS.get(2))));
    }
}
