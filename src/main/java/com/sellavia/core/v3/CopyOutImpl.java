/*
 * Reads a COPY TO STDOUT row by row through QueryExecutorImpl.readCopyData, counting rows until
 * the executor reports the end, and can stop it early with a cancel request sent on a separate
 * connection.
 */
package com.sellavia.core.v3;

import com.sellavia.copy.CopyOut;

import java.sql.SQLException;

/**
 * A COPY TO STDOUT in progress on a QueryExecutorImpl.
 */
class CopyOutImpl extends CopyOperationImpl implements CopyOut
{
    CopyOutImpl(QueryExecutorImpl executor, int format, int[] fieldFormats)
    {
        super(executor, format, fieldFormats);
    }

    public byte[] readFromCopy() throws SQLException
    {
        if (!m_active)
        {
            return null;
        }
        byte[] row = null;
        try
        {
            row = m_executor.readCopyData(this);
        }
        finally
        {
            // In finally so that an exception, with row still null, ends the copy too.
            m_active = (row != null);
        }
        if (row != null)
        {
            // Counts rows as they arrive; at the end, readCopyData replaces the count with the
            // server's own.
            m_handledRowCount++;
        }
        return row;
    }

    public void cancelCopy() throws SQLException
    {
        if (!m_active)
        {
            return;
        }
        m_executor.cancelRequest();
        try
        {
            // Drains rows until the end or until the error the cancel brings; drained rows are not
            // counted.
            while (m_executor.readCopyData(this) != null)
            {
            }
        }
        catch (SQLException expected)
        {
            // the server's answer to the cancel
        }
        m_active = false;
    }
}
