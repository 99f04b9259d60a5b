/*
 * Opens the app-info screen through the More tab and the settings screen. It checks that the
 * screen shows the app name and the app_version string filled with the package's versionName.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.contacts.MoreFragment;

/** App info from the settings screen: the app's name and its version from the package. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @BeforeClass
    public static void startServer() {
        // The returned server is not kept, as this test inspects no server state.
        AppHarness.server();
    }

    @Test
    public void showsNameAndVersion() throws Exception {
        Activity home = AppHarness.loginToHome("912400001", "secret1", "Ann");
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        AppHarness.next(SettingActivity.class, 5000).findViewById(R.id.v_app_info).performClick();
        AppInfoActivity info = AppHarness.next(AppInfoActivity.class, 5000);
        // The expected version is read from the package manager at run time, so the check follows
        // whatever versionName the build has.
        String version = info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName;
        assertTrue(AppHarness.texts(info).contains(info.getString(R.string.app_name)));
        assertTrue(AppHarness.texts(info).contains(info.getString(R.string.app_version, version)));
        // Guards against an empty versionName, which would make the format check above match
        // almost trivially.
        assertTrue(version.length() > 0);
    }
}
