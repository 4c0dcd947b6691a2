package com.sellavia.core.v3;

/**
 * The connection's executor for protocol 3.0.
 */
public class QueryExecutorImpl
{
}
