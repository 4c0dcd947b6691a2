package com.sellavia.util;

/**
 * An SQLSTATE code that the driver reports.
 */
public class PSQLState
{
    private String m_state;

    public final static PSQLState CONNECTION_FAILURE = new PSQLState("08006");

    /**
     * @param state the five-character SQLSTATE code
     */
    public PSQLState(String state)
    {
        m_state = state;
    }

    /**
     * @return the SQLSTATE code
     */
    public String getState()
    {
        return m_state;
    }
}
