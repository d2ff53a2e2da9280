/*
 * Callbacks reporting how an asynchronous port open ended.
 */
package com.renlatro.concertgrandpiano;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
interface ConnectionListener {
    void onPortOpenSucceeded();
    void onPortOpenFailed();
    void onDeviceOpenFailed();
}
