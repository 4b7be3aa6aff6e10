/*
 * Runs the app's drawer-driven main screen. A navigation choice stores a page number in
 * currentPage, showPageFragment swaps a newly built fragment into the container, and
 * redrawFragment reloads network data and refreshes the home or devices page. Connection details
 * reach wifiData through updateConnection, which also broadcasts a widget update and rebuilds the
 * current page. A PeriodicUpdater thread calls onTick, which refreshes devices and the page every
 * refreshInterval ticks. The paused flag, cleared in onResume and set in onPause, gates ticks,
 * broadcast handling and connection updates. Start-up also reads first-run preferences that decide
 * a one-time review prompt, and checks the package signature, which decides a promo dialog and
 * card.
 */
package com.mellevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellevan.android.device.WifiNetInfo;
import com.mellevan.android.device.WifiScanner;
import com.mellevan.android.fragments.AboutFragment;
import com.mellevan.android.fragments.DevicesFragment;
import com.mellevan.android.fragments.FragmentHost;
import com.mellevan.android.fragments.LogsFragment;
import com.mellevan.android.fragments.MainFragment;
import com.mellevan.android.fragments.ManualFragment;
import com.mellevan.android.fragments.MapFragment;
import com.mellevan.android.fragments.NetworksFragment;
import com.mellevan.android.fragments.SettingsFragment;
import com.mellevan.android.fragments.ToolsFragment;
import com.mellevan.android.fragments.WidgetFragment;
import com.mellevan.android.receivers.PeriodicUpdater;
import com.mellevan.android.receivers.WifiStateReceiver;
import com.mellevan.android.service.MyService;
import com.mellevan.android.database.VendorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stats.tracking.client.UsageTracker;

/**
 * Main screen. It hosts one page fragment at a time in R.id.container, keeps the wifi details of
 * the current connection in wifiData, and talks to MyService through broadcasts on the
 * "com.mellevan.android.toservice" action.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentHost {

    /**
     * Created in initVendorLookup only after the vendor file has been copied from assets.
     * lookupVendor delegates to it, so calling it before initialize has run would hit null.
     */
    public VendorDatabase vendorLookup;

    /**
     * A fresh receiver is created and registered in each onStart and unregistered in the matching
     * onStop.
     */
    WifiStateReceiver wifiStateReceiver;
    /**
     * Holds whichever dialog was shown last: the expiry, promo and review dialogs each overwrite
     * it.
     */
    AlertDialog dialog;
    /**
     * Same object as this. It is kept for onTick and for the layout inflater in showPromoCard.
     */
    private MainActivity activity;
    /**
     * Application context set in onCreate. checkSignature, the launch intents of other apps and
     * the usage tracker go through it.
     */
    private static Context appContext;
    /**
     * Runs updater, which is started in initialize and told to stop in onDestroy.
     */
    private Thread worker;
    private PeriodicUpdater updater;
    /**
     * Built in registerActionFilter during onCreate. onResume, which always follows onCreate, uses
     * it to register networkReceiver.
     */
    private IntentFilter intentFilter;

    /**
     * The page numbers that setCurrentPage takes and the page switches below test.
     */
    public final int pageHome = 0;
    public final int pageDevices = 1;
    public final int pageMap = 2;
    public final int pageLogs = 3;
    public final int pageNetworks = 4;
    public final int pageTools = 5;
    public final int pageSettings = 6;
    public final int pageWidget = 7;
    public final int pageManual = 8;
    public final int pageAbout = 9;

    /**
     * Each page field is replaced by a new instance whenever that page is shown. References to
     * pages left earlier stay non-null, so the null checks below only tell whether a page was ever
     * shown.
     */
    public MainFragment homeFragment = null;
    public DevicesFragment devicesFragment = null;
    public NetworksFragment networksFragment = null;
    public LogsFragment logsFragment = null;
    public MapFragment mapFragment = null;
    public ToolsFragment toolsFragment = null;
    public WidgetFragment widgetFragment = null;
    public SettingsFragment settingsFragment = null;
    public ManualFragment manualFragment = null;
    public AboutFragment aboutFragment = null;

    /**
     * True between onPause and onResume. While it is set, ticks, broadcasts and connection updates
     * are ignored.
     */
    private boolean paused = false;
    /**
     * initialize switches this to the devices page when the network is active at start.
     */
    private int currentPage = pageHome;

    /**
     * Filled by loadLocale. The country is lower-cased so that the speed-test choice can compare
     * it with "cz".
     */
    String language = "";
    String country = "";

    /**
     * Counts onTick calls up to refreshInterval. With 15, ticks 1 to 14 only announce the app, and
     * the 15th resets the counter to 0 and refreshes.
     */
    private int refreshCounter = 0;
    private int refreshInterval = 15;

    /**
     * Prevents refreshDeviceState from starting a second reload while one is still running.
     */
    private boolean updatingDevices = false;

    /**
     * Read by refreshDeviceState: testDevices fills sample devices instead of reloading, and
     * fakeMacs runs useFakeMacs first.
     */
    public boolean testDevices = false;
    public boolean fakeMacs = false;

    /**
     * Created in initDatabase. updateConnection, redrawFragment and refreshDeviceState all use it,
     * and onDestroy closes its storage.
     */
    public WifiScanner database;

    Context context = this;

    public WifiNetInfo wifiData = new WifiNetInfo();

    /**
     * Set by checkSignature in initialize. A false value, together with the review interval, leads
     * to the promo dialog.
     */
    private boolean hasValidSignature = false;
    /**
     * Holds the last signature hash that checkSignature compared, or 0 if it failed before reading
     * any. Both tracking events send this value.
     */
    private int signatureHash = 0;

    String referrer = "";
    /**
     * Nothing in this class assigns these coordinates, so the tracking events send the values set
     * here.
     */
    double latitude = 0;
    double longitude = 0;
    String source = "";
    String appVersionCode = "";

    public boolean firstRun = false;
    private long firstRunTime = 0;
    /**
     * Computed once when the activity object is built, so every first-run and promo check compares
     * against that moment, not against the time of the call.
     */
    long nowSeconds = System.currentTimeMillis() / 1000;
    /**
     * Three days in seconds: 86400 * 3 = 259200.
     */
    int reviewIntervalSeconds = 86400 * 3;

    /**
     * Cleared in onCreate once the clock passes the fixed cutoff. onTick then closes the scanner
     * storage on every tick.
     */
    private boolean notExpired = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = this;
        appContext = getApplicationContext();

        // The layout must be set before any findViewById below and before initialize, which
        // refreshes pages inside R.id.container.
        setContentView(R.layout.activity_main);

        // Current Unix time in whole seconds, compared against a fixed cutoff in the same unit.
        int d = (int) (System.currentTimeMillis() / 1000);
        if (d > 1566480000) {
            notExpired = false;
        }

        if (!notExpired) {
            // The button's handler is empty, so pressing it only dismisses the dialog and the app
            // keeps starting.
            dialog = new AlertDialog.Builder(this)
                    .setTitle("App version")
                    .setMessage("This app version expired. Update on google play.")
                    .setNeutralButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface argDialog, int arg1) {
                        }
                    })
                    .show();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar indicator match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A null tint list keeps each menu icon's own colors instead of tinting them.
        navigationView.setItemIconTintList(null);

        TextView footerText = findViewById(R.id.navHeaderMainBy);
        footerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openUrl("http://www.appmaker.example");
            }
        });
        // The underline flag is ORed in so that the paint flags the view already has are kept.
        footerText.setPaintFlags(footerText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The locale is read before initialize so that country is ready for the speed-test menu
        // item.
        loadLocale();
        initialize();

    }

    public void loadLocale() {
        // The country is lower-cased, so a default locale country of "CZ" becomes "cz".
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry().toLowerCase();
    }

    public void restartApp() {
        // The service is stopped first. The new activity's onCreate starts it again through
        // registerActionFilter.
        stopService(new Intent(this, MyService.class));
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press. Otherwise the default handling finishes the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only the devices page has its own menu, with view-mode and sort-order items. Every other
        // page gets the main menu.
        switch (currentPage) {

            case pageDevices: {
                getMenuInflater().inflate(R.menu.devices, menu);
                break;
            }
            default: {
                getMenuInflater().inflate(R.menu.main, menu);
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The view and sort items exist only in the devices menu. devicesFragment is set by
        // showPageFragment when that page is shown.
        switch (currentPage) {
            case pageDevices: {
                switch (id) {
                    case R.id.show_0: {
                        devicesFragment.setViewMode(0);
                        break;
                    }
                    case R.id.show_1: {
                        devicesFragment.setViewMode(1);
                        break;
                    }
                    case R.id.order_0: {
                        devicesFragment.setSortOrder(0);
                        break;
                    }
                    case R.id.order_1: {
                        devicesFragment.setSortOrder(1);
                        break;
                    }
                }
                break;
            }
        }

        // The settings item is consumed here and starts nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        String app = "";
        Intent appIntent;
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Page items only change currentPage, and the fragment swap happens after the switch.
        // Items for other apps launch the app if it is installed and otherwise open its store
        // listing.
        switch (id) {
            case R.id.nav_default: {
                setCurrentPage(pageHome);
                break;
            }
            case R.id.nav_devices: {
                setCurrentPage(pageDevices);
                break;
            }
            case R.id.nav_networks: {
                setCurrentPage(pageNetworks);
                break;
            }
            case R.id.nav_logs: {
                setCurrentPage(pageLogs);
                break;
            }
            case R.id.nav_map: {
                setCurrentPage(pageMap);
                break;
            }
            case R.id.nav_myip: {
                appIntent = appContext.getPackageManager().getLaunchIntentForPackage("cz.webprovider.whatismyipaddress");
                if (appIntent != null) {
                    appContext.startActivity(appIntent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "cz.webprovider.whatismyipaddress")));
                }
                break;
            }
            case R.id.nav_tools: {
                setCurrentPage(pageTools);
                break;
            }
            case R.id.nav_settings: {
                setCurrentPage(pageSettings);
                break;
            }
            case R.id.nav_widget: {
                setCurrentPage(pageWidget);
                break;
            }
            case R.id.nav_speedtest: {
                // The lower-cased country from loadLocale picks which speed-test package to open.
                if (country.equals("cz")) {
                    app = "cz.webprovider.rychlost";
                } else {
                    app = "net.meter.android";
                }
                appIntent = appContext.getPackageManager().getLaunchIntentForPackage(app);
                if (appIntent != null) {
                    appContext.startActivity(appIntent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
                }
                break;
            }
            case R.id.nav_wifianalyzer: {
                // Two packages are tried in turn. If neither is installed, the market URI is
                // tried, and when no app handles it, the exception leads to the web store page.
                appIntent = appContext.getPackageManager().getLaunchIntentForPackage("info.wifianalyzer.pro");
                if (appIntent != null) {
                    appContext.startActivity(appIntent);
                } else {
                    appIntent = appContext.getPackageManager().getLaunchIntentForPackage("cz.webprovider.wifianalyzer");
                    if (appIntent != null) {
                        appContext.startActivity(appIntent);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "cz.webprovider.wifianalyzer")));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "cz.webprovider.wifianalyzer")));
                        }
                    }
                }
                break;
            }
            case R.id.nav_manual: {
                setCurrentPage(pageManual);
                break;
            }
            case R.id.nav_about: {
                setCurrentPage(pageAbout);
                break;
            }
            case R.id.nav_feedback: {
                sendFeedback();
                break;
            }
        }

        // The drawer is closed and showPageFragment runs for every item, so choosing an external
        // app also rebuilds the current page.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        showPageFragment();
        return true;
    }

    @Override
    protected void onPause() {
        // The flag is set before unregistering, and onResume registers before clearing it, so no
        // broadcast is handled while the activity is not in front.
        paused = true;
        unregisterReceiver(networkReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkReceiver, intentFilter);
        paused = false;
        // Each resume sends a tracking event and re-reads the connection, which updates wifiData
        // and rebuilds the page.
        trackHomeView();
        updateWifiState();
    }

    @Override
    public void onDestroy() {
        // Only tells the updater to stop. Any failure while closing the scanner storage is ignored
        // so that destruction goes on.
        updater.stop();
        try {
            database.storage.close();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public void sendFeedback() {
        // The version text sent in the subject is a fixed string, not read from the package.
        String versionName = "1.37 - com.mellevan.android";
        String appVersion = " (version: " + versionName + ")";

        // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", getString(R.string.feedback_email), null));

        emailIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.feedback_subject) + appVersion);
        startActivity(
                Intent.createChooser(
                        emailIntent,
                        getString(R.string.feedback_choose)
                )
        );

    }

    /**
     * Only records the page. A caller must follow with showPageFragment for the screen to change.
     */
    public void setCurrentPage(int argPageId) {
        currentPage = argPageId;
    }

    public void showPageFragment() {

        // Each case builds a new fragment, keeps it in the page field and replaces whatever is in
        // the container. Any exception, such as a commit after the state has been saved, is
        // ignored and the old content stays.
        try {
            switch (currentPage) {
                case pageHome: {
                    homeFragment = new MainFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, homeFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageDevices: {
                    devicesFragment = new DevicesFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, devicesFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageMap: {
                    mapFragment = new MapFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, mapFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageLogs: {
                    logsFragment = new LogsFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, logsFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageNetworks: {
                    networksFragment = new NetworksFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, networksFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageTools: {
                    toolsFragment = new ToolsFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, toolsFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageSettings: {
                    settingsFragment = new SettingsFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, settingsFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageWidget: {
                    widgetFragment = new WidgetFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, widgetFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageManual: {
                    manualFragment = new ManualFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, manualFragment);
                    fragmentTransaction.commit();
                    break;
                }
                case pageAbout: {
                    aboutFragment = new AboutFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, aboutFragment);
                    fragmentTransaction.commit();
                    break;
                }
            }
        } catch (Exception ex) {
        }

        // Runs after every page swap, reloading network data and refreshing the home or devices
        // page.
        redrawFragment();
    }

    /**
     * useFakeMacs runs only when fakeMacs is set, and it runs before the devices are filled
     * or reloaded.
     */
    private void refreshDeviceState() {
        if (!updatingDevices) {
            updatingDevices = true;

            if (fakeMacs) {
                database.useFakeMacs();
            }

            if (testDevices) {
                database.fillTestDevices();
            } else {
                database.reloadDevices();
            }

            updatingDevices = false;
        }
    }

    /**
     * Sends netActivated to the service, then the same appRuns message that ticks send.
     */
    public void sendNetActivated() {
        Intent intent = new Intent();
        intent.setAction("com.mellevan.android.toservice");
        intent.putExtra("type", "netActivated");
        intent.putExtra("data", "true");
        sendBroadcast(intent);
        sendAppRunning();
    }

    /**
     * Registered in onResume for the action in intentFilter and removed in onPause.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Also drops any delivery that arrives after onPause has set the flag.
            if (!paused) {
                String intentAction = intent.getAction().toString();
                String paramType = "";
                String paramData = "";
                try {
                    // Either extra may be missing. A null value skips all handling below.
                    paramType = intent.getStringExtra("type");
                    paramData = intent.getStringExtra("data");
                } catch (Exception e) {
                }

                if (paramType != null && paramData != null) {
                    Log.d("mojebr", "BroadcastReceiver action " + intentAction + " | type " + paramType + " | data: " + paramData);
                    switch (paramType) {
                        case "service": {
                            // Only a service message of "scan-finished" redraws the page, and
                            // "news" messages are accepted but do nothing.
                            if (paramData.equals("scan-finished")) {
                                Log.d("mojebr", "redrawFragmentContent");
                                redrawFragment();
                            }
                            break;
                        }
                        case "news": {
                            break;
                        }
                    }
                }
            }

        }
    };

    private void redrawFragment() {
        // Network data is reloaded before every page refresh, even when the current page has no
        // refresh of its own.
        database.reloadNet();

        Log.d("mojebr", "redrawFragmentContent " + currentPage);

        switch (currentPage) {
            case pageHome: {
                if (homeFragment != null) {
                    homeFragment.onRefresh();
                }
                break;
            }
            // On the devices page the device list is reloaded before the fragment refreshes, so it
            // shows the new state.
            case pageDevices: {
                if (devicesFragment != null) {
                    Log.d("mojebr", "mDevicesFragment!=null");
                    refreshDeviceState();
                    devicesFragment.onRefresh();
                }
                break;
            }
        }
    }

    private void initialize() {
        // The updater thread starts first and calls onTick from then on, while the other set-up
        // steps follow.
        updater = new PeriodicUpdater(this);
        worker = new Thread(updater);
        worker.start();

        // The scanner must exist before updateWifiState, which calls database.refreshNetwork, and
        // before the net check below.
        initDatabase();
        initVendorLookup();
        registerActionFilter();

        updateWifiState();
        // When a network is already active at start, the devices page opens instead of home.
        if (database.net.isActive()) {
            setCurrentPage(pageDevices);
        }

        // checkFirstRun must run before the promo test because it sets firstRunTime. On a first
        // run firstRunTime equals nowSeconds, so nowSeconds > nowSeconds + 259200 is false and no
        // promo appears.
        checkFirstRun();

        hasValidSignature = checkSignature();
        // On later starts, the promo appears once more than 259200 seconds have passed since the
        // stored first run and the signature did not match.
        if (nowSeconds > (firstRunTime + reviewIntervalSeconds) && !hasValidSignature) {
            showPromoCard();
        }
        // The page chosen above is shown, and then the service is told the app is running.
        showPageFragment();
        sendAppRunning();
    }

    public void checkFirstRun() {
        // Defaults to now, so the promo test in initialize is false on a first run.
        firstRunTime = nowSeconds;

        // A missing key reads as true, so the first start after install or after clearing data
        // counts as the first run.
        firstRun = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .getBoolean("firstRun", true);

        if (firstRun) {
            // Records that first start has happened and when, in Unix seconds, for later review
            // and promo checks.
            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                    .putBoolean("firstRun", false)
                    .putLong("firstRunUnixTime", nowSeconds)
                    .apply();
        } else {
            // The review prompt needs a stored first-run time more than three days old and no
            // earlier prompt. For example, first run at T and a start at T + 259201 shows it.
            boolean reviewRequestDisplayed = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("reviewRequestDisplayed", false);
            firstRunTime = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getLong("firstRunUnixTime", 0);

            if (!reviewRequestDisplayed && nowSeconds > (firstRunTime + reviewIntervalSeconds)) {
                // The flag is written synchronously before the dialog appears, so the prompt is
                // shown only once however it is dismissed.
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("reviewRequestDisplayed", true).commit();
                showReviewRequest();
            }
        }
    }

    private boolean checkSignature() {
        try {
            Context mainContext = appContext;

            PackageInfo info = mainContext.getPackageManager().getPackageInfo(
                    mainContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Returns true at the first signature whose hash equals the fixed constant. Otherwise
            // signatureHash keeps the last hash read.
            for (Signature signature : info.signatures) {
                signatureHash = signature.hashCode();

                if (signatureHash == 439980726) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing package entry, counts as no match.
            return false;
        }
        return false;
    }

    private void registerActionFilter() {
        // Only this action is listened for by networkReceiver, and the filter is registered in
        // onResume.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.mellevan.android.action");
        // The service is started here on every onCreate, and restartApp relies on that.
        startService(new Intent(this, MyService.class));
    }

    private void initDatabase() {
        database = new WifiScanner(this);
    }

    public void openStorePage() {
        // The market URI is tried first. When no app handles it, the thrown exception leads to the
        // web store page.
        String o = new StringBuilder().append("c").append("om.w").toString() + "ifilanguard.android";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + o)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + o)));
        }
    }

    private void updateWifiState() {
        // Stays "disconnected" unless every check below succeeds.
        String wifiState = "disconnected";
        WifiManager wifi;
        WifiInfo wd = null;
        try {
            ConnectivityManager connman = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // When no network is active, getActiveNetworkInfo returns null and the exception
            // handler ends the attempt, so it is reported as disconnected.
            if (connman.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                wifi = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wd = wifi.getConnectionInfo();
                // The connection counts only when wifi is enabled and connection info exists. Only
                // then is the WifiManager passed along for DHCP data.
                if (wifi.isWifiEnabled() && wd != null) {
                    wifiState = "connected";
                    updateConnection(wifiState, wd, wifi);
                    return;
                }
            }
        } catch (Exception ex) {
        }
        // Any other path reports disconnected with null data, which resets wifiData.
        updateConnection(wifiState, null, null);
    }


    public void showPromoCard() {
        // The promo event always reports this fixed source value, and referrer starts empty.
        source = "nonof";
        referrer = "";

        // From API 22, the referrer host is used. Earlier versions use the calling activity's
        // class name. A failure in either leaves referrer empty.
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            try {
                referrer = this.getReferrer().getHost().toString();
            } catch (Exception e) {
            }
        } else {
            try {
                referrer = this.getCallingActivity().getClassName().toString();
            } catch (Exception e) {
            }
        }

        try {
            // A tracking failure is ignored so that the dialog still appears.
            UsageTracker tracker = new UsageTracker(15);
            tracker.trackEvent(appContext, 26881, source, "com.mellevan.android", "1.37", referrer, signatureHash, latitude, longitude);
        } catch (Exception ex) {

        }

        AlertDialog.Builder pDialogBuilder = new AlertDialog.Builder(this);
        pDialogBuilder.setTitle(R.string.no_title);
        pDialogBuilder.setMessage(R.string.no_text);
        // The only button opens the store page. Other dismissals just close the dialog.
        pDialogBuilder.setPositiveButton(R.string.uni_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openStorePage();
            }
        });
        dialog = pDialogBuilder.show();

        LinearLayout navHeader = findViewById(R.id.nav_header_main);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // The card is inflated with the header as its layout parent but not attached, then added
        // explicitly. Each call adds one more card.
        View cardView = layoutInflater.inflate(R.layout.alt_rkl, navHeader, false);
        LinearLayout cardLayout = cardView.findViewById(R.id.alt_rkl_layout);
        cardLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openStorePage();
            }
        });

        navHeader.addView(cardView);
    }

    public void showReviewRequest() {
        AlertDialog.Builder pDialogBuilder = new AlertDialog.Builder(this);
        pDialogBuilder.setTitle(R.string.title_activity_review_request);
        pDialogBuilder.setMessage(R.string.review_request_text);
        // Opens this app's own store listing, trying the market URI first and falling back to the
        // web page.
        pDialogBuilder.setPositiveButton(R.string.rate_this_app, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                } catch (Exception ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                    startActivity(intent);
                }
            }
        });
        pDialogBuilder.setNeutralButton(R.string.menu_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendFeedback();
            }
        });
        // The decline button's handler is empty, so it only closes the dialog. The preference
        // written in checkFirstRun keeps the prompt from returning.
        pDialogBuilder.setNegativeButton(R.string.review_request_btn_2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog = pDialogBuilder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is given this activity through setActivity.
        wifiStateReceiver = new WifiStateReceiver();
        wifiStateReceiver.setActivity(this);
        // A local filter listens for supplicant connection changes and network state changes. It
        // shadows the field used for networkReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(wifiStateReceiver);
        super.onStop();
    }

    public static int toUnsigned(byte argByte) {
        // Maps a signed byte to 0–255. For example, -64 becomes 192 and -1 becomes 255.
        int res = argByte;
        if (res < 0) {
            res += 256;
        }
        return res;
    }

    // The address is stored with its first octet in the lowest byte.
    public String intToIp(int ip) {
        // Zero returns an empty string, which callers treat as an unset address.
        if (ip == 0) {
            return "";
        }
        return Integer.toString(toUnsigned((byte) ip)) + "." + Integer.toString(toUnsigned((byte) (ip >> 8))) + "." + Integer.toString(toUnsigned((byte) (ip >> 16))) + "." + Integer.toString(toUnsigned((byte) (ip >> 24)));
    }

    public static String getWlanMacAddress() {
        try {
            // Only the interface named wlan0 is used. If it is absent or the lookup fails, the
            // result is an empty string.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // A wlan0 interface without a hardware address also yields an empty string.
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two upper-case hex digits and a colon. Negative bytes
                    // format unsigned, so -1 gives "FF".
                    buf.append(String.format("%02X:", aMac));
                }
                // Drops the trailing colon, so six bytes give 17 characters such as
                // "AA:BB:CC:DD:EE:FF".
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ex) {
        }

        return "";
    }

    public void updateConnection(String argStatus, WifiInfo argData, WifiManager wifi) {
        // Updates that arrive while paused are dropped entirely, including the widget broadcast
        // and the page rebuild.
        if (!paused) {
            if (argStatus.equals("connected")) {
                if (argData != null) {
                    // Reset first, so that values from a previous network do not remain when a
                    // field is not set below.
                    wifiData.reset();
                    wifiData.setSsid(argData.getSSID());
                    wifiData.setRssi(argData.getRssi());
                    wifiData.setLinkSpeed(argData.getLinkSpeed());
                    wifiData.setIpAddress(argData.getIpAddress());
                    wifiData.setNetworkId(argData.getNetworkId());
                    wifiData.setBssid(argData.getBSSID());

                    String dns = "";

                    // Gateway, DNS and netmask are taken only when non-zero. An exception here,
                    // including a null wifi, leaves them unset and keeps whatever DNS text was
                    // built.
                    try {
                        if (wifi.getDhcpInfo().gateway != 0) {
                            wifiData.setGateway(intToIp(wifi.getDhcpInfo().gateway));
                        }
                        if (wifi.getDhcpInfo().dns1 != 0) {
                            dns = intToIp(wifi.getDhcpInfo().dns1);
                        }
                        if (wifi.getDhcpInfo().dns2 != 0) {
                            dns = dns + ", " + intToIp(wifi.getDhcpInfo().dns2);
                        }
                        if (wifi.getDhcpInfo().netmask != 0) {
                            wifiData.setNetmask(intToIp(wifi.getDhcpInfo().netmask));
                        }
                    } catch (Exception ex) {
                    }

                    wifiData.setDns(dns);

                    // Newer Android versions report the placeholder "02:00:00:00:00:00" or
                    // nothing. In that case the device address is read from the wlan0 interface
                    // instead.
                    if (argData.getMacAddress().length() == 0 || argData.getMacAddress().equals("02:00:00:00:00:00")) {
                        wifiData.setMyMac(getWlanMacAddress());
                    } else {
                        wifiData.setMyMac(argData.getMacAddress());
                    }

                    // Both branches set the frequency, so it is filled from API 21 (Lollipop) on
                    // and left unset before that.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        wifiData.setFrequency(argData.getFrequency());
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            wifiData.setFrequency(argData.getFrequency());
                        }
                    }

                    wifiData.setMac(argData.getBSSID());

                    // Runs after wifiData is filled, so the scanner sees the new connection.
                    database.refreshNetwork();
                }
            } else {
                // Status strings other than these two change nothing in wifiData but still update
                // the widget and the page.
                if (argStatus.equals("disconnected")) {
                    wifiData.reset();
                }
            }

            // The widget broadcast and the page rebuild happen for every status while not paused.
            sendWidgetUpdate();

            updateNavigation();
        }
    }

    public void clearAndRestart() {
        // Storage is closed and devices reloaded before the activity restarts.
        database.closeStorage();
        database.reloadDevices();
        restartApp();
    }

    private void updateNavigation() {
        // A connection with no IP address cannot stay on the devices page, so it falls back to
        // home. The current page is rebuilt either way.
        if (wifiData.getIp().length() == 0 && currentPage == pageDevices) {
            setCurrentPage(pageHome);
        }

        showPageFragment();
    }

    private void sendWidgetUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.mellevan.android.toservice");
        intent.putExtra("type", "updateWidgetForce");
        intent.putExtra("data", "true");
        sendBroadcast(intent);
    }

    private void initVendorLookup() {
        // The file is copied first because VendorDatabase opens it from the database path.
        copyVendorDatabaseFile();
        vendorLookup = new VendorDatabase(this);
    }

    public void copyVendorDatabaseFile() {
        File f = getApplicationContext().getDatabasePath("vendormac");
        // An existing file is kept as it is, so the asset is copied only once per install or data
        // wipe.
        if (f.exists()) return;
        if (f == null) return;

        File dataDir = f.getParentFile();
        try {
            // The databases directory may not exist on a fresh install. mkdirs creates it along
            // with any missing parents.
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both streams close automatically, even when the copy fails.
        try (InputStream inputStream = getAssets().open("vendormac");
             OutputStream output = new FileOutputStream(f.getPath().toString())) {

            byte[] buffer = new byte[1024];
            int size = 0;
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            while ((size = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy would pass the exists check on every later start.
            f.delete();
        }
    }

    public String lookupVendor(String macAddress) {
        return vendorLookup.lookupVendor(macAddress);
    }

    public void sendAppRunning() {

        // Sent at start, on each tick and after netActivated, telling the service the app is in
        // front.
        Log.d("mojeserv", "mojeservice appInRuns");

        Intent intent = new Intent();
        intent.setAction("com.mellevan.android.toservice");
        intent.putExtra("type", "appRuns");
        intent.putExtra("data", "true");
        sendBroadcast(intent);
    }

    public void onTick() {
        // Ticks that come while paused neither count nor announce the app.
        if (!paused) {
            if (!notExpired) {
                activity.database.closeStorage();
            }

            sendAppRunning();

            // Every refreshInterval ticks, the devices page reloads its list and then the page is
            // redrawn. On the devices page, redrawFragment also calls refreshDeviceState.
            refreshCounter++;
            if (refreshCounter >= refreshInterval) {
                refreshCounter = 0;

                if (currentPage == pageDevices) {
                    refreshDeviceState();
                }
                redrawFragment();
            }
        }
    }

    public void trackHomeView() {

        // Uses the same referrer lookup as showPromoCard, and sends a home event on every resume.
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            try {
                referrer = this.getReferrer().getHost().toString();
            } catch (Exception e) {
            }
        } else {
            try {
                referrer = this.getCallingActivity().getClassName().toString();
            } catch (Exception e) {
            }
        }

        // Tracking failures are ignored.
        try {
            UsageTracker tracker = new UsageTracker(15);
            tracker.trackEvent(appContext, 26928, "HOME", "com.mellevan.android", "1.37", referrer, signatureHash, latitude, longitude);
        } catch (Exception ex) {

        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void openUrl(String argURL) {
        // If no app can handle the URL, startActivity throws to the caller.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(argURL)));
    }

    public void buttonClick(View v) {
        // Only the mail button is handled. Other view ids do nothing.
        switch (v.getId()) {
            case R.id.button_mail_us: {
                sendFeedback();
                break;
            }
        }
    }

    public void devicesFragmentOnClick(String argAction, int argPosition) {
        // Routes a tap in a device row to the matching dialog. It needs devicesFragment to be set,
        // and unknown action strings are ignored.
        switch (argAction) {
            case "title": {
                devicesFragment.showRenameDialog(argPosition);
                break;
            }
            case "icon": {
                devicesFragment.showTrustDialog(argPosition);
                break;
            }
            case "menu": {
                devicesFragment.showToolsDialog(argPosition);
                break;
            }
        }
    }
}
