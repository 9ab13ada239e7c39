// Stand-in for the codbking date picker (com.codbking.widget), which no registry serves: written from
// the app's calls only. The listener that receives the date picked.
package com.codbking.widget;

import java.util.Date;

public interface OnSureLisener {

    void onSure(Date date);
}
