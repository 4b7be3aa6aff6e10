package com.mellevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.mellevan.android.fragments.MainFragment;
import com.mellevan.android.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsExpiredDialogStartsServiceAndOpensHome() throws Exception {
        MainActivity activity = TestWifi.start();

        assertEquals("Network", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.nav_view));
        Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        assertEquals("This app version expired. Update on google play.",
                ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(activity, MyService.class), service.getComponent());
        assertTrue(new File(activity.getDatabasePath("vendormac").getPath()).length() > 100000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }
}
