/*
 * Holds the settings for client-side cursors: whether they are on, a size threshold, a maximum
 * temp file size and the directory for temp files. The Properties constructor starts from the
 * defaults, then overrides them from the cscthreshold, cscmaxfilesize and cscpath properties, with
 * both sizes given in megabytes. The setters store sizes in bytes and normalise the path.
 */
package com.sellavia.core;

import java.io.File;
import java.util.Properties;

/**
 * This class holds the options used for the Client Side Cursor
 * 
 */
public class ClientSideCursorOptions
{
    private boolean m_enable;

    /**
     * Stored in bytes; see setThreshold.
     */
    private long m_threshold;

    private long m_maxfilesize;

    private String m_path;
    
    private Logger m_logger;

    public final static boolean DFLT_CSC_ENABLE = false;

    public final static long DFLT_CSC_THRESHOLD = 1;

    /**
     * In megabytes, like DFLT_CSC_THRESHOLD. setMaxFileSize turns this default into 4294967296
     * bytes.
     */
    public final static long DFLT_CSC_MAX_FILE_SIZE = 4096;

    public ClientSideCursorOptions()
    {
        this(DFLT_CSC_ENABLE, DFLT_CSC_THRESHOLD, DFLT_CSC_MAX_FILE_SIZE,
                DFLT_CSC_PATH, null );
    }
    
    public ClientSideCursorOptions( boolean cscenable, Properties info, Logger logger )
    {
        this(DFLT_CSC_ENABLE, DFLT_CSC_THRESHOLD, DFLT_CSC_MAX_FILE_SIZE,
                DFLT_CSC_PATH, logger );
        
        setEnable(cscenable);
        try
        {
            // A missing property uses the default. A value that is not a number throws, the empty
            // catch swallows it, and the default already set by the delegated constructor stays in
            // place.
            setThreshold(Long.parseLong(info.getProperty("cscthreshold", Long.toString(DFLT_CSC_THRESHOLD))));
        }
        catch (Exception e)
        {}
        try
        {
            setMaxFileSize(Long.parseLong(info.getProperty("cscmaxfilesize", Long.toString(DFLT_CSC_MAX_FILE_SIZE))));
        }
        catch (Exception e)
        {}
        try
        {
            setPath(info.getProperty("cscpath", DFLT_CSC_PATH));
        }
        catch (Exception e)
        {}

        if (m_logger != null && m_logger.logDebug())
        {
            m_logger.debug("csc options: " +
                    "cscenable=" + m_enable + ", " +
                    "cscthreshold=" + m_threshold + ", " +
                    "cscmaxfilesize=" + m_maxfilesize + ", " +
                    "cscpath = " + m_path );
        }

    }

    public ClientSideCursorOptions(boolean enable, long threshold, long maxfilesize, String path, Logger logger)
    {
        setEnable(enable);
        setThreshold(threshold);
        setMaxFileSize(maxfilesize);
        m_logger = logger;
        setPath(path);
    }

    public void setEnable(boolean enable)
    {
        this.m_enable = enable;
    }

    /*
     * @param threshold in megabytes
     */
    public void setThreshold(long threshold)
    {
        // Converts megabytes to bytes: 1 becomes 1048576, and zero or a negative value becomes 0.
        this.m_threshold = threshold <= 0 ? 0 : threshold * 1024 * 1024;
    }

    /*
     * @param maxfilesize in megabytes sets the maximum size of temporary file for client-side cursors
     */
    public void setMaxFileSize(long maxfilesize)
    {
        this.m_maxfilesize = maxfilesize <= 0 ? 0 : maxfilesize * 1024 * 1024;
    }

    /*
     * @param path path to store temporary files, default system's temp directory. if given path does't exist, default
     * directory is used instead
     */
    public void setPath(String path)
    {
        // A non-empty path gets a trailing separator and is kept only if it exists; otherwise the
        // JVM temp directory is used. Example on a Unix-like system: /data/csc becomes /data/csc/
        // when that directory exists.
        if (path != null && path.length() > 0)
        {
            if (!path.endsWith(File.separator))
            {
                path = path + File.separator;
            }
            File dir = new File(path);
            if (dir.exists())
            {
                m_path = path;
            }
            else
            {
                m_path = DFLT_CSC_PATH;
            }
        }
        else
        {
            m_path = DFLT_CSC_PATH;
        }

        // The temp directory property may lack a trailing separator, so one is added here too. The
        // null check covers an unset property.
        if (m_path != null)
        {
            if (!m_path.endsWith(File.separator))
                m_path = m_path + File.separator;
        }
    }

    public void setLogger(Logger logger)
    {
        m_logger = logger;
    }

    public boolean getEnable()
    {
        return this.m_enable;
    }

    public long getThreshold()
    {
        return this.m_threshold;
    }

    public long getMaxFileSize()
    {
        return this.m_maxfilesize;
    }

    public String getPath()
    {
        return this.m_path;
    }

    public Logger getLogger()
    {
        return m_logger;
    }

    /**
     * Assigned in the static block below, which runs when the class is initialised and so before
     * any constructor uses it.
     */
    public final static String DFLT_CSC_PATH;
    static
    {
        DFLT_CSC_PATH = System.getProperty("java.io.tmpdir");
    }
}
