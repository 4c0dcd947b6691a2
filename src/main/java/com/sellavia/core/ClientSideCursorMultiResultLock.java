/*
 * Coordinates a reader thread with the thread that reads a query's several results from the
 * server, numbering the results by execution number. m_curExecutionNumber holds the number of the
 * result being read. signalForFullResultReadFromServer advances it as each result finishes and
 * marks the query done with the last one. Readers block until their result is complete, or until
 * its first in-memory batch is ready. A wait for execution number 0 never blocks, and reset()
 * returns every counter to its starting state for the next query.
 */
package com.sellavia.core;

import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClientSideCursorMultiResultLock
{
    private final Lock m_lock = new ReentrantLock();

    private final Condition m_fullResultReadFromServerDoneCondition = m_lock.newCondition();

    private final Condition m_firstBatchInMemResultReadFromServerDoneCondition = m_lock.newCondition();

    private int m_curExecutionNumber;

    /**
     * Result number that a thread waits on for its first batch, or 0 when none waits. There is a
     * single slot, so a later waiter replaces an earlier waiter's number.
     */
    private int m_firstBatchWaitExecutionNumber;

    private boolean m_queryDone;
    
    private Logger m_logger;

    public ClientSideCursorMultiResultLock(Logger logger)
    {
        m_logger = logger;
        m_curExecutionNumber = 0;
        m_firstBatchWaitExecutionNumber = 0;
        m_queryDone = false;
    }

    /*
     * wait until all data of the current query has been pulled from database to mem/disk
     */
    public void waitForFullResultReadFromServer(int resultExecutionNumber) throws IOException
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("waitForFullResultReadFromServer() called. resultExecutionNumber = " + resultExecutionNumber);
            }
            // Blocks only while the requested result is the one being read. A finished earlier
            // result, or a finished query, returns at once. For example, with the current number
            // at 2, waiting on 2 blocks and waiting on 1 does not.
            if ( !m_queryDone && resultExecutionNumber != 0 && 
                    resultExecutionNumber == m_curExecutionNumber )
            {
                m_fullResultReadFromServerDoneCondition.await();
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt during the wait is reported as an IOException carrying its message.
            throw new IOException( "CSC multi result lock interuppted:" + ie.getMessage() );
        }
        finally
        {
            m_lock.unlock();
        }
    }

    public void signalForFullResultReadFromServer( boolean queryDone )
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("signalForFullResultReadFromServer() called. queryDone = " + queryDone );
            }
            
            // Releases the first-batch waiter when the query ends, or when the result finishing
            // now is the one it waits for. Example: a waiter on 3 with the current number at 2 is
            // not released here. The count then becomes 3, and the waiter is released when result
            // 3 finishes, unless signalForFirstBatchInMemResultReadFromServer comes first.
            if ( queryDone || (m_firstBatchWaitExecutionNumber != 0 && 
                    m_firstBatchWaitExecutionNumber == m_curExecutionNumber ) )
            {
                m_firstBatchInMemResultReadFromServerDoneCondition.signal();
                m_firstBatchWaitExecutionNumber = 0;
            }
            // The last result resets the number to 0 and marks the query done, so every later wait
            // returns at once. Otherwise the count moves on to the next result.
            if( queryDone )
            {
                m_curExecutionNumber = 0;
                m_queryDone = true;
            }
            else
                m_curExecutionNumber++;
            m_fullResultReadFromServerDoneCondition.signal();
        }
        finally
        {
            m_lock.unlock();
        }
    }

    /*
     * wait until we have done writing the current in-mem batch.
     */
    public void waitForFirstBatchInMemResultReadFromServer( int resultExecutionNumber ) throws IOException
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("waitForFirstBatchInMemResultReadFromServer() called. resultExecutionNumber = " + resultExecutionNumber);
            }
            // Uses >= so that a wait on a result not yet started also blocks, until its first
            // batch is ready or the query ends.
            if ( !m_queryDone && resultExecutionNumber != 0 && 
                    resultExecutionNumber >= m_curExecutionNumber )
            {
                m_firstBatchWaitExecutionNumber = resultExecutionNumber ;
                m_firstBatchInMemResultReadFromServerDoneCondition.await();
            }
        }
        catch (InterruptedException ie)
        {
            throw new IOException( "CSC multi result lock interuppted:" + ie.getMessage() );
        }
        finally
        {
            m_lock.unlock();
        }
    }

    public void signalForFirstBatchInMemResultReadFromServer() 
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("signalForFullResultReadFromServer() called");
            }
            // Wakes the first-batch waiter without any check and leaves the recorded wait number
            // in place.
            m_firstBatchInMemResultReadFromServerDoneCondition.signal();
        }
        finally
        {
            m_lock.unlock();
        }
    }

    public void setResultExecutionNumber( int curExecutionNumber)
    {
        m_lock.lock();
        try
        {
            m_curExecutionNumber = curExecutionNumber;
        }
        finally
        {
            m_lock.unlock();
        }
    }
    
    public int getResultExecutionNumber()
    {
        m_lock.lock();
        try
        {
            return m_curExecutionNumber;
        }
        finally
        {
            m_lock.unlock();
        }
    }
    
    public void reset()
    {
        m_lock.lock();
        try
        {
            m_curExecutionNumber = 0;
            m_firstBatchWaitExecutionNumber = 0;
            m_queryDone = false;
        }
        finally
        {
            m_lock.unlock();
        }
        
    }
}
