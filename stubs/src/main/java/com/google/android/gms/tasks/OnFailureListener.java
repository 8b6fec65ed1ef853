// Stand-in for Google Play services' OnFailureListener. Not served here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
