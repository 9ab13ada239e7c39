package com.nt.app.uilib.activity;

import android.view.View;
import android.widget.FrameLayout;

import com.nt.app.uilib.R;

/**
 * Host of FragmentUtil.popUpWindow: the fragment alone, without toolbar, over the opener (the
 * theme is translucent). A tap that no view of the fragment takes closes it.
 */
public class PopupActivity extends ContainerActivity {

    @Override
    protected void initLayout() {
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.uilib_content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(content);
    }
}
