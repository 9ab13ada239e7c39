package com.nt.app.uilib.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.nt.app.uilib.R;

/**
 * Host of FragmentUtil.navigateToInNewActivity: the toolbar above one fragment, made from the
 * Intent's class name with the Intent's Bundle as its arguments (null stays null).
 */
public class ContainerActivity extends BaseActivity {

    public static final String EXTRA_FRAGMENT = "uilib_fragment";
    public static final String EXTRA_ARGS = "uilib_args";

    @Override
    protected void initLayout() {
        setContentView(R.layout.uilib_container);
    }

    @Override
    protected void initView() {
        addFinish();
        // After a restart the fragment manager has already brought the fragment back.
        if (fragment() == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT),
                    getIntent().getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction().add(R.id.uilib_content, fragment).commit();
        }
    }

    private Fragment fragment() {
        return getSupportFragmentManager().findFragmentById(R.id.uilib_content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment made carry its index above the low 16 bits and super has delivered
        // them; those this activity made (e.g. the picker started with it) go on to the fragment.
        if ((requestCode >> 16) == 0 && fragment() != null)
            fragment().onActivityResult(requestCode, resultCode, data);
    }
}
