// Stand-in for okhttputils' PersistentCookieStore (com.zhy.http.okhttp), written from the app's calls
// only: keeps cookies in SharedPreferences (domain and Set-Cookie form) so they outlive a restart.
package com.zhy.http.okhttp.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies sit both in a map and in the okhttp_cookie_store preferences, keyed by name@domain plus
 * path, so a cookie with the same three replaces the old one. Unparseable entries are dropped when
 * the store is built; expired ones are dropped then and on each add and get, and get returns the
 * live cookies matching the URL.
 */
public class PersistentCookieStore implements CookieStore {

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("okhttp_cookie_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(e.getValue()));
            if (cookie == null || expired(cookie)) editor.remove(e.getKey());
            else cookies.put(e.getKey(), cookie);
        }
        editor.apply();
    }

    @Override
    public synchronized void add(HttpUrl url, List<Cookie> list) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : list) {
            String key = cookie.name() + "@" + cookie.domain() + cookie.path();
            if (expired(cookie)) {
                cookies.remove(key);
                editor.remove(key);
            } else {
                cookies.put(key, cookie);
                editor.putString(key, cookie.domain() + "\n" + cookie);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Cookie> e = it.next();
            if (expired(e.getValue())) {
                it.remove();
                editor.remove(e.getKey());
            } else if (e.getValue().matches(url)) {
                result.add(e.getValue());
            }
        }
        editor.apply();
        return result;
    }

    private static boolean expired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    /** Reads back "domain\nSet-Cookie line", parsing the line against a URL on that domain. */
    private static Cookie decode(String text) {
        int nl = text.indexOf('\n');
        if (nl < 0) return null;
        try {
            HttpUrl url = new HttpUrl.Builder().scheme("http").host(text.substring(0, nl)).build();
            return Cookie.parse(url, text.substring(nl + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
