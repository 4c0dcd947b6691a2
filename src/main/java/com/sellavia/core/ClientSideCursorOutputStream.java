/*
 * Writes a client-side cursor temp file as big-endian shorts, ints, longs and byte runs through a
 * buffered DataOutputStream, counting the bytes written. Forward-only result sets write through a
 * FileOutputStream. Other types write through a RandomAccessFile, so getPosition() can report file
 * offsets of the kind ClientSideCursorInputStream.seek takes. The file descriptor is kept so
 * flush() can force data out to the device.
 */
package com.sellavia.core;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.ResultSet;

public class ClientSideCursorOutputStream
{
    private DataOutputStream m_dataOutputStream;

    private FileDescriptor m_fd;

    private int m_resultsettype;

    private RandomAccessFileOutputStream m_rafOutputStream;
    
    /**
     * Counts the bytes passed to the write methods, not the file length: writeInt followed by
     * writeShort makes it 6.
     */
    private long m_written;

    public ClientSideCursorOutputStream(String fileName, int resultsettype) throws FileNotFoundException, IOException
    {
        m_resultsettype = resultsettype;
        if (doesItForwardOnlyCursor())
        {
            FileOutputStream fos = new FileOutputStream(fileName);
            m_dataOutputStream = new DataOutputStream(new BufferedOutputStream(fos));
            m_fd = fos.getFD();
        }
        else
        {
            RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
            m_rafOutputStream = new RandomAccessFileOutputStream(raf);
            m_dataOutputStream = new DataOutputStream(
                    new BufferedOutputStream(m_rafOutputStream));
            m_fd = raf.getFD();
        }
        m_written = 0;
    }

    public void close() throws IOException
    {
        if (m_dataOutputStream != null)
        {
            m_dataOutputStream.close();
            // After close(), size() reports 0 and no write may follow.
            m_dataOutputStream = null;
            m_rafOutputStream = null;
            m_fd = null;
            m_written = 0;
        }
    }

    public final void writeShort(int v) throws IOException
    {
        m_dataOutputStream.writeShort(v);
        incCount(Short.BYTES);
    }

    public final void writeInt(int v) throws IOException
    {
        m_dataOutputStream.writeInt(v);
        incCount(Integer.BYTES);
    }

    public final void writeLong(long v) throws IOException
    {
        m_dataOutputStream.writeLong(v);
        incCount(Long.BYTES);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_dataOutputStream.write(b, off, len);
        incCount(len); 
    }
    
    public final long size()
    {
        return m_written;
    }

    /**
     * Returns -1 for forward-only files. Otherwise the buffer is flushed first, so the file
     * pointer counts every byte written so far and not only the bytes already handed to the file.
     */
    public long getPosition() throws IOException
    {
        if (doesItForwardOnlyCursor())
        {
            return -1;
        }
        else
        {
            m_dataOutputStream.flush();
            return m_rafOutputStream.getFilePointer();
        }
    }

    public void flush() throws IOException
    {
        // Every type is flushed and synced, so the rows written so far can be read from the file.
        m_dataOutputStream.flush();
        if (m_fd != null)
        {
            m_fd.sync();
        }
    }

    private boolean doesItForwardOnlyCursor()
    {
        return m_resultsettype == ResultSet.TYPE_FORWARD_ONLY;
    }

    // adds to the written byte count, saturating at Long.MAX_VALUE
    private void incCount(int value)
    {
        // Example: when m_written is Long.MAX_VALUE - 2, adding 4 wraps to a negative sum, which
        // is then pinned at Long.MAX_VALUE.
        long temp = m_written + value;
        if (temp < 0)
            temp = Long.MAX_VALUE;
        m_written = temp;
    }
}
