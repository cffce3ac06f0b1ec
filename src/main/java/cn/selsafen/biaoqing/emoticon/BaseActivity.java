package cn.selsafen.biaoqing.emoticon;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of every screen: the action bar's back arrow closes the screen, unless a screen turns
 * mShowBack off in its onCreate.
 */
public class BaseActivity extends Activity {
    protected boolean mShowBack = true;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(mShowBack);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mShowBack && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
