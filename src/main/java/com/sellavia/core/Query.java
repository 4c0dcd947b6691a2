package com.sellavia.core;

/**
 * A query that produced a result set.
 */
public interface Query
{
}
