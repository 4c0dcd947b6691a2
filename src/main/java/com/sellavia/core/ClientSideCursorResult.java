package com.sellavia.core;

import com.sellavia.core.v3.QueryExecutorImpl;
import com.sellavia.util.GT;
import com.sellavia.util.PSQLException;
import com.sellavia.util.PSQLState;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 *
 * This class manages client side cursor file creation, read/write/scroll/delete.
 *
 */
public class ClientSideCursorResult {

  /** flag to check if threshold limit is reached while reading the result. */
  private boolean m_alreadyReachedThreshold;

  /** the raw row length. used to check max result size. */
  private long m_rawRowLength;

  /** number of rows in the result. used to check max rows. */
  private long m_rowCount;

  /** max row count to be returned. 0=no limit. */
  private int m_maxRows;

  /** flag used to check if max rows is reached while reading the result. */
  private boolean m_maxRowsReached;

  /** client side data file name. */
  private String m_fileName;

  /** client side data offset file name used for scrolling cursor. */
  private String m_offsetFileName;

  /** client side cursor related options. */
  private ClientSideCursorOptions m_cscOptions;

  /** client side cursor output stream instance. */
  private ClientSideCursorOutputStream m_cscOutputStream;

  /** in memory result size. used to check max result size threshold. */
  private long m_inMemoryResultSize;

  /** flag to check if file is created. */
  private boolean m_fileCreated;

  /** the raw row length from file. */
  private long m_rawRowLengthFromFile;

  /** client side cursor input stream instance. */
  private ClientSideCursorInputStream m_cscInputStream;

  /** flag to check if end of input stream is reached. */
  private boolean m_endOfInputStream;

  /** in memory result size. used to check max result size threshold while reading from file. */
  private long m_inMemoryResultSizeFromFile;

  private Logger m_logger;

  /** result set type (forward-only/scrollable, read-only/updatable). */
  private int m_resultsettype;

  /** offset for the first read from file for scrollable cursor. used to skip those rows which
   *  are already pushed in memory as part of direct resultset push by server.
   *
   */
  private long m_firstReadFromFileOffset;

  /** client side data offset output stream instance used for scrolling cursor. */
  private ClientSideCursorOutputStream m_cscOffsetOutputStream;

  /** first row number in memory used for scrolling cursor. */
  private int m_firstRowNumberInMem;

  /** last row number in memory used for scrolling cursor. */
  private int m_lastRowNumberInMem;

  /** to keep track of total number of rows written to the data file. */
  private int m_totalRows;

  /** to keep track of total number of rows committed to the data file. */
  private int m_totalCommitedRows;

  /** client side data offset file input stream instance used for scrolling cursor. */
  private ClientSideCursorInputStream m_cscOffsetInputStream;

  /** number of columns in the result. */
  private int m_cols;

  /** static ClientSideCursorShutdownHook object. */
  private static ClientSideCursorShutdownHook m_shutdownHookThread = null;

  /** backend connection process id. */
  private int m_connectionPid;

  /** csc lock object to coordinate between reading and writing thread. */
  private ClientSideCursorLock m_cscLock;

  /** IOException thrown by csc writing thread. */
  private IOException m_ioe;

  /** QueryExecutor instance from where query was submitted.  */
  private QueryExecutorImpl m_queryExecutor;

  /** query execute index. */
  private int m_executeIndex;

  /** flag used to check if result should be skipped. */
  private boolean m_skipResult;

  /** prefix for file name. */
  public static final String FILE_NAME_PREFIX = "padbjdbc";

  /** file name extension for data file. */
  public static final String DATA_FILE_NAME_EXTENSION = "cursor";

  /** file name extension for offset file. */
  public static final String OFFSET_FILE_NAME_EXTENSION = "offset";

  /** batch size of the rows to be processed. */
  public static final long BATCH_SIZE_TO_PROCESS = 1000;

  public ClientSideCursorResult(ClientSideCursorOptions cscOptions,
      int maxRows, String hostName, int connectionPid, String portalName, int resultsettype,
      QueryExecutorImpl queryExecutor, int executeIndex) {
    this(cscOptions, maxRows, hostName, connectionPid, portalName, resultsettype, queryExecutor,
        executeIndex, null, false, 0);
  }

  /**
   *
   * @param cscOptions the client side cursor options
   * @param maxRows max row count to be returned. 0=no limit.
   * @param hostName the client hostname or ip address.
   * @param connectionPid the backend connection process id.
   * @param portalName the backend cursor name.
   * @param resultsettype the result set type (forward-only/scrollable, read-only/updatable).
   * @param queryExecutor the queryExecutor instance from where query is invoked.
   * @param executeIndex the query execute index, used when multiple queries are submitted together.
   * @param fileName the existing result cursor name.
   * @param openForReading flag used to open the file in read mode.
   * @param totalRows total number of rows in the result.
   */
  public ClientSideCursorResult(ClientSideCursorOptions cscOptions, int maxRows,
      String hostName, int connectionPid, String portalName, int resultsettype,
      QueryExecutorImpl queryExecutor, int executeIndex, String fileName, boolean openForReading, int totalRows) {
    // Without a given name, a new one is built from path, host, backend pid, optional portal and
    // current time, and openForReading and totalRows are ignored. The path is joined with no
    // separator added, so it must end with one.
    if (fileName == null || fileName.length() == 0) {
      fileName = cscOptions.getPath() + FILE_NAME_PREFIX + "_" + hostName + "_"
          + connectionPid + ((portalName != null) ? "_" + portalName : "") + "_"
          + System.currentTimeMillis();
      openForReading = false;
      totalRows = 0;
    }
    m_connectionPid = connectionPid;
    m_alreadyReachedThreshold = false;
    m_rawRowLength = 0;
    m_rowCount = 0;
    m_maxRows = maxRows;
    m_maxRowsReached = false;
    m_cscOptions = cscOptions;
    m_fileName = fileName + "." + DATA_FILE_NAME_EXTENSION;
    m_offsetFileName = fileName + "." + OFFSET_FILE_NAME_EXTENSION;
    m_cscOutputStream = null;
    m_firstReadFromFileOffset = 0;
    m_cscOffsetOutputStream = null;
    m_inMemoryResultSize = 0;
    // An existing file opened for reading counts as created, with all its rows committed.
    m_fileCreated = openForReading;
    m_cscInputStream = null;
    m_endOfInputStream = false;
    m_rawRowLengthFromFile = 0;
    m_logger = cscOptions.getLogger();
    m_resultsettype = resultsettype;
    m_firstRowNumberInMem = 0;
    m_lastRowNumberInMem = 0;
    m_totalRows = (openForReading)? totalRows: 0;
    m_inMemoryResultSizeFromFile = 0;
    m_cscOffsetInputStream = null;
    m_cols = 0;
    m_cscLock = null;
    m_ioe = null;
    m_totalCommitedRows = m_totalRows;
    m_queryExecutor = queryExecutor;
    m_executeIndex = executeIndex;
    m_skipResult = false;
  }

  /**
   * Set the flag to check if threshold limit is reached.
   *
   * @param thresholdReach true if threshold limit is reach
   *
   */
  public void setThresholdReach(boolean thresholdReach) {
    m_alreadyReachedThreshold = thresholdReach;
  }

  /**
   * Set the raw row length.
   *
   * @param rawRowLength the raw row length
   */
  public void setRawRowLength(long rawRowLength) {
    m_rawRowLength = rawRowLength;
  }

  /**
   * @return true if threshold limit reached
   */
  public boolean doesThresholdReach() {
    return m_alreadyReachedThreshold;
  }

  /**
   * @return the raw row length
   */
  public long getRawRowLength() {
    return m_rawRowLength;
  }

  /**
   *
   *
   * @param cols the number of columns in the result
   * @param rawRowLength the raw row length
   * @param creatingCsc flag to know whether we are reading result from server and creating data file or
   *  it's from data file itself. True means we are reading result from server.
   * @return threshold limit reach
   */
  public boolean checkForThresholdLimitReach(int cols, long rawRowLength, boolean creatingCsc) {
    // A threshold of 0 or less turns the check off, so this then always returns false. The
    // server-side and file-side totals are kept apart, so reading from the file does not disturb
    // the size counted while the file is written. The limit counts as reached once the running
    // total, including the row just added, is greater than or equal to it.
    long thresholdCSCLimit = m_cscOptions.getThreshold();
    boolean reachThresholdLimit = false;
    if (thresholdCSCLimit > 0) {
      long inMemoryResultSize = creatingCsc ? m_inMemoryResultSize : m_inMemoryResultSizeFromFile;
      long rowSize = 0;
      if (inMemoryResultSize == 0) {
         inMemoryResultSize += 40;
      }
      inMemoryResultSize += 4;
      // Row cost is 12 + 4*cols on each side of the raw data. With 3 columns and 100 raw bytes
      // that is 24 + 100 + 24 = 148. The first row of a batch also adds the 40 and 4 above, so the
      // total after it is 192.
      rowSize = 12 + (4 * cols) + rawRowLength + (12 + (4 * cols));
      inMemoryResultSize += rowSize;
      reachThresholdLimit = (inMemoryResultSize >= thresholdCSCLimit);
      if (creatingCsc) {
        m_inMemoryResultSize = inMemoryResultSize;
      } else {
        m_inMemoryResultSizeFromFile = inMemoryResultSize;
      }
    }
    if (reachThresholdLimit && m_logger != null && m_logger.logDebug()) {
      m_logger.debug("checkForThresholdLimitReach: Threshold limit reached. Limit defined = " + thresholdCSCLimit);
    }
    return reachThresholdLimit;
  }

  /**
   * Increment the row count and flag when max rows is reached.
   */
  public void incRowCountAndCheckForMaxRows() {
    ++m_rowCount;
    // The limit is flagged only when the count equals it exactly, and 0 means no limit. The caller
    // must stop adding rows once it is set, since a count past the limit is never flagged.
    if (m_maxRows != 0 && m_rowCount == m_maxRows) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("incRowCountAndCheckForMaxRows: Max rows is reached. max rows = " + m_maxRows);
      }
      m_maxRowsReached = true;
    }
  }

  /**
   * @return true if max rows reached
   */
  public boolean doesMaxRowsReach() {
    return m_maxRowsReached;
  }

  /**
   * @return total number of rows
   */
  public long getRowCount() {
    return m_rowCount;
  }

  /**
   * @throws IOException
   *
   * Creates data file.
   *
   */
  public void createFile(Vector tuples) throws IOException {
    try {
      m_cscOutputStream = new ClientSideCursorOutputStream(m_fileName, m_resultsettype);
      m_fileCreated = true;

      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("createFile: Start creating data file:" + m_fileName
            + " records count in mem:" + ((tuples != null) ? tuples.size() : 0));
      }

      // add shutdown hook thread once for any active connection.
      addShutdownHookForFileCleanup(m_logger);

      // add the current result to hook thread to be cleaned up in case of abnormal shutdown.
      if (m_shutdownHookThread != null) {
        // Registered so the files are removed if the JVM shuts down before close runs.
        m_shutdownHookThread.addCscForCleanupOnExit(this);
      }

      // set the first row number as 1.
      m_firstRowNumberInMem = 1;

      // A scrollable cursor first writes the rows already in memory to the file. This makes file
      // row numbers and offsets match absolute row positions starting at 1. A forward-only cursor
      // does not write them.
      if (!doesItForwardOnlyCursor()) {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("createFile: Start pushing first batch of data in file for scrollable cursor...");
        }
        m_cscOffsetOutputStream = new ClientSideCursorOutputStream(m_offsetFileName, m_resultsettype);
        byte[][] tuple;
        int noOfRows = (tuples != null) ? tuples.size() : 0;
        for (int row = 0; row < noOfRows; row++) {
          tuple = (byte[][]) tuples.get(row);
          writeRow(tuple);
          // The column count comes from the first non-null tuple and is used for the size
          // estimates made while reading backwards.
          if (m_cols == 0 && tuple != null) {
            m_cols = tuple.length;
          }
        }
        m_firstReadFromFileOffset = m_cscOutputStream.getPosition();
        // set last row number as the total rows written in the file.
        m_lastRowNumberInMem = m_totalRows;
      }

    } catch (FileNotFoundException fnf) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("createFile: File not found. File name = " + m_fileName);
      }
      throw new IOException(fnf.getMessage());
    }
  }

  /**
   *
   * @param tuple
   * @throws IOException
   *
   * Write records in data file.
   */
  public void writeRow(byte[][] tuple) throws IOException {
    if (m_cscOutputStream != null && tuple != null) {
      long maxFileSize = m_cscOptions.getMaxFileSize();
      // The size test runs before the row is written, so the file can grow past the limit by the
      // last row written.
      if (maxFileSize != 0 && m_cscOutputStream.size() >= maxFileSize) {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("writeRow: File max size reached. file max size = " + m_cscOptions.getMaxFileSize());
        }
        throw new IOException("File max size reached. file max size = " + m_cscOptions.getMaxFileSize());
      }

      // write offset pointing to the start of the current row in the data file
      if (!doesItForwardOnlyCursor() && m_cscOffsetOutputStream != null) {
        // Each row's offset entry is one 8-byte long written before the row itself, so row N's
        // start is found at (N-1)*8 in the offset file. Row 3's entry sits at byte 16.
        m_cscOffsetOutputStream.writeLong(m_cscOutputStream.getPosition());
        // position of offset file increases by 8 bytes (Long)
        m_cscOffsetOutputStream.getPosition();
      }

      // write the row values in the data file
      int noOfCols = tuple.length;
      // Row layout is a short column count, then for each column an int length and that many
      // bytes. A null column is written as -1 with no bytes, an empty one as 0 with no bytes.
      // readRow must follow the same layout.
      m_cscOutputStream.writeShort(noOfCols);
      int colValLen = 0;
      for (int col = 0; col < noOfCols; col++) {
        colValLen = (tuple[col] != null) ? tuple[col].length : -1;
        m_cscOutputStream.writeInt(colValLen);
        if (colValLen > 0) {
          m_cscOutputStream.write(tuple[col], 0, colValLen);
        }
      }
      ++m_totalRows;

      // The committed count moves only at 1000-row boundaries and only after a flush. A reader
      // that stays within m_totalCommitedRows therefore reads only flushed bytes. The flush must
      // come before the signal so a woken reader finds the rows in the file.
      if ((m_totalRows % BATCH_SIZE_TO_PROCESS) == 0) {
        //flush the data file and signal the reading thread
        m_cscOutputStream.flush();
        // update committed rows till the last batch write.
        m_totalCommitedRows = m_totalRows;
        signalForBatchResultReadFromServer();
      }
    }
  }

  /**
   * @throws IOException
   *
   * Close the data file output stream once finished writing in the file.
   */
  public void closeOutputFile() throws IOException {
    // Closing makes every written row readable, so the committed count catches up with the total.
    // A second call does nothing because the stream is nulled.
    if (m_cscOutputStream != null) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("closeOutputFile: End pushing data in file..." + m_fileName);
      }
      m_cscOutputStream.close();
      m_cscOutputStream = null;
      // update committed rows till the last batch write.
      m_totalCommitedRows = m_totalRows;
      // close the offset file output stream.
      closeOffsetOutputFile();
    }
  }


  /**
   * Close the offset output file
   * @throws IOException
   */
  public void closeOffsetOutputFile() throws IOException {
    if (m_cscOffsetOutputStream != null) {
      m_cscOffsetOutputStream.close();
      m_cscOffsetOutputStream = null;
    }
  }

  /**
   * @throws SecurityException
   * @throws IOException
   *
   * Delete data file.
   */
  public void deleteDataFile() throws SecurityException, IOException {
        File file = new File(m_fileName);
        // A missing file is not an error; only a failed delete of an existing file throws.
        if (file.exists()) {
            boolean success = file.delete();
            if (!success) {
              if (m_logger != null && m_logger.logDebug()) {
                m_logger.debug("deleteDataFile: Error during data file delete. File name = " + m_fileName);
              }
              throw new IOException("Error during data file delete. File name = " + m_fileName);
            }
        }
        // delete offset file.
        deleteOffsetFile();
  }

  /**
   * @throws SecurityException
   * @throws IOException
   *
   * Delete offset file.
   */
  public void deleteOffsetFile() throws SecurityException, IOException {
      // delete offset file only if the cursor is not forward only.
      if (!doesItForwardOnlyCursor()) {
        File file = new File(m_offsetFileName);
        if (file.exists()) {
            boolean success = file.delete();
            if (!success) {
              if (m_logger != null && m_logger.logDebug()) {
                m_logger.debug("deleteOffsetFile: Error during offset file delete. File name = " + m_offsetFileName);
              }

              throw new IOException("Error during offset file delete. File name = " + m_offsetFileName);
            }
        }
      }
  }

  /**
   * @throws SQLException
   *
   * Close data, offset file output and input streams
   * and delete data and offset files.
   */
  public void close() throws SQLException {
    try {
      if (m_fileCreated) {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("close: Closing client side cursor");
        }

        // if the result is not already fetched completely by the backend.
        try {
          // Waits for the writer to finish before the streams are closed under it. m_skipResult,
          // reported by isSkipResult, marks that the rest of the result is being discarded. A
          // failure while waiting is ignored so the files are still closed and deleted.
          if (!isFullResultReadFromServer()) {
            // set skipping result flag only in case of the result is not fetched completely by the backend.
            m_skipResult = true;

            // wait till the result is fetched completely by the backend.
            waitForFullResultReadFromServer();
          }
        } catch (IOException ioe) {
          // ignored, closing continues.
        }
        // Cleared first so later calls treat the file as gone even if a close or delete below
        // throws. Streams are closed before the delete, since a file that is still open may not be
        // deletable on some platforms.
        m_fileCreated = false;
        //close data file output stream
        closeOutputFile();
        //close data file input stream
        closeInputFile();
        //close offset file input stream
        closeOffsetInputFile();
        
        //delete data file
        deleteDataFile();

        m_cscLock = null;

        // remove the current result from hook thread.
        if (m_shutdownHookThread != null) {
          m_shutdownHookThread.removeCscFromCleanupOnExit(this);
        }
      }
      m_queryExecutor = null;
    } catch (IOException ioe) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("close: Error during file close or delete. File name = " + m_fileName);
      }

      throw new PSQLException(GT.tr("An I/O error occurred while closing client side cursor."
          + ((ioe != null)? ioe.getMessage() : "")), PSQLState.CONNECTION_FAILURE, ioe);
    } catch (SecurityException se) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("close: Error during file close or delete. File name = " + m_fileName);
      }

      throw new PSQLException(GT.tr("A security error occurred while closing client side cursor."
          + ((se != null)? se.getMessage() : "")), PSQLState.CONNECTION_FAILURE, se);
    }
  }

  /**
   * @return list of tuples of the next batch
   * @throws IOException
   *
   * Read forward only until threshold limit is reached.
   */
  public Vector readNextBatchOfRows(Vector currentBatchInMem) throws IOException {
    Vector tuples = null;
    try {
      if (m_fileCreated) {
        if (!m_endOfInputStream) {
          checkAndOpenInputStream(true);
          if (m_cscInputStream != null) {
            // If rows are left past the current batch, the new batch starts right after it and the
            // saved number is cleared. If the reader is already at m_totalRows, the writer may
            // still add rows. The old last row number is then kept, and the first row is set from
            // it only if rows arrived.
            int lastRowNumberInMem = m_lastRowNumberInMem;
            if (m_lastRowNumberInMem < m_totalRows) {
              m_firstRowNumberInMem = m_lastRowNumberInMem + 1;
              lastRowNumberInMem = 0;
            }
            tuples = readNextBatchOfRowsUntilThreshold(currentBatchInMem, true);
            if (lastRowNumberInMem != 0 && tuples != null && tuples.size() != 0) {
              m_firstRowNumberInMem = lastRowNumberInMem + 1;
            }
          } else {
            m_endOfInputStream = true;
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readNextBatchOfRows: input stream is null.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readNextBatchOfRows: end of the input stream already reached.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readNextBatchOfRows: File is not created.");
        }
      }
      return tuples;

    } catch (FileNotFoundException fnf) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readNextBatchOfRows: File not found. File name = " + m_fileName);
      }
      throw new IOException(fnf.getMessage());
    }
  }

  /**
   * @return tuple for read row
   * @throws IOException
   *
   * Read row from the data file.
   */
  private byte[][] readRow() throws IOException, EOFException {
    byte[][] tuple = null;
    m_rawRowLengthFromFile = 0;
    if (m_cscInputStream != null) {
      // At the end of the file readShort throws EOFException, which the callers take as end of
      // data rather than an error.
      int noOfCols = m_cscInputStream.readShort();
      tuple = new byte[noOfCols][];
      int colValLen = 0, actualRead = 0;
      for (int col = 0; col < noOfCols; col++) {
        colValLen = m_cscInputStream.readInt();
        // A length of -1 leaves the column null, and 0 yields an empty array. Only column data
        // bytes are added to m_rawRowLengthFromFile for the threshold estimate, not the header
        // bytes.
        if (colValLen != -1) {
          tuple[col] = new byte[colValLen];
          m_rawRowLengthFromFile += colValLen;
          actualRead = m_cscInputStream.read(tuple[col], 0, colValLen);
          if (actualRead != colValLen) {
            String error = "File read error. File name = " + m_fileName
                + ". Trying to read: " + colValLen
                + " bytes. But actual read:" + actualRead + " bytes.";
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readRow: " + error);
            }
            throw new IOException(error);
          }
        }
      }
      // Each row read advances the last in-memory row number. Callers set it to first - 1 before a
      // batch, so it ends on the batch's last row.
      ++m_lastRowNumberInMem;
    } else {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readRow: input stream is null.");
      }
    }
    return tuple;
  }

  /**
   * @throws IOException
   *
   * Close the data file input stream once finished reading from the file.
   */
  private void closeInputFile() throws IOException {
    if (m_cscInputStream != null) {
      m_cscInputStream.close();
      m_cscInputStream = null;
    }
  }

  /**
   * @throws IOException
   *
   * Close the offset file input stream once finished reading from the file.
   */
  private void closeOffsetInputFile() throws IOException {
    if (m_cscOffsetInputStream != null) {
      m_cscOffsetInputStream.close();
      m_cscOffsetInputStream = null;
    }
  }

  /**
   * @return true if forward only cursor
   *
   * check if it's forward only cursor
   */
  private boolean doesItForwardOnlyCursor() {
    return m_resultsettype == ResultSet.TYPE_FORWARD_ONLY;
  }


  /**
   * Read previous batch of rows from the data file.
   *
   * @return list of tuples of previous batch of records
   * @throws IOException
   */
  public Vector readPreviousBatchOfRows(Vector currentBatchInMem) throws IOException {
    Vector tuples = null;
    if (m_fileCreated) {
      if (!doesItForwardOnlyCursor()) {
        if (m_firstRowNumberInMem > 1) {
          // The batch ends at the row just before the first one in memory.
          int rowNumber = m_firstRowNumberInMem - 1;
          tuples = readPreviousBatchOfRowsFromRowNumber(rowNumber, currentBatchInMem);
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readPreviousBatchOfRows: Cursor is on first batch.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readPreviousBatchOfRows: Cursor is not scrollable.");
        }
      }
    } else {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readPreviousBatchOfRows: input file is not created.");
      }
    }
    return tuples;
  }

  /**
   * @param startRowOffset
   * @param startRowNumber
   * @param rows
   * @return list of tuples read from the offset
   * @throws IOException
   *
   * Read from the specific offset as per the batch size.
   */
  public Vector readNextBatchOfRowsFromOffset(long startRowOffset, int startRowNumber, int rows, Vector currentBatchInMem)
    throws IOException {
    Vector tuples = null;
    try {
      if (!doesItForwardOnlyCursor()) {
        if (m_fileCreated) {
          if (!m_endOfInputStream) {
            if (m_cscInputStream != null) {
              int row = 0;
              m_cscInputStream.seek(startRowOffset);
              tuples = new Vector();
              // Row numbers are set before reading, because readRow advances the last one.
              m_firstRowNumberInMem = startRowNumber;
              m_lastRowNumberInMem = m_firstRowNumberInMem - 1;
              byte[][] tuple;
              // Reads at most rows rows and never past m_totalRows. An EOF ends the batch early
              // and returns what was read so far.
              while (row < rows && m_lastRowNumberInMem < m_totalRows) {
                tuple = readRow();
                ++row;
                tuples.add(tuple);
                if (currentBatchInMem != null && currentBatchInMem.size() > 0) {
                  currentBatchInMem.clear();
                  currentBatchInMem = null;
                }
              }
            } else {
              m_endOfInputStream = true;
              if (m_logger != null && m_logger.logDebug()) {
                m_logger.debug("readPreviousBatchOfRows: input stream is null.");
              }
            }
          } else {
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readPreviousBatchOfRows: end of input stream already reached.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readPreviousBatchOfRows: File is not created.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readPreviousBatchOfRows: Cursor is not scrollable.");
        }
      }
    } catch (EOFException e) {
      // just stop reading without exception.
      m_endOfInputStream = true;
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readNextBatchOfRowsFromOffset: End reading data from file:" + m_fileName);
      }
    }
    return tuples;
  }

  /**
   * @param rowNumber
   * @return data file offset
   * @throws IOException
   *
   * If it's not a forward-only cursor, it reads the offset from offset file
   * at the position of (rowNumber - 1) * sizeof(long)
   *
   */
  private long readDataFileOffset(int rowNumber) throws IOException {
    // Returns -1 for a forward-only cursor or for a row number of 0 or less, and callers treat -1
    // as no offset. The offset input stream is opened on first use and then kept.
    long dataOffset = -1;
    try {
      if (!doesItForwardOnlyCursor()) {
        if (rowNumber > 0) {
          if (m_cscOffsetInputStream == null) {
            m_cscOffsetInputStream = new ClientSideCursorInputStream(m_offsetFileName, m_resultsettype);
          }
          if (m_cscOffsetInputStream != null) {
            // Row 1 is at byte 0 and row 5 at byte 32.
            long offset = (rowNumber - 1) * Long.BYTES;
            m_cscOffsetInputStream.seek(offset);
            dataOffset = m_cscOffsetInputStream.readLong();
          } else {
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readDataFileOffset: Offset input stream is null.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readDataFileOffset: rowNumber is <= 0. rowNumber=" + rowNumber);
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readDataFileOffset: Cursor is not scrollable.");
        }
      }
      return dataOffset;
    } catch (IOException ioe) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readDataFileOffset IOException: " + ioe.getMessage());
      }
      throw ioe;
    }
  }

  /**
   * @return backend process conn pid
   *
   * Get the connection pid on which the curr request is running.
   */
  public int getConnectionPid() {
    return m_connectionPid;
  }

  /**
   * Add the shutdown hook for file cleanup once.
   */
  private static synchronized void addShutdownHookForFileCleanup(Logger logger)  {
    // Static and synchronized so that one hook, built with the first caller's logger, serves every
    // result in the JVM.
    if (m_shutdownHookThread == null) {
      m_shutdownHookThread = new ClientSideCursorShutdownHook(logger);
      Runtime.getRuntime().addShutdownHook(m_shutdownHookThread);
    }
  }

  /**
   * @return first row index as in-memory read
   *
   * Get the first row index.
   */
  public int getFirstRowIndex() {
    // Zero-based index of the first in-memory row: first row 1001 gives 1000, and 0 means no row
    // is loaded.
    return (m_firstRowNumberInMem > 0)? m_firstRowNumberInMem - 1 : 0;
  }

  /**
   *
   * Read last batch of rows from the data file.
   * @return list of tuples of last batch of records
   * @throws IOException
   */
  public Vector readLastBatchOfRows(Vector currentBatchInMem) throws IOException {
    Vector tuples = null;
    try {
      if (m_fileCreated) {
        // wait till the full result is read from the backend.
        waitForFullResultReadFromServer();

        if (!doesItForwardOnlyCursor()) {
          // With the total now final, reads backwards from the last row. If that row is already in
          // memory, nothing is read and null is returned.
          if (m_lastRowNumberInMem < m_totalRows) {
            int rowNumber = m_totalRows;
            checkAndOpenInputStream(false);
            tuples = readPreviousBatchOfRowsFromRowNumber(rowNumber, currentBatchInMem);
          } else {
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readLastBatchOfRows: Cursor is already on last batch.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readLastBatchOfRows: Cursor is not scrollable.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readLastBatchOfRows: File is not created.");
        }
      }
      return tuples;
    } catch (FileNotFoundException fnf) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readLastBatchOfRows: File not found. File name = " + m_fileName);
      }
      throw new IOException(fnf.getMessage());
    }
  }

  /**
   * Read the batch of rows ending at the given row number, going backwards until the threshold limit.
   * @param rowNumber
   * @return tuples
   * @throws IOException
   */
  private Vector readPreviousBatchOfRowsFromRowNumber(int rowNumber, Vector currentBatchInMem) throws IOException {
    Vector tuples = null;
    if (rowNumber > 0) {
      int rows = 0;
      boolean reachThresholdLimit = false;
      long nextRowOffset = 0;
      long curRowOffset;
      curRowOffset = readDataFileOffset(rowNumber);
      long startRowOffset = curRowOffset;
      // The size estimate starts from zero for each backward batch.
      m_inMemoryResultSizeFromFile = 0;
      // Walks backwards from rowNumber while the threshold allows, so the batch ends at the row it
      // started from. When a row would cross the threshold or has no offset, rowNumber is stepped
      // back up. This leaves rowNumber and startRowOffset naming the earliest row kept.
      while (curRowOffset >= 0 && !reachThresholdLimit) {
        ++rows;
        startRowOffset = curRowOffset;
        if ((rowNumber - 1) < 1) {
          break;
        }
        nextRowOffset = curRowOffset;
        --rowNumber;
        curRowOffset = readDataFileOffset(rowNumber);
        if (curRowOffset != -1) {
          // A row's raw length is the gap between its offset and the next row's, so it includes
          // the 2-byte count and the 4-byte lengths. Offsets 380 and 500 give 120.
          long rawRowLength = nextRowOffset - curRowOffset;
          reachThresholdLimit = checkForThresholdLimitReach(m_cols, rawRowLength, false);
        }
        if (curRowOffset >= 0 && !reachThresholdLimit) {
          continue;
        } else {
          ++rowNumber;
        }
      }
      tuples = readNextBatchOfRowsFromOffset(startRowOffset, rowNumber, rows, currentBatchInMem);
    } else {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readPreviousBatchOfRowsFromRowNumber: rowNumber is  <= 0. rowNumber = " + rowNumber);
      }
    }
    return tuples;
  }

  /**
   * @param seekForNext
   * @throws IOException
   *
   * create input stream only when reading result from file.
   */
  private void checkAndOpenInputStream(boolean seekForNext) throws IOException {
    if (m_cscInputStream == null) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("checkAndOpenInputStream: Start reading data from file:" + m_fileName);
      }
      m_cscInputStream = new ClientSideCursorInputStream(m_fileName, m_resultsettype);
      if (!doesItForwardOnlyCursor()) {
        // For a scrollable cursor, createFile wrote the rows already held in memory at the start
        // of the file, and the first forward read skips past them. A jump to first, last or an
        // absolute row positions the stream itself, so no seek is made for those. The offset is
        // cleared either way, so it applies only to the first opening.
        if (m_firstReadFromFileOffset > 0) {
          if (seekForNext) {
            m_cscInputStream.seek(m_firstReadFromFileOffset);
          }
          // reset after first read
          m_firstReadFromFileOffset = 0;
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("checkAndOpenInputStream: Cursor is not scrollable.");
        }
      }
    }
  }

  /**
   *
   * @return true if all records are already read.
   *
   * check if all records are already read using forward only (using iterator).
   */
  public boolean isLastBatch() {
    // Blocks until the writer finishes so m_totalRows is final, and a writer error gives false.
    // Without a file every row is already in memory, so the answer is true.
    boolean rc = false;
    if (m_fileCreated) {
      try {
        // wait till the full result is read from the backend.
        waitForFullResultReadFromServer();
      } catch (IOException ioe) {
        return false;
      }
      // if current batch is the last batch.
      rc = (m_cscInputStream != null && m_lastRowNumberInMem >= m_totalRows);
    } else {
      rc = true;
    }
    return rc;
  }

  /**
   *
   * @param waitForWriteCommit
   * @return list of tuples with batch size get from in-built iterator
   * @throws IOException
   *
   * Read forward only until threshold limit is reached
   */
  private Vector readNextBatchOfRowsUntilThreshold(Vector currentBatchInMem, boolean waitForWriteCommit) throws IOException {
    Vector tuples = null;
    try {
      if (m_fileCreated) {
        if (!m_endOfInputStream) {
          if (m_cscInputStream != null) {
            boolean reachedThreshold = false;
            long rowCount = 0;
            tuples = new Vector();
            byte[][] tuple;
            // Each batch measures its size from zero.
            m_inMemoryResultSizeFromFile = 0;
            // Forward-only reads stop only at the threshold or at end of file. Scrollable reads
            // continue while rows remain below m_totalRows or while the writer may still add rows.
            while (!reachedThreshold &&
                (doesItForwardOnlyCursor() ||
                    m_lastRowNumberInMem < m_totalRows || !isFullResultReadFromServer())) {

                // At each 1000-row step, checks whether less than a full batch of committed rows
                // is left unread. If so, it waits for writer batch signals until a full batch is
                // committed or the writer is done. Waiting then stays off for the rest of this
                // call if the writer has finished. This keeps the reader off rows not yet flushed.
                if (waitForWriteCommit && (rowCount % BATCH_SIZE_TO_PROCESS) == 0) {
                  if ((m_totalCommitedRows - m_lastRowNumberInMem) < BATCH_SIZE_TO_PROCESS) {
                    do {
                      waitForBatchResultReadFromServer();
                      waitForWriteCommit = !isFullResultReadFromServer();
                    } while (waitForWriteCommit && (m_totalCommitedRows - m_lastRowNumberInMem) < BATCH_SIZE_TO_PROCESS);
                  }
                }

                if (!doesItForwardOnlyCursor()) {
                  // if the full result is already read from the backend and the last row is read from the file.
                  if (m_lastRowNumberInMem >= m_totalRows && isFullResultReadFromServer()) {
                    break;
                  }
                }
                tuple = readRow();
                ++rowCount;
                tuples.add(tuple);
                // The previous batch is released only after a row of the new batch has been read.
                // A read that ends at once leaves it in place.
                if (currentBatchInMem != null && currentBatchInMem.size() > 0) {
                  currentBatchInMem.clear();
                  currentBatchInMem = null;
                }
                // The threshold is checked after the row is added, so a batch always holds at
                // least one row, even a row that alone exceeds the limit.
                reachedThreshold = checkForThresholdLimitReach((tuple != null)? tuple.length : 0, m_rawRowLengthFromFile, false);

            }
          } else {
            m_endOfInputStream = true;
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readNextBatchOfRowsUntilThreshold: input stream is null.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readNextBatchOfRowsUntilThreshold: end of input stream already reached.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readNextBatchOfRowsUntilThreshold: file is not created.");
        }
      }
    } catch (EOFException e) {
      // just stop reading without exception.
      m_endOfInputStream = true;
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readNextBatchOfRowsUntilThreshold: End reading data from file:" + m_fileName);
      }
    } catch (IOException ioe) {
      // EOFException is caught above, since it is also an IOException. Other read errors are
      // logged and rethrown.
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readNextBatchOfRowsUntilThreshold Exception: " + ioe.getMessage());
      }
      throw ioe;
    }
    return tuples;
  }

  /**
   * @return list of tuples of the first batch
   * @throws IOException
   *
   * Read the first batch of rows from the start of the data file.
   */
  public Vector readFirstBatchOfRows(Vector currentBatchInMem) throws IOException {
    Vector tuples = null;
    try {
      if (m_fileCreated) {
        if (!doesItForwardOnlyCursor()) {
          if (m_firstRowNumberInMem > 1) {
            checkAndOpenInputStream(false);
            // Seeks to 0 because a scrollable file holds every row from row 1, including those
            // first pushed in memory.
            m_cscInputStream.seek(0);
            m_firstRowNumberInMem = 1;
            m_lastRowNumberInMem = m_firstRowNumberInMem - 1;
            tuples = readNextBatchOfRowsUntilThreshold(currentBatchInMem, false);
          } else {
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readFirstBatchOfRows: Cursor is already on first batch.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readFirstBatchOfRows: Cursor is not scrollable.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readFirstBatchOfRows: file is not created.");
        }
      }
      return tuples;
    } catch (FileNotFoundException fnf) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readFirstBatchOfRows: File not found. File name = " + m_fileName);
      }
      throw new IOException(fnf.getMessage());
    }
  }

  /**
   * @return true if the cursor is on the first batch.
   *
   * check if the rows in memory start at the first row.
   */
  public boolean isFirstBatch() {
    boolean rc = false;
    if (m_fileCreated) {
      rc = (m_firstRowNumberInMem <= 1);
    } else {
      rc = true;
    }
    return rc;
  }

  /**
   * @param indexBuf
   * @return list of tuples with batch size get from in-built iterator
   * @throws IOException
   *
   * Read to the absolute position based on the provided index.
   */
  public Vector readAbsoluteBatchOfRows(Vector currentBatchInMem, StringBuffer indexBuf) throws IOException {
    Vector tuples = null;
    try {
      if (indexBuf != null && indexBuf.length() > 0) {
        if (m_fileCreated) {
          if (!doesItForwardOnlyCursor()) {
            // indexBuf brings in a 1-based absolute row and sends out that row's 1-based position
            // within the loaded batch. A negative number counts from the end: with 5000 rows, -1
            // gives 5000 and -10 gives 4991. Text that is not a number makes parseInt throw
            // NumberFormatException.
            int rowNumber = Integer.parseInt(indexBuf.toString());
            boolean waitForWriteCommit = true;
            if (rowNumber < 0) {
              // Counting from the end needs the final row total, so this waits for the whole
              // result.
              waitForFullResultReadFromServer();
              waitForWriteCommit = false;
              rowNumber = m_totalRows + rowNumber + 1;
            } else if (rowNumber > 0) {
              // A row past the committed rows waits for writer batches until it is committed or
              // the writer finishes. Waiting in the following read is kept only while the writer
              // is still running.
              if (rowNumber > m_totalCommitedRows) {
                do {
                  waitForBatchResultReadFromServer();
                  waitForWriteCommit = !isFullResultReadFromServer();
                } while (waitForWriteCommit && rowNumber > m_totalCommitedRows);
              }
            }

            // Zero, or a row beyond the total, leaves indexBuf unchanged and returns null.
            if (rowNumber > 0 && rowNumber <= m_totalRows) {
              // A row already in memory needs no read. Null is returned, but indexBuf is still
              // rewritten.
              if (rowNumber < m_firstRowNumberInMem || rowNumber > m_lastRowNumberInMem) {
                checkAndOpenInputStream(false);
                // get the position for absolute file pointer.
                long rowOffset = readDataFileOffset(rowNumber);
                if (rowOffset != -1) {
                  m_cscInputStream.seek(rowOffset);
                  m_firstRowNumberInMem = rowNumber;
                  m_lastRowNumberInMem = m_firstRowNumberInMem - 1;
                  tuples = readNextBatchOfRowsUntilThreshold(currentBatchInMem, waitForWriteCommit);
                }
              }
              // row number relative to the current batch.
              int newRowNumber = rowNumber - m_firstRowNumberInMem + 1;
              // With the batch starting at row 1001, row 1050 becomes 50.
              indexBuf.setLength(0);
              indexBuf.trimToSize();
              indexBuf.append(Integer.toString(newRowNumber));
            } else {
              if (m_logger != null && m_logger.logDebug()) {
                m_logger.debug("readAbsoluteBatchOfRows: rowNumber is not in the cursor range. rowNumber = " + rowNumber);
              }
            }
          } else {
            if (m_logger != null && m_logger.logDebug()) {
              m_logger.debug("readAbsoluteBatchOfRows: Cursor is not scrollable.");
            }
          }
        } else {
          if (m_logger != null && m_logger.logDebug()) {
            m_logger.debug("readAbsoluteBatchOfRows: file is not created.");
          }
        }
      } else {
        if (m_logger != null && m_logger.logDebug()) {
          m_logger.debug("readAbsoluteBatchOfRows: indexBuf is empty or null.");
        }
      }
      return tuples;

    } catch (FileNotFoundException fnf) {
      if (m_logger != null && m_logger.logDebug()) {
        m_logger.debug("readAbsoluteBatchOfRows: File not found. File name = " + m_fileName);
      }
      throw new IOException(fnf.getMessage());
    }
  }

  /**
   *
   * @return true if file is already created
   */
  public boolean isFileCreated() {
    return m_fileCreated;
  }

  /**
   * @throws IOException
   *
   * Create lock for csc thread so that main thread keeps on waiting if needed
   * for writing thread to write some rows from backend.
   */
  public void createLock() throws IOException {
    try {
      m_cscLock = new ClientSideCursorLock(m_logger);
      if (m_cscLock == null) {
        throw new IOException("Lock object is null.");
      }
    } catch(Exception ex) {
      throw new IOException("Couldn't create lock for csc thread." + ex.getMessage());
    }
    if (m_cscLock == null) {
      throw new IOException("Couldn't create lock for csc thread.");
    }
  }

  /**
   *
   * Once resultset is closed, the lock should be again made null.
   */
  public void resetLock() {
    m_cscLock = null;
  }

  /**
   * @throws IOException
   *
   * Wait till the total result is read from the server.
   */
  public void waitForFullResultReadFromServer() throws IOException {
    // Without a lock there is no writing thread, so this returns at once;
    // isFullResultReadFromServer also reports true then.
    if (m_cscLock != null) {
      try {
        if (!m_cscLock.isFullResultReadFromServer()) {
          m_cscLock.waitForFullResultReadFromServer();
        }
        IOException ioe = getIOException();
        if (ioe != null) {
          throw ioe;
        }
      }  catch (InterruptedException ie) {
        throw new IOException("CSC lock interuppted:" + ie.getMessage());
      }
    }
  }

  /**
   * @throws IOException
   *
   * Signal if the total result is read from the server..
   */
  public void signalForFullResultReadFromServer() throws IOException {
    if (m_cscLock != null) {
      try {
        m_cscLock.signalForFullResultReadFromServer();
      }  catch (InterruptedException ie) {
        throw new IOException("CSC lock interuppted:" + ie.getMessage());
      }
    }
  }

  /**
   *
   * Wait till the current batch rows are read from the server.
   * @throws IOException
   */
  public void waitForBatchResultReadFromServer() throws IOException {
    if (m_cscLock != null) {
      try {
        if (!m_cscLock.isFullResultReadFromServer()) {
          m_cscLock.waitForBatchResultReadFromServer();
        }
        IOException ioe = getIOException();
        if (ioe != null) {
          throw ioe;
        }
      } catch (InterruptedException ie) {
        throw new IOException("CSC lock interuppted:" + ie.getMessage());
      }
    }
  }

  /**
   *
   * Signal if the current batch rows are read from the server.
   * @throws IOException
   */
  public void signalForBatchResultReadFromServer() throws IOException {
    if (m_cscLock != null) {
      try {
        m_cscLock.signalForBatchResultReadFromServer();
      }  catch (InterruptedException ie) {
        throw new IOException("CSC lock interuppted:" + ie.getMessage());
      }
    }
  }

  /**
   * @param ioe
   *
   *  Set any IOException thrown by the writing thread.
   */
  public void setIOException(IOException ioe)  {
    try {
      m_ioe = ioe;
      // Waking the full-result waiters lets them pick up the error. If signalling fails, that
      // error replaces the original one.
      signalForFullResultReadFromServer();
    } catch (IOException ioe2) {
      m_ioe = ioe2;
    }
  }

  /**
   * @return IOException
   *
   *  Get IOException propagated by writing thread.
   */
  public IOException getIOException()  {
    // Reading clears the error, so only the first waiter to check sees it.
    IOException ioe = m_ioe;
    m_ioe = null;
    return ioe;
  }

  /**
   * @return true if all rows are read
   *
   * Check the result is read completely from the backend.
   */
  public boolean isFullResultReadFromServer() {
    boolean rc;
    if (m_cscLock != null) {
      rc = m_cscLock.isFullResultReadFromServer();
    } else {
      rc = true;
    }
    return rc;
  }

  /**
   * @return query execute index
   */
  public int getExecuteIndex() {
    return m_executeIndex;
  }

  /**
   * @return true if skip result
   */
  public boolean isSkipResult() {
    return m_skipResult;
  }
}
