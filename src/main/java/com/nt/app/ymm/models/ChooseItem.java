package com.nt.app.ymm.models;

import java.io.Serializable;

/**
 * A row the client builds itself: a menu entry, a window choice, a photo slot or a wrapped record
 * (tag). Type 0 is the default kind.
 */
public class ChooseItem implements Serializable {
    private String title;
    private String id;
    private int type;
    private Object tag;
    private int drawable;
    private String imageurl;
    private String bigImgUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getBigImgUrl() {
        return bigImgUrl;
    }
}
