/*
 * Base for wizard step presenters. It holds the step's title, help text and model, and tracks
 * asynchronous loading tasks that a step registers before it is shown. Subclasses add tasks with
 * addAsyncTask and mark each one PENDING before dispatching the work. Completion events then drive
 * a progress popup that names a pending task. Once no task is pending, an error popup lists the
 * collected failure messages. The task set is cleared after each round of reporting, and each step
 * defines updateModel itself.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.View;
import com.soltevo.mobius.client.dialog.OkMessageDialogPresenter;
import com.soltevo.mobius.client.dialog.ProgressDialogPresenter;
import com.soltevo.mobius.client.event.AsyncTaskCompletedEvent;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.AsyncTask;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.shared.util.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;

public abstract class StepEntryPresenter<V extends Validatable & View, M> extends PresenterWidget<V> implements AsyncTaskCompletedEvent.AsyncTaskCompletedHandler {

    private String helpTitle = "";
    private String helpMessage = "";
    private String stepTitle = "";
    protected M model;
    /**
     * Tasks of the current round. This is a HashSet, so iteration order is unspecified, and the
     * progress popup shows whichever pending task the loop reaches first.
     */
    private final Set<AsyncTask> asyncTasks = new HashSet<AsyncTask>();

    @Inject
    private ProgressDialogPresenter progressPresenter;
    @Inject
    protected OkMessageDialogPresenter messagePresenter;
    @Inject
    private NativeJSUtil jsUtil;

    protected MobiusMessages messages;

    @Inject
    public StepEntryPresenter(EventBus eventBus, V view, MobiusMessages messages) {
        super(eventBus, view);
        this.messages = messages;
    }

    @Override
    public void onReveal() {
        super.onReveal();
        // An empty set means no loading was requested, so nothing pops up. If work is still
        // pending, the progress popup is opened here, because onAsyncTaskCompleted only updates a
        // popup that is already showing. If every task finished before reveal, errors are reported
        // now instead.
        if (!asyncTasks.isEmpty()) {
            if (!allTasksCompleted()) {
                // Never null here, since allTasksCompleted just found at least one PENDING task.
                AsyncTask task = getUnfinishedTask();
                progressPresenter.getView().setMessage(task.getDescription());
                progressPresenter.getView().setWidth("300px");
                progressPresenter.getView().setHeight("200px");
                progressPresenter.getView().getBackgroundButtonVisibility().setVisible(false);
                addToPopupSlot(progressPresenter);
            } else {
                showAsyncErrors();
                // Clearing ends the round, so a later reveal with no new tasks opens neither popup
                // again.
                asyncTasks.clear();
            }
        }
    }

    public String getHelpTitle() {
        return helpTitle;
    }

    public void setHelpTitle(String helpTitle) {
        this.helpTitle = helpTitle;
    }

    public String getHelpMessage() {
        return helpMessage;
    }

    public void setHelpMessage(String helpMessage) {
        this.helpMessage = helpMessage;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public void setModel(M model) {
        this.model = model;
    }

    /**
     * A task whose status is not PENDING counts as finished, so callers set PENDING before
     * dispatching its work, as the subclasses do.
     */
    protected void addAsyncTask(AsyncTask loadingTask) {
        asyncTasks.add(loadingTask);
        addHandler(AsyncTaskCompletedEvent.getType(), this);
    }

    @Override
    public void onAsyncTaskCompleted(AsyncTaskCompletedEvent event) {
        // Events that arrive while no progress popup is showing are ignored. onReveal handles
        // tasks that finish before the page is revealed.
        if (progressPresenter.getView().isShowing()) {
            if (allTasksCompleted()) {
                progressPresenter.getView().hide();
                showAsyncErrors();
                asyncTasks.clear();
            } else {
                progressPresenter.getView().setMessage(getUnfinishedTask().getDescription());
            }
        }
    }

    private void showAsyncErrors() {
        // Only tasks with a non-empty message contribute. When every task finishes without a
        // message, the string is empty and no popup opens.
        String failureMessages = buildTaskMessages();
        if (!Utils.isEmpty(failureMessages)) {
            messagePresenter.getView().setTitle(messages.errorsInitializingPage());
            messagePresenter.getView().setMessage(failureMessages);
            messagePresenter.getView().setWidth("500px");
            messagePresenter.getView().setHeight("300px");
            // these are fatal errors
            if (failureMessages.contains("MVSCFE")) {
                // When any collected message contains that marker, pressing OK also closes the
                // window through the native helper.
                messagePresenter.getView().getOkButton().addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        jsUtil.closeWindow();
                    }
                });
            }
            addToPopupSlot(messagePresenter);
        }
    }

    /**
     * Returns true for an empty set. FAILED and SUCCEEDED both count as complete.
     */
    private boolean allTasksCompleted() {
        for (AsyncTask task : asyncTasks) {
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends each non-empty task message followed by a newline, in set iteration order. For
     * example, failures with messages "a" and "b" give "a\nb\n".
     */
    private String buildTaskMessages() {
        StringBuilder builder = new StringBuilder();
        for (AsyncTask task : asyncTasks) {
            if (!Utils.isEmpty(task.getMessage())) {
                builder.append(task.getMessage());
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Returns the first PENDING task in iteration order, or null when none is pending.
     */
    private AsyncTask getUnfinishedTask() {
        for (AsyncTask task : asyncTasks) {
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                return task;
            }
        }
        return null;
    }

    /**
     * The default reports no violations. Steps with constraints override it.
     */
    public Set<ConstraintViolation<M>> validate() {
        return Collections.emptySet();
    }

    /**
     * Left to each step. SummaryStepPresenter implements it as a no-op.
     */
    public abstract void updateModel();
}
