package com.nt.app.uilib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.listener.SearchListener;
import com.nt.app.uilib.widget.TitleBar;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A screen: inflates layoutId() and hands it to initView. Offers the host's toolbar, requests to
 * the server, a loading dialog, an in-layout loading view, an empty view and search input.
 */
public abstract class BaseFragment extends Fragment {

    /** Added into the refresh layout by addEmpty; hidden at first. */
    protected View emptyView;
    private Dialog loadDialog;
    private View selfLoadView;

    public abstract int layoutId();

    public abstract void initView(View view, LayoutInflater inflater);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        initView(view, inflater);
        return view;
    }

    /** The toolbar of the host (ContainerActivity). */
    public TitleBar getToolbar() {
        return (TitleBar) getActivity().findViewById(R.id.uilib_toolbar);
    }

    /** Posts params as a form. */
    public <T> void postRequest(String url, Map<String, String> params, HttpCallBack<T> callBack) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet())
            body.add(param.getKey(), param.getValue());
        request(new Request.Builder().url(url).post(body.build()).build(), callBack);
    }

    /** Gets url with params in its query. */
    public <T> void getRequest(String url, Map<String, String> params, HttpCallBack<T> callBack) {
        HttpUrl.Builder query = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet())
            query.addQueryParameter(param.getKey(), param.getValue());
        request(new Request.Builder().url(query.build()).build(), callBack);
    }

    /**
     * Parses a 2xx reply with Gson into the callback's type argument (e.g. RespObj<PersonModel>)
     * for onSuccess; an error reply with a body goes to onfail(Context, String), anything else to
     * onfail(). All on the main thread.
     */
    private <T> void request(Request request, final HttpCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable fail = new Runnable() {
            @Override
            public void run() {
                callBack.onfail();
            }
        };
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(fail);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Runnable result = fail;
                try {
                    final String body = response.body().string();
                    if (response.isSuccessful()) {
                        Type type = ((ParameterizedType) callBack.getClass().getGenericSuperclass())
                                .getActualTypeArguments()[0];
                        final T data = new Gson().fromJson(body, type);
                        if (data != null)
                            result = new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onSuccess(data);
                                }
                            };
                    } else if (!body.isEmpty()) {
                        result = new Runnable() {
                            @Override
                            public void run() {
                                callBack.onfail(getContext(), body);
                            }
                        };
                    }
                } catch (IOException | RuntimeException e) {
                    // result stays fail
                }
                main.post(result);
            }
        });
    }

    /** Prepares the loading dialog; showLoadImg does it too when needed. */
    public void initLoadImg(View v) {
        loadDialog = new Dialog(getActivity());
        loadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadDialog.setContentView(R.layout.uilib_loading);
        loadDialog.setCanceledOnTouchOutside(false);
    }

    public void showLoadImg() {
        if (loadDialog == null)
            initLoadImg(null);
        if (!loadDialog.isShowing())
            loadDialog.show();
    }

    public void dismissLoadImg() {
        if (loadDialog != null && loadDialog.isShowing())
            loadDialog.dismiss();
    }

    /** Uses the layout's own loading view, shown and hidden by show/dismissSelfLoadImg. */
    public void initSelfLoadImg(View loadView) {
        selfLoadView = loadView;
    }

    public void showSelfLoadImg() {
        selfLoadView.setVisibility(View.VISIBLE);
    }

    public void dismissSelfLoadImg() {
        selfLoadView.setVisibility(View.GONE);
    }

    public void hideSoftInput(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** Adds the hidden emptyView over the list inside the refresh layout. */
    public void addEmpty(LayoutInflater inflater, ViewGroup refresh) {
        emptyView = inflater.inflate(R.layout.uilib_empty, refresh, false);
        emptyView.setVisibility(View.GONE);
        refresh.addView(emptyView);
    }

    /** Tells listener the trimmed text on every change; clear empties the field. */
    public void initSearch(final EditText input, String hint, final SearchListener listener, ImageView clear) {
        input.setHint(hint);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.search(s.toString().trim());
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText("");
            }
        });
    }
}
