package com.sellavia.core;

import java.io.PrintWriter;
import java.sql.DriverManager;

/**
 * Debug logging of the driver, written to the standard JDBC log writer of DriverManager.
 */
public class Logger
{
    /**
     * @return true while DriverManager has a log writer
     */
    public boolean logDebug()
    {
        return DriverManager.getLogWriter() != null;
    }

    /**
     * Prints a debug line to the DriverManager log writer, if there is one.
     *
     * @param msg the message
     */
    public void debug(String msg)
    {
        PrintWriter writer = DriverManager.getLogWriter();
        if (writer != null)
        {
            writer.println(msg);
            writer.flush();
        }
    }
}
