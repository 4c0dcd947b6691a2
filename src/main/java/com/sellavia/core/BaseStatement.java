package com.sellavia.core;

import com.sellavia.PGStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Statement operations the driver needs beyond java.sql.Statement. It builds result sets either
 * from data the driver made itself or from server data, with an optional cursor and client-side
 * cursor result. It also executes with a bit mask of flags.
 */
public interface BaseStatement extends PGStatement, Statement 
{
	/**
	 * Create a synthetic resultset from data provided by the driver
	 * 
	 * @param fields the column metadata for the resultset
	 * @param tuples the resultset data
	 * @return a resultset
	 * @throws SQLException
	 */
	ResultSet createDriverResultSet(Field[] fields, Vector tuples) throws SQLException;
	/**
	 * create a resultset from data retrieved from the server
	 * 
	 * @param originalQuery the query that generated this resultset; used when statement is using cursors; can be null
	 * @param fields column metadata for the resultset
	 * @param tuples batch fetched tuples
	 * @param cursor the cursor to use to retrieve more data
	 * @param csc the client side cursor result
	 * @return ResultSet
	 * @throws SQLException if something wrong happens
	 */
	ResultSet createResultSet(Query originalQuery, Field[] fields, Vector tuples, ResultCursor cursor, ClientSideCursorResult csc) throws SQLException;
	/**
	 * Execute a SQL statement that returns a single ResultSet
	 * 
	 * @param sql typically a static SQL SELECT statement
	 * @param flags a bit mask of fetch options and what not
	 * @return true if a resultset was returned
	 * @throws SQLException if the query results in more than one ResultSet
	 */
	boolean executeWithFlags(String sql, int flags) throws SQLException;
	/**
	 * Execute a SQL statement that returns a single ResultSet
	 * 
	 * @param flags a bit mask of fetch options and what not
	 * @return true if a ResultSet was returned
	 * @throws SQLException if the query results in more than one ResultSet 
	 */
	boolean executeWithFlags(int flags) throws SQLException;
}
