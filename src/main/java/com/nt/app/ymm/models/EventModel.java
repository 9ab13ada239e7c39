/*
 * Plain holder pairing an int type and a Bundle with a source class and a target class.
 */
package com.nt.app.ymm.models;

import android.os.Bundle;

public class EventModel {
    public int type;
    public Bundle bundle;
    public Class fromClass;
    public Class toClass;
}
