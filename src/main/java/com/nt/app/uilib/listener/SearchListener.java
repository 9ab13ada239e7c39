package com.nt.app.uilib.listener;

/**
 * Told the search text whenever it changes (BaseFragment.initSearch).
 */
public interface SearchListener {
    void search(String string);
}
