/*
 * Tracks open client-side cursor results per connection pid, and its run() closes them all. Each
 * pid maps to a Vector of its results, and the pid's entry is dropped when that list empties.
 * run(), add and remove all synchronize on this object, so the map cannot change during a run.
 * After run() the map is null, which turns later adds and removes into no-ops.
 */
package com.sellavia.core;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class ClientSideCursorShutdownHook extends Thread
{
    private HashMap<Integer,Vector> m_unclosedCscConnectionMap = null;
    
    private Logger m_logger;

    public ClientSideCursorShutdownHook( Logger logger )
    {
        m_logger = logger;
        m_unclosedCscConnectionMap = 
            new HashMap<Integer,Vector>();
    }

    public synchronized void run()
    {
        try
        {
            if (m_unclosedCscConnectionMap != null && m_unclosedCscConnectionMap.size() > 0)
            {
                Set<Integer> connectionsSet =
                    m_unclosedCscConnectionMap.keySet();
                // Copies the keys to an array, so entries removed while results close do not
                // disturb the loop.
                Object[] connectionIDs =
                    connectionsSet.toArray();
                if( connectionIDs != null )
                {
                    for( int i = 0; i < connectionIDs.length; i++ ) 
                    {
                        int connectionPid = (Integer)connectionIDs[i];
                        closeAllCsc( connectionPid );
                    }
                }
            }
            /* once the hook has run, no further CSCs are tracked */
            m_unclosedCscConnectionMap = null;
        }
        catch (Exception ex)
        {
            // Failures are only logged, and only when debug logging is on. The Throwable branch
            // below does the same for Errors, so the run always ends quietly.
            if( m_logger!=null && m_logger.logDebug() )
            {
                m_logger.debug( "m_shutdownHookThread.run(): Error->" + ex.toString() );
            }
        }
        catch (Throwable th)
        {
            if( m_logger!=null && m_logger.logDebug() )
            {
                m_logger.debug( "m_shutdownHookThread.run(): Throwable->" + th.toString() );
            }
        }
    }

    public synchronized void addCscForCleanupOnExit(ClientSideCursorResult csc)
    {
        if (m_unclosedCscConnectionMap != null)
        {
            int connectionPid = csc.getConnectionPid();
            Vector unclosedCscs =
                m_unclosedCscConnectionMap.get(connectionPid);
            // Creates a pid's list on its first result. A result added twice is listed twice, and
            // each remove takes out one occurrence.
            if (unclosedCscs == null)
            {
                unclosedCscs = new Vector();
                m_unclosedCscConnectionMap.put(connectionPid, unclosedCscs);
            }
            
            if( unclosedCscs != null )
            {
                unclosedCscs.add(csc); 
            }
        }
    }

    public synchronized void removeCscFromCleanupOnExit(ClientSideCursorResult csc)
    {
        if ( m_unclosedCscConnectionMap != null &&
                m_unclosedCscConnectionMap.size() > 0 )
        {
            int connectionPid = csc.getConnectionPid();
            Vector unclosedCscs = 
                m_unclosedCscConnectionMap.get(connectionPid);
            if ( unclosedCscs != null )
            {
                unclosedCscs.remove(csc);
                // Removes an emptied list's entry, so a pid's key exists only while it has tracked
                // results.
                if( unclosedCscs.size() == 0 )
                {
                    m_unclosedCscConnectionMap.remove(connectionPid);
                }
            }
        }
    }

    public void closeAllCsc( int connectionPid)
    {
        // Closes from a copy of the list, since each close() removes its result from it. Any
        // failure silently ends closing for this connection, and run() moves on to the next one.
        try
        {
            // closeAllCsc is not synchronized itself; run() calls it while holding this object's
            // monitor.
            if (m_unclosedCscConnectionMap != null && 
                    m_unclosedCscConnectionMap.size() > 0)
            {
                Vector unclosedCscs =
                    m_unclosedCscConnectionMap.get(connectionPid);
                if( unclosedCscs != null && unclosedCscs.size() > 0 )
                {
                    Object[] cscs = unclosedCscs.toArray();
                    int noOfCsc = cscs.length;
    
                    if( m_logger!=null && m_logger.logDebug() )
                    {
                        m_logger.debug( "closeAllCsc: cloing csc for connection:" + 
                                connectionPid );
                    }
                    for( int i = 0; i < noOfCsc; i++ )
                    {
                        ClientSideCursorResult csc = 
                            (ClientSideCursorResult)cscs[i];
                        if( csc != null )
                        {
                            csc.close();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {}
        catch (Throwable th)
        {}
    }
}
