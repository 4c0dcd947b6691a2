/*
 * Serves rows, each a byte[][] of column text, from a Vector held in memory; when a
 * ClientSideCursorResult is attached, moving past the rows in memory swaps in another batch read
 * from it. next pulls the following batch; previous pulls the one before; first, last and absolute
 * ask the cursor for the batch holding the target row. m_currentRow is always an index into the
 * batch in memory, and getRow turns it into a row number across the whole result. Values are
 * decoded as UTF-8 text, and getInt and getLong parse that text. Cursor I/O errors become
 * SQLExceptions, and most other ResultSet methods throw SQLFeatureNotSupportedException.
 */
package com.sellavia.core;

import com.sellavia.util.GT;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * A result set over the rows of a result, each a byte[][] of the columns' text (null for SQL NULL).
 */
public class ResultSetImpl implements ResultSet
{
    /**
     * Returned as is by getStatement.
     */
    private BaseStatement m_statement;

    /**
     * Decides whether checkScrollable lets backward and positioning moves through, and how getRow
     * counts rows.
     */
    private int m_resultsettype;

    /**
     * Column metadata; its length bounds column indexes and findColumn searches its names.
     */
    private Field[] m_fields;

    /** the rows in memory. */
    private Vector m_rows;

    /** index of the current row in m_rows: -1 before the first row, m_rows.size() after the last. */
    private int m_currentRow;

    /**
     * Null when every row of the result is already in m_rows; then navigation never leaves memory.
     */
    private ClientSideCursorResult m_csc;

    /** rows of a forward-only result that came before those in memory. */
    private int m_rowsBefore;

    /**
     * Set by close and checked by checkClosed; isClosed, getType and getStatement still answer
     * after close.
     */
    private boolean m_closed;

    /**
     * Set by each getString and read by wasNull; false until a value has been read.
     */
    private boolean m_wasNull;

    /**
     * @param statement the statement that made it
     * @param resultsettype TYPE_FORWARD_ONLY or TYPE_SCROLL_INSENSITIVE
     * @param fields the columns
     * @param rows the rows, each a byte[][]
     * @param csc the client-side cursor result that holds the rest of the rows, or null
     */
    public ResultSetImpl(BaseStatement statement, int resultsettype, Field[] fields, Vector rows,
            ClientSideCursorResult csc)
    {
        m_statement = statement;
        m_resultsettype = resultsettype;
        m_fields = fields;
        m_rows = rows;
        m_currentRow = -1;
        m_csc = csc;
    }

    public boolean next() throws SQLException
    {
        checkClosed();
        // Only fetches when the next row would lie past the batch in memory and a cursor can
        // supply more.
        if (m_currentRow + 1 >= m_rows.size() && m_csc != null)
        {
            // Saved before the call because load replaces m_rows, and this count is what must be
            // added to m_rowsBefore.
            int rowsInMemory = m_rows.size();
            try
            {
                if (load(m_csc.readNextBatchOfRows(m_rows)))
                {
                    // For example, after a first batch of 1000 rows, m_rowsBefore becomes 1000,
                    // and the first row of the new batch reports getRow 1001.
                    m_rowsBefore += rowsInMemory;
                    // Reset to -1 so the increment below lands on index 0 of the new batch.
                    m_currentRow = -1;
                }
                else
                {
                    // an error that the writer passed on after the batch reader last looked for one
                    m_csc.waitForFullResultReadFromServer();
                }
            }
            catch (IOException ioe)
            {
                // cursorError returns the server's SQLException when the I/O error carries one,
                // and otherwise a connection-failure error.
                throw cursorError(ioe);
            }
        }
        // Reached with no new batch, or with a cursor that had nothing more.
        if (m_currentRow + 1 >= m_rows.size())
        {
            // Parks the position after the last row. On an empty result this is index 0, and
            // isAfterLast still reports false.
            m_currentRow = m_rows.size();
            return false;
        }
        m_currentRow++;
        return true;
    }

    public boolean previous() throws SQLException
    {
        // Forward-only results throw here, and so does a closed result set.
        checkScrollable();
        // Fetches on the first row of the batch and also before it, since either way the row
        // wanted lies in an earlier batch.
        if (m_currentRow <= 0 && m_csc != null)
        {
            try
            {
                if (load(m_csc.readPreviousBatchOfRows(m_rows)))
                {
                    // Set to the batch size so the decrement below lands on the last row of the
                    // earlier batch.
                    m_currentRow = m_rows.size();
                }
            }
            catch (IOException ioe)
            {
                throw cursorError(ioe);
            }
        }
        // With no earlier batch, moving back from index 0 leaves the cursor before the first row
        // and returns false.
        if (m_currentRow <= 0)
        {
            m_currentRow = -1;
            return false;
        }
        m_currentRow--;
        return true;
    }

    public boolean first() throws SQLException
    {
        checkScrollable();
        try
        {
            if (m_csc != null)
            {
                // A null or empty batch leaves the current rows in place, so moveInMemory works on
                // whatever is already in memory.
                load(m_csc.readFirstBatchOfRows(m_rows));
            }
        }
        catch (IOException ioe)
        {
            throw cursorError(ioe);
        }
        // Row 1 maps to index 0, and on an empty result moveInMemory returns false.
        return moveInMemory(1);
    }

    public boolean last() throws SQLException
    {
        checkScrollable();
        try
        {
            if (m_csc != null)
            {
                load(m_csc.readLastBatchOfRows(m_rows));
            }
        }
        catch (IOException ioe)
        {
            throw cursorError(ioe);
        }
        // -1 maps to index size - 1, so a batch of 1000 rows puts the cursor on index 999.
        return moveInMemory(-1);
    }

    public void beforeFirst() throws SQLException
    {
        first();
        // first() has already loaded the first batch, so -1 sits before row 1 of the whole result.
        m_currentRow = -1;
    }

    public void afterLast() throws SQLException
    {
        last();
        // last() has already loaded the final batch, so the batch size marks the place after the
        // last row of the whole result.
        m_currentRow = m_rows.size();
    }

    public boolean absolute(int row) throws SQLException
    {
        checkScrollable();
        if (row == 0)
        {
            // Row 0 means before the first row, which moves nothing to return true for.
            beforeFirst();
            return false;
        }
        try
        {
            if (m_csc != null)
            {
                // goes in as the row's number in the result, comes out as its place in the batch
                StringBuffer index = new StringBuffer(Integer.toString(row));
                // The cursor rewrites the buffer in place, which is how a second value comes back
                // alongside the batch.
                load(m_csc.readAbsoluteBatchOfRows(m_rows, index));
                row = Integer.parseInt(index.toString());
                // a row that the result does not have leaves the number as it was
                if (row < 0 || row > m_rows.size())
                {
                    // A negative number left unchanged goes before the first row, and a number
                    // past the batch goes after the last.
                    if (row < 0)
                        beforeFirst();
                    else
                        afterLast();
                    return false;
                }
            }
        }
        catch (IOException ioe)
        {
            throw cursorError(ioe);
        }
        // Without a cursor, the number goes straight to moveInMemory. In 10 rows, absolute(-1)
        // gives index 9, absolute(11) gives after-last, and absolute(-11) gives before-first; each
        // of the last two returns false.
        return moveInMemory(row);
    }

    public boolean relative(int rows) throws SQLException
    {
        checkScrollable();
        if (isAfterLast())
        {
            // After the last row only a backward move can reach a row, and it counts from the end:
            // relative(-1) becomes absolute(-1), the last row. Any rows >= 0 returns false and
            // stays put.
            return rows < 0 && absolute(rows);
        }
        // getRow is 0 before the first row, so relative(3) from there becomes absolute(3).
        int row = getRow() + rows;
        // Any target at or below 0 stops before the first row; from row 5, relative(-7) gives -2,
        // and the call returns false.
        if (row <= 0)
        {
            beforeFirst();
            return false;
        }
        return absolute(row);
    }

    public boolean isFirst() throws SQLException
    {
        checkClosed();
        // getRow is 0 off a row, so this is false both before the first row and after the last.
        return getRow() == 1;
    }

    public boolean isLast() throws SQLException
    {
        checkClosed();
        // isLastBatch waits for the whole result, but is false until the file has been read from
        return m_currentRow == m_rows.size() - 1 && m_rows.size() > 0
                && (m_csc == null || m_csc.isLastBatch() || getRow() == m_csc.getRowCount());
    }

    public boolean isBeforeFirst() throws SQLException
    {
        checkClosed();
        // The size test means an empty result is never reported as before the first row, as JDBC
        // requires.
        return m_currentRow < 0 && m_rows.size() > 0;
    }

    public boolean isAfterLast() throws SQLException
    {
        checkClosed();
        // Likewise, an empty result is never reported as after the last row, though next leaves
        // m_currentRow at 0 on it.
        return m_currentRow >= m_rows.size() && m_rows.size() > 0;
    }

    public int getRow() throws SQLException
    {
        checkClosed();
        if (m_currentRow < 0 || m_currentRow >= m_rows.size())
        {
            // 0 both before the first row and after the last, as JDBC asks when there is no
            // current row.
            return 0;
        }
        // a scrolling cursor's file holds every row from the first, a forward-only one's only the
        // rows after those first in memory
        int firstRowIndex = (m_csc == null || m_resultsettype == ResultSet.TYPE_FORWARD_ONLY) ? m_rowsBefore
                : m_csc.getFirstRowIndex();
        // firstRowIndex counts the rows before the batch, so with 2000 rows before it and index 5
        // current, the result is 2006. Without a cursor m_rowsBefore stays 0, giving index + 1.
        return firstRowIndex + m_currentRow + 1;
    }

    /**
     * Moves within the rows in memory, as absolute does: a negative row counts from the last.
     */
    private boolean moveInMemory(int row)
    {
        // Row 3 maps to index 2; row -2 in a batch of 10 maps to index 8; row 0 maps to the batch
        // size, which is after the last row.
        int index = (row > 0) ? row - 1 : m_rows.size() + row;
        if (index < 0)
        {
            m_currentRow = -1;
            return false;
        }
        if (index >= m_rows.size())
        {
            m_currentRow = m_rows.size();
            return false;
        }
        m_currentRow = index;
        return true;
    }

    /**
     * @return true when the batch read from the client-side cursor has rows and is now in memory
     */
    private boolean load(Vector batch)
    {
        // Null and empty are both treated as nothing to move to, so the caller's current rows and
        // position survive.
        if (batch == null || batch.size() == 0)
        {
            return false;
        }
        // The batch replaces the rows in memory outright; the caller must then set m_currentRow
        // for it.
        m_rows = batch;
        return true;
    }

    private SQLException cursorError(IOException ioe)
    {
        // the server's error in the rest of the result, as the thread that read it got it
        if (ioe.getCause() instanceof SQLException)
        {
            return (SQLException) ioe.getCause();
        }
        // Any other I/O failure is reported as a lost connection, with the original exception kept
        // as cause.
        return new PSQLException(GT.tr("An I/O error occurred while reading client side cursor. " + ioe.getMessage()),
                PSQLState.CONNECTION_FAILURE, ioe);
    }

    public String getString(int columnIndex) throws SQLException
    {
        checkClosed();
        // Before the first row and after the last both land here, including every row index of an
        // empty result.
        if (m_currentRow < 0 || m_currentRow >= m_rows.size())
        {
            throw new PSQLException(GT.tr("The ResultSet is not positioned on a row."),
                    PSQLState.INVALID_CURSOR_STATE, null);
        }
        // Indexes are 1-based, so 0 and anything past the number of fields are rejected.
        if (columnIndex < 1 || columnIndex > m_fields.length)
        {
            throw new PSQLException(GT.tr("The column index is out of range: " + columnIndex),
                    PSQLState.INVALID_PARAMETER_VALUE, null);
        }
        // The array holds one entry per field, and null marks SQL NULL.
        byte[] value = ((byte[][]) m_rows.get(m_currentRow))[columnIndex - 1];
        // Set before decoding, so wasNull reflects this read even when it came through getInt,
        // getLong or getObject.
        m_wasNull = (value == null);
        return (value == null) ? null : new String(value, StandardCharsets.UTF_8);
    }

    public String getString(String columnLabel) throws SQLException
    {
        return getString(findColumn(columnLabel));
    }

    public int getInt(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        try
        {
            // SQL NULL reads as 0, as JDBC asks. Whitespace is trimmed, so " 42" gives 42, while
            // "4.2" or "3000000000" fail to parse.
            return (value == null) ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            // The parse failure is kept as the cause of the SQLException.
            throw new PSQLException(GT.tr("Bad value for type int: " + value), PSQLState.INVALID_PARAMETER_VALUE, e);
        }
    }

    public int getInt(String columnLabel) throws SQLException
    {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(int columnIndex) throws SQLException
    {
        String value = getString(columnIndex);
        try
        {
            // Same rules as getInt with a long range, so "3000000000" parses here.
            return (value == null) ? 0 : Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new PSQLException(GT.tr("Bad value for type long: " + value), PSQLState.INVALID_PARAMETER_VALUE, e);
        }
    }

    public long getLong(String columnLabel) throws SQLException
    {
        return getLong(findColumn(columnLabel));
    }

    public Object getObject(int columnIndex) throws SQLException
    {
        // Always the column's text as a String, whatever the column's SQL type.
        return getString(columnIndex);
    }

    public Object getObject(String columnLabel) throws SQLException
    {
        return getString(columnLabel);
    }

    public int findColumn(String columnLabel) throws SQLException
    {
        checkClosed();
        for (int i = 0; i < m_fields.length; i++)
        {
            // The match ignores case, so "DATNAME" finds "datname". When two columns share a name,
            // the first one wins.
            if (m_fields[i].getColumnName().equalsIgnoreCase(columnLabel))
            {
                // Converted to the 1-based index that getString expects.
                return i + 1;
            }
        }
        throw new PSQLException(GT.tr("The column name " + columnLabel + " was not found in this ResultSet."),
                PSQLState.INVALID_PARAMETER_VALUE, null);
    }

    public boolean wasNull() throws SQLException
    {
        // Does not check whether the result set is closed.
        return m_wasNull;
    }

    public void close() throws SQLException
    {
        // Set before the cursor closes, so the result set counts as closed even if m_csc.close
        // fails.
        m_closed = true;
        if (m_csc != null)
        {
            // Closing the cursor result goes with closing the result set; the example lists cursor
            // files right after this step.
            m_csc.close();
        }
    }

    public boolean isClosed() throws SQLException
    {
        return m_closed;
    }

    public int getType() throws SQLException
    {
        return m_resultsettype;
    }

    public Statement getStatement() throws SQLException
    {
        return m_statement;
    }

    private void checkClosed() throws SQLException
    {
        if (m_closed)
        {
            throw new PSQLException(GT.tr("This ResultSet is closed."), PSQLState.OBJECT_NOT_IN_STATE, null);
        }
    }

    private void checkScrollable() throws SQLException
    {
        checkClosed();
        // Closed is checked first, so a closed forward-only result reports that it is closed, not
        // that it is forward-only.
        if (m_resultsettype == ResultSet.TYPE_FORWARD_ONLY)
        {
            throw new PSQLException(GT.tr("Operation requires a scrollable ResultSet, but this ResultSet is FORWARD_ONLY."),
                    PSQLState.INVALID_CURSOR_STATE, null);
        }
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes "throw notSupported()"
     * and the compiler sees that every path ends.
     */
    private static SQLException notSupported()
    {
        return new SQLFeatureNotSupportedException(GT.tr("This method is not supported."));
    }

    public void cancelRowUpdates() throws SQLException
    {
        throw notSupported();
    }

    public void clearWarnings() throws SQLException
    {
        // Throws even for this housekeeping call, so callers that clear warnings as a matter of
        // routine get an exception.
        throw notSupported();
    }

    public void deleteRow() throws SQLException
    {
        throw notSupported();
    }

    public Array getArray(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Array getArray(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
        throw notSupported();
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
        throw notSupported();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public Blob getBlob(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Blob getBlob(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public boolean getBoolean(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public byte getByte(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public byte getByte(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public byte[] getBytes(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public Clob getClob(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Clob getClob(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public int getConcurrency() throws SQLException
    {
        // Concurrency is not reported either, though no update method works.
        throw notSupported();
    }

    public String getCursorName() throws SQLException
    {
        throw notSupported();
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException
    {
        throw notSupported();
    }

    public Date getDate(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException
    {
        throw notSupported();
    }

    public Date getDate(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public double getDouble(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public double getDouble(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public int getFetchDirection() throws SQLException
    {
        throw notSupported();
    }

    public int getFetchSize() throws SQLException
    {
        // Fetch size is neither reported nor settable; batch sizes come from the client-side
        // cursor.
        throw notSupported();
    }

    public float getFloat(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public float getFloat(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public int getHoldability() throws SQLException
    {
        throw notSupported();
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        // There is no ResultSetMetaData; column names can only be reached through findColumn.
        throw notSupported();
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public NClob getNClob(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public NClob getNClob(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public String getNString(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public String getNString(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
        throw notSupported();
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
        throw notSupported();
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
        throw notSupported();
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
        throw notSupported();
    }

    public Ref getRef(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Ref getRef(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public RowId getRowId(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public RowId getRowId(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public short getShort(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public short getShort(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException
    {
        throw notSupported();
    }

    public Time getTime(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException
    {
        throw notSupported();
    }

    public Time getTime(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
    {
        throw notSupported();
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
    {
        throw notSupported();
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public URL getURL(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public URL getURL(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        // Warnings are never collected, and asking for them throws.
        throw notSupported();
    }

    public void insertRow() throws SQLException
    {
        throw notSupported();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Neither isWrapperFor nor unwrap is available, so callers cannot reach this class through
        // the JDBC wrapper methods.
        throw notSupported();
    }

    public void moveToCurrentRow() throws SQLException
    {
        throw notSupported();
    }

    public void moveToInsertRow() throws SQLException
    {
        throw notSupported();
    }

    public void refreshRow() throws SQLException
    {
        throw notSupported();
    }

    public boolean rowDeleted() throws SQLException
    {
        throw notSupported();
    }

    public boolean rowInserted() throws SQLException
    {
        throw notSupported();
    }

    public boolean rowUpdated() throws SQLException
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

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw notSupported();
    }

    public void updateArray(String columnLabel, Array x) throws SQLException
    {
        // This method and every update, insert and delete method after it throws, so rows can only
        // be read.
        throw notSupported();
    }

    public void updateArray(int columnIndex, Array x) throws SQLException
    {
        throw notSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        throw notSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
        throw notSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        throw notSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
    {
        throw notSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
    {
        throw notSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
        throw notSupported();
    }

    public void updateByte(String columnLabel, byte x) throws SQLException
    {
        throw notSupported();
    }

    public void updateByte(int columnIndex, byte x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException
    {
        throw notSupported();
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException
    {
        throw notSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
    {
        throw notSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException
    {
        throw notSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException
    {
        throw notSupported();
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
        throw notSupported();
    }

    public void updateDate(String columnLabel, Date x) throws SQLException
    {
        throw notSupported();
    }

    public void updateDate(int columnIndex, Date x) throws SQLException
    {
        throw notSupported();
    }

    public void updateDouble(String columnLabel, double x) throws SQLException
    {
        throw notSupported();
    }

    public void updateDouble(int columnIndex, double x) throws SQLException
    {
        throw notSupported();
    }

    public void updateFloat(String columnLabel, float x) throws SQLException
    {
        throw notSupported();
    }

    public void updateFloat(int columnIndex, float x) throws SQLException
    {
        throw notSupported();
    }

    public void updateInt(String columnLabel, int x) throws SQLException
    {
        throw notSupported();
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
        throw notSupported();
    }

    public void updateLong(String columnLabel, long x) throws SQLException
    {
        throw notSupported();
    }

    public void updateLong(int columnIndex, long x) throws SQLException
    {
        throw notSupported();
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
        throw notSupported();
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        throw notSupported();
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
        throw notSupported();
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
        throw notSupported();
    }

    public void updateNString(String columnLabel, String x) throws SQLException
    {
        throw notSupported();
    }

    public void updateNString(int columnIndex, String x) throws SQLException
    {
        throw notSupported();
    }

    public void updateNull(String columnLabel) throws SQLException
    {
        throw notSupported();
    }

    public void updateNull(int columnIndex) throws SQLException
    {
        throw notSupported();
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
    {
        throw notSupported();
    }

    public void updateObject(String columnLabel, Object x) throws SQLException
    {
        throw notSupported();
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
    {
        throw notSupported();
    }

    public void updateObject(int columnIndex, Object x) throws SQLException
    {
        throw notSupported();
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException
    {
        throw notSupported();
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
        throw notSupported();
    }

    /**
     * updateRow throws like the column update methods, so no change can reach the server through
     * this result set.
     */
    public void updateRow() throws SQLException
    {
        throw notSupported();
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
        throw notSupported();
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
        throw notSupported();
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
        throw notSupported();
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
        throw notSupported();
    }

    public void updateShort(String columnLabel, short x) throws SQLException
    {
        throw notSupported();
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
        throw notSupported();
    }

    public void updateString(String columnLabel, String x) throws SQLException
    {
        throw notSupported();
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
        throw notSupported();
    }

    public void updateTime(String columnLabel, Time x) throws SQLException
    {
        throw notSupported();
    }

    public void updateTime(int columnIndex, Time x) throws SQLException
    {
        throw notSupported();
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
    {
        throw notSupported();
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    {
        // The last update method throws like the rest.
        throw notSupported();
    }
}
