package com.sellavia.core.v3;

import com.sellavia.copy.CopyOperation;
import com.sellavia.core.BaseStatement;
import com.sellavia.core.ClientSideCursorMultiResultLock;
import com.sellavia.core.ClientSideCursorOptions;
import com.sellavia.core.ClientSideCursorResult;
import com.sellavia.core.Field;
import com.sellavia.core.Logger;
import com.sellavia.util.GT;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The connection's executor for protocol 3.0. It opens the connection to the back end and runs SQL
 * with the simple query protocol, handing each result to the statement that runs it.
 */
public class QueryExecutorImpl
{
    private static final int PROTOCOL_VERSION_3 = 196608;

    private static final int CANCEL_REQUEST_CODE = 80877102;

    private static final String[] AUTHENTICATION_NAMES = { "", "", "Kerberos V5", "", "", "", "SCM credential",
            "GSSAPI", "", "SSPI", "SASL" };

    private String m_host;

    private int m_port;

    private Socket m_socket;

    private DataInputStream m_pgInput;

    private DataOutputStream m_pgOutput;

    /** body of the message read last. */
    private ByteBuffer m_body;

    private int m_backendPid;

    private int m_backendKey;

    private Logger m_logger;

    private ClientSideCursorOptions m_cscOptions;

    private ClientSideCursorMultiResultLock m_multiResultLock;

    /**
     * Connects to the back end and logs in.
     *
     * @param host the server's host
     * @param port the server's port
     * @param database the database
     * @param info the connection properties: user, password and the client-side cursor options
     * @throws SQLException CONNECTION_FAILURE when the server can't be reached or refuses
     */
    public QueryExecutorImpl(String host, int port, String database, Properties info) throws SQLException
    {
        m_logger = new Logger();
        m_cscOptions = new ClientSideCursorOptions(Boolean.parseBoolean(info.getProperty("cscenable")), info, m_logger);
        m_multiResultLock = new ClientSideCursorMultiResultLock(m_logger);
        String user = info.getProperty("user", "");
        m_host = host;
        m_port = port;
        try
        {
            m_socket = new Socket(host, port);
            m_pgInput = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_pgOutput = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
            ByteArrayOutputStream params = new ByteArrayOutputStream();
            params.write(cString("user"));
            params.write(cString(user));
            params.write(cString("database"));
            params.write(cString(database));
            params.write(cString("client_encoding"));
            params.write(cString("UTF8"));
            params.write(0);
            m_pgOutput.writeInt(params.size() + 8);
            m_pgOutput.writeInt(PROTOCOL_VERSION_3);
            params.writeTo(m_pgOutput);
            m_pgOutput.flush();

            char type;
            while ((type = readMessage()) != 'Z')
            {
                if (type == 'R')
                {
                    authenticate(user, info.getProperty("password", ""));
                }
                else if (type == 'K')
                {
                    m_backendPid = m_body.getInt();
                    m_backendKey = m_body.getInt();
                }
                else if (type == 'E')
                {
                    throw serverError(PSQLState.CONNECTION_FAILURE);
                }
                else
                {
                    handleAsync(type);
                }
            }
        }
        catch (IOException ioe)
        {
            close();
            throw new PSQLException(GT.tr("Could not connect to " + host + ":" + port + ". " + ioe.getMessage()),
                    PSQLState.CONNECTION_FAILURE, ioe);
        }
        catch (SQLException se)
        {
            close();
            throw se;
        }
    }

    private void authenticate(String user, String password) throws IOException, SQLException
    {
        int code = m_body.getInt();
        if (code == 3)
        {
            sendMessage('p', cString(password));
        }
        else if (code == 5)
        {
            byte[] salt = new byte[4];
            m_body.get(salt);
            String inner = md5Hex((password + user).getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream outer = new ByteArrayOutputStream();
            outer.write(inner.getBytes(StandardCharsets.US_ASCII));
            outer.write(salt);
            sendMessage('p', cString("md5" + md5Hex(outer.toByteArray())));
        }
        else if (code != 0)
        {
            String name = (code < AUTHENTICATION_NAMES.length && AUTHENTICATION_NAMES[code].length() > 0)
                    ? AUTHENTICATION_NAMES[code] : "type " + code;
            throw new PSQLException(GT.tr("The authentication method " + name + " is not supported."),
                    PSQLState.CONNECTION_FAILURE, null);
        }
        m_pgOutput.flush();
    }

    private static String md5Hex(byte[] data) throws IOException
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
            {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Runs one SQL string with the simple query protocol. Each result goes into results, as a
     * result set made by the statement or as an Integer update count. With the client-side cursor
     * on, this returns as soon as a result spills into its file, and a thread reads the rest.
     *
     * @param sql the SQL, one or more statements
     * @param statement the statement that runs it; its max rows and result set type apply
     * @param results where the results go
     * @throws SQLException the server's error, once the server is ready for the next query
     */
    public void execute(String sql, BaseStatement statement, Vector results) throws SQLException
    {
        waitForQueryDone();
        ResultReader reader = new ResultReader(statement, results);
        m_multiResultLock.setResultExecutionNumber(1);
        try
        {
            sendMessage('Q', cString(sql));
            m_pgOutput.flush();
            reader.read();
        }
        catch (IOException ioe)
        {
            m_multiResultLock.signalForFullResultReadFromServer(true);
            throw ioError(ioe);
        }
    }

    /**
     * @return the lock that orders the results of the SQL that runs on this executor
     */
    public ClientSideCursorMultiResultLock getMultiResultLock()
    {
        return m_multiResultLock;
    }

    /**
     * Waits until the thread that reads a client-side cursor's result is done with the query.
     */
    private void waitForQueryDone() throws SQLException
    {
        try
        {
            int number;
            while ((number = m_multiResultLock.getResultExecutionNumber()) != 0)
            {
                m_multiResultLock.waitForFullResultReadFromServer(number);
            }
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
        m_multiResultLock.reset();
    }

    /**
     * Sends the SQL of a COPY FROM STDIN or COPY TO STDOUT and starts the copy.
     *
     * @param sql the COPY statement
     * @return a CopyIn or a CopyOut, by the server's answer
     * @throws SQLException the server's error, or the SQL starts no COPY
     */
    public CopyOperation startCopy(String sql) throws SQLException
    {
        waitForQueryDone();
        try
        {
            sendMessage('Q', cString(sql));
            m_pgOutput.flush();
            char type;
            while ((type = readMessage()) != 'G' && type != 'H')
            {
                if (type == 'E')
                {
                    readUpToReadyForQuery(serverError(null));
                }
                if (type == 'Z')
                {
                    throw new PSQLException(GT.tr("The SQL starts no COPY: " + sql), PSQLState.OBJECT_NOT_IN_STATE,
                            null);
                }
                handleAsync(type);
            }
            int format = m_body.get();
            int[] fieldFormats = new int[m_body.getShort()];
            for (int i = 0; i < fieldFormats.length; i++)
            {
                fieldFormats[i] = m_body.getShort();
            }
            return (type == 'G') ? new CopyInImpl(this, format, fieldFormats)
                    : new CopyOutImpl(this, format, fieldFormats);
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
    }

    /**
     * Sends one message of a COPY FROM STDIN: CopyData, CopyDone or CopyFail.
     */
    void writeCopy(char type, byte[] buf, int off, int siz) throws SQLException
    {
        try
        {
            sendMessage(type, buf, off, siz);
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
    }

    void flushCopy() throws SQLException
    {
        try
        {
            m_pgOutput.flush();
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
    }

    /**
     * @param copy the copy, which gets the server's count of its rows when it ends
     * @return the next row of a COPY TO STDOUT, or null once the copy has ended and the server is
     *         ready for the next query
     */
    byte[] readCopyData(CopyOutImpl copy) throws SQLException
    {
        try
        {
            char type;
            while ((type = readMessage()) != 'd')
            {
                if (type == 'c' || type == 'E')
                {
                    copy.m_handledRowCount = readUpToReadyForQuery((type == 'E') ? serverError(null) : null);
                    return null;
                }
                handleAsync(type);
            }
            return m_body.array();
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
    }

    /**
     * Reads up to ReadyForQuery.
     *
     * @param error an error already read, or null
     * @return the count of the last CommandComplete
     * @throws SQLException the first error
     */
    long readUpToReadyForQuery(SQLException error) throws SQLException
    {
        try
        {
            long count = 0;
            char type;
            while ((type = readMessage()) != 'Z')
            {
                if (type == 'C')
                {
                    count = updateCount(readCString()).longValue();
                }
                else if (type == 'E' && error == null)
                {
                    error = serverError(null);
                }
                else
                {
                    handleAsync(type);
                }
            }
            if (error != null)
            {
                throw error;
            }
            return count;
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
    }

    /**
     * Asks the server, on a new connection, to cancel what this connection runs.
     */
    void cancelRequest() throws SQLException
    {
        try
        {
            Socket socket = new Socket(m_host, m_port);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(16);
            out.writeInt(CANCEL_REQUEST_CODE);
            out.writeInt(m_backendPid);
            out.writeInt(m_backendKey);
            out.flush();
            // the server closes this connection once it has passed the cancel on
            socket.getInputStream().read();
            socket.close();
        }
        catch (IOException ioe)
        {
            throw ioError(ioe);
        }
    }

    /**
     * Sends Terminate and closes the connection.
     */
    public void close()
    {
        try
        {
            waitForQueryDone();
            if (m_socket != null && !m_socket.isClosed())
            {
                sendMessage('X', new byte[0]);
                m_pgOutput.flush();
            }
        }
        catch (IOException | SQLException e)
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("close: " + e.getMessage());
            }
        }
        try
        {
            if (m_socket != null)
            {
                m_socket.close();
            }
        }
        catch (IOException ioe)
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("close: " + ioe.getMessage());
            }
        }
    }

    private Field[] readFields()
    {
        Field[] fields = new Field[m_body.getShort()];
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = new Field(readCString());
            // table oid, column number, type oid, type size, type modifier, format code
            m_body.position(m_body.position() + 18);
        }
        return fields;
    }

    private byte[][] readTuple()
    {
        byte[][] tuple = new byte[m_body.getShort()][];
        for (int i = 0; i < tuple.length; i++)
        {
            int length = m_body.getInt();
            if (length >= 0)
            {
                tuple[i] = new byte[length];
                m_body.get(tuple[i]);
            }
        }
        return tuple;
    }

    private static Integer updateCount(String tag)
    {
        try
        {
            return Integer.valueOf(tag.substring(tag.lastIndexOf(' ') + 1));
        }
        catch (NumberFormatException e)
        {
            return Integer.valueOf(0);
        }
    }

    /**
     * Handles a message that may come at any time: a notice is logged, the rest is ignored.
     */
    private void handleAsync(char type)
    {
        if (type == 'N' && m_logger != null && m_logger.logDebug())
        {
            m_logger.debug("NOTICE: " + serverError(null).getMessage());
        }
    }

    /**
     * @param state the state to report, or null for the server's SQLSTATE
     * @return the ErrorResponse or NoticeResponse just read as an exception
     */
    private PSQLException serverError(PSQLState state)
    {
        String severity = "", code = null, message = "";
        byte field;
        while ((field = m_body.get()) != 0)
        {
            String value = readCString();
            if (field == 'S')
                severity = value;
            else if (field == 'C')
                code = value;
            else if (field == 'M')
                message = value;
        }
        return new PSQLException(severity + ": " + message, state != null ? state : new PSQLState(code), null);
    }

    private PSQLException ioError(IOException ioe)
    {
        return new PSQLException(GT.tr("An I/O error occurred while talking to the backend. " + ioe.getMessage()),
                PSQLState.CONNECTION_FAILURE, ioe);
    }

    private char readMessage() throws IOException
    {
        char type = (char) m_pgInput.readUnsignedByte();
        byte[] body = new byte[m_pgInput.readInt() - 4];
        m_pgInput.readFully(body);
        m_body = ByteBuffer.wrap(body);
        return type;
    }

    private String readCString()
    {
        int start = m_body.position();
        int end = start;
        while (m_body.get(end) != 0)
        {
            end++;
        }
        m_body.position(end + 1);
        return new String(m_body.array(), start, end - start, StandardCharsets.UTF_8);
    }

    private void sendMessage(char type, byte[] body) throws IOException
    {
        sendMessage(type, body, 0, body.length);
    }

    private void sendMessage(char type, byte[] body, int off, int len) throws IOException
    {
        m_pgOutput.writeByte(type);
        m_pgOutput.writeInt(len + 4);
        m_pgOutput.write(body, off, len);
    }

    static byte[] cString(String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }

    /**
     * Reads the server's answer to one SQL string and hands each result to the statement. With the
     * client-side cursor on, a result past the threshold goes to the statement with the rows in
     * memory, the rest of it goes into the cursor's file, and a thread of its own reads the rest of
     * the answer while the caller goes on.
     */
    private class ResultReader implements Runnable
    {
        private BaseStatement m_statement;

        private Vector m_results;

        private int m_maxRows;

        private int m_resultsettype;

        private Field[] m_fields;

        private Vector m_tuples;

        private ClientSideCursorResult m_csc;

        private boolean m_inThread;

        private SQLException m_error;

        ResultReader(BaseStatement statement, Vector results) throws SQLException
        {
            m_statement = statement;
            m_results = results;
            m_maxRows = statement.getMaxRows();
            m_resultsettype = statement.getResultSetType();
        }

        /**
         * Reads up to ReadyForQuery or, in the caller's thread, up to the first result that spills.
         */
        void read() throws IOException, SQLException
        {
            char type;
            while ((type = readMessage()) != 'Z')
            {
                switch (type)
                {
                case 'T':
                    m_fields = readFields();
                    m_tuples = new Vector();
                    m_csc = !m_cscOptions.getEnable() ? null : new ClientSideCursorResult(m_cscOptions, m_maxRows,
                            m_socket.getLocalAddress().getHostAddress(), m_backendPid, null, m_resultsettype,
                            QueryExecutorImpl.this, m_multiResultLock.getResultExecutionNumber());
                    break;
                case 'D':
                    if (m_csc == null)
                    {
                        if (m_maxRows == 0 || m_tuples.size() < m_maxRows)
                        {
                            m_tuples.add(readTuple());
                        }
                    }
                    else if (!m_csc.doesMaxRowsReach() && !m_csc.isSkipResult())
                    {
                        m_csc.incRowCountAndCheckForMaxRows();
                        byte[][] tuple = readTuple();
                        if (m_csc.doesThresholdReach())
                        {
                            try
                            {
                                m_csc.writeRow(tuple);
                            }
                            catch (IOException ioe)
                            {
                                fail(ioe);
                            }
                        }
                        else
                        {
                            m_tuples.add(tuple);
                            if (m_csc.checkForThresholdLimitReach(tuple.length, m_body.limit(), true) && spill())
                            {
                                return;
                            }
                        }
                    }
                    break;
                case 'C':
                    String tag = readCString();
                    if (m_csc != null && m_csc.doesThresholdReach())
                    {
                        try
                        {
                            m_csc.closeOutputFile();
                            m_csc.signalForFullResultReadFromServer();
                        }
                        catch (IOException ioe)
                        {
                            fail(ioe);
                        }
                    }
                    else
                    {
                        m_results.add(m_fields != null ? m_statement.createResultSet(null, m_fields, m_tuples, null, null)
                                : updateCount(tag));
                    }
                    m_fields = null;
                    m_csc = null;
                    m_multiResultLock.signalForFullResultReadFromServer(false);
                    break;
                case 'G':
                    // the server answers CopyFail with an error that carries this message
                    byte[] message = cString("COPY FROM STDIN runs through QueryExecutorImpl.startCopy.");
                    sendMessage('f', message);
                    m_pgOutput.flush();
                    break;
                case 'E':
                    m_error = serverError(null);
                    if (m_csc != null && m_csc.doesThresholdReach())
                    {
                        fail(new IOException(m_error.getMessage(), m_error));
                    }
                    else if (m_inThread)
                    {
                        // getMoreResults throws it when it comes to it
                        m_results.add(m_error);
                    }
                    m_fields = null;
                    m_csc = null;
                    break;
                default:
                    handleAsync(type);
                }
            }
            m_multiResultLock.signalForFullResultReadFromServer(true);
            if (m_error != null && !m_inThread)
            {
                throw m_error;
            }
            if (m_error != null && m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("ResultReader: " + m_error.getMessage());
            }
        }

        /**
         * Hands the result that reached the threshold to the statement and, in the caller's
         * thread, starts the thread that reads on.
         *
         * @return true when the thread has been started
         */
        private boolean spill() throws SQLException
        {
            m_csc.setThresholdReach(true);
            try
            {
                m_csc.createLock();
                m_csc.createFile(m_tuples);
            }
            catch (IOException ioe)
            {
                fail(ioe);
            }
            m_results.add(m_statement.createResultSet(null, m_fields, m_tuples, null, m_csc));
            if (m_inThread)
            {
                m_multiResultLock.signalForFirstBatchInMemResultReadFromServer();
                return false;
            }
            m_inThread = true;
            new Thread(this, "csc reader of backend " + m_backendPid).start();
            return true;
        }

        /**
         * Passes an error to the reader of the spilled result; the rest of it is not written.
         */
        private void fail(IOException ioe)
        {
            try
            {
                m_csc.closeOutputFile();
            }
            catch (IOException e)
            {
                if (m_logger != null && m_logger.logDebug())
                {
                    m_logger.debug("ResultReader: " + e.getMessage());
                }
            }
            m_csc.setIOException(ioe);
        }

        public void run()
        {
            try
            {
                read();
            }
            catch (Exception e)
            {
                if (m_csc != null)
                {
                    fail(new IOException(e.getMessage()));
                }
                m_multiResultLock.signalForFullResultReadFromServer(true);
            }
        }
    }
}
