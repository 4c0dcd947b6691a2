package com.sellavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.PSQLException;

import java.sql.ResultSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientSideCursorTest
{
    private static final int ROWS = 100000;

    private static final String SELECT = "SELECT id, name FROM big ORDER BY id";

    private static final String NAME = "a row of the client-side cursor test, number ";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private QueryExecutorImpl m_executor;

    @After
    public void disconnect()
    {
        m_executor.close();
    }

    /**
     * Connects with the client-side cursor on, a 1 MB threshold, and loads ROWS rows (4 MB) into big.
     */
    private StatementImpl load(int resultsettype, String maxFileSize) throws Exception
    {
        // load's second argument is passed to cscmaxfilesize as text; with "0" every test here
        // reads all spilled rows without hitting a cap, while "1" caps the file at 1 MB.
        Properties info = StatementImplTest.info();
        info.setProperty("cscenable", "true");
        info.setProperty("cscthreshold", "1");
        info.setProperty("cscmaxfilesize", maxFileSize);
        info.setProperty("cscpath", m_folder.getRoot().getPath());
        m_executor = new QueryExecutorImpl("127.0.0.1", 5432, "test", info);
        StatementImpl statement = new StatementImpl(m_executor, resultsettype);
        statement.executeUpdate("CREATE TEMPORARY TABLE big (id integer, name text)");
        CopyTest.copyIn(m_executor, "big", ROWS, NAME).endCopy();
        return statement;
    }

    private int files()
    {
        return m_folder.getRoot().list().length;
    }

    @Test
    public void forwardOnlyResultSpillsAndIsReadBack() throws Exception
    {
        ResultSet rs = load(ResultSet.TYPE_FORWARD_ONLY, "0").executeQuery(SELECT);
        // The file exists as soon as executeQuery returns, so the spill happens while the query
        // runs, before any next().
        assertEquals(1, files());
        assertTrue(m_folder.getRoot().list()[0].endsWith(".cursor"));
        int row = 0;
        while (rs.next())
        {
            row++;
            assertEquals(row, rs.getInt("id"));
            assertEquals(row, rs.getRow());
            assertEquals(row == 1, rs.isFirst());
        }
        assertEquals(ROWS, row);
        rs.close();
        // Closing the result set removes its file.
        assertEquals(0, files());
    }

    @Test
    public void scrollingResultMovesAcrossBatches() throws Exception
    {
        ResultSet rs = load(ResultSet.TYPE_SCROLL_INSENSITIVE, "0").executeQuery(SELECT);
        assertTrue(rs.last());
        assertTrue(rs.isLast());
        assertEquals(ROWS, rs.getInt(1));
        // Stepping back 29999 rows from the last one moves across the spilled batches, and getRow
        // must follow every step.
        for (int row = ROWS - 1; row > ROWS - 30000; row--)
        {
            assertTrue(rs.previous());
            assertEquals(row, rs.getInt(1));
            assertEquals(row, rs.getRow());
        }
        assertFalse(rs.isLast());
        assertTrue(rs.first());
        assertTrue(rs.isFirst());
        assertEquals(1, rs.getInt(1));
        assertFalse(rs.previous());
        // absolute(-1) is the last row and absolute(-10) is ROWS - 9, counted from the end.
        assertTrue(rs.absolute(-1));
        assertEquals(ROWS, rs.getRow());
        assertTrue(rs.absolute(-10));
        assertEquals(ROWS - 9, rs.getInt(1));
        assertTrue(rs.absolute(50000));
        assertEquals(50000, rs.getInt(1));
        // From row 50000, relative(-20000) lands on 30000.
        assertTrue(rs.relative(-20000));
        assertEquals(30000, rs.getRow());
        assertFalse(rs.isFirst());
        // One past the end returns false.
        assertFalse(rs.absolute(ROWS + 1));
        rs.close();
        assertEquals(0, files());
    }

    @Test
    public void scrollingPastEitherEndOfASpilledResult() throws Exception
    {
        StatementImpl statement = load(ResultSet.TYPE_SCROLL_INSENSITIVE, "0");
        ResultSet rs = statement.executeQuery(SELECT);
        // Moving past the end leaves the cursor after the last row, so previous() comes back to
        // row ROWS.
        assertFalse(rs.absolute(ROWS + 4));
        assertTrue(rs.isAfterLast());
        assertFalse(rs.next());
        assertTrue(rs.previous());
        assertEquals(ROWS, rs.getInt(1));
        assertTrue(rs.absolute(50000));
        // absolute(-ROWS - 4) overshoots the front: next() then gives row 1.
        assertFalse(rs.absolute(-ROWS - 4));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertTrue(rs.absolute(50000));
        // 50000 + 60000 is past ROWS, so the cursor ends after the last row.
        assertFalse(rs.relative(60000));
        assertTrue(rs.previous());
        assertEquals(ROWS, rs.getInt(1));
        rs.afterLast();
        // Three steps back from after-last gives row ROWS - 2.
        assertTrue(rs.relative(-3));
        assertEquals(ROWS - 2, rs.getRow());

        // the last row is the one that crosses cscthreshold: 40 bytes, then 54 and the text of each row
        int last = 0;
        // Each row costs 54 bytes plus NAME (45 characters) plus twice its number's digit count.
        // Row 1 brings the total to 141. Rows 1 to 999 reach 104719, and rows from 1000 on add 107
        // each. Row 9820 leaves 1048566 and row 9821 reaches 1048673, so last is 9821.
        for (long size = 40; size < 1024 * 1024;)
            size += 54 + NAME.length() + 2 * String.valueOf(++last).length();
        // With max rows equal to that row, the cap and the threshold are reached on the same row.
        statement.setMaxRows(last);
        rs = statement.executeQuery(SELECT);
        // The first result set is still open, so its file stays beside the new one.
        assertEquals(2, files());
        assertTrue(rs.last());
        assertEquals(last, rs.getRow());
        assertTrue(rs.isLast());
    }

    @Test
    public void scrollingResultReadWhileTheServerPausesAfterACommittedRow() throws Exception
    {
        StatementImpl statement = load(ResultSet.TYPE_SCROLL_INSENSITIVE, "0");
        // The function raises a notice and sleeps 3 seconds at row 21001, so the server stops
        // sending partway through the result.
        statement.executeUpdate("CREATE FUNCTION pg_temp.stall(i integer) RETURNS text AS $$ BEGIN IF i = 21001"
                + " THEN RAISE NOTICE 'pause'; PERFORM pg_sleep(3); END IF; RETURN NULL; END $$ LANGUAGE plpgsql");
        ResultSet rs = statement.executeQuery("SELECT i, pg_temp.stall(i) FROM generate_series(1, 25000) i");
        // After 1 second the pause is still running when the reads begin.
        Thread.sleep(1000);
        // Row 20001 is reachable during the pause, and the loop must then wait for rows 21001 to
        // 25000 and read them all.
        assertTrue(rs.absolute(20001));
        int last = 20001;
        while (rs.next())
            assertEquals(++last, rs.getInt(1));
        assertEquals(25000, last);
    }

    @Test
    public void maxRowsCapsASpilledResult() throws Exception
    {
        StatementImpl statement = load(ResultSet.TYPE_FORWARD_ONLY, "0");
        // The cap of 50000 rows ends reading halfway, even though the result spilled.
        statement.setMaxRows(50000);
        ResultSet rs = statement.executeQuery(SELECT);
        int rows = 0;
        while (rs.next())
            rows++;
        assertEquals(50000, rows);
    }

    @Test
    public void closingASpilledResultEarlyKeepsTheExecutorUsable() throws Exception
    {
        StatementImpl statement = load(ResultSet.TYPE_FORWARD_ONLY, "0");
        ResultSet rs = statement.executeQuery(SELECT);
        assertTrue(rs.next());
        // Closing after one row still removes the file and leaves the executor able to run the
        // next query.
        rs.close();
        assertEquals(0, files());
        ResultSet count = statement.executeQuery("SELECT count(*) FROM big");
        assertTrue(count.next());
        assertEquals(ROWS, count.getInt(1));
    }

    @Test
    public void twoSpillingResultsOfOneSqlString() throws Exception
    {
        StatementImpl statement = load(ResultSet.TYPE_FORWARD_ONLY, "0");
        // The second query swaps the columns and sorts descending, so its ids run from ROWS down
        // to 1.
        assertTrue(statement.execute(SELECT + "; SELECT name, id FROM big ORDER BY id DESC"));
        for (int result = 1; result <= 2; result++)
        {
            ResultSet rs = statement.getResultSet();
            int rows = 0;
            while (rs.next())
            {
                rows++;
                assertEquals(result == 1 ? rows : ROWS + 1 - rows, rs.getInt("id"));
            }
            assertEquals(ROWS, rows);
            // getMoreResults is true after the first result and false after the second.
            assertEquals(result == 1, statement.getMoreResults());
        }
        assertEquals(0, files());
    }

    @Test
    public void resultsThatComeInWhileASpilledResultIsRead() throws Exception
    {
        StatementImpl statement = load(ResultSet.TYPE_FORWARD_ONLY, "0");
        // The second query divides by zero; its error comes only from getMoreResults, after the
        // first result has been read to its end.
        assertTrue(statement.execute(SELECT + "; SELECT id / (id - id) FROM big"));
        ResultSet rs = statement.getResultSet();
        while (rs.next())
        {
        }
        try
        {
            statement.getMoreResults();
            fail("the second result divides by zero");
        }
        catch (PSQLException e)
        {
            assertEquals("22012", e.getSQLState());
        }

        // Only the row with the largest id divides by zero, so the error surfaces while next()
        // reads near the end of the spilled result.
        rs = statement.executeQuery("SELECT id / (id - (SELECT max(id) FROM big)) FROM big");
        try
        {
            while (rs.next())
            {
            }
            fail("the last row divides by zero");
        }
        catch (PSQLException e)
        {
            assertEquals("22012", e.getSQLState());
        }

        // Two spilling results are left unread when the statement closes; the executor must still
        // answer and no file may remain.
        statement.execute(SELECT + "; " + SELECT);
        statement.close();
        ResultSet count = statement.executeQuery("SELECT count(*) FROM big");
        assertTrue(count.next());
        assertEquals(ROWS, count.getInt(1));
        assertEquals(0, files());
    }

    @Test
    public void aFileFullerThanCscmaxfilesizeIsAnError() throws Exception
    {
        // With a 1 MB cap and 4 MB of rows, reading must fail with a message about the max size.
        ResultSet rs = load(ResultSet.TYPE_FORWARD_ONLY, "1").executeQuery(SELECT);
        try
        {
            while (rs.next())
            {
            }
            fail("the file is larger than 1 MB");
        }
        catch (PSQLException e)
        {
            assertTrue(e.getMessage().contains("max size"));
        }
        rs.close();
        assertEquals(0, files());
    }
}
