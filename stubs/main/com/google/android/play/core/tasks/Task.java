package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's task. The stand-in's work is done at once, so a task is created
 * complete, and a listener added to it is called right away.
 */
public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
