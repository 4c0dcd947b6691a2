/*
 * Drives ClientSideCursorResult and ClientSideCursorOptions directly, with no server: each result
 * is built by newResult with its spill folder set to a fresh temporary folder. The tests check
 * when the size threshold and the max-rows limit trip, how the file-size cap refuses a write, how
 * option properties fall back to defaults, and that the static shutdown hook removes every spill
 * file left open. The folder's file count is the evidence that files were created and deleted.
 */
package com.sellavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientSideCursorResultTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * threshold and maxFileSize go to the options as given, so 1 here is the 1 MB that the first
     * test's arithmetic assumes; maxRows 0 means no row limit.
     */
    private ClientSideCursorResult newResult(long threshold, long maxFileSize, int maxRows)
    {
        ClientSideCursorOptions options = new ClientSideCursorOptions(true, threshold, maxFileSize,
                m_folder.getRoot().getPath(), null);
        return new ClientSideCursorResult(options, maxRows, "localhost", 42, null,
                ResultSet.TYPE_FORWARD_ONLY, null, 1);
    }

    @Test
    public void thresholdIsReachedByTheRowThatCrossesItAndZeroTurnsItOff()
    {
        ClientSideCursorResult csc = newResult(1, 0, 0);
        // first row: 40 + 4 + (12 + 4 + raw + 12 + 4), one byte under 1 MB
        assertFalse(csc.checkForThresholdLimitReach(1, 1024 * 1024 - 77, true));
        // Once the first row leaves the total one byte short, any further row, even with no data,
        // crosses 1 MB.
        assertTrue(csc.checkForThresholdLimitReach(1, 0, true));

        ClientSideCursorResult off = newResult(0, 0, 0);
        // With threshold 0, even a row of 2^40 bytes never reports the limit.
        assertFalse(off.checkForThresholdLimitReach(1, 1L << 40, true));
    }

    @Test
    public void maxRowsIsFlaggedAtTheLimitOnly()
    {
        // With maxRows 2, the flag is still false after the first row and turns true on the
        // second.
        ClientSideCursorResult csc = newResult(1, 0, 2);
        csc.incRowCountAndCheckForMaxRows();
        assertFalse(csc.doesMaxRowsReach());
        csc.incRowCountAndCheckForMaxRows();
        assertTrue(csc.doesMaxRowsReach());

        ClientSideCursorResult unlimited = newResult(1, 0, 0);
        for (int i = 0; i < 5; i++)
            unlimited.incRowCountAndCheckForMaxRows();
        assertFalse(unlimited.doesMaxRowsReach());
    }

    @Test
    public void maxFileSizeRefusesTheRowAfterTheFileReachedIt() throws Exception
    {
        // A cap of 1 means 1 MB: the first write brings the file to that size and is accepted, and
        // only the next write is refused.
        ClientSideCursorResult csc = newResult(1, 1, 0);
        csc.createFile(null);
        csc.writeRow(new byte[][] { new byte[1024 * 1024] });
        try
        {
            csc.writeRow(new byte[][] { new byte[1] });
            fail("the file is past cscmaxfilesize");
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage().contains("max size"));
        }
        // Closing the result after the failed write still deletes its file.
        csc.close();
        assertEquals(0, m_folder.getRoot().list().length);
    }

    @Test
    public void optionsFromProperties()
    {
        Properties info = new Properties();
        info.setProperty("cscthreshold", "2");
        // "many" is not a number, so the default size is used, scaled to bytes like the threshold
        // is.
        info.setProperty("cscmaxfilesize", "many");
        info.setProperty("cscpath", new File(m_folder.getRoot(), "missing").getPath());
        ClientSideCursorOptions options = new ClientSideCursorOptions(true, info, null);
        assertTrue(options.getEnable());
        assertEquals(2L * 1024 * 1024, options.getThreshold());
        assertEquals(ClientSideCursorOptions.DFLT_CSC_MAX_FILE_SIZE * 1024 * 1024, options.getMaxFileSize());
        String tmp = System.getProperty("java.io.tmpdir");
        // The folder "missing" doesn't exist, so the path falls back to java.io.tmpdir, always
        // ending in a separator.
        assertEquals(tmp.endsWith(File.separator) ? tmp : tmp + File.separator, options.getPath());

        info.setProperty("cscpath", m_folder.getRoot().getPath());
        // An existing folder is kept, with a separator added.
        assertEquals(m_folder.getRoot().getPath() + File.separator,
                new ClientSideCursorOptions(true, info, null).getPath());
    }

    @Test
    public void shutdownHookClosesEveryOpenResultOfAConnection() throws Exception
    {
        // Three results share host and port and are never closed, so three spill files remain.
        for (int i = 0; i < 3; i++)
        {
            ClientSideCursorResult csc = newResult(1, 0, 0);
            csc.createFile(null);
            csc.writeRow(new byte[][] { "row".getBytes() });
            Thread.sleep(5);
        }
        assertEquals(3, m_folder.getRoot().list().length);

        // The hook lives in a private static field, so reflection reaches it; running it must
        // remove all three files.
        java.lang.reflect.Field hook = ClientSideCursorResult.class.getDeclaredField("m_shutdownHookThread");
        hook.setAccessible(true);
        ((ClientSideCursorShutdownHook) hook.get(null)).run();
        assertEquals(0, m_folder.getRoot().list().length);
    }
}
