/*
 * Runs the subclass's run method on a single-thread executor each time a connection is made, and
 * stops it when the link goes down. onConnected first updates the inherited properties, then
 * creates a new executor if an earlier disconnect or stop shut the old one down, and submits this.
 * onDisconnected and onStopping call shutdownNow, which interrupts the running task, so a run loop
 * ends only if it reacts to interruption.
 */
package de.eltetia.livetec.ecg.desktop;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to execute a background thread on {@link #onConnected()} and stopping it on {@link #onDisconnected()}.
 */
public abstract class BackgroundThreadController extends AbstractController implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger( AbstractController.class );

    /** Thread that handles the data exchange between GUI and logic */
    private ExecutorService backgroundThreadExecutorService = Executors.newSingleThreadExecutor();

    @SuppressWarnings( "ConstantConditions" )
    @Override
    public void run()
    {
        // Default body only logs. Subclasses override it with the actual work.
        logger.trace( "Running background thread..." );
    }

    @Override
    public void onConnected()
    {
        super.onConnected();

        logger.trace( "Executing background thread onConnected()" );

        // A disconnect shuts the executor down, so each later connection gets a new one.
        if (backgroundThreadExecutorService.isShutdown())
        {
            backgroundThreadExecutorService = Executors.newSingleThreadExecutor();
        }

        try
        {
            // A single-thread executor runs one task at a time, so a submission made while an
            // earlier run is still active waits in the queue.
            backgroundThreadExecutorService.execute( this );
        }
        catch (final RejectedExecutionException e)
        {
            // The rejection is logged and swallowed. The connection properties set by
            // super.onConnected stay updated.
            logger.error( "Error executing background thread onConnected()" );
        }
    }

    @Override
    public void onDisconnected()
    {
        super.onDisconnected();

        // isTerminated is also false for a live but idle executor, so any executor not already
        // terminated is shut down here, even one that never ran a task.
        if (!backgroundThreadExecutorService.isTerminated())
        {
            logger.error( "Remaining background thread found onDisconnected(). Shutting down ..." );
            backgroundThreadExecutorService.shutdownNow();
        }
    }

    @Override
    public void onConnecting()
    {
        super.onConnecting();

        // Only logs. The executor is left running.
        if (!backgroundThreadExecutorService.isTerminated())
        {
            logger.error( "Remaining threads found onConnecting()." );
        }
    }

    @Override
    public void onStopping()
    {
        super.onStopping();

        logger.trace( "Shutting down background thread onStopping()." );
        // Checks isShutdown rather than isTerminated, so an executor that is already shut down but
        // still finishing is not interrupted a second time.
        if (!backgroundThreadExecutorService.isShutdown())
        {
            backgroundThreadExecutorService.shutdownNow();
        }
    }
}
