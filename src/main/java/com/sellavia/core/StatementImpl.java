/*
 * Runs SQL strings through a QueryExecutorImpl and walks the results the executor puts into a
 * Vector, in arrival order. Each entry is a ResultSet, an Integer update count, or an SQLException
 * that getMoreResults throws when it reaches it. executeWithFlags closes the previous results,
 * starts a fresh Vector and lets the executor fill it. With the client-side cursor on, the
 * executor may return while a thread of its own still appends, so hasResult waits on the
 * executor's multi-result lock before an index is read. m_resultIndex is shared by getResultSet,
 * getUpdateCount and getMoreResults, and most other JDBC methods throw
 * SQLFeatureNotSupportedException.
 */
package com.sellavia.core;

import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.GT;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.Vector;

/**
 * A statement that runs SQL on a QueryExecutorImpl and keeps its results: result sets and update
 * counts, in the order the server sent them.
 */
public class StatementImpl implements BaseStatement
{
    /**
     * Its multi-result lock tells whether a reader thread may still add entries to m_results.
     */
    private QueryExecutorImpl m_executor;

    /**
     * Given to every ResultSetImpl made here, and read by the executor's ResultReader when a query
     * starts.
     */
    private int m_resultsettype;

    /**
     * Zero means no limit; the executor reads it when execute starts, so a change applies only to
     * the next run.
     */
    private int m_maxRows;

    /** the SQL last given. */
    private String m_sql;

    /** the results of the SQL last run: ResultSet or Integer update count. */
    private Vector m_results;

    /** index of the current result in m_results. */
    private int m_resultIndex;

    /**
     * @param executor the connection's executor
     * @param resultsettype TYPE_FORWARD_ONLY or TYPE_SCROLL_INSENSITIVE
     */
    public StatementImpl(QueryExecutorImpl executor, int resultsettype)
    {
        m_executor = executor;
        m_resultsettype = resultsettype;
        // Starts empty so that getResultSet, getUpdateCount and close work before any SQL has run.
        m_results = new Vector();
    }

    public ResultSet createDriverResultSet(Field[] fields, Vector tuples) throws SQLException
    {
        // Result sets built inside the driver get no client-side cursor, hence the null.
        return new ResultSetImpl(this, m_resultsettype, fields, tuples, null);
    }

    public ResultSet createResultSet(Query originalQuery, Field[] fields, Vector tuples, ResultCursor cursor,
            ClientSideCursorResult csc) throws SQLException
    {
        // The executor's reader calls this for each result; csc is non-null only for a result that
        // spilled into the client-side cursor's file, whose remaining rows are read from there.
        return new ResultSetImpl(this, m_resultsettype, fields, tuples, csc);
    }

    public boolean executeWithFlags(String sql, int flags) throws SQLException
    {
        m_sql = sql;
        // Kept in m_sql so that executeWithFlags(int) can run the same SQL again.
        return executeWithFlags(flags);
    }

    public boolean executeWithFlags(int flags) throws SQLException
    {
        if (m_sql == null)
        {
            throw new PSQLException(GT.tr("No SQL has been given to this statement."), PSQLState.OBJECT_NOT_IN_STATE,
                    null);
        }
        // closeResults waits, through hasResult, for every result of the previous run to arrive,
        // so no reader thread still appends to the old Vector when it is replaced.
        closeResults();
        m_results = new Vector();
        m_resultIndex = 0;
        // Returns once the server is ready for the next query, or earlier when a result spills to
        // the cursor's file; when nothing spilled, a server error is thrown here after the whole
        // answer has been read.
        m_executor.execute(m_sql, this, m_results);
        // True when the first result is a result set; SQL that gave only update counts, or
        // nothing, gives false.
        return getResultSet() != null;
    }

    public boolean execute(String sql) throws SQLException
    {
        return executeWithFlags(sql, 0);
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        // The SQL has already run, and its changes stand, when this throws because the first
        // result is not a result set.
        if (!executeWithFlags(sql, 0))
        {
            throw new PSQLException(GT.tr("No results were returned by the query."), PSQLState.OBJECT_NOT_IN_STATE,
                    null);
        }
        return getResultSet();
    }

    public int executeUpdate(String sql) throws SQLException
    {
        // As in executeQuery, the SQL has already run when this throws.
        if (executeWithFlags(sql, 0))
        {
            throw new PSQLException(GT.tr("A result was returned when none was expected."),
                    PSQLState.OBJECT_NOT_IN_STATE, null);
        }
        // -1 when the SQL added no result at all, for example an empty query string, whose answer
        // the executor ignores.
        return getUpdateCount();
    }

    public ResultSet getResultSet() throws SQLException
    {
        // Reads without waiting; right after execute the first result is already present, because
        // a spill adds its result set before the executor returns.
        Object result = currentResult();
        return (result instanceof ResultSet) ? (ResultSet) result : null;
    }

    public int getUpdateCount() throws SQLException
    {
        Object result = currentResult();
        // -1 both for a result set and past the last result, so false from getMoreResults together
        // with -1 marks the end.
        return (result instanceof Integer) ? ((Integer) result).intValue() : -1;
    }

    public boolean getMoreResults() throws SQLException
    {
        ResultSet current = getResultSet();
        if (current != null)
        {
            // The result set being left is closed before the index moves.
            current.close();
        }
        // The index advances even when the next entry is an error, so a later call moves past it.
        m_resultIndex++;
        // hasResult blocks until entry m_resultIndex exists or reading has ended; an SQLException
        // entry is one the reader thread stored after a spill.
        if (hasResult(m_resultIndex) && currentResult() instanceof SQLException)
        {
            throw (SQLException) currentResult();
        }
        return getResultSet() != null;
    }

    /**
     * Waits until the result at index has come in or the SQL has no more results.
     *
     * @return true when there is a result at index
     */
    private boolean hasResult(int index) throws SQLException
    {
        ClientSideCursorMultiResultLock lock = m_executor.getMultiResultLock();
        try
        {
            // a result still being read from the server comes in once its first batch is in memory
            while (index >= m_results.size() && lock.getResultExecutionNumber() != 0)
            {
                // Asks for index + 1 results, the count that makes index valid: for index 2, three
                // results; the loop checks again until the Vector is long enough or the execution
                // number drops to zero.
                lock.waitForFirstBatchInMemResultReadFromServer(index + 1);
            }
        }
        catch (IOException ioe)
        {
            // A failed wait is reported as a connection failure.
            throw new PSQLException(GT.tr("Interrupted while waiting for the next result. " + ioe.getMessage()),
                    PSQLState.CONNECTION_FAILURE, ioe);
        }
        // False only once reading has ended with too few results: with two results, index 2 gives
        // false.
        return index < m_results.size();
    }

    public void setMaxRows(int max) throws SQLException
    {
        m_maxRows = max;
    }

    public int getMaxRows() throws SQLException
    {
        return m_maxRows;
    }

    public int getResultSetType() throws SQLException
    {
        return m_resultsettype;
    }

    public void close() throws SQLException
    {
        // Closes only the results; the executor and its connection stay open, and this waits for a
        // running reader to add its last result.
        closeResults();
    }

    private Object currentResult()
    {
        // Null past the end, which getResultSet and getUpdateCount turn into null and -1.
        return (m_resultIndex < m_results.size()) ? m_results.get(m_resultIndex) : null;
    }

    private void closeResults() throws SQLException
    {
        // hasResult makes each step wait, so the loop ends only after the reader has added the
        // last result.
        for (int index = 0; hasResult(index); index++)
        {
            // Update counts and stored errors need no closing.
            if (m_results.get(index) instanceof ResultSet)
            {
                ((ResultSet) m_results.get(index)).close();
            }
        }
    }

    private static SQLException notSupported()
    {
        // Used by every unsupported method below, which throw instead of returning a default.
        return new SQLFeatureNotSupportedException(GT.tr("This method is not supported."));
    }

    public void addBatch(String sql) throws SQLException
    {
        throw notSupported();
    }

    public void cancel() throws SQLException
    {
        throw notSupported();
    }

    public void clearBatch() throws SQLException
    {
        throw notSupported();
    }

    public void clearWarnings() throws SQLException
    {
        throw notSupported();
    }

    public void closeOnCompletion() throws SQLException
    {
        throw notSupported();
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
        throw notSupported();
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
        throw notSupported();
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw notSupported();
    }

    public int[] executeBatch() throws SQLException
    {
        throw notSupported();
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
        throw notSupported();
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
        throw notSupported();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
        throw notSupported();
    }

    /**
     * Throws as well; the statement keeps only the executor, not a Connection.
     */
    public Connection getConnection() throws SQLException
    {
        throw notSupported();
    }

    public int getFetchDirection() throws SQLException
    {
        throw notSupported();
    }

    public int getFetchSize() throws SQLException
    {
        throw notSupported();
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw notSupported();
    }

    public int getMaxFieldSize() throws SQLException
    {
        throw notSupported();
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        throw notSupported();
    }

    public int getQueryTimeout() throws SQLException
    {
        throw notSupported();
    }

    public int getResultSetConcurrency() throws SQLException
    {
        throw notSupported();
    }

    public int getResultSetHoldability() throws SQLException
    {
        throw notSupported();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        throw notSupported();
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        throw notSupported();
    }

    public boolean isClosed() throws SQLException
    {
        throw notSupported();
    }

    public boolean isPoolable() throws SQLException
    {
        throw notSupported();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        throw notSupported();
    }

    public void setCursorName(String name) throws SQLException
    {
        throw notSupported();
    }

    public void setEscapeProcessing(boolean enable) throws SQLException
    {
        throw notSupported();
    }

    public void setFetchDirection(int direction) throws SQLException
    {
        throw notSupported();
    }

    public void setFetchSize(int rows) throws SQLException
    {
        throw notSupported();
    }

    public void setMaxFieldSize(int max) throws SQLException
    {
        throw notSupported();
    }

    public void setPoolable(boolean enable) throws SQLException
    {
        throw notSupported();
    }

    public void setQueryTimeout(int seconds) throws SQLException
    {
        throw notSupported();
    }

    /**
     * unwrap and isWrapperFor both throw, so JDBC unwrapping reaches nothing here.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw notSupported();
    }
}
