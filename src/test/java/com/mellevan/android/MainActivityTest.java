/*
 * Robolectric tests of MainActivity as a whole: what a start shows and starts, the drawer pages
 * and link items, settings deletion, and the review and promo dialogs. Each test starts the
 * activity through TestWifi and reads results off Robolectric shadows: the latest dialogs, the
 * next started activity or service, the main looper's queue and the log. next pops the oldest
 * activity intent not yet taken, so tests call it once before an action to drop an earlier intent.
 * navigate fires a drawer item by id and idles the looper, so the page swap is done before
 * anything is read.
 */
package com.mellevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.fragments.AboutFragment;
import com.mellevan.android.fragments.DevicesFragment;
import com.mellevan.android.fragments.LogsFragment;
import com.mellevan.android.fragments.MainFragment;
import com.mellevan.android.fragments.ManualFragment;
import com.mellevan.android.fragments.MapFragment;
import com.mellevan.android.fragments.NetworksFragment;
import com.mellevan.android.fragments.SettingsFragment;
import com.mellevan.android.fragments.ToolsFragment;
import com.mellevan.android.fragments.WidgetFragment;
import com.mellevan.android.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsExpiredDialogStartsServiceAndOpensHome() throws Exception {
        // A plain start, with no connection, ends on the home page titled Network.
        MainActivity activity = TestWifi.start();

        assertEquals("Network", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.nav_view));
        // The expiry notice is the latest dialog and is still showing after start.
        Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        assertEquals("This app version expired. Update on google play.",
                ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(activity, MyService.class), service.getComponent());
        // After start the vendormac database must exist on disk at over 100 000 bytes, so vendor
        // lookups have data to read.
        assertTrue(new File(activity.getDatabasePath("vendormac").getPath()).length() > 100000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        // The first UsageTracker log line must record the home page event.
        assertTrue(ShadowLog.getLogsForTag("UsageTracker").get(0).msg.contains("event 26928 HOME"));
    }

    @Test
    public void closedAppIsTickedNoMore() throws Exception {
        // The activity is taken through pause, stop and destroy, then the looper is run 10 s
        // forward. A next task time of zero, an empty queue, shows that no repeating tick was left
        // scheduled.
        TestWifi.launch().pause().stop().destroy();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }

    @Test
    public void startOpensDevicesPageWhenTheStoredNetworkIsInUse() throws Exception {
        // Activating stores the network as active, and a fresh start on the same network then
        // opens the devices page instead of home.
        MainActivity first = NetworkFlowTest.startConnected("255.255.255.0");
        NetworkFlowTest.click(first, R.id.main_btn_activate);

        MainActivity again = TestWifi.start();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment);
    }

    static void navigate(MainActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDrawerItemOpensItsPageWithItsTitleAndBackClosesTheDrawer() throws Exception {
        MainActivity activity = TestWifi.start();
        // The three arrays are parallel: item i must give title i and fragment class i.
        // nav_default comes last, so the way back to the home page is checked too.
        int[] items = {R.id.nav_devices, R.id.nav_map, R.id.nav_logs, R.id.nav_networks, R.id.nav_tools,
                R.id.nav_settings, R.id.nav_widget, R.id.nav_manual, R.id.nav_about, R.id.nav_default};
        String[] titles = {"Devices", "Map", "Logs", "Networks", "Tools", "Settings", "Widget", "Manual", "About", "Network"};
        Class<?>[] pages = {DevicesFragment.class, MapFragment.class, LogsFragment.class, NetworksFragment.class,
                ToolsFragment.class, SettingsFragment.class, WidgetFragment.class, ManualFragment.class,
                AboutFragment.class, MainFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigate(activity, items[i]);
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            assertEquals(pages[i], activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open must close it without finishing the activity. The loop steps
        // time by 100 ms and calls computeScroll so the closing animation can run to its end
        // before the check.
        activity.onBackPressed();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkItemsOpenStorePagesMailAndTheMakersPage() throws Exception {
        MainActivity activity = TestWifi.start();
        // Drops the activity intent left by the start, so each next below belongs to the item just
        // fired.
        next(activity);

        navigate(activity, R.id.nav_myip);
        assertEquals("https://play.google.com/store/apps/details?id=cz.webprovider.whatismyipaddress", next(activity).getDataString());
        navigate(activity, R.id.nav_speedtest);
        assertEquals("https://play.google.com/store/apps/details?id=net.meter.android", next(activity).getDataString());
        // The default locale is switched to Czech only while loadLocale runs. The speed-test link
        // then points to a different store page than before, so that link follows the loaded
        // locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("cs", "CZ"));
        activity.loadLocale();
        Locale.setDefault(locale);
        navigate(activity, R.id.nav_speedtest);
        assertEquals("https://play.google.com/store/apps/details?id=cz.webprovider.rychlost", next(activity).getDataString());
        navigate(activity, R.id.nav_wifianalyzer);
        assertEquals("market://details?id=cz.webprovider.wifianalyzer", next(activity).getDataString());

        // Feedback wraps a mail intent in a chooser, and the subject ends with the version and the
        // package name.
        navigate(activity, R.id.nav_feedback);
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@appmaker.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(version: 1.37 - com.mellevan.android)"));

        activity.findViewById(R.id.navHeaderMainBy).performClick();
        assertEquals("http://www.appmaker.example", next(activity).getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndMailsUs() throws Exception {
        MainActivity activity = TestWifi.start();
        navigate(activity, R.id.nav_about);
        assertEquals("1.37", NetworkFlowTest.text(NetworkFlowTest.page(activity), R.id.textview_app_version));
        next(activity);

        NetworkFlowTest.click(activity, R.id.button_mail_us);
        Intent mail = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    }

    @Test
    public void settingsDeleteEmptiesTheStoreAndRestartsTheApp() throws Exception {
        MainActivity activity = NetworkFlowTest.startConnected("255.255.255.0");
        // Connecting stores exactly one network. Delete must leave none, finish the activity, stop
        // MyService and start a new MainActivity.
        assertEquals(1, new WifiDatabase(activity).getAllNetworks().size());
        navigate(activity, R.id.nav_settings);
        next(activity);

        NetworkFlowTest.click(activity, R.id.main_btn_delete);

        assertTrue(new WifiDatabase(activity).getAllNetworks().isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(MyService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void reviewRequestShowsOnceAfterThreeDaysAndPromoOpensTheStore() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Marking the first run as done four days ago (4 × 86400 s) makes this start show the
        // review request.
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRun", false)
                .putLong("firstRunUnixTime", System.currentTimeMillis() / 1000 - 4 * 86400).commit();
        MainActivity activity = TestWifi.start();

        // The review request is the second-last dialog shown and the promo is the last. Showing
        // the review sets reviewRequestDisplayed.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog review = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals("Do you like this app? Please rate it in the store or send us your feedback.",
                ((TextView) review.findViewById(android.R.id.message)).getText().toString());
        assertTrue(context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("reviewRequestDisplayed", false));
        next(activity);
        // The review's positive button opens this app's own store page.
        DevicesTest.press(review, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.mellevan.android", next(activity).getDataString());

        AlertDialog promo = (AlertDialog) shown.get(shown.size() - 1);
        // The promo's positive button opens another app's store page. The header's promo area
        // opens the same page, and the UsageTracker log records that event.
        DevicesTest.press(promo, DialogInterface.BUTTON_POSITIVE);
        String store = next(activity).getDataString();
        assertTrue(store.startsWith("market://details?id=") && !store.endsWith("mellevan.android"));
        LinearLayout header = activity.findViewById(R.id.nav_header_main);
        header.findViewById(R.id.alt_rkl_layout).performClick();
        assertEquals(store, next(activity).getDataString());
        assertTrue(ShadowLog.getLogsForTag("UsageTracker").toString().contains("event 26881 nonof"));

        // With reviewRequestDisplayed now set, a second start must add exactly two dialogs; this
        // count is how the test checks that the request shows once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TestWifi.start();
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
    }
}
