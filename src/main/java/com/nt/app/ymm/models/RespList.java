package com.nt.app.ymm.models;

import java.util.List;

/**
 * Wraps a list of elements of type V under the key "list".
 */
public class RespList<V> {
    private List<V> list;

    public List<V> getList() {
        return list;
    }
}
