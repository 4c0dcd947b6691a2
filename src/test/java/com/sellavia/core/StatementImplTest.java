package com.sellavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StatementImplTest
{
    /**
     * Only the user name is set, so the test server must accept this user without a password.
     */
    static Properties info()
    {
        Properties info = new Properties();
        info.setProperty("user", "postgres");
        return info;
    }

    private QueryExecutorImpl m_executor;

    @Before
    public void connect() throws Exception
    {
        m_executor = new QueryExecutorImpl("127.0.0.1", 5432, "test", info());
    }

    @After
    public void disconnect()
    {
        m_executor.close();
    }

    /**
     * The argument is one of the ResultSet.TYPE_* constants; every statement built here shares
     * m_executor, which disconnect closes.
     */
    private StatementImpl statement(int resultsettype)
    {
        return new StatementImpl(m_executor, resultsettype);
    }

    @Test
    public void runsSqlAndBuildsDriverResultSets() throws Exception
    {
        StatementImpl statement = statement(ResultSet.TYPE_FORWARD_ONLY);
        ResultSet rs = statement.executeQuery("SELECT datname, oid FROM pg_database ORDER BY datname");
        Vector names = new Vector();
        while (rs.next())
        {
            names.add(rs.getString("datname"));
            assertTrue(rs.getLong(2) > 0);
        }
        assertTrue(names.contains("test"));

        Vector tuples = new Vector();
        // Each tuple is one row holding one byte array per field; the null entry stands for SQL
        // NULL in column y.
        tuples.add(new byte[][] { "a".getBytes(StandardCharsets.UTF_8), null });
        // Builds a result set from rows held in memory, with no server round trip; columns are
        // found by the Field names x and y.
        ResultSet driver = statement.createDriverResultSet(new Field[] { new Field("x"), new Field("y") }, tuples);
        assertTrue(driver.next());
        assertEquals("a", driver.getObject("x"));
        assertNull(driver.getString(2));
        assertTrue(driver.wasNull());
        assertFalse(driver.next());
        statement.close();
    }

    @Test
    public void twoResultsFromOneSqlString() throws Exception
    {
        StatementImpl statement = statement(ResultSet.TYPE_FORWARD_ONLY);
        assertTrue(statement.execute("SELECT datname FROM pg_database; SELECT relname FROM pg_class"));
        ResultSet first = statement.getResultSet();
        assertEquals(1, first.findColumn("datname"));
        assertTrue(statement.getMoreResults());
        // Moving to the next result closes the result set returned before it.
        assertTrue(first.isClosed());
        assertEquals(1, statement.getResultSet().findColumn("relname"));
        assertFalse(statement.getMoreResults());
        // Once no results remain, getMoreResults is false and the update count is -1.
        assertEquals(-1, statement.getUpdateCount());
    }

    @Test
    public void updateCountsAndRunningTheLastSqlAgain() throws Exception
    {
        StatementImpl statement = statement(ResultSet.TYPE_FORWARD_ONLY);
        try
        {
            // executeWithFlags runs the statement's last SQL again, and a new statement has none,
            // so it fails with OBJECT_NOT_IN_STATE.
            statement.executeWithFlags(0);
            fail("no SQL was given");
        }
        catch (PSQLException e)
        {
            assertEquals(PSQLState.OBJECT_NOT_IN_STATE.getState(), e.getSQLState());
        }
        // CREATE TABLE AS reports the number of rows it copied, so the count(*) below must equal
        // it.
        int created = statement.executeUpdate("CREATE TEMPORARY TABLE relations AS SELECT relname FROM pg_class");
        ResultSet rs = statement.executeQuery("SELECT count(*) FROM relations");
        assertTrue(rs.next());
        assertEquals(created, rs.getInt(1));
        // DELETE removes every copied row, so its count is the same number.
        assertEquals(created, statement.executeUpdate("DELETE FROM relations"));
        // This runs the DELETE again on the now empty table: there is no result set and the count
        // is 0.
        assertFalse(statement.executeWithFlags(0));
        assertEquals(0, statement.getUpdateCount());
    }

    @Test
    public void maxRowsKeepsNoRowPastIt() throws Exception
    {
        StatementImpl statement = statement(ResultSet.TYPE_FORWARD_ONLY);
        // pg_class holds more than three rows, so the limit decides the result, not the size of
        // the table.
        statement.setMaxRows(3);
        ResultSet rs = statement.executeQuery("SELECT relname FROM pg_class");
        int rows = 0;
        while (rs.next())
            rows++;
        assertEquals(3, rows);
    }

    @Test
    public void serverErrorKeepsTheConnectionUsable() throws Exception
    {
        StatementImpl statement = statement(ResultSet.TYPE_FORWARD_ONLY);
        try
        {
            statement.execute("SELECT FROM WHERE");
            fail("syntax error expected");
        }
        catch (PSQLException e)
        {
            assertEquals("42601", e.getSQLState());
        }
        assertTrue(statement.executeQuery("SELECT datname FROM pg_database").next());
    }

    @Test
    public void refusedConnectionIsAConnectionFailure() throws Exception
    {
        // Binding to port 0 gets a free port; closing it right away leaves nothing listening
        // there, so the connect is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        try
        {
            new QueryExecutorImpl("127.0.0.1", port, "test", info());
            fail("nothing listens on port " + port);
        }
        catch (PSQLException e)
        {
            assertEquals(PSQLState.CONNECTION_FAILURE.getState(), e.getSQLState());
        }
    }

    @Test
    public void scrollsInMemoryAndRefusesToGoBackForwardOnly() throws Exception
    {
        ResultSet rs = statement(ResultSet.TYPE_SCROLL_INSENSITIVE).executeQuery(
                "SELECT relname FROM pg_class ORDER BY relname");
        assertTrue(rs.last());
        int rows = rs.getRow();
        String last = rs.getString(1);
        assertTrue(rs.isLast());
        // Negative positions count from the end: -1 is the last row and -2 is row rows - 1.
        assertTrue(rs.absolute(-2));
        assertEquals(rows - 1, rs.getRow());
        assertTrue(rs.relative(1));
        assertEquals(last, rs.getString(1));
        rs.afterLast();
        // From after the last row, moving back two lands on the same row, rows - 1.
        assertTrue(rs.relative(-2));
        assertEquals(rows - 1, rs.getRow());
        rs.afterLast();
        assertFalse(rs.relative(1));
        assertTrue(rs.isAfterLast());
        assertTrue(rs.first());
        assertTrue(rs.isFirst());
        // Moving back from the first row leaves the cursor before the first row and returns false.
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.next());
        assertEquals(1, rs.getRow());

        ResultSet forward = statement(ResultSet.TYPE_FORWARD_ONLY).executeQuery("SELECT relname FROM pg_class");
        assertTrue(forward.next());
        try
        {
            // A forward-only result set refuses to move backwards and fails with
            // INVALID_CURSOR_STATE.
            forward.previous();
            fail("forward only");
        }
        catch (PSQLException e)
        {
            assertEquals(PSQLState.INVALID_CURSOR_STATE.getState(), e.getSQLState());
        }
    }
}
