/*
 * Walks one connection through the driver's features: a plain query, an update count, a server
 * error, a result set built inside the driver, COPY in both directions, and a 100000-row result
 * read forward and then scrolled. The executor built from the arguments is shared by every
 * statement and by startCopy, and the finally block closes it. Properties turn on the client-side
 * cursor and point its files at a new temporary directory. The file count in that directory is
 * printed while a large result is open and again after it closes.
 */
import com.sellavia.copy.CopyIn;
import com.sellavia.copy.CopyOut;
import com.sellavia.core.Field;
import com.sellavia.core.StatementImpl;
import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.PSQLException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Connects to the back end, runs SQL, copies rows in and out, reads a large result through the
 * client-side cursor, and prints what comes back.
 * Arguments: host port database user, defaulting to 127.0.0.1 5432 test postgres.
 */
public class Example
{
    public static void main(String[] args) throws SQLException, IOException
    {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        // Integer.parseInt throws NumberFormatException on a non-numeric port, before the
        // temporary directory or executor exist.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5432;
        String database = args.length > 2 ? args[2] : "test";
        Properties info = new Properties();
        info.setProperty("user", args.length > 3 ? args[3] : "postgres");
        // The directory is created before the executor so its path can go into the cscpath
        // property.
        File cursorFolder = Files.createTempDirectory("csc").toFile();
        info.setProperty("cscenable", "true");
        info.setProperty("cscthreshold", "1");
        info.setProperty("cscpath", cursorFolder.getPath());

        QueryExecutorImpl executor = new QueryExecutorImpl(host, port, database, info);
        try
        {
            StatementImpl statement = new StatementImpl(executor, ResultSet.TYPE_FORWARD_ONLY);
            ResultSet rs = statement.executeQuery("SELECT datname, datallowconn FROM pg_database ORDER BY datname");
            while (rs.next())
            {
                // Reads one column by label and the other by its 1-based index, so both lookups
                // are used.
                System.out.println("database " + rs.getString("datname") + ", allows connections: " + rs.getString(2));
            }

            int count = statement.executeUpdate("CREATE TEMPORARY TABLE example_relations AS SELECT relname FROM pg_class");
            System.out.println("update count of CREATE TABLE AS: " + count);

            try
            {
                // The text is not valid SQL, so the server rejects it; the catch prints its
                // SQLSTATE and the program carries on.
                statement.executeQuery("SELECT FROM WHERE");
            }
            catch (PSQLException e)
            {
                System.out.println("server error, SQLSTATE " + e.getSQLState() + ": " + e.getMessage());
            }

            // Each element is one row, and each row holds one byte[] per Field passed to
            // createDriverResultSet.
            Vector<byte[][]> tuples = new Vector<byte[][]>();
            tuples.add(new byte[][] { "made by the driver".getBytes(StandardCharsets.UTF_8) });
            ResultSet driverRs = statement.createDriverResultSet(new Field[] { new Field("note") }, tuples);
            while (driverRs.next())
            {
                System.out.println("driver result set: " + driverRs.getString("note"));
            }

            statement.executeUpdate("CREATE TEMPORARY TABLE example_copy (id integer, name text)");
            CopyIn copyIn = (CopyIn) executor.startCopy("COPY example_copy FROM STDIN");
            for (int i = 1; i <= 3; i++)
            {
                // Uses the COPY text format, where a tab separates columns and a newline ends the
                // row; for i = 1 the bytes are "1\trow 1\n".
                byte[] row = (i + "\trow " + i + "\n").getBytes(StandardCharsets.UTF_8);
                copyIn.writeToCopy(row, 0, row.length);
            }
            // endCopy returns the row count the copy reports, 3 here.
            System.out.println("COPY FROM STDIN rows: " + copyIn.endCopy());
            CopyOut copyOut = (CopyOut) executor.startCopy("COPY example_copy TO STDOUT");
            byte[] row;
            // readFromCopy returns null once the copy has no more rows; each row keeps its
            // newline, so print is used instead of println.
            while ((row = copyOut.readFromCopy()) != null)
            {
                System.out.print("COPY TO STDOUT row: " + new String(row, StandardCharsets.UTF_8));
            }
            System.out.println("COPY TO STDOUT rows: " + copyOut.getHandledRowCount());

            statement.executeUpdate("CREATE TEMPORARY TABLE example_big (id integer, name text)");
            copyIn = (CopyIn) executor.startCopy("COPY example_big FROM STDIN");
            StringBuilder rows = new StringBuilder();
            for (int i = 1; i <= 100000; i++)
            {
                rows.append(i).append("\tthe row numbered ").append(i).append(" of the example\n");
            }
            byte[] bytes = rows.toString().getBytes(StandardCharsets.UTF_8);
            // All 100000 rows go to the server in a single write of one buffer.
            copyIn.writeToCopy(bytes, 0, bytes.length);
            System.out.println("loaded " + copyIn.endCopy() + " rows, " + bytes.length + " bytes");

            ResultSet forward = statement.executeQuery("SELECT id, name FROM example_big ORDER BY id");
            // The count shows whether the open forward-only result put cursor files in the
            // directory.
            System.out.println("client-side cursor files while open: " + cursorFolder.list().length);
            int read = 0;
            while (forward.next())
            {
                read++;
            }
            System.out.println("read forward: " + read + " rows");
            forward.close();

            // A scroll-insensitive statement is needed because last, previous, first and absolute
            // throw on a forward-only result.
            StatementImpl scrolling = new StatementImpl(executor, ResultSet.TYPE_SCROLL_INSENSITIVE);
            ResultSet scroll = scrolling.executeQuery("SELECT id, name FROM example_big ORDER BY id");
            scroll.last();
            System.out.println("last: row " + scroll.getRow() + ", " + scroll.getString("name"));
            // From row 100000, 30000 steps back land on row 70000.
            for (int i = 0; i < 30000; i++)
            {
                scroll.previous();
            }
            System.out.println("30000 rows back: row " + scroll.getRow() + ", " + scroll.getString("name"));
            scroll.first();
            System.out.println("first: row " + scroll.getRow() + ", " + scroll.getString("name"));
            // absolute(-1) counts from the end, so it lands on row 100000 again.
            scroll.absolute(-1);
            System.out.println("absolute(-1): row " + scroll.getRow() + ", " + scroll.getString("name"));
            // The scrolling result is closed before the directory is listed, so the second count
            // is taken after both results are closed.
            scroll.close();
            System.out.println("client-side cursor files after close: " + cursorFolder.list().length);
            statement.close();
        }
        finally
        {
            executor.close();
            // File.delete removes a directory only when it is empty.
            cursorFolder.delete();
        }
    }
}
