/*
 * Stand-in for Google Play services tasks (not the real SDK): only the members the SDK calls. 
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
