package com.jalnevo.movie.mp4;

import com.jalnevo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the few MP4 boxes needed to answer a question about a movie, without fetching the media
 * data: byte ranges over http(s), seeks for file URLs.
 */
public class MP4RangeReader {

    private static final Logger LOG = new Logger("MP4RangeReader");

    /** Box header: 32-bit size and type, plus the 64-bit size when size is 1. */
    private static final int HEADER_SIZE = 16;
    /** A VisualSampleEntry's fields before its child boxes: SampleEntry 8, visual fields 70. */
    private static final int VISUAL_SAMPLE_ENTRY_FIELDS = 78;

    private final URL url;

    private MP4RangeReader(URL url) {
        this.url = url;
    }

    /**
     * Whether the video declares full range colour: the full_range_flag of the video sample
     * entry's 'colr' box of colour type 'nclx'.
     *
     * @param url http, https or file URL of an MP4 file
     * @return the flag, false when no video track carries an nclx colour box
     * @throws IOException if reading fails or the scheme is not supported
     */
    public static boolean isVideoFullRange(URL url) throws IOException {
        MP4RangeReader reader = new MP4RangeReader(url);
        ByteBuffer moov = reader.readTopLevelBox("moov");
        return moov != null && Boolean.TRUE.equals(findFullRange(moov, false));
    }

    /**
     * Walk the top-level boxes by their headers and read the first one of the given type whole.
     */
    private ByteBuffer readTopLevelBox(String type) throws IOException {
        long offset = 0;
        while (true) {
            byte[] header = read(offset, HEADER_SIZE);
            if (header.length < 8) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(header);
            long size = buffer.getInt() & 0xFFFFFFFFL;
            String boxType = typeAt(header, 4);
            int headerLength = 8;
            if (size == 1) {
                if (header.length < HEADER_SIZE) {
                    return null;
                }
                size = buffer.getLong(8);
                headerLength = HEADER_SIZE;
            }
            if (boxType.equals(type)) {
                // Size 0 means up to the end of the file.
                int length = size == 0 ? Integer.MAX_VALUE : (int) (size - headerLength);
                return ByteBuffer.wrap(read(offset + headerLength, length));
            }
            if (size < headerLength) {
                return null;
            }
            offset += size;
        }
    }

    /**
     * Search the children of a container box's payload for the video colour flag.
     *
     * @return the flag, or null when these boxes hold no nclx colour box of a video track
     */
    private static Boolean findFullRange(ByteBuffer payload, boolean video) {
        while (payload.remaining() >= 8) {
            int start = payload.position();
            long size = payload.getInt() & 0xFFFFFFFFL;
            String type = typeAt(payload, start + 4);
            payload.position(start + 8);
            if (size == 0) {
                size = payload.limit() - start;
            } else if (size == 1) {
                size = payload.getLong();
            }
            if (size < payload.position() - start || start + size > payload.limit()) {
                LOG.w("Broken box " + type);
                return null;
            }
            ByteBuffer child = payload.slice();
            child.limit((int) (start + size - payload.position()));
            payload.position((int) (start + size));

            Boolean found = null;
            switch (type) {
                case "trak":
                    found = findFullRange(child, false);
                    break;
                case "minf":
                case "stbl":
                    found = findFullRange(child, video);
                    break;
                case "mdia":
                    // The handler box comes before minf, so minf is read only for a video track.
                    found = findFullRange(child, isVideoMedia(child));
                    break;
                case "stsd":
                    if (video) {
                        found = findInSampleDescriptions(child);
                    }
                    break;
                default:
                    break;
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether an mdia payload's 'hdlr' box names the 'vide' handler. */
    private static boolean isVideoMedia(ByteBuffer mdia) {
        int position = 0;
        while (position + 20 <= mdia.limit()) {
            long size = mdia.getInt(position) & 0xFFFFFFFFL;
            if ("hdlr".equals(typeAt(mdia, position + 4))) {
                // version/flags 4 and pre_defined 4 precede handler_type.
                return "vide".equals(typeAt(mdia, position + 16));
            }
            if (size < 8) {
                return false;
            }
            position += size;
        }
        return false;
    }

    /** The nclx flag of the first visual sample entry that has a 'colr' box. */
    private static Boolean findInSampleDescriptions(ByteBuffer stsd) {
        // version/flags 4, entry_count 4.
        int position = 8;
        while (position + 8 + VISUAL_SAMPLE_ENTRY_FIELDS <= stsd.limit()) {
            int entrySize = stsd.getInt(position);
            if (entrySize < 8 || position + entrySize > stsd.limit()) {
                return null;
            }
            int child = position + 8 + VISUAL_SAMPLE_ENTRY_FIELDS;
            while (child + 8 <= position + entrySize) {
                int childSize = stsd.getInt(child);
                if (childSize < 8) {
                    break;
                }
                if ("colr".equals(typeAt(stsd, child + 4)) && childSize >= 19
                        && "nclx".equals(typeAt(stsd, child + 8))) {
                    // colour_primaries, transfer_characteristics and matrix_coefficients (2 bytes
                    // each), then full_range_flag in the top bit.
                    return (stsd.get(child + 18) & 0x80) != 0;
                }
                child += childSize;
            }
            position += entrySize;
        }
        return null;
    }

    private static String typeAt(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.ISO_8859_1);
    }

    private static String typeAt(ByteBuffer buffer, int offset) {
        byte[] type = new byte[4];
        for (int i = 0; i < 4; i++) {
            type[i] = buffer.get(offset + i);
        }
        return new String(type, StandardCharsets.ISO_8859_1);
    }

    /**
     * Read up to length bytes at offset; fewer at the end of the file.
     */
    private byte[] read(long offset, int length) throws IOException {
        String protocol = url.getProtocol();
        if ("file".equals(protocol)) {
            RandomAccessFile file = new RandomAccessFile(url.getPath(), "r");
            try {
                int available = (int) Math.max(0, Math.min(length, file.length() - offset));
                byte[] bytes = new byte[available];
                file.seek(offset);
                file.readFully(bytes);
                return bytes;
            } finally {
                file.close();
            }
        } else if ("http".equals(protocol) || "https".equals(protocol)) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                String end = length == Integer.MAX_VALUE ? "" : String.valueOf(offset + length - 1);
                connection.setRequestProperty("Range", "bytes=" + offset + "-" + end);
                int status = connection.getResponseCode();
                if (status == 416) {
                    // The range starts beyond the end.
                    return new byte[0];
                }
                if (status != HttpURLConnection.HTTP_PARTIAL && status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    // A server ignoring the range sends the whole file.
                    if (status == HttpURLConnection.HTTP_OK && !skipFully(in, offset)) {
                        return new byte[0];
                    }
                    return readUpTo(in, length);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Unsupported scheme: " + url);
    }

    /** Skip count bytes; false when the stream ends first. */
    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return false;
                }
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }

    private static byte[] readUpTo(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int remaining = length;
        int count;
        while (remaining > 0 && (count = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }
}
