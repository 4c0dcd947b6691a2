/*
 * Pairs a thread that pulls one query's rows from the server with a thread that consumes them,
 * using one ReentrantLock and two conditions. The producer calls
 * signalForBatchResultReadFromServer after each in-memory batch, and
 * signalForFullResultReadFromServer once at the end. The consumer waits on either one. Completion
 * is kept in a volatile flag, so any wait that starts after it returns at once.
 */
package com.sellavia.core;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClientSideCursorLock
{
    private final Lock m_lock = new ReentrantLock();

    private final Condition m_fullResultReadFromServerDoneCondition = m_lock.newCondition();

    /**
     * Set only by the full-result signal and never cleared, so an instance covers a single result
     * read.
     */
    private volatile boolean m_fullResultReadFromServerDone;

    private final Condition m_batchResultReadFromServerDoneCondition = m_lock.newCondition();

    private Logger m_logger;

    public ClientSideCursorLock(Logger logger)
    {
        m_fullResultReadFromServerDone = false;
        m_logger = logger;
    }

    /*
     * wait until all data of the current query has been pulled
     * from database to mem/disk 
     */
    public void waitForFullResultReadFromServer() throws InterruptedException
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("waitForFullResultReadFromServer() called");
            }
            if (!m_fullResultReadFromServerDone)
            {
                m_fullResultReadFromServerDoneCondition.await();
            }
        }
        finally
        {
            m_lock.unlock();
        }
    }

    public void signalForFullResultReadFromServer() throws InterruptedException
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("signalForFullResultReadFromServer() called");
            }
            m_fullResultReadFromServerDone = true;
            m_fullResultReadFromServerDoneCondition.signal();
            // Also wakes a batch waiter, since no further batch signal follows the end of the
            // result. Each signal() wakes at most one waiting thread.
            m_batchResultReadFromServerDoneCondition.signal();
        }
        finally
        {
            m_lock.unlock();
        }
    }

    public boolean isFullResultReadFromServer()
    {
        // Reads the volatile flag without taking the lock.
        return m_fullResultReadFromServerDone;
    }

    /*
     * wait until we have done writing the current in-mem batch.
     */
    public void waitForBatchResultReadFromServer() throws InterruptedException
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("waitForBatchResultReadFromServer() called");
            }
            if (!m_fullResultReadFromServerDone)
            {
                m_batchResultReadFromServerDoneCondition.await();
            }
        }
        finally
        {
            m_lock.unlock();
        }
    }

    public void signalForBatchResultReadFromServer() throws InterruptedException
    {
        m_lock.lock();
        try
        {
            if (m_logger != null && m_logger.logDebug())
            {
                m_logger.debug("signalForBatchResultReadFromServer() called");
            }
            // No state is recorded here, so this only wakes a thread already waiting. A
            // waitForBatchResultReadFromServer call made later blocks until the next batch or the
            // full-result signal.
            m_batchResultReadFromServerDoneCondition.signal();
        }
        finally
        {
            m_lock.unlock();
        }
    }
}
