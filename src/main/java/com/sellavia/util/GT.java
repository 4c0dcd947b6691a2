package com.sellavia.util;

/**
 * Gives the text of the driver's messages. No translations ship, so the text is the message itself.
 */
public class GT
{
    /**
     * @param message the message
     * @return the message text
     */
    public static String tr(String message)
    {
        return message;
    }
}
