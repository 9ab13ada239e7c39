/*
 * Holds app-wide state: at startup it builds the shared OkHttp client with a persisted cookie jar
 * and 30-second timeouts, then sets the file storage path. It also caches the logged-in
 * PersonModel. The model is stored Java-serialized and Base64-encoded under the key "login" in the
 * private "my_app" preferences. getAccount loads it lazily on first use, and setAccount writes it
 * back and refreshes the cache. getInstance only returns the app after onCreate has run.
 */
package com.nt.app.ymm;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.nt.app.ymm.image.StorageUtil;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.tools.AppFileUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;
import com.zhy.http.okhttp.cookie.store.PersistentCookieStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyApp extends Application {

    /**
     * 30 * 1000 = 30000 ms, applied separately to the connect, read and write timeouts.
     */
    private static final int NETWORK_TIMEOUT = 30*1000;
    /**
     * Assigned in onCreate; getInstance returns null before then.
     */
    private static MyApp app;

    /**
     * Cached account; null means it has not been loaded from preferences yet.
     */
    private PersonModel model;

    public static MyApp getInstance(){
        return app;
    }

    private void initHttp(){
        // The cookie store needs a Context, which is why onCreate assigns app before calling
        // initHttp.
        CookieJarImpl cookieJar = new CookieJarImpl(new PersistentCookieStore(app));
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(NETWORK_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(NETWORK_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(NETWORK_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        // OkHttpUtils request builders elsewhere send through this configured client.
        OkHttpUtils.initClient(okHttpClient);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede initHttp, which passes the static app to the cookie store.
        app = this;
        initHttp();
        //初始化文件保存路径
        try {
            // Any failure here is swallowed so startup continues without a storage path.
            StorageUtil.init(this, AppFileUtil.getBasePath().getAbsolutePath());
        }catch (Exception e){
        }
    }

    public PersonModel getAccount(){
        if(model == null){
            // A missing key falls back to the default, and the catch below turns unreadable data
            // into a new PersonModel.
            String s = app.getSharedPreferences("my_app", MODE_PRIVATE).getString("login", "");
            byte[] bytes = Base64.decode(s.getBytes(),Base64.DEFAULT);
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;
            try{
                bais = new ByteArrayInputStream(bytes);
                ois = new ObjectInputStream(bais);
                // The result is non-null unless a null object was itself stored through
                // setAccount(null).
                model = (PersonModel)ois.readObject();
            }catch (Exception e){
                model = new PersonModel();
            }finally {
                try {
                    if(ois != null){
                        ois.close();
                    }
                    if(bais != null){
                        bais.close();
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return model;
    }

    public void setAccount(PersonModel model){
        SharedPreferences preferences = app.getSharedPreferences("my_app", MODE_PRIVATE);
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try{
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(model);
            // Uses the same Base64.DEFAULT flag that getAccount decodes with.
            String str = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            // commit writes synchronously, so the value is on disk before setAccount returns.
            preferences.edit().putString("login", str).commit();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if(oos != null){
                    oos.flush();
                    oos.close();
                }
                if(baos != null){
                    baos.close();
                }
            }catch (Exception e){
            }
        }
        // The cache is updated even when serializing or saving failed.
        this.model = model;
    }
}
