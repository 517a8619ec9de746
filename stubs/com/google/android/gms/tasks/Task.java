// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), which the Firebase
// stand-ins return. Their tasks are complete when returned, so listeners run at once.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
