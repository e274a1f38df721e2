package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that exposes its backing array so the written bytes need no copy.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {

    /**
     * Create a ByteArrayOutputStream with the specified buffer size.
     *
     * @param size initial buffer size
     */
    public ExposedByteStream(int size) {
        super(size);
    }

    /**
     * Return the internal buffer itself.
     *
     * @return the buffer
     */
    public final byte[] getBuffer() {
        // Only the first size() bytes are data. Later writes may replace the array.
        return buf;
    }

    /**
     * Set the number of valid bytes in the buffer.
     *
     * @param count new byte count
     */
    public final void setCount(int count) {
        // No bounds check against the buffer length.
        this.count = count;
    }
}
