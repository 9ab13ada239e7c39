// Stand-in for okhttputils' CookieStore (com.zhy.http.okhttp), written from the app's calls only:
// the store CookieJarImpl keeps its cookies in.
package com.zhy.http.okhttp.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {

    void add(HttpUrl url, List<Cookie> cookies);

    List<Cookie> get(HttpUrl url);
}
