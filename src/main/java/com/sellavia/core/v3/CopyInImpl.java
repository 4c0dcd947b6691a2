/*
 * Drives a COPY FROM STDIN that QueryExecutorImpl.startCopy opened: data goes out as CopyData
 * messages, endCopy sends CopyDone and reads the server's row count, and cancelCopy sends
 * CopyFail. Once either has ended the copy, m_active is false and further writes throw.
 */
package com.sellavia.core.v3;

import com.sellavia.copy.CopyIn;
import com.sellavia.util.GT;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.sql.SQLException;

/**
 * A COPY FROM STDIN in progress on a QueryExecutorImpl.
 */
class CopyInImpl extends CopyOperationImpl implements CopyIn
{
    CopyInImpl(QueryExecutorImpl executor, int format, int[] fieldFormats)
    {
        super(executor, format, fieldFormats);
    }

    public void writeToCopy(byte[] buf, int off, int siz) throws SQLException
    {
        checkActive();
        // The message only goes into the buffered output; it need not reach the server until
        // flushCopy or endCopy flushes.
        m_executor.writeCopy('d', buf, off, siz);
    }

    public void flushCopy() throws SQLException
    {
        m_executor.flushCopy();
    }

    public long endCopy() throws SQLException
    {
        checkActive();
        // Cleared before sending, so a CopyDone that fails still leaves the copy ended.
        m_active = false;
        m_executor.writeCopy('c', new byte[0], 0, 0);
        m_executor.flushCopy();
        // The count comes from the last CommandComplete; a server error is thrown only after
        // ReadyForQuery has been read.
        m_handledRowCount = m_executor.readUpToReadyForQuery(null);
        return m_handledRowCount;
    }

    public void cancelCopy() throws SQLException
    {
        if (!m_active)
        {
            return;
        }
        m_active = false;
        // cString adds the terminating zero byte that CopyFail's message needs.
        byte[] message = QueryExecutorImpl.cString("COPY cancelled by the client.");
        m_executor.writeCopy('f', message, 0, message.length);
        m_executor.flushCopy();
        try
        {
            m_executor.readUpToReadyForQuery(null);
        }
        catch (SQLException expected)
        {
            // the server's answer to CopyFail
        }
    }

    private void checkActive() throws SQLException
    {
        if (!m_active)
        {
            throw new PSQLException(GT.tr("This COPY has ended."), PSQLState.OBJECT_NOT_IN_STATE, null);
        }
    }
}
