import com.sellavia.copy.CopyIn;
import com.sellavia.copy.CopyOut;
import com.sellavia.core.Field;
import com.sellavia.core.StatementImpl;
import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.PSQLException;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Connects to the back end, runs SQL and prints what comes back.
 * Arguments: host port database user, defaulting to 127.0.0.1 5432 test postgres.
 */
public class Example
{
    public static void main(String[] args) throws SQLException
    {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5432;
        String database = args.length > 2 ? args[2] : "test";
        Properties info = new Properties();
        info.setProperty("user", args.length > 3 ? args[3] : "postgres");

        QueryExecutorImpl executor = new QueryExecutorImpl(host, port, database, info);
        try
        {
            StatementImpl statement = new StatementImpl(executor, ResultSet.TYPE_FORWARD_ONLY);
            ResultSet rs = statement.executeQuery("SELECT datname, datallowconn FROM pg_database ORDER BY datname");
            while (rs.next())
            {
                System.out.println("database " + rs.getString("datname") + ", allows connections: " + rs.getString(2));
            }

            int count = statement.executeUpdate("CREATE TEMPORARY TABLE example_relations AS SELECT relname FROM pg_class");
            System.out.println("update count of CREATE TABLE AS: " + count);

            try
            {
                statement.executeQuery("SELECT FROM WHERE");
            }
            catch (PSQLException e)
            {
                System.out.println("server error, SQLSTATE " + e.getSQLState() + ": " + e.getMessage());
            }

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
                byte[] row = (i + "\trow " + i + "\n").getBytes(StandardCharsets.UTF_8);
                copyIn.writeToCopy(row, 0, row.length);
            }
            System.out.println("COPY FROM STDIN rows: " + copyIn.endCopy());
            CopyOut copyOut = (CopyOut) executor.startCopy("COPY example_copy TO STDOUT");
            byte[] row;
            while ((row = copyOut.readFromCopy()) != null)
            {
                System.out.print("COPY TO STDOUT row: " + new String(row, StandardCharsets.UTF_8));
            }
            System.out.println("COPY TO STDOUT rows: " + copyOut.getHandledRowCount());
            statement.close();
        }
        finally
        {
            executor.close();
        }
    }
}
