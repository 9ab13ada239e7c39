/*
 * Loads images into ImageViews with Glide, using two shared option sets. Avatars are cropped to a
 * circle, and user_av is shown while loading and on error. Goods images are center-cropped and
 * fall back to the launcher icon. Each option set is built on its first use and reused after that.
 */
package com.nt.app.ymm.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nt.app.ymm.R;

public class ImageTool {
    static private RequestOptions userRequestOptions;

    static public void loadUser(Context context, String url, ImageView imageView) {
        if (userRequestOptions == null) {
            userRequestOptions = new RequestOptions().placeholder(R.mipmap.user_av)
                    .error(R.mipmap.user_av).circleCrop();
        }
        Glide.with(context).load(url).apply(userRequestOptions).into(imageView);
    }

    static private RequestOptions goodsRequest;

    static public void loadGoods(Context context, String url, ImageView imageView) {
        if (goodsRequest == null) {
            goodsRequest = new RequestOptions().placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher).centerCrop();
        }
        Glide.with(context).load(url).apply(goodsRequest).into(imageView);
    }

}
