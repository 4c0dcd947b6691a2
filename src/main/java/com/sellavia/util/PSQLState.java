package com.sellavia.util;

/**
 * An SQLSTATE code that the driver reports.
 */
public class PSQLState
{
    private String m_state;

    public final static PSQLState CONNECTION_FAILURE = new PSQLState("08006");

    public final static PSQLState INVALID_PARAMETER_VALUE = new PSQLState("22023");

    public final static PSQLState INVALID_CURSOR_STATE = new PSQLState("24000");

    public final static PSQLState OBJECT_NOT_IN_STATE = new PSQLState("55000");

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
