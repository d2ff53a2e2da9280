package com.google.android.play.core.tasks;

/** Stand-in for Play Core's listener of a completed task. */
public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
