// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): a task already done.
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override public boolean isSuccessful() { return true; }

            @Override public Exception getException() { return null; }

            @Override public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
                listener.onComplete(this);
                return this;
            }

            @Override public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
                listener.onSuccess(result);
                return this;
            }
        };
    }
}
