package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MP3 header parsing on real file bytes (lame output in src/test/resources/unnamed). */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private static File copy(String name) throws IOException {
        File file = File.createTempFile("header", ".mp3");
        file.deleteOnExit();
        try (InputStream in = MetadataTaskTest.class.getResourceAsStream("/unnamed/" + name);
                OutputStream out = new FileOutputStream(file)) {
            out.write(in.readAllBytes());
        }
        return file;
    }

    @Test
    public void constantBitrateMonoMpeg2WithTag() throws IOException {
        AudioResult r = MetadataTask.readHeader(copy("cbr_mono.mp3"));
        assertEquals("Test Tone", r.getTitle());
        assertEquals(0, r.variableBitrate);
        assertEquals(1, r.channels);
        assertEquals(22050, r.sampleRate);
        assertEquals(32, r.bitrate);
        assertEquals(2, r.version);
        assertEquals(12, r.frameCount);
    }

    @Test
    public void variableBitrateStereoMpeg1WithoutTag() throws IOException {
        AudioResult r = MetadataTask.readHeader(copy("vbr_stereo.mp3"));
        assertEquals("", r.getTitle());
        assertEquals(1, r.variableBitrate);
        assertEquals(2, r.channels);
        assertEquals(44100, r.sampleRate);
        assertEquals(52, r.bitrate);
        assertEquals(1, r.version);
        assertEquals(17, r.frameCount);
    }

    @Test
    public void bytesThatAreNoMp3AreAnError() throws IOException {
        File file = File.createTempFile("page", ".html");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("<html><body>A page</body></html>".getBytes("UTF-8"));
        }
        try {
            MetadataTask.readHeader(file);
            fail("no error");
        } catch (IOException expected) {
        }
    }
}
