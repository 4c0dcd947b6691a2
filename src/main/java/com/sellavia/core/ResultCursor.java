package com.sellavia.core;

/**
 * A server-side cursor from which more rows of a result set can be fetched.
 */
public interface ResultCursor
{
}
