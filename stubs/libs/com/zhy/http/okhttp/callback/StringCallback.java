// Stand-in for okhttputils' StringCallback (com.zhy.http.okhttp), written from the app's calls only:
// receives, on the main thread, either the reply's body as text or the error.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
