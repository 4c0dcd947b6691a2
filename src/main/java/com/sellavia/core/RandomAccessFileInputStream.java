/*
 * Adapts a RandomAccessFile to InputStream so it can sit under a buffer. Reading and seek() share
 * the file's single pointer.
 */
package com.sellavia.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream
{
    private RandomAccessFile m_raf;

    private long m_fileLength;

    public RandomAccessFileInputStream(RandomAccessFile raf) throws IOException
    {
        m_raf = raf;
        m_fileLength = m_raf.length();
    }

    public int read() throws IOException
    {
        return m_raf.read();
    }

    public int read(byte[] b) throws IOException
    {
        return m_raf.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_raf.read(b, off, len);
    }

    public void close() throws IOException
    {
        m_raf.close();
    }

    public int available() throws IOException
    {
        // Reads the length again on each call, so the stream sees any growth of the file since
        // construction. Example: length 10 with the pointer at 4 gives 6. The result is capped at
        // Integer.MAX_VALUE before the cast.
        m_fileLength = m_raf.length();
        return (int) Math.min(Integer.MAX_VALUE, m_fileLength - m_raf.getFilePointer());
    }

    public void seek(long pos) throws IOException
    {
        m_raf.seek(pos);
    }

    public final int readInt() throws IOException 
    {
        // Reads straight from the file, bypassing any buffer wrapped around this stream.
        return m_raf.readInt();
    }

    public final short readShort() throws IOException 
    {
        return m_raf.readShort();
    }
}
