package com.sellavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellavia.copy.CopyIn;
import com.sellavia.copy.CopyOut;
import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CopyTest
{
    private QueryExecutorImpl m_executor;

    private StatementImpl m_statement;

    @Before
    public void connect() throws Exception
    {
        m_executor = new QueryExecutorImpl("127.0.0.1", 5432, "test", StatementImplTest.info());
        m_statement = new StatementImpl(m_executor, ResultSet.TYPE_FORWARD_ONLY);
        m_statement.executeUpdate("CREATE TEMPORARY TABLE items (id integer, name text)");
    }

    @After
    public void disconnect()
    {
        m_executor.close();
    }

    /**
     * Copies rows "i\tname i" for i from 1 to count into items and returns the CopyIn, not ended.
     */
    static CopyIn copyIn(QueryExecutorImpl executor, String table, int count, String name) throws Exception
    {
        // Rows are written in the given table, whatever its name.
        CopyIn copy = (CopyIn) executor.startCopy("COPY " + table + " FROM STDIN");
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= count; i++)
        {
            rows.append(i).append('\t').append(name).append(i).append('\n');
            // Rows are gathered as text and sent once the buffer passes 65536 characters or after
            // the last row, so large counts go out in chunks rather than one call per row.
            if (rows.length() > 65536 || i == count)
            {
                byte[] bytes = rows.toString().getBytes(StandardCharsets.UTF_8);
                copy.writeToCopy(bytes, 0, bytes.length);
                rows.setLength(0);
            }
        }
        return copy;
    }

    @Test
    public void copiesRowsIn() throws Exception
    {
        CopyIn copy = copyIn(m_executor, "items", 3, "name ");
        assertEquals(2, copy.getFieldCount());
        // Format 0 is text, for the whole copy and for each field.
        assertEquals(0, copy.getFormat());
        assertEquals(0, copy.getFieldFormat(1));
        assertTrue(copy.isActive());
        copy.flushCopy();
        // endCopy returns the number of rows the server took, which is also what
        // getHandledRowCount reports afterwards.
        assertEquals(3, copy.endCopy());
        assertFalse(copy.isActive());
        assertEquals(3, copy.getHandledRowCount());

        ResultSet rs = m_statement.executeQuery("SELECT id, name FROM items ORDER BY id");
        for (int i = 1; i <= 3; i++)
        {
            assertTrue(rs.next());
            assertEquals(i, rs.getInt("id"));
            assertEquals("name " + i, rs.getString("name"));
        }
        assertFalse(rs.next());
    }

    @Test
    public void copiesRowsOut() throws Exception
    {
        copyIn(m_executor, "items", 3, "name ").endCopy();
        CopyOut copy = (CopyOut) m_executor.startCopy("COPY (SELECT * FROM items ORDER BY id) TO STDOUT");
        assertEquals(2, copy.getFieldCount());
        for (int i = 1; i <= 3; i++)
        {
            // Each readFromCopy returns exactly one row in text form, ending with a newline.
            assertEquals(i + "\tname " + i + "\n", new String(copy.readFromCopy(), StandardCharsets.UTF_8));
        }
        // Null marks the end, after which the copy is no longer active.
        assertNull(copy.readFromCopy());
        assertFalse(copy.isActive());
        assertEquals(3, copy.getHandledRowCount());
    }

    @Test
    public void serverErrorsEndTheCopyAndKeepTheExecutorUsable() throws Exception
    {
        CopyIn copy = (CopyIn) m_executor.startCopy("COPY items FROM STDIN");
        byte[] row = "1\ta\tb\n".getBytes(StandardCharsets.UTF_8);
        copy.writeToCopy(row, 0, row.length);
        try
        {
            // The row has three fields for a two-column table; the server's error 22P04 is
            // reported only at endCopy.
            copy.endCopy();
            fail("the row has too many columns");
        }
        catch (PSQLException e)
        {
            assertEquals("22P04", e.getSQLState());
        }
        try
        {
            // A missing table fails at startCopy with 42P01.
            m_executor.startCopy("COPY missing FROM STDIN");
            fail("no such table");
        }
        catch (PSQLException e)
        {
            assertEquals("42P01", e.getSQLState());
        }
        try
        {
            // A statement that isn't COPY is refused with a message containing "no COPY".
            m_executor.startCopy("SELECT id FROM items");
            fail("no COPY");
        }
        catch (PSQLException e)
        {
            assertTrue(e.getMessage().contains("no COPY"));
        }
        // The failed copy left no rows, and the executor still answers.
        assertFalse(m_statement.executeQuery("SELECT id FROM items").next());
    }

    /**
     * The timeout turns a hang in any of these calls into a failure.
     */
    @Test(timeout = 30000)
    public void endedCopiesLeaveTheConnectionAlone() throws Exception
    {
        copyIn(m_executor, "items", 3, "name ").endCopy();
        CopyOut out = (CopyOut) m_executor.startCopy("COPY items TO STDOUT (FORMAT binary)");
        while (out.readFromCopy() != null)
        {
        }
        assertEquals(3, out.getHandledRowCount());
        assertNull(out.readFromCopy());
        // Cancelling a copy that has already read to its end must neither block nor fail.
        out.cancelCopy();

        CopyIn in = copyIn(m_executor, "items", 1, "name ");
        in.endCopy();
        // Cancelling after endCopy leaves the committed row in place, as the final count of 4
        // shows.
        in.cancelCopy();
        try
        {
            // Writing or ending an ended copy fails with OBJECT_NOT_IN_STATE.
            in.writeToCopy(new byte[1], 0, 1);
            fail("the copy has ended");
        }
        catch (PSQLException e)
        {
            assertEquals(PSQLState.OBJECT_NOT_IN_STATE.getState(), e.getSQLState());
        }
        try
        {
            in.endCopy();
            fail("the copy has ended");
        }
        catch (PSQLException e)
        {
            assertEquals(PSQLState.OBJECT_NOT_IN_STATE.getState(), e.getSQLState());
        }

        try
        {
            // COPY FROM STDIN through a statement is refused, and the message names startCopy.
            m_statement.execute("COPY items FROM STDIN");
            fail("COPY FROM STDIN is run with startCopy");
        }
        catch (PSQLException e)
        {
            assertTrue(e.getMessage().contains("startCopy"));
        }
        ResultSet rs = m_statement.executeQuery("SELECT count(*) FROM items");
        assertTrue(rs.next());
        assertEquals(4, rs.getInt(1));
    }

    @Test
    public void cancelledCopiesEndAndKeepTheExecutorUsable() throws Exception
    {
        CopyIn in = copyIn(m_executor, "items", 3, "name ");
        // Cancelling before endCopy discards the three written rows.
        in.cancelCopy();
        assertFalse(in.isActive());
        assertFalse(m_statement.executeQuery("SELECT id FROM items").next());

        // 200000 long rows make an output much larger than the one row read before cancelOut, so
        // the cancel happens while the server still has data to send.
        copyIn(m_executor, "items", 200000, "a name long enough to fill the socket's buffers ").endCopy();
        CopyOut out = (CopyOut) m_executor.startCopy("COPY items TO STDOUT");
        assertTrue(out.readFromCopy() != null);
        out.cancelCopy();
        assertFalse(out.isActive());
        ResultSet rs = m_statement.executeQuery("SELECT count(*) FROM items");
        assertTrue(rs.next());
        // The cancelled COPY TO changed nothing and the executor can still query.
        assertEquals(200000, rs.getInt(1));
    }
}
