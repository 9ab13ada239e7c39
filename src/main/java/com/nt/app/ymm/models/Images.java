/*
 * Describes one image entry by a title and URL, a URL alone, or a drawable resource id, with
 * optional link and adId.
 */
package com.nt.app.ymm.models;

import java.io.Serializable;

public class Images implements Serializable {
    public String title;
    public String imgUrl;
    /**
     * Set only by the int constructor, so it reads 0 for URL-based entries.
     */
    public int drawable;
    public String link;

    public Images(String title, String imgUrl) {
        this.title = title;
        this.imgUrl = imgUrl;
    }

    public Images(int drawable) {
        this.drawable = drawable;
    }

    public Images(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * 广告id
     */
    public String adId;
}
