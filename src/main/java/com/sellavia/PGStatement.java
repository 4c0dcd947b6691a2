package com.sellavia;

/**
 * A statement of this driver, beyond java.sql.Statement.
 */
public interface PGStatement
{
}
