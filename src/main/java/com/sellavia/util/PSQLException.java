package com.sellavia.util;

import java.sql.SQLException;

/**
 * An SQLException whose SQLState is the code of a PSQLState.
 */
public class PSQLException extends SQLException
{
    /**
     * @param msg the message
     * @param state the SQLSTATE, may be null
     * @param cause the cause, may be null
     */
    public PSQLException(String msg, PSQLState state, Throwable cause)
    {
        super(msg, state == null ? null : state.getState(), cause);
    }
}
