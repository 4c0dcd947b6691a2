/*
 * Reads back a client-side cursor temp file as big-endian shorts, ints, longs and byte runs, all
 * through one DataInputStream. The result set type picks the stream chain once, at construction.
 * Forward-only files are read in order from a buffered FileInputStream. Any other type reads
 * through a RandomAccessFile under a buffer that seek() can empty, so rows can be revisited by
 * file offset.
 */
package com.sellavia.core;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;

public class ClientSideCursorInputStream
{
    private DataInputStream m_dataInputStream;

    private int m_resultsettype;

    private RandomAccessFileInputStream m_rafInputStream;

    private ClientSideCursorBufferedInputStream m_cscBufferedInputStream;

    public ClientSideCursorInputStream(String fileName, int resultsettype) throws FileNotFoundException,
            IOException
    {
        m_resultsettype = resultsettype;
        if (doesItForwardOnlyCursor())
        {
            m_dataInputStream = new DataInputStream(
                    new BufferedInputStream(new
                    FileInputStream(fileName)));
        }
        else
        {
            m_rafInputStream = new RandomAccessFileInputStream(
                    new RandomAccessFile(fileName, "r"));
            m_cscBufferedInputStream = new ClientSideCursorBufferedInputStream(m_rafInputStream);
            m_dataInputStream = new DataInputStream(
                    m_cscBufferedInputStream);
        }
    }

    public void close() throws IOException
    {
        if (m_dataInputStream != null)
        {
            // Closing the outer stream closes the whole chain down to the open file. The fields
            // are then cleared, so a second close() does nothing and no read may follow it.
            m_dataInputStream.close();
            m_dataInputStream = null;
            m_rafInputStream = null;
            m_cscBufferedInputStream = null;
        }
    }

    public final short readShort() throws IOException
    {
        return m_dataInputStream.readShort();
    }

    public final int readInt() throws IOException
    {
        return m_dataInputStream.readInt();
    }

    public final long readLong() throws IOException
    {
        return m_dataInputStream.readLong();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_dataInputStream.read(b, off, len);
    }

    /**
     * Does nothing for forward-only files. Otherwise the file pointer moves first and then the
     * buffered bytes are dropped. Without the flush, the next read would return bytes still
     * buffered from the old position.
     */
    public void seek(long pos) throws IOException
    {
        if (!doesItForwardOnlyCursor())
        {
            m_rafInputStream.seek(pos);
            m_cscBufferedInputStream.flush();
        }
    }

    private boolean doesItForwardOnlyCursor()
    {
        return m_resultsettype == ResultSet.TYPE_FORWARD_ONLY;
    }
}
