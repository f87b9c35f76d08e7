package com.soltevo.mobius.client.utils;

/**
 * A background request a wizard step waits for: what it does, how it ended and the message to
 * report if it failed.
 */
public class AsyncTask {

    public enum Status {
        PENDING,
        SUCCEEDED,
        FAILED
    }

    private Status status = Status.PENDING;
    private String description;
    private String message;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
