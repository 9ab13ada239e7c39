// Stand-in for the codbking date picker (com.codbking.widget), which no registry serves: written from
// the app's calls only. What a date dialog picks: a full date or a year.
package com.codbking.widget.bean;

public enum DateType {
    TYPE_YMD,
    TYPE_Y
}
