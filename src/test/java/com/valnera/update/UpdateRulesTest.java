/*
 * Checks two update rules: how UpdateHelper.compareVersion orders dotted version strings, and
 * which prompt AskUpdateActivity shows for each mix of its three boolean extras, reading tv_prompt
 * after a full Robolectric start.
 */
package com.valnera.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.testutil.AppRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    @Test
    public void compareVersionComparesNumericPartsAndPadsWithZero() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertEquals(1, UpdateHelper.compareVersion("1.10", "1.9"));
        assertEquals(-1, UpdateHelper.compareVersion("1.3", "1.4"));
        // A missing part counts as zero, so "1.3" equals "1.3.0" but loses to "1.3.1".
        assertEquals(0, UpdateHelper.compareVersion("1.3", "1.3.0"));
        assertEquals(-1, UpdateHelper.compareVersion("1.3", "1.3.1"));
        assertEquals(1, UpdateHelper.compareVersion("1.3.0.2", "1.3"));
        assertEquals(1, UpdateHelper.compareVersion("2", "1.9.9"));
        // A non-numeric part must throw NumberFormatException; fail() runs only if nothing is
        // thrown.
        try {
            UpdateHelper.compareVersion("1.3", "1.x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    private static String prompt(boolean needNetwork, boolean checkEnable, boolean showUpdate) {
        Intent i = new Intent(AppRig.app(), AskUpdateActivity.class)
                .putExtra(AskUpdateActivity.NEED_NETWORK, needNetwork)
                .putExtra(AskUpdateActivity.CHECK_ENABLE, checkEnable)
                .putExtra(AskUpdateActivity.SHOW_UPDATE, showUpdate);
        AskUpdateActivity a = Robolectric.buildActivity(AskUpdateActivity.class, i).setup().get();
        return ((TextView) a.findViewById(R.id.tv_prompt)).getText().toString();
    }

    @Test
    public void askUpdateChoosesNetworkThenCheckFailThenUpdateThenLatest() {
        // A network need wins even with an update to show, then a failed check; only after a
        // passed check does SHOW_UPDATE pick between the two remaining prompts.
        assertEquals(AppRig.app().getString(R.string.check_need_network), prompt(true, false, true));
        assertEquals(AppRig.app().getString(R.string.check_fail), prompt(false, false, true));
        assertEquals(AppRig.app().getString(R.string.update_or_not), prompt(false, true, true));
        assertEquals(AppRig.app().getString(R.string.current_version_is_latest), prompt(false, true, false));
    }
}
