// Part of the API server stand-in: reads the .npy files that the SDK uploads (float32,
// little-endian, C order, format 1.0).
package ai.asleep.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Npy {
    final int rows;
    final int columns;
    final float[] values;

    private Npy(int rows, int columns, float[] values) {
        this.rows = rows;
        this.columns = columns;
        this.values = values;
    }

    float at(int row, int column) {
        return values[row * columns + column];
    }

    private static final Pattern SHAPE = Pattern.compile("'shape':\\s*\\((\\d+),\\s*(\\d+),?\\s*\\)");

    /** Throws IllegalArgumentException for anything that is not a 2-D float32 .npy file. */
    static Npy read(byte[] file) {
        if (file.length < 10 || (file[0] & 0xff) != 0x93 || !"NUMPY".equals(new String(file, 1, 5, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("not an npy file");
        }
        // Only format version 1.0 is read; numpy also writes versions 2.0 and 3.0, which carry a
        // four-byte header length, and this reader rejects them.
        if (file[6] != 1) throw new IllegalArgumentException("unsupported npy version " + file[6]);
        int headerLength = (file[8] & 0xff) | (file[9] & 0xff) << 8;
        if (10 + headerLength > file.length || (10 + headerLength) % 16 != 0) {
            throw new IllegalArgumentException("bad npy header length");
        }
        String header = new String(file, 10, headerLength, StandardCharsets.US_ASCII);
        if (!header.contains("'descr': '<f4'") || !header.contains("'fortran_order': False") || !header.endsWith("\n")) {
            throw new IllegalArgumentException("unsupported npy header " + header.trim());
        }
        Matcher shape = SHAPE.matcher(header);
        if (!shape.find()) throw new IllegalArgumentException("no 2-D shape in " + header.trim());
        int rows = Integer.parseInt(shape.group(1));
        int columns = Integer.parseInt(shape.group(2));
        int count = rows * columns;
        if (file.length - 10 - headerLength != count * 4) {
            throw new IllegalArgumentException("npy data is " + (file.length - 10 - headerLength) + " bytes, shape needs " + count * 4);
        }
        float[] values = new float[count];
        ByteBuffer.wrap(file, 10 + headerLength, count * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return new Npy(rows, columns, values);
    }
}
