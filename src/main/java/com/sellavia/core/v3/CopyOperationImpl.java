package com.sellavia.core.v3;

import com.sellavia.copy.CopyOperation;

/**
 * What a COPY FROM STDIN and a COPY TO STDOUT share: the formats that the server announced and the
 * state of the copy.
 */
abstract class CopyOperationImpl implements CopyOperation
{
    protected QueryExecutorImpl m_executor;

    private int m_format;

    private int[] m_fieldFormats;

    protected boolean m_active;

    protected long m_handledRowCount;

    CopyOperationImpl(QueryExecutorImpl executor, int format, int[] fieldFormats)
    {
        m_executor = executor;
        m_format = format;
        m_fieldFormats = fieldFormats;
        m_active = true;
    }

    public int getFieldCount()
    {
        return m_fieldFormats.length;
    }

    public int getFormat()
    {
        return m_format;
    }

    public int getFieldFormat(int field)
    {
        return m_fieldFormats[field];
    }

    public boolean isActive()
    {
        return m_active;
    }

    public long getHandledRowCount()
    {
        return m_handledRowCount;
    }
}
