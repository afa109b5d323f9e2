/*
 * Robolectric tests of the main screen, each started through AppRig. One checks that the four tab
 * buttons, the pager and the title stay in step. The other checks that destroying the screen
 * leaves no receiver behind.
 */
package com.valnera.app.suncsmart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valnera.app.suncsmart.R;
import com.valnera.permission.PermissionCallback;
import com.valnera.testutil.AppRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsAndTheTitleFollowsTheTappedTab() {
        MainActivity activity = AppRig.startMain().get();
        ViewPager pager = activity.findViewById(R.id.svp_content);
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals(4, pager.getAdapter().getCount());

        // The tabs and titles are paired by index. Tabs are clicked from last to first, and after
        // each click the pager page, the title and the tab's checked state must all match that
        // tab.
        int[] tabs = {R.id.ctv_cct_change, R.id.ctv_style, R.id.ctv_music, R.id.ctv_rhythm};
        int[] titles = {R.string.color, R.string.style, R.string.music, R.string.rhythm};
        for (int i = tabs.length - 1; i >= 0; i--) {
            CheckedTextView tab = activity.findViewById(tabs[i]);
            tab.performClick();
            AppRig.idle();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(activity.getString(titles[i]), title.getText().toString());
            assertTrue(tab.isChecked());
        }
    }

    @Test
    public void destroyLeavesNoPermissionReceiverBehind() {
        AppRig.startMain().pause().stop().destroy();
        // No broadcast receiver for the permission-open action may remain once the screen has been
        // through pause, stop and destroy.
        assertFalse(shadowOf(AppRig.app()).hasReceiverForIntent(new Intent(PermissionCallback.ACTION_PERMISSION_OPEN)));
    }
}
