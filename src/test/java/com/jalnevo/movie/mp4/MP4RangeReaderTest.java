/*
 * Builds small MP4 files in memory and checks that MP4RangeReader reports the full-range flag of
 * the video track, both from a file URL and over HTTP. box() and concat() build size-prefixed
 * boxes, and movie() nests them as ftyp, mdat, then moov. In moov, an audio track comes before the
 * video track, so reading the first sample entry would find the audio entry's set flag. The HTTP
 * test serves the same bytes from a local server, which answers each Range header with a 206
 * partial response and records every range asked for.
 */
package com.jalnevo.movie.mp4;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MP4RangeReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFullRangeFlagOfTheVideoTrack() throws IOException {
        assertTrue(MP4RangeReader.isVideoFullRange(write("full.mp4", true).toURI().toURL()));
        assertFalse(MP4RangeReader.isVideoFullRange(write("limited.mp4", false).toURI().toURL()));
        // With no colr box in the video entry, the reader must report limited range rather than
        // fail or fall back to the audio entry.
        assertFalse(MP4RangeReader.isVideoFullRange(write("none.mp4", null).toURI().toURL()));
    }

    @Test
    public void readsOnlyTheNeededRangesOverHttp() throws IOException {
        final byte[] movie = movie(true);
        final List<String> ranges = new ArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/movie.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Accepts both "bytes=from-to" and the open-ended "bytes=from-"; matches() must run
            // before group() is called.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            m.matches();
            int from = Integer.parseInt(m.group(1));
            // The end is clamped to the last byte, so a header that reaches past the end gets only
            // the bytes that exist.
            int to = m.group(2).isEmpty() ? movie.length - 1 : Math.min(movie.length - 1, Integer.parseInt(m.group(2)));
            // The length counts both ends, so "bytes=0-15" sends 16 bytes.
            exchange.sendResponseHeaders(206, to - from + 1);
            exchange.getResponseBody().write(movie, from, to - from + 1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/movie.mp4");
            assertTrue(MP4RangeReader.isVideoFullRange(url));
        } finally {
            server.stop(0);
        }
        // ftyp, mdat and moov headers, then the moov payload; the media data is never fetched.
        assertEquals(4, ranges.size());
        // The ftyp box is 16 bytes: an 8-byte header plus "isom" and 4 zero bytes. The first
        // request therefore covers exactly that box.
        assertEquals("bytes=0-15", ranges.get(0));
    }

    private File write(String name, Boolean fullRange) throws IOException {
        File file = folder.newFile(name);
        writeMovie(file, fullRange);
        return file;
    }

    /**
     * Write a small MP4 (ftyp, mdat, then moov with an audio and a video track); the video sample
     * entry carries colr/nclx with the given full-range flag, or no colr box for null.
     */
    public static void writeMovie(File file, Boolean fullRange) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(movie(fullRange));
        } finally {
            out.close();
        }
    }

    private static byte[] movie(Boolean fullRange) throws IOException {
        // The last of the seven bytes after "nclx" carries the full-range bit in its top bit: 0x80
        // sets it and 0 clears it. For null, the empty array adds no colr box.
        byte[] colr = fullRange == null ? new byte[0] : box("colr", "nclx".getBytes(StandardCharsets.ISO_8859_1),
                new byte[]{0, 1, 0, 1, 0, 1, (byte) (fullRange ? 0x80 : 0)});
        // The 78 zero bytes fill the fixed sample-entry fields, and the child boxes avcC and the
        // optional colr follow them.
        byte[] visualEntry = box("avc1", new byte[78], box("avcC", new byte[7]), colr);
        // An audio entry whose bytes would read as a full-range colr box if taken for video.
        byte[] audioEntry = box("mp4a", new byte[78], box("colr", "nclx".getBytes(StandardCharsets.ISO_8859_1),
                new byte[]{0, 1, 0, 1, 0, 1, (byte) 0x80}));
        // The 5000-byte mdat sits before moov, so a reader must skip over it by its size to reach
        // the tracks.
        return concat(
                box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), new byte[4]),
                box("mdat", new byte[5000]),
                box("moov", box("mvhd", new byte[100]), track("soun", audioEntry), track("vide", visualEntry)));
    }

    private static byte[] track(String handler, byte[] entry) throws IOException {
        // The 4-character handler type follows 8 zero bytes, at the position an hdlr box holds it;
        // this is what tells the audio track from the video track.
        byte[] hdlr = box("hdlr", new byte[8], handler.getBytes(StandardCharsets.ISO_8859_1), new byte[13]);
        // The stsd payload starts with 4 zero bytes, then an entry count of 1, then the single
        // sample entry.
        byte[] stsd = box("stsd", new byte[]{0, 0, 0, 0, 0, 0, 0, 1}, entry);
        return box("trak", box("tkhd", new byte[84]),
                box("mdia", box("mdhd", new byte[24]), hdlr, box("minf", box("stbl", stsd))));
    }

    /**
     * Each box starts with a 4-byte big-endian size that includes the 8-byte header, then the
     * 4-character type. For example, ftyp's 8-byte payload gives a size of 16.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] payload = concat(parts);
        return concat(ByteBuffer.allocate(8).putInt(payload.length + 8)
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).array(), payload);
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
