package com.velteno.liboffers.model;

/**
 * Carries the outcome of a blocking call: whether it succeeded, why not, and what it returned.
 */
public class CallbackContainer<T> {

    private boolean success;
    private String reason;
    private T result;

    public String getReason() {
        return reason;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
