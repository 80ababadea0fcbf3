// Stand-in for Google Play services' OnCompleteListener (its client library needs the Google Play
// services app on a device, which these machines lack). Here it is the plain interface.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
