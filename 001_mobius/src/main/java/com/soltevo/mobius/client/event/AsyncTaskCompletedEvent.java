/*
 * GWT event carrying one AsyncTask. fire builds the event and passes it to the given source, and
 * dispatch calls each handler's onAsyncTaskCompleted with it. A single static Type identifies the
 * event to the bus, both when handlers register and when it is fired.
 */
package com.soltevo.mobius.client.event;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.soltevo.mobius.client.utils.AsyncTask;

/**
 * Fired when a background task leaves the PENDING status.
 */
public class AsyncTaskCompletedEvent extends GwtEvent<AsyncTaskCompletedEvent.AsyncTaskCompletedHandler> {

    public interface AsyncTaskCompletedHandler extends EventHandler {
        void onAsyncTaskCompleted(AsyncTaskCompletedEvent event);
    }

    /**
     * One Type object for all instances; handlers added with getType() receive events whose
     * getAssociatedType returns this same object.
     */
    private static final GwtEvent.Type<AsyncTaskCompletedHandler> TYPE = new GwtEvent.Type<AsyncTaskCompletedHandler>();

    public static GwtEvent.Type<AsyncTaskCompletedHandler> getType() {
        return TYPE;
    }

    public static void fire(HasHandlers source, AsyncTask task) {
        source.fireEvent(new AsyncTaskCompletedEvent(task));
    }

    /**
     * Stored as given, with no copy, so handlers see the caller's task object.
     */
    private final AsyncTask task;

    public AsyncTaskCompletedEvent(AsyncTask task) {
        this.task = task;
    }

    public AsyncTask getTask() {
        return task;
    }

    @Override
    public GwtEvent.Type<AsyncTaskCompletedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(AsyncTaskCompletedHandler handler) {
        handler.onAsyncTaskCompleted(this);
    }
}
