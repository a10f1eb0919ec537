// Stand-in backend (test class path only): draws the placeholder PNG served for seeded files and
// for video stills (no image library needed), and tells the media type of stored bytes.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {
    }

    /** A w x h (at most 480) RGB picture in a colour taken from seed, striped; a video still gets a play mark. */
    static byte[] placeholder(int w, int h, long seed, boolean video) {
        w = Math.max(8, Math.min(480, w));
        h = Math.max(8, Math.min(480, h));
        int r = (int) (70 + (seed * 53) % 150);
        int g = (int) (70 + (seed * 97) % 150);
        int b = (int) (70 + (seed * 29) % 150);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int dx = x - w / 2;
                int dy = Math.abs(y - h / 2);
                boolean mark = video && dx > -w / 8 && dx < w / 8 && dy * 2 < (w / 8 - dx);
                boolean stripe = ((x + y) / 16) % 2 == 0;
                int k = mark ? 255 : stripe ? 30 : 0;
                raw.write(Math.min(255, r + k));
                raw.write(Math.min(255, g + k));
                raw.write(Math.min(255, b + k));
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Content type from the first bytes, else from the file name. */
    static String kind(byte[] data, String name) {
        if (data != null && data.length > 12) {
            if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
            if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
            if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return "image/gif";
            if (data[0] == 'R' && data[8] == 'W' && data[9] == 'E' && data[10] == 'B') return "image/webp";
            if (data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') return "video/mp4";
            if (data[0] == 'I' && data[1] == 'D' && data[2] == '3') return "audio/mpeg";
        }
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".aac") || n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".mp4") || n.endsWith(".3gp")) return "video/mp4";
        return "application/octet-stream";
    }
}
