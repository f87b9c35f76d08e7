/*
 * Collects undo steps for a multi-step operation and, on rollback, runs them in the order they
 * were added. It also turns log messages into oVirt engine events. These events go on one static
 * queue shared by every Task, and a single daemon thread sends them through each task's Api.
 * logMessage only enqueues and returns at once. The sender thread retries events the server
 * rejects as "Bad Request" with a new random custom id, and drops other failures after logging
 * them locally.
 */
package com.soltevo.mobius.server.tasks;

import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.shared.VSCActionException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.Events;
import org.ovirt.engine.sdk.entities.Event;
import org.ovirt.engine.sdk.exceptions.ServerException;

/**
 * A task utility class for a series of tasks that must succeed or the whole task must rollback.
 * 
 */
public class Task
{

    /**
     * Each constant's name is sent unchanged as the event severity string; for example, normal
     * becomes "normal".
     */
    public enum Severity
    {
        error, warning, normal
    }

    private static final Logger logger = Logger.getLogger(Task.class.getName());

    /**
     * tries is incremented before the check, so an event rejected every time is sent 6 times:
     * attempts 1 to 5 are requeued and the 6th is logged and dropped.
     */
    private static final int MAX_LOG_RETRIES = 5;

    /**
     * The sleep runs on the only sender thread, so every other queued event waits as well during a
     * retry pause.
     */
    private static final long RETRY_WAIT_TIME = 30 * 1000; // 30 seconds

    private static String className = Task.class.getSimpleName();

    /**
     * Kept in insertion order, which is also the order rollback() runs the actions.
     */
    private final List<RollbackAction> rollbackActions = new ArrayList<RollbackAction>();

    private final String name;

    private final String description;

    /**
     * Travels with each queued event so the shared thread posts it through this task's connection.
     */
    private final Api rhevApi;

    /**
     * Shared source of random event custom ids, used by logMessage and by the sender thread when
     * it reassigns an id before a retry.
     */
    private static Random rnd = new Random();

    /**
     * One sender thread and one unbounded deque serve every Task instance in the JVM.
     */
    private static Thread retryThread = new Thread(new RetryLogging());
    private static LinkedBlockingDeque<EventToLog> eventQueue = new LinkedBlockingDeque<Task.EventToLog>();

    static
    {
        // As a daemon, the sender does not keep the JVM alive, so events still queued at shutdown
        // may never be sent.
        retryThread.setDaemon(true);
        retryThread.start();
    }

    public Task(String name, String description, Api rhevApi)
    {
        this.name = name;
        this.description = description;
        this.rhevApi = rhevApi;
    }

    public Task(MessageKey nameKey, MessageKey descriptionKey, Api rhevApi)
    {
        // Both keys are resolved to text once, here; later changes to Messages do not affect this
        // task.
        this(Messages.getString(nameKey), Messages.getString(descriptionKey), rhevApi);
    }

    public synchronized void addRollbackAction(RollbackAction action)
    {
        rollbackActions.add(action);
    }

    public void removeRollbackAction(RollbackAction action)
    {
        rollbackActions.remove(action);
    }

    public void logMessage(MessageKey messageKey)
    {
        logMessage(Messages.getString(messageKey));
    }

    public void logMessage(String message)
    {
        logMessage(message, Severity.normal);
    }

    public void logErrMessage(String message)
    {
        logMessage(message, Severity.error);
    }

    public void logMessage(String message, Severity severity)
    {
        // The event is only built and queued here; any send failure shows up later in the sender
        // thread's log, never to this caller.
        Event event = new Event();
        event.setCode(0); // code is not used
        event.setDescription(message);
        event.setSeverity(severity.toString());
        event.setOrigin("NetApp");
        event.setCustomId(rnd.nextInt());
        // add on an unbounded LinkedBlockingDeque does not block, so logging never stalls the
        // task.
        eventQueue.add(new EventToLog(event, rhevApi));
    }

    public String getName()
    {
        return name;
    }

    public void rollback() throws RollbackFailedException
    {
        logger.entering(className, "rollback", "Beginning rollback of task " + name + ":" + description);
        logger.fine("rollback actions for task " + name + " = " + rollbackActions);

        // An exception from one action leaves the loop, so the actions after it do not run.
        for (RollbackAction action : rollbackActions)
        {
            action.rollback();
        }
        logger.exiting(className, "rollback");
    }

    /**
     * Pairs an event with the Api that sends it and counts failed attempts; only the sender thread
     * changes tries.
     */
    private class EventToLog
    {
        private Event event;

        private Api rhevApi;

        private int tries;

        public EventToLog(Event event, Api rhevApi)
        {
            this.event = event;
            this.rhevApi = rhevApi;
        }

        public Event getEvent()
        {
            return event;
        }

        public Api getRhevApi()
        {
            return rhevApi;
        }

        public void tried()
        {
            tries++;
        }

        public int getTries()
        {
            return tries;
        }
    }

    private static class RetryLogging implements Runnable
    {

        @Override
        public void run()
        {
            // Runs until an interrupt, taking one event at a time, so sends are strictly
            // sequential.
            while (true)
            {
                try
                {
                    // take() waits until an event is queued. An interrupt ends the thread
                    // through the outer catch.
                    EventToLog eventToLog = eventQueue.take();
                    // Uses the Api stored with the event rather than any shared connection,
                    // because events from different tasks can target different engines.
                    Events events = eventToLog.getRhevApi().getEvents();
                    Event event = eventToLog.getEvent();

                    logger.fine("Taking new event with id \"" + event.getCustomId() + "\" and message \"" + event.getDescription() + "\" off the queue to send to RHEV.");

                    try
                    {
                        // Success needs no further action; the event has already been removed from
                        // the queue by take().
                        events.add(event);
                    }
                    catch (ServerException | IOException e)
                    {
                        // if it is a bad request error and this event is still in our queue, it must be a temporary conflict with another message id
                        if (e instanceof ServerException && "Bad Request".equals(((ServerException) e).getReason()))
                        {
                            // Counts this failure before the limit check.
                            eventToLog.tried();
                            if (eventToLog.getTries() > MAX_LOG_RETRIES)
                            {
                                logException(event, e);
                            }
                            else
                            {
                                // push back into queue and wait a while
                                logger.finest("Unable to log message with id " + event.getCustomId() + ", pushing back in queue.");
                                try
                                {
                                    // If interrupted, the flag is restored below and the event is
                                    // still pushed back; the next take() then throws
                                    // InterruptedException and the thread ends.
                                    Thread.sleep(RETRY_WAIT_TIME);
                                }
                                catch (InterruptedException e2)
                                {
                                    Thread.currentThread().interrupt();
                                }
                                // give the event a new custom id
                                event.setCustomId(rnd.nextInt());
                                // push puts the event at the head, so it is retried before newer
                                // events.
                                eventQueue.push(eventToLog);
                            }
                        }
                        else
                        {
                            // IOExceptions and ServerExceptions with any other reason are logged
                            // once and dropped, without retry.
                            logException(event, e);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // After this return nothing drains the queue, so events added later stay
                    // unsent.
                    return;
                }
            }
        }

        /**
         * Writes a short warning with the trimmed message, and puts the custom id and full stack
         * trace at FINEST so they appear only when fine-grained logging is on.
         */
        private void logException(Event event, Exception e)
        {
            logger.warning("Error occurred while sending external event to RHEV. Error: " + VSCActionException.getExceptionMessage(e));
            logger.finest("Event custom ID was " + event.getCustomId());

            // log stack
            StringWriter sWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(sWriter);
            e.printStackTrace(writer);
            logger.finest(sWriter.toString());
        }
    }
}
