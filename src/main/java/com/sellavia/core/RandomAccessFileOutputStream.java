package com.sellavia.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Adapts a RandomAccessFile to OutputStream so it can be buffered, while the file pointer stays
 * reachable.
 */
public class RandomAccessFileOutputStream extends OutputStream
{
    private RandomAccessFile m_raf;

    public RandomAccessFileOutputStream(RandomAccessFile raf)
    {
        m_raf = raf;
    }

    public void write(int b) throws IOException
    {
        m_raf.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_raf.write(b, off, len);
    }

    public void close() throws IOException
    {
        m_raf.close();
    }

    /**
     * @return the current offset in the file
     * @throws IOException if the file fails
     */
    public long getFilePointer() throws IOException
    {
        return m_raf.getFilePointer();
    }
}
