/*
 * Locates payload.bin inside an update zip and reads payload_properties.txt, producing the url,
 * byte range and header lines an update engine takes. parse first walks the zip's raw structures
 * through a RandomAccessFile to get the stored entry's data offset and size. It then reopens the
 * file as a ZipFile to read the properties. findStoredEntry decodes every little-endian ZIP field
 * through u16 and u32.
 */
package app.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds what the update engine needs in an A/B package: where the stored payload.bin's bytes lie
 * inside the zip, and the lines of payload_properties.txt.
 */
public class PayloadParser {

    private static final String PAYLOAD_NAME = "payload.bin";
    private static final String PROPERTIES_NAME = "payload_properties.txt";

    /**
     * Result of parse: url names the whole package file, offset and size bound payload.bin's bytes
     * within it, and headers holds the non-empty property lines.
     */
    public static class Payload {
        public String url;
        public long offset;
        public long size;
        public String[] headers;

        @Override
        public String toString() {
            return "Payload{url=" + url + ", offset=" + offset + ", size=" + size
                    + ", headers=" + Arrays.toString(headers) + "}";
        }
    }

    /**
     * Throws IOException when the zip has no payload.bin, or holds it compressed, since the engine
     * reads the bytes in place.
     */
    public static Payload parse(File packageFile) throws IOException {
        Payload payload = new Payload();
        payload.url = "file://" + packageFile.getAbsolutePath();
        try (RandomAccessFile raf = new RandomAccessFile(packageFile, "r")) {
            long[] range = findStoredEntry(raf, PAYLOAD_NAME);
            payload.offset = range[0];
            payload.size = range[1];
        }
        List<String> lines = new ArrayList<>();
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry entry = zip.getEntry(PROPERTIES_NAME);
            if (entry == null) {
                throw new IOException(PROPERTIES_NAME + " not found in " + packageFile);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
            String line;
            // readLine strips line endings, so FILE_HASH=abc\nFILE_SIZE=9\n gives two headers, and
            // blank lines are dropped.
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        payload.headers = lines.toArray(new String[0]);
        return payload;
    }

    /**
     * Returns {data offset, size} of the named entry, read from the central directory and the
     * entry's local header.
     */
    private static long[] findStoredEntry(RandomAccessFile raf, String name) throws IOException {
        long length = raf.length();
        long eocd = -1;
        // The end record is 22 bytes plus a comment of at most 65535 bytes.
        for (long pos = length - 22; pos >= Math.max(0, length - 22 - 65535); pos--) {
            raf.seek(pos);
            // ZIP stores the end-of-central-directory signature little-endian while readInt reads
            // big-endian, hence the byte reversal.
            if (Integer.reverseBytes(raf.readInt()) == 0x06054b50) {
                eocd = pos;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("not a zip file");
        }
        // Offset 10 of the end record holds the total entry count and offset 16 the start of the
        // central directory.
        raf.seek(eocd + 10);
        int count = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
        raf.seek(eocd + 16);
        long pos = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
        // Each central record is 46 fixed bytes followed by its name, extra field and comment, so
        // the walk must advance past all four.
        for (int i = 0; i < count; i++) {
            byte[] header = new byte[46];
            raf.seek(pos);
            raf.readFully(header);
            int nameLength = u16(header, 28);
            byte[] nameBytes = new byte[nameLength];
            raf.readFully(nameBytes);
            if (name.equals(new String(nameBytes, StandardCharsets.UTF_8))) {
                // Offset 10 of the central record is the compression method; only 0, stored,
                // leaves the bytes readable in place.
                if (u16(header, 10) != 0) {
                    throw new IOException(name + " is compressed");
                }
                long localHeader = u32(header, 42);
                byte[] local = new byte[30];
                raf.seek(localHeader);
                raf.readFully(local);
                // The data starts after the 30-byte local header plus its own name and extra
                // lengths, read from the local header because they need not match the central
                // record's; offset 20 of the central record is the compressed size, which for a
                // stored entry equals the plain size.
                return new long[]{localHeader + 30 + u16(local, 26) + u16(local, 28), u32(header, 20)};
            }
            pos += 46 + nameLength + u16(header, 30) + u16(header, 32);
        }
        throw new IOException(name + " not found");
    }

    private static int u16(byte[] b, int at) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int at) {
        // The cast to long keeps values of 2^31 and above positive, so bytes 00 00 00 80 give
        // 2147483648 rather than a negative int.
        return u16(b, at) | (long) u16(b, at + 2) << 16;
    }
}
