/*
 * Lets one process at a time run the application. The constructor opens a fixed lock file under
 * java.io.tmpdir and asks for a file lock without waiting. If the lock is taken, it logs and ends
 * the JVM with status 1. If opening or locking fails with an I/O error, it only logs and startup
 * goes on. Channel and lock sit in static fields, so the lock stays held for the process's life
 * and a later construction in the same process does nothing.
 */
package de.eltetia.livetec.ecg.desktop.singleInstance;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a second copy of the application from starting. The first copy holds a lock on a file in
 * the temp folder for the life of its process; a copy that finds the lock taken ends itself.
 */
public class SingleInstance
{
    private static final Logger logger = LoggerFactory.getLogger( SingleInstance.class );

    private static final File LOCK_FILE = new File( System.getProperty( "java.io.tmpdir" ), "ecg-desktop.lock" );

    /** Kept for the life of the process, so the lock is released only when it ends. */
    private static FileChannel channel;
    private static FileLock lock;

    /**
     * Takes the lock, or ends this process when another running copy holds it.
     */
    public SingleInstance()
    {
        // A second construction in a process that already holds the lock returns here, so the file
        // is not opened again.
        if (null != lock)
        {
            return;
        }
        try
        {
            channel = new RandomAccessFile( LOCK_FILE, "rw" ).getChannel();
            // tryLock does not wait; it returns null when another process holds a lock on the
            // file, which is the case handled below.
            lock = channel.tryLock();
        }
        catch (final IOException e)
        {
            logger.error( "Error locking " + LOCK_FILE + ", message=" + e.getMessage(), e );
            return;
        }
        if (null == lock)
        {
            logger.error( "Application is already running. Exit." );
            // MainStartTest's second copy expects exactly this status together with the log line
            // above.
            System.exit( 1 );
        }
    }
}
