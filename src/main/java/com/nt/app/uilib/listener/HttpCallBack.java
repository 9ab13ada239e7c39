package com.nt.app.uilib.listener;

import android.content.Context;

/**
 * Reply of BaseFragment.postRequest / getRequest, on the main thread. T is the full type the JSON
 * reply is parsed into.
 */
public abstract class HttpCallBack<T> {

    /** Every parsed reply, whatever its code. */
    public abstract void onSuccess(T data);

    /** No reply, or one that could not be parsed. */
    public abstract void onfail();

    /** An error reply with a body (msg); by default handled like any other failure. */
    public void onfail(Context context, String msg) {
        onfail();
    }
}
