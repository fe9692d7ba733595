package com.sysatro.service;

import java.io.InputStream;

/**
 * Input stream that keeps all of its data in a memory buffer.
 * <p>
 * Marking is not supported: <code>mark</code> does nothing, <code>reset</code> always rewinds to
 * the start of the buffer and <code>markSupported</code> always returns false.
 * </p>
 * <p>
 * Data for this stream is buffered into memory and cannot be of any size.
 * </p>
 */
public class BufferedInputStream extends InputStream {
    /** Default buffer size */
    public static final int BUFFER_SIZE = 4096;

    /** Buffer which contains data from input stream */
    private byte[]          m_buffer;

    /** Position in current buffer */
    private int             m_pos;

    /** Buffer size */
    private int             m_size;

    /**
     * Constructs buffered stream with no buffer (all available returns 0).
     */
    public BufferedInputStream() {
        clearBuffer();
    }

    public BufferedInputStream(InputStream is) {
        setBuffer(is);
    }

    public BufferedInputStream(byte buffer[]) {
        setBuffer(buffer);
    }

    public void clearBuffer() {
        m_buffer = null;
        m_pos = 0;
        m_size = 0;
    }

    public void setBuffer(InputStream is) {
        m_pos = 0;
        try {
            // The whole source is read into memory here. If that fails, the size is 0, so reads
            // report end of stream.
            m_buffer = Utils.getBufferFromStream(is);
            m_size = m_buffer.length;
        } catch (Exception ex) {
            m_size = 0;
        }
    }

    public void setBuffer(byte buffer[]) {
        m_buffer = buffer;
        m_pos = 0;
        // The array is kept as given, not copied, so later changes to it show through the stream.
        m_size = m_buffer.length;
    }

    public byte[] getBuffer() {
        return m_buffer;
    }

    public int available() {
        // This is 0 when no buffer is set.
        return m_size - m_pos;
    }

    public void close() {
    }

    public void mark(int readLimit) {
    }

    public void reset() {
        m_pos = 0;
    }

    public boolean markSupported() {
        return false;
    }

    public int read() {
        if (m_pos >= m_size) {
            return -1;
        } else {
            return (m_buffer[m_pos++]) & 0xFF;
        }
    }

    public int read(byte[] b) {
        int len;
        if (m_pos >= m_size) {
            len = -1;
        } else if ((m_pos + b.length) < m_size) {
            len = b.length;
            System.arraycopy(m_buffer, m_pos, b, 0, len);
            m_pos += len;
        } else {
            len = m_size - m_pos;
            System.arraycopy(m_buffer, m_pos, b, 0, len);
            m_pos += len;
        }

        return len;
    }

    public int read(byte[] b, int off, int len) {
        // len is replaced by the count actually copied, which may be less than asked.
        if (m_pos >= m_size) {
            len = -1;
        } else if ((m_pos + len) < m_size) {
            System.arraycopy(m_buffer, m_pos, b, off, len);
            m_pos += len;
        } else {
            len = m_size - m_pos;
            System.arraycopy(m_buffer, m_pos, b, off, len);
            m_pos += len;
        }

        return len;
    }

    public long skip(long n) {
        if ((n > 0) && (m_pos < m_size)) {
            // The count is clamped to the bytes left in the buffer.
            if (n > m_size - m_pos) {
                n = m_size - m_pos;
            }
            m_pos += (int) n;
            return n;
        }

        return 0;
    }
}
