/*
 * Runs the app's main screen: a navigation drawer list and a bottom tab bar, both built from a
 * navigation JSON fetched during creation, with content fragments swapped into a single
 * placeholder. onCreate reads URLs from the config content provider and requests the navigation
 * and optional weather data. handleFetchedJson then splits the navigation response into tab-bar
 * entries, handed to setupTabbar, and drawer entries, handed to the adapter. Drawer clicks, tab
 * clicks, shortcuts and restored state all end in createContentFragment, which maps an item's
 * source type or view type to a fragment, an external activity or a logout. selectedItem, mirrored
 * into the view model and the saved instance state, records the current screen, and
 * createContentFragment ignores an item equal to it.
 */
package elnevo.interred.de.apppublishing;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.adapter.MainNavigationAdapter;
import elnevo.interred.de.apppublishing.adapter.MainNavigationItem;
import elnevo.interred.de.apppublishing.fragments.ConfigurationFragment;
import elnevo.interred.de.apppublishing.fragments.DialogReformed;
import elnevo.interred.de.apppublishing.fragments.FeedbackFragment;
import elnevo.interred.de.apppublishing.fragments.GridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.KioskArchiveFragment;
import elnevo.interred.de.apppublishing.fragments.KioskCoverflow;
import elnevo.interred.de.apppublishing.fragments.ListContentFragment;
import elnevo.interred.de.apppublishing.fragments.MyDownloadsRefactored;
import elnevo.interred.de.apppublishing.fragments.PremiumFragment;
import elnevo.interred.de.apppublishing.fragments.RatingFragment;
import elnevo.interred.de.apppublishing.fragments.ScannerFragment;
import elnevo.interred.de.apppublishing.fragments.SearchFragment;
import elnevo.interred.de.apppublishing.fragments.SegmentedGridLayoutFragment;
import elnevo.interred.de.apppublishing.fragments.SettingsFragment;
import elnevo.interred.de.apppublishing.fragments.WebViewFragment;
import elnevo.interred.de.apppublishing.utils.AppUtils;
import elnevo.interred.de.apppublishing.utils.ClickListener;
import elnevo.interred.de.apppublishing.utils.ImageLoader;
import elnevo.interred.de.apppublishing.utils.ItemClickSupport;
import elnevo.interred.de.apppublishing.utils.NetworkUtils;
import elnevo.interred.de.apppublishing.utils.PermissionManager;
import elnevo.interred.de.apppublishing.utils.TrackingManager;
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager;
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract;
import elnevo.interred.de.apppublishing.utils.customviews.BottomNavigationTabbar;
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress;
import elnevo.interred.de.apppublishing.utils.viewModel.activityViewModel.MainActivityViewModel;

import appublishingnewsv2.interred.de.datalibrary.data.DataObjectMetaRefactored;
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored;
import appublishingnewsv2.interred.de.datalibrary.data.RegionData;
import appublishingnewsv2.interred.de.datalibrary.data.ResponseObject;
import appublishingnewsv2.interred.de.datalibrary.database.standard.DatabaseStandard;
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission;
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kotlin.Pair;

/**
 * The task ids passed to fetchJson are the ones handleFetchedJson switches on to decide what a
 * result feeds.
 */
public class MainContentActivity extends BaseActivity {
    /**
     * Request code for the region picker; onActivityResult matches it and, on RESULT_OK, redraws
     * the drawer rows and refreshes the settings or kiosk fragments.
     */
    public final int REGION_CHOOSER_REQUEST_CODE = 214;
    /**
     * The navigation task drives both drawer and tab bar setup, while the weather task below only
     * feeds the adapter's weather data and never triggers the first-screen choice.
     */
    private final static int NAVIGATION_DOWNLOAD_TASK_ID = 300;
    private static final int WEATHER_DOWNLOAD_TASK = 40023;
    private static final int WIDGET_DOWNLOAD_TASK = 50024;
    private final static String TAG = "MainContentActivity";
    private DrawerLayout mDrawerLayout;
    private BottomNavigationTabbar bottomTabbar;
    private RecyclerView navigationRecycler;
    private MainNavigationAdapter navigationAdapter;
    /**
     * Created in onCreate; its installed-module set gates the one-time auto-download dialog in
     * onPostCreate and is also handed to the navigation adapter.
     */
    private SplitInstallManager splitInstallManager = null;
    /**
     * The item whose content is shown. createContentFragment does nothing for an item equal to it.
     * It is restored from the view model first, and from the saved bundle only when the view model
     * has none.
     */
    private MainNavigationItem selectedItem = null;
    private MainActivityViewModel viewModel;
    /**
     * Counts setupTabbar calls starting from -1, so the first call sees 0. Only that call picks
     * the initial fragment, and every icon load handler carries the value current when it was
     * created.
     */
    private short loaderIteration = -1;
    private ContentServiceInterface mBinder;
    /**
     * On connection the binder is kept for getBinder and auto download starts at once. A
     * RemoteException is only logged, so the screen carries on without the download.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (ContentServiceInterface) service;
            try {
                mBinder.startAutoDownload();
            } catch (RemoteException e) {
                Log.e(TAG, "auto download not started: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that getBinder returns null while the service is gone.
            mBinder = null;
        }
    };
    /**
     * Shortcut action taken from the launch intent in onPostCreate; the empty string means the
     * activity was not started from a shortcut, and handleFetchedJson then keeps the first tab.
     */
    private String selectedShortcut = "";
    /**
     * Right padding of the logo container before the offline menu changed it; -1 means the padding
     * has not been recorded yet.
     */
    private int mLogoPadding = -1;
    private LinearLayout mContainer = null;

    /**
     * Null until the content service connects and again after it disconnects, so callers have to
     * check the result before using it.
     */
    public ContentServiceInterface getBinder() {
        return mBinder;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The test subscription notice is shown at most once. The private preference flag is
        // checked first and set right after the dialog is shown.
        if (!this.getPreferences(MODE_PRIVATE).getBoolean("testAboAlertShown", false)) {
            Serializable serializable = UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "user_selected_permissions");
            if (serializable instanceof ArrayList<?>) {
                // Only the exact entry for 14 remaining days triggers the notice. Any other day
                // count, or a stored value that is not a list, leaves the flag unset, so the check
                // repeats on every start.
                if (((ArrayList<?>) serializable).contains("remaining_subscription_days=14")) {
                    showTestAboDialog();
                    this.getPreferences(MODE_PRIVATE).edit().putBoolean("testAboAlertShown", true).apply();
                }
            }
        }
    }

    /**
     * Single-button notice built with DialogReformed; the dismiss action has no callback, so
     * closing it changes nothing else.
     */
    private void showTestAboDialog() {
        String title = getString(R.string.test_abo_dialog_title);
        String dismissText = getString(R.string.test_abo_dialog_cancel);
        String message = getString(R.string.test_abo_dialog_message);
        DialogReformed alertDialog = new DialogReformed();
        alertDialog.setTitle(title, 1);
        alertDialog.setMessage(message, 0);
        alertDialog.addAction(new DialogReformed.DialogAction(dismissText, 0, null));
        alertDialog.show(getSupportFragmentManager(), "TAG");
    }

    @Override
    protected void onDestroy() {
        // The adapter and recycler listeners are removed before super.onDestroy, so neither keeps
        // calling into this activity's callbacks.
        navigationAdapter.removeOnClickListener();
        ItemClickSupport.removeFrom(navigationRecycler);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Binds only while auto download has not run yet. BIND_AUTO_CREATE creates the service if
        // needed, and onServiceConnected then starts the download.
        if (!AppUtils.INSTANCE.autoDownloadDidAlreadyRun(getApplicationContext())) {
            Intent serviceIntent = new Intent(this, ContentService.class);
            bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        super.onResume();

        FragmentManager fManager = getSupportFragmentManager();
        List<Fragment> fragments = fManager.getFragments();
        // The last fragment in the list is treated as the one on top. Search UI is restored when
        // it is a SearchFragment or a GridLayoutFragment in search mode, so coming back to the
        // screen keeps the search field visible.
        if (!fragments.isEmpty() && ((fragments.get(fragments.size() - 1) instanceof SearchFragment) || (fragments.get(fragments.size() - 1) instanceof GridLayoutFragment && ((GridLayoutFragment) fragments.get(fragments.size() - 1)).getSearch()))) {

            enableSearch();
            // The item with id 3 is selected only if the tab bar menu has an item with that id;
            // otherwise the current tab selection is left untouched.
            int searchItemId = bottomTabbar.getMenu().findItem(3) != null ? 3 : -1;


            if (searchItemId != -1) {
                bottomTabbar.setSelectedItemId(searchItemId);
            }
        }
    }

    @Override
    protected void onPause() {
        // Unbinding is tried also before the connection is established; the catch covers a
        // connection that is not registered.
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (IllegalArgumentException ex) {
                // not bound.
            }
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and portrait lock are applied before super.onCreate, which runs near the end
        // of this method after the fetches have been requested.
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar;

        splitInstallManager = SplitInstallManagerFactory.create(this);

        viewModel = new ViewModelProvider(this).get(MainActivityViewModel.class);

        // The view model survives configuration changes, so its item takes precedence. The saved
        // bundle is used only when the view model has no item, as after the process was recreated.
        selectedItem = viewModel.getSelectedItem();

        if (savedInstanceState != null) {
            Serializable savedItem = savedInstanceState.getSerializable("serializable_item");

            if (savedItem instanceof MainNavigationItem) {

                if (selectedItem == null) {
                    selectedItem = (MainNavigationItem) savedItem;
                }
            }
        }

        // Dynamic app shortcuts need API 25. The title, description, action and icon arrays are
        // parallel by index, so entry i of each builds shortcut "id"+i; for example, i = 1 gives
        // id1 with label Archiv and the extra "archive".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            final String[] title = {"Aktuelles", "Archiv", "Meine Downloads"};
            final String[] description = {"Aktuelle Ausgabe", "Archiv", "Meine Downloads"};
            final String[] action = {"current_issue", "archive", "my_downloads"};
            final Integer[] icons = {R.drawable.outline_feed_black_24, R.drawable.outline_archive_black_24, R.drawable.outline_file_download_black_24};
            if (getResources().getBoolean(R.bool.shortcut_enabled)) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

                for (int i = 0; i < 3; i++) {
                    Intent shortcutIntent = new Intent();

                    // The intent targets this activity by class name and carries the action key as
                    // the "shortcut" extra, which onPostCreate stores in selectedShortcut.
                    shortcutIntent.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.MainContentActivity"));
                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                    shortcutIntent.putExtra("shortcut", action[i]);

                    ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "id" + i)
                            .setShortLabel(title[i])
                            .setLongLabel(description[i])
                            .setIcon(Icon.createWithResource(this, icons[i]))
                            .setIntent(shortcutIntent)
                            .build();
                    shortcuts.add(shortcut);
                }
                // Existing dynamic shortcuts are removed first, so the published set always equals
                // exactly these three.
                shortcutManager.removeAllDynamicShortcuts();
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
        }


        // Region auto-change notes arrive through the view model. An empty string is skipped, so
        // only a non-empty note opens the dialog, and its OK button asks the view model to reset
        // the text.
        viewModel.getRegionAutoChangeText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String infoText) {
                if (!infoText.equals("")) {
                    new AlertDialog.Builder(MainContentActivity.this)
                            .setTitle("Hinweis")
                            .setMessage(infoText)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    viewModel.resetRegionAutoChangeText();
                                }
                            }).show();

                }
            }
        });


        ArrayList<String> userPermissions = (ArrayList<String>) UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "user_selected_permissions");
        RegionData selectedRegionData = (RegionData) UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "user_selected_region");

        ArrayList<RegionData> regions = new ArrayList<>();
        Serializable serializable = UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "all_regions");

        if (serializable instanceof ArrayList) {

            ArrayList<?> arraylist = (ArrayList<?>) serializable;

            for (Object eachObject : arraylist) {
                if (eachObject instanceof RegionData) {

                    regions.add((RegionData) eachObject);
                }
            }
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        bottomTabbar = findViewById(R.id.bottom_navigation_tabbar);

        AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().removeObservers(this);
        // Each issue download progress pair carries a map of counters. Every emission where
        // "alreadyDownloaded" equals "toBeDownloaded", for example 5 and 5, adds one to the tab
        // bar badge.
        AccessorLiveDataIssueDownloadProgress.INSTANCE.getData().observe(this, new Observer<Pair<String, HashMap<String, Integer>>>() {
            @Override
            public void onChanged(Pair<String, HashMap<String, Integer>> stringHashMapPair) {

                HashMap<String, Integer> progress = stringHashMapPair.getSecond();

                if (bottomTabbar != null) {
                    if (progress != null) {

                        Integer alreadyDownloaded = progress.get("alreadyDownloaded");
                        Integer toBeDownloaded = progress.get("toBeDownloaded");

                        // A missing "alreadyDownloaded" counts as not complete, and a present
                        // "alreadyDownloaded" with a missing "toBeDownloaded" also fails the
                        // equals check.
                        boolean downloadComplete = alreadyDownloaded != null && alreadyDownloaded.equals(toBeDownloaded);

                        if (downloadComplete) {

                            bottomTabbar.incrementBadgeCount();

                        }
                    }
                }

            }
        });


        navigationRecycler = findViewById(R.id.main_menu);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationRecycler.setLayoutManager(new LinearLayoutManager(this));
        navigationAdapter = new MainNavigationAdapter();
        navigationRecycler.setAdapter(navigationAdapter);
        // Taps on drawer rows go through ItemClickSupport to the adapter, which is also given
        // onNavigationItemClicked further down.
        ItemClickSupport.addTo(navigationRecycler).setOnItemClickListener(navigationAdapter);
        // Drawer actions by view type: 11 closes the drawer, 12 opens the region picker, 19 opens
        // the in-app purchase screen, and 14 clears stored login data and shows the login screen.
        // Any other type shows content through createContentFragment.
        ClickListener onNavigationItemClicked = new ClickListener() {
            @Override
            public void onClick(MainNavigationItem mainNavigationItem) {

                if (mainNavigationItem.getViewType() == 11) {

                    mDrawerLayout.closeDrawers();
                } else if (mainNavigationItem.getViewType() == 12) {

                    // The region picker opens only when the view model holds at least one user
                    // permission; with none, the tap does nothing.
                    if (viewModel.getUserPermissions() != null && viewModel.getUserPermissions().size() > 0) {

                        Intent regionPickerIntent = new Intent();

                        regionPickerIntent.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.RegionPickerActivity"));

                        regionPickerIntent.putExtra("should_start_next_activity", false);
                        // The picker's answer comes back through onActivityResult under
                        // REGION_CHOOSER_REQUEST_CODE.
                        startActivityForResult(regionPickerIntent, REGION_CHOOSER_REQUEST_CODE);
                    }
                } else if (mainNavigationItem.getViewType() == 19) {

                    Intent purchaseIntent = new Intent();

                    purchaseIntent.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.inapppurchasemodule.InAppPurchaseActivity"));

                    startActivity(purchaseIntent);
                } else if (mainNavigationItem.getViewType() == 14) {


                    //===========
                    // DELETE ALL USER RELEVANT DATA FROM USER DEFAULTS
                    //===========

                    UserConfigurationManager.setProperty(MainContentActivity.this, "username_set", null);
                    UserConfigurationManager.setProperty(MainContentActivity.this, "plenigo_id", null);
                    UserConfigurationManager.setProperty(MainContentActivity.this, "first_name", null);
                    UserConfigurationManager.setProperty(MainContentActivity.this, "last_name", null);
                    UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "all_regions");

                    viewModel.logout();

                    UserConfigurationManager.setProperty(MainContentActivity.this, "remaining_subscription_days", null);
                    UserConfigurationManager.setPropertySerializable(MainContentActivity.this, "user_selected_permissions", null);
                    UserConfigurationManager.setUserPermissions(MainContentActivity.this, null);

                    // After the stored profile, subscription days, permissions and login
                    // permission are cleared, the login screen opens with activity_status
                    // "status_login". This activity then finishes, so going back does not return
                    // to the content.
                    UserConfigurationManager.removeLoginPermission(MainContentActivity.this);

                    //===========
                    // SHOW LOGIN SCREEN
                    //===========

                    Intent userManagement = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("activity_status", "status_login");

                    userManagement.putExtras(bundle);
                    userManagement.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"));
                    startActivity(userManagement);

                    finish();


                } else {

                    // Drawer content deselects the tab bar and moves the drawer highlight to the
                    // tapped item, so only one of the two shows a selection.
                    if (bottomTabbar != null) {
                        bottomTabbar.deselectMenuItems();
                    }

                    createContentFragment(mainNavigationItem);
                    navigationAdapter.deselectCurrentlySelectedItem();
                    navigationAdapter.selectCurrentlySelectedItem(mainNavigationItem);
                }
            }

            @Override
            public void onSearch(String query) {

                // Drawer searches go to beginSearch, which uses the configured search URL, not the
                // region-based URL used by grid_search tabs.
                beginSearch(query);
            }

            @Override
            public void closeKeyboard() {

            }

        };

        String[] weatherSelectionArgs = {"weather"};

        Cursor weatherCursor = getContentResolver().query(ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI, null,
                "KEY = ?",
                weatherSelectionArgs,
                null);


        // A weather row in the additional sources table keeps the drawer weather entry; with zero
        // rows the adapter turns it off. A null cursor leaves the adapter's default.
        if (weatherCursor != null) {
            if (weatherCursor.getCount() == 0) {

                navigationAdapter.setWeatherActive(false);
            }
            weatherCursor.close();
        }

        // An empty search_url resource turns the drawer search off.
        if (getString(R.string.search_url).equals("")) {

            navigationAdapter.setSearchActive(false);
        }

        navigationAdapter.setOnClickListener(onNavigationItemClicked);
        // The toggle ties the toolbar's drawer icon to the drawer layout. syncState matches it to
        // the current open state, and the color filter tints the arrow with toolbar_icon_color.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
        drawerToggle.getDrawerArrowDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.toolbar_icon_color, getTheme()), PorterDuff.Mode.SRC_ATOP);

        drawerToggle.syncState();
        mDrawerLayout.addDrawerListener(drawerToggle);

        String urlToNavigation = "";
        String baseUrl = "";

        String[] projection = {"VALUE"};
        String[] selectionArgs = {"navigation"};
        String[] baseSelectionArgs = {"base"};
        // Both URL lookups read the VALUE column of the row whose KEY matches. A missing row or a
        // null cursor leaves the empty string.
        Cursor urlCursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, projection,
                "KEY = ?",
                selectionArgs,
                null);


        if (urlCursor != null) {

            if (urlCursor.getCount() > 0) {

                urlCursor.moveToFirst();
                urlToNavigation = urlCursor.getString(urlCursor.getColumnIndex("VALUE"));

            }
            urlCursor.close();
        }

        Cursor baseUrlCursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, projection,
                "KEY = ?",
                baseSelectionArgs,
                null);


        if (baseUrlCursor != null) {

            if (baseUrlCursor.getCount() > 0) {

                baseUrlCursor.moveToFirst();
                baseUrl = baseUrlCursor.getString(baseUrlCursor.getColumnIndex("VALUE"));

            }
            baseUrlCursor.close();
        }

        // With no configured base row, the base_url string resource is used.
        if (baseUrl.equals("")) {
            baseUrl = getString(R.string.base_url);
        }


        // The navigation path is combined with the base by buildNetworkUri, then two query
        // parameters whose keys and values come from string resources are appended. For base B and
        // path P the result is the URI built from B and P followed by ?k1=v1&k2=v2.
        urlToNavigation = NetworkUtils.INSTANCE.buildNetworkUri(baseUrl, urlToNavigation).buildUpon().appendQueryParameter(getString(R.string.server_app_output_param_key), getString(R.string.server_app_output_param_value)).build().buildUpon().appendQueryParameter(getString(R.string.app_server_request_param_key), getString(R.string.app_server_request_param_value)).build().toString();


        // The reply arrives in handleFetchedJson under NAVIGATION_DOWNLOAD_TASK_ID, which builds
        // the drawer and tab bar from it.
        fetchJson(urlToNavigation, NAVIGATION_DOWNLOAD_TASK_ID, 2, 1, true);

        // Stays null unless a weather URL row exists, and only then is weather fetched.
        String weatherUrl = null;

        String[] weatherProjection = {"VALUE"};
        String[] weatherUrlSelectionArgs = {"weather"};

        // Same weather key as the first query, this time reading its VALUE as the URL to fetch.
        Cursor weatherUrlCursor = getContentResolver().query(ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI, weatherProjection,
                "KEY = ?",
                weatherUrlSelectionArgs,
                null);

        if (weatherUrlCursor != null) {

            if (weatherUrlCursor.getCount() > 0) {

                weatherUrlCursor.moveToFirst();
                weatherUrl = weatherUrlCursor.getString(weatherUrlCursor.getColumnIndex("VALUE"));
            }
            weatherUrlCursor.close();
        }

        if (weatherUrl != null) {

            // Its reply only sets the adapter's weather data and never picks the first screen.
            fetchJson(weatherUrl, WEATHER_DOWNLOAD_TASK, 1, 1, false);
        }

        // BaseActivity's onCreate runs here, after the views, listeners and fetch requests above
        // are set up.
        super.onCreate(savedInstanceState);

        setDateToToolbar();

        navigationAdapter.setInstalledModules(splitInstallManager.getInstalledModules());
        toolbar.setNavigationIcon(R.drawable.ic_menu);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        Intent intent = getIntent();

        // The auto-download question is asked at most once. The property becomes "done" after the
        // first check, even when the SinglePagePdfReader module is missing and no dialog was
        // shown, so installing the module later does not bring the question back.
        String userProperty = UserConfigurationManager.getProperty(MainContentActivity.this, "auto_download_dialog_shown", "");

        if (userProperty.equals("")) {

            if (splitInstallManager.getInstalledModules().contains("SinglePagePdfReader")) {

                showAutoDownloadDialog();
            }
            UserConfigurationManager.setProperty(MainContentActivity.this, "auto_download_dialog_shown", "done");
        }

        if (intent != null) {

            // A "URL" extra opens that content in ContentActivity on top of this screen, passing
            // the "type" extra along. The main screen is still built underneath.
            if (intent.getStringExtra("URL") != null) {

                Intent openIntent = new Intent(this, ContentActivity.class);

                openIntent.putExtra("URL", intent.getStringExtra("URL"));
                openIntent.putExtra("type", intent.getStringExtra("type"));
                startActivity(openIntent);
            }

            if (intent.hasExtra("shortcut")) {

                // The shortcut action is kept for handleFetchedJson, which uses it to choose the
                // initial tab once the navigation arrives.
                selectedShortcut = intent.getStringExtra("shortcut");
            }
        }

    }

    @Override
    protected void handleFetchedJson(String completeUrl, int taskId, int taskType, Object result) {
        boolean usedByTabbar = false;

        switch (taskId) {

            case NAVIGATION_DOWNLOAD_TASK_ID:

                if (result != null && result instanceof ResponseObject) {

                    ResponseObject responseObject = (ResponseObject) result;
                    DataObjectRefactored navigationItem = responseObject.getDataObject();

                    if (navigationItem != null) {

                        ArrayList<DataObjectRefactored> children = navigationItem.getChildren();

                        if (children != null) {

                            ArrayList<DataObjectRefactored> tabbarChildren = new ArrayList<>();

                            for (DataObjectRefactored eachChild : children) {
                                DataObjectMetaRefactored metaData = eachChild.getMeta();

                                if (metaData != null) {

                                    String type = metaData.getType();

                                    if (type != null && type.equals("tabbar")) {

                                        tabbarChildren.add(eachChild);
                                    }
                                }
                            }

                            // Tab-bar entries are taken out of children before the response is
                            // filtered and passed to the drawer adapter further down.
                            children.removeAll(tabbarChildren);

                            // Index 0 means the first active tab; a matching shortcut can move it
                            // to a later one.
                            int initialIndex = 0;
                            String sourceType = "";


                            if (!selectedShortcut.equals("") && !tabbarChildren.isEmpty() && tabbarChildren.get(0).getChildren() != null) {

                                // Each shortcut maps to the source type of the tab it should open.
                                // An unknown value leaves sourceType empty, and then only a tab
                                // whose source type is also empty would match.
                                switch (selectedShortcut) {
                                    case "current_issue":

                                        sourceType = "epaper_kiosk_current_day";
                                        break;
                                    case "my_downloads":
                                        sourceType = "epaper_downloads_segmented";
                                        break;
                                    case "archive":
                                        sourceType = "epaper_kiosk_archive";
                                }


                                // Only the first tabbar entry is searched.
                                DataObjectRefactored tabbarItem = tabbarChildren.get(0);

                                ArrayList<DataObjectRefactored> tabbarMenuItems = tabbarItem.getChildren();

                                // The last tab with the shortcut's source type wins; as in the
                                // menu, only active tabs are counted
                                int activeIndex = 0;
                                // Example: tabs A (active, epaper_kiosk_current_day), B (inactive)
                                // and C (active, epaper_downloads_segmented) with the shortcut
                                // my_downloads. A is counted as 0, B is skipped, and C matches at
                                // 1, so initialIndex becomes 1, the position C takes in the
                                // filtered tab bar.
                                for (DataObjectRefactored eachTabbarMenuItem : tabbarMenuItems) {
                                    DataObjectMetaRefactored meta = eachTabbarMenuItem.getMeta();

                                    if (meta == null || !meta.isActive()) {

                                        continue;
                                    }

                                    String source = meta.getSource_type();

                                    if (source != null && source.equals(sourceType)) {

                                        initialIndex = activeIndex;
                                    }
                                    activeIndex++;
                                }
                            }


                            if (!tabbarChildren.isEmpty()) {

                                usedByTabbar = true;
                                // setupTabbar filters this same entry's children down to active
                                // ones before building the menu, which is why the index above
                                // counts only active tabs.
                                setupTabbar(tabbarChildren.get(0));
                                // initialIndex never drops below 0, so this block always runs. The
                                // tab at that position is selected when the menu has more items
                                // than the index; otherwise no tab is selected here.
                                if (initialIndex > -1) {
                                    if (bottomTabbar != null) {
                                        Menu menu = bottomTabbar.getMenu();
                                        if (menu != null && initialIndex < menu.size()) {
                                            MenuItem menuItem = menu.getItem(initialIndex);
                                            bottomTabbar.setSelectedItemId(menuItem.getItemId());
                                        }
                                    }

                                }

                            }
                        }
                    }

                    // The drawer gets its items whether or not a tab bar was found.
                    navigationAdapter.setData(viewModel.filterDataByDisplayConditions(responseObject));
                }


                break;
            case WEATHER_DOWNLOAD_TASK:

                // A weather result that is not a ResponseObject, including null, leaves the
                // weather data unchanged.
                if (result instanceof ResponseObject) {

                    ResponseObject responseObject = (ResponseObject) result;
                    navigationAdapter.setWeatherData(responseObject);
                }


                break;
        }

        // Runs for every task except weather when a result came back and no tab bar was set up, so
        // the drawer alone decides the first screen.
        if (taskId != WEATHER_DOWNLOAD_TASK && !usedByTabbar && result != null) {
            if (selectedItem == null) {
                // With nothing selected yet, the drawer item at visible position 2 is shown.
                // createContentFragment stores it in selectedItem unless it opens something
                // outside this screen. The follow-up call then finds it equal and only updates the
                // view model, turns search off and closes the drawer.
                int welcomeIndex = 2;

                createContentFragment(navigationAdapter.getVisibleItemAtPosition(welcomeIndex));

                if (selectedItem != null) {

                    createContentFragment(selectedItem);
                }

            } else {

                // For a restored selection the drawer highlights it. Because it already equals
                // selectedItem, createContentFragment creates no new fragment and the placeholder
                // keeps its current content.
                navigationAdapter.highlightItem(selectedItem);
                createContentFragment(selectedItem);
            }

            if (bottomTabbar != null) {

                // A tab bar without visible items triggers one more call with selectedItem. That
                // call again matches it, so it only updates the view model, turns search off and
                // closes the drawer.
                if (bottomTabbar.getMenu() != null && !bottomTabbar.getMenu().hasVisibleItems()) {

                    createContentFragment(selectedItem);
                }
            }

        }
    }

    /**
     * Selects the first tab whose source type is "epaper_downloads_segmented", shows its content
     * and turns search off. If no tab has that type, nothing changes. The menu item is looked up
     * by id i, so this expects the tab bar to give the item at index i the id i.
     */
    public void changeToNewsTicker() {

        for (int i = 0; i < bottomTabbar.getMaxItemCount(); i++) {

            MainNavigationItem bottomMenuItem = bottomTabbar.getNavigationItemByIndex(i);

            if (bottomMenuItem != null && bottomMenuItem.getSourceType() != null) {

                if (bottomMenuItem.getSourceType().equals("epaper_downloads_segmented")) {

                    MenuItem menuItem = bottomTabbar.getMenu().findItem(i);

                    bottomTabbar.handleMenuItemClick(menuItem);
                    createContentFragment(bottomMenuItem);

                    disableSearch();
                    return;
                }
            }
        }
    }

    /**
     * Records every non-null item in the view model and turns search off. When the item differs
     * from selectedItem, it checks entitlement and picks a target by source type, then by view
     * type. The target is a fragment put into fragment_placeholder, or an external app, a browser,
     * another activity, or a logout. Users without the item's access groups get PremiumFragment.
     * The drawer closes at the end even when nothing changed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createContentFragment(MainNavigationItem navigationItem) {
        Fragment fragment = null;


        // The view model receives every non-null item, including those that never become
        // selectedItem.
        if (navigationItem != null) viewModel.setSelectedItem(navigationItem);


        disableSearch();


        Set<String> userPrivileges;

        userPrivileges = UserConfigurationManager.getAllUserAccessGroups(getApplicationContext());

        // An item equal to selectedItem is skipped, so repeated taps on the current entry don't
        // rebuild its fragment. A null item also goes straight to closing the drawer.
        if (navigationItem != null && !navigationItem.equals(selectedItem)) {


            boolean itemIsDeepLink = false;

            if (navigationItem.getSourceType() != null) {
                // Items of type entries 8 and 5 of NAVIGATION_ITEM_TYPES, and "region_picker"
                // items, open something outside this screen, so they are not stored as
                // selectedItem. The previous screen stays current, and a later tap on it still
                // counts as the same item.
                if (navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[8]) || navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[5]) || navigationItem.getSourceType().equals("region_picker")) {
                    itemIsDeepLink = true;
                }
            }

            if (!itemIsDeepLink) {
                selectedItem = navigationItem;
            }

            // The user's access groups are copied into a sorted TreeSet and compared with the
            // item's access groups. How a match is decided lives in PermissionManager.
            boolean userIsEntitled = PermissionManager.isUserEntitled(new TreeSet<>(userPrivileges), navigationItem.getAccessGroups());
            if (userIsEntitled) {

                setToolbarTitle(navigationItem.getHeaderText());

               // Below API 21 an item of type entry 0 is rewritten to entry 5 on the item object
               // itself. It then takes the external-view branch instead of WebViewFragment and
               // keeps that type afterwards.
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                   if(navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[0])){
                       navigationItem.setSourceType(Constants.NAVIGATION_ITEM_TYPES[5]);
                   }

                }
                // The type checks run in this order on the same getSourceType value. The view type
                // checks for 13, 14 and 19 are reached only when none of the source types tested
                // before them matched.
                if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[1])) {

                    fragment = ConfigurationFragment.newInstance();
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[0])) {
                    fragment = WebViewFragment.newInstance(navigationItem.getUrl());
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[2])) {
                    fragment = PremiumFragment.newInstance();
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[6])) {
                    fragment = ScannerFragment.newInstance();
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[16])) {
                    fragment = KioskArchiveFragment.Factory.newInstance(navigationItem.getUrl());
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[17])) {
                    fragment = KioskCoverflow.Companion.newInstance(navigationItem.getUrl());
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[3])) {
                    fragment = FeedbackFragment.newInstance();
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[4])) {
                    fragment = RatingFragment.newInstance();
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[18])) {
                    // Opening the downloads list resets the tab bar badge that the download
                    // progress observer increments.
                    fragment = MyDownloadsRefactored.Companion.newInstance("");

                    if (bottomTabbar != null) {
                        bottomTabbar.resetBadgeCount();
                    }
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[5])) {

                    Uri uri = Uri.parse(navigationItem.getUrl());
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // The first resolved activity from another package gets that app's launch
                    // intent retargeted to ACTION_VIEW on the item URL. The loop stops at that
                    // package even when it has no launch intent, and if only this app resolves the
                    // URL nothing opens.
                    List<ResolveInfo> activities = getPackageManager().queryIntentActivities(browserIntent, 0);
                    // Now each ResolveInfo will indicate one app
                    for (ResolveInfo app : activities) {
                        // Make sure the ResolveInfo is not null
                        if (app != null) {

                            if(!app.activityInfo.packageName.equals(getPackageName())) {

                                // Find the launch Intent for this app
                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
                                if (launchIntent != null) {

                                    // Reuse the Intent
                                    launchIntent.setAction(Intent.ACTION_VIEW);
                                    launchIntent.setData(Uri.parse(navigationItem.getUrl()));
                                    startActivity(launchIntent);
                                }
                                break;
                            }
                        }
                    }
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[7])) {

                    // The URL list holds one entry and the caption list stays empty. Both are
                    // handed to the grid as serializable arguments with list_type false.
                    ArrayList<String> url = new ArrayList<>();
                    url.add(navigationItem.getUrl());
                    ArrayList<String> captions = new ArrayList<>();

                    // GridFragment is loaded by name. If it can't be loaded or instantiated, or is
                    // not a Fragment (that case is turned into InstantiationException),
                    // GridLayoutFragment is used instead with the same source type, template, set,
                    // URL and filter flag, plus the current orientation.
                    try {
                        // Create an instance of GridFragment by reflection.
                        Object fragmentTry = Class.forName("elnevo.interred.de.apppublishing.gridlayout.GridFragment").newInstance();

                        // Check whether the object is the fragment.
                        if (fragmentTry instanceof Fragment) {
                            // Reassign object to fragment variable.
                            fragment = (Fragment) fragmentTry;
                            Bundle bundle = new Bundle();
                            bundle.putString("SOURCE_TYPE", navigationItem.getSourceType());
                            bundle.putString("template", navigationItem.getTemplate());
                            bundle.putBoolean("list_type", false);
                            bundle.putSerializable("URL", url);
                            bundle.putSerializable("caption", captions);
                            bundle.putString("set", navigationItem.getSet());
                            bundle.putBoolean("FORMAT", true);
                            bundle.putBoolean("ressort_filter", navigationItem.getRessortFilterActivated());

                            fragment.setArguments(bundle);

                        } else {
                            throw new InstantiationException();
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {

                        fragment = GridLayoutFragment.Factory.newInstance(navigationItem.getSourceType(), navigationItem.getTemplate(), navigationItem.getSet(), false, navigationItem.getUrl(), null, true, navigationItem.getRessortFilterActivated(), getResources().getConfiguration().orientation);
                    }

                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[8])) {
                    // For entry 8 the item URL holds a package name. getPackageInfo throws
                    // NameNotFoundException when that package is not installed, and then the Play
                    // Store details page for that id opens instead of the app.
                    String packageName = navigationItem.getUrl();

                    PackageManager pm = getPackageManager();

                    try {
                        pm.getPackageInfo(packageName, 0);
                        Intent appIntent = pm.getLaunchIntentForPackage(packageName);
                        startActivity(appIntent);

                    } catch (PackageManager.NameNotFoundException ex) {
                        Uri uri = Uri.parse("http://play.google.com/store/apps/details").buildUpon().appendQueryParameter("id", packageName).build();
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(storeIntent);
                    }

                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[9])) {

                    startActivity(new Intent(MainContentActivity.this, TopicsActivity.class));
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[10])) {

                    startActivity(new Intent(MainContentActivity.this, RessortsActivity.class));
                } else if (navigationItem.getViewType() == 13) {
                    // View type 13 is tested by view type, not source type, so it applies only
                    // when none of the source types checked before it matched.
                    fragment = SettingsFragment.Factory.newInstance("Einstellungen");
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[15])) {

                    ArrayList<String> urls = new ArrayList<>();
                    ArrayList<String> captions = new ArrayList<>();
                    String[] projection = {"key", "value"};
                    // Every row of the news ticker targets table with a non-empty key and value
                    // adds one segment. Key and value are added together, so captions and urls
                    // stay aligned by index: rows (Top, u1), (empty, u2), (Sport, u3) give [Top,
                    // Sport] and [u1, u3].
                    Cursor newsTickerCursor = getContentResolver().query(ConfigContract.NewsTickerTargetUrlsEntry.CONTENT_URI, projection, null, null, null, null);

                    if (newsTickerCursor != null) {

                        if (newsTickerCursor.getCount() > 0) {

                            newsTickerCursor.moveToFirst();

                            do {

                                String key = newsTickerCursor.getString(newsTickerCursor.getColumnIndex("key"));
                                String value = newsTickerCursor.getString(newsTickerCursor.getColumnIndex("value"));

                                if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {

                                    captions.add(key);
                                    urls.add(value);

                                }
                            } while (newsTickerCursor.moveToNext());
                        }

                        newsTickerCursor.close();
                    }

                    fragment = SegmentedGridLayoutFragment.Factory.newInstance(navigationItem.getSourceType(), navigationItem.getTemplate(), navigationItem.getSet(), urls, captions, navigationItem.getRessortFilterActivated());
                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals("grid_search")) {

                    // Stored permission strings are copied without duplicates, keeping first-seen
                    // order; non-String entries and a stored value that is not a list are ignored.
                    Serializable storedPermissions = UserConfigurationManager.getPropertySerializable(MainContentActivity.this, "user_selected_permissions");
                    ArrayList<String> remainingDaysPermissions = new ArrayList<>();
                    if (storedPermissions instanceof ArrayList) {

                        ArrayList<?> arraylist = (ArrayList<?>) storedPermissions;

                        for (Object eachObject : arraylist) {
                            if (eachObject instanceof String) {
                                String permissionKey = (String) eachObject;

                                if (!remainingDaysPermissions.contains(permissionKey)) {

                                    remainingDaysPermissions.add(permissionKey);
                                }
                            }
                        }


                    }

                    // Days left taken from the first "remaining_subscription_days=<n>" entry
                    int remainingDays = 0;
                    for (String eachString : remainingDaysPermissions) {
                        if (eachString.contains("remaining_subscription_days")) {

                            // Example: "remaining_subscription_days=14" splits into
                            // "remaining_subscription_days" and "14" and yields 14. An entry
                            // without "=" throws ArrayIndexOutOfBoundsException, and a non-integer
                            // after "=" throws NumberFormatException. With no such entry the value
                            // stays 0.
                            String[] keyValue = eachString.split("=");

                            remainingDays = Integer.parseInt(keyValue[1]);

                            break;
                        }
                    }


                    // With valid permissions the search field is shown and wired up. Otherwise the
                    // subscription expiry screen opens with the parsed day count, and the tab with
                    // id 3 is selected again.
                    if (viewModel.checkUserPermissions()) {

                        enableSearch();

                        EditText editText = findViewById(R.id.edit_text_search);

                        // Index 2 of getCompoundDrawables is the right-hand drawable, used as the
                        // clear icon. It starts hidden at alpha 0 when the field is empty and
                        // fully visible at 255 otherwise.
                        Drawable drawable = editText.getCompoundDrawables()[2];

                        int transparency = 0;
                        if (!editText.getText().toString().equals("")) {
                            transparency = 255;
                        }

                        drawable.setAlpha(transparency);

                        // Each visit to this item sets the editor-action and touch listeners
                        // again, replacing the previous ones, while addTextChangedListener adds
                        // another watcher each time.
                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                if (v.getText() != null && !v.getText().toString().equals("")) {

                                    // Every non-empty submission is tracked before the network
                                    // check, so offline attempts are tracked as well.
                                    TrackingManager.getInstance().trackEventNew(getApplicationContext(), "grid_search", v.getText().toString(), "", 0);

                                    if (AppUtils.INSTANCE.isNetworkOnline(MainContentActivity.this)) {

                                        String searchString = v.getText().toString();
                                        // The characters [ ] + < > { } " $ § % & = ^ ° are
                                        // stripped, and the field shows the cleaned text; "a+b=c"
                                        // becomes "abc".
                                        searchString = searchString.replaceAll("[\\[\\]+<>{}\"$§%&=\\^°]", "");
                                        v.setText(searchString);
                                        beginSearchRefactored(searchString, navigationItem);
                                    } else {

                                        showOfflineDialog();
                                    }
                                }

                                // Returning false lets the default editor action still run after
                                // this handler.
                                return false;
                            }
                        });

                        editText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Example: a field at screen x 100 with width 500 has its right
                                // edge at 600. With a 48 px wide icon, an ACTION_UP at raw x 552
                                // or more clears the text, hides the icon and closes the keyboard.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    int[] location = new int[2];
                                    editText.getLocationOnScreen(location);
                                    int rightEdge = editText.getWidth() + location[0];
                                    // Touch on the clear icon at the right end of the field
                                    if (event.getRawX() >= (rightEdge - editText.getCompoundDrawables()[2].getBounds().width())) {
                                        editText.setText("");
                                        editText.getCompoundDrawables()[2].setAlpha(0);
                                        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                    }
                                }
                                // Returning false leaves the touch to the field, so its normal
                                // focus and cursor handling still happen.
                                return false;
                            }
                        });

                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                // Any non-empty text shows the clear icon; it is hidden again by
                                // the touch handler's clear action.
                                if (s != null && s.length() > 0) {

                                    editText.getCompoundDrawables()[2].setAlpha(255);
                                }
                            }
                        });

                        // The search fragment starts with an empty argument; a submitted query
                        // replaces it through beginSearchRefactored.
                        fragment = SearchFragment.Companion.newInstance("");

                    } else {

                        Intent remainingDaysIntent = new Intent(MainContentActivity.this, SubscriptionExpirationActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("should_start_next_activity", false);
                        bundle.putInt("data", remainingDays);
                        remainingDaysIntent.putExtras(bundle);
                        startActivity(remainingDaysIntent);

                        bottomTabbar.setSelectedItemId(3);
                    }

                } else if (navigationItem.getSourceType() != null && navigationItem.getSourceType().equals("region_picker")) {

                   // The local database's stored permissions are checked first. With none, the
                   // subscription expiry screen opens with 0 days and nothing else happens.
                   if (DatabaseStandard.Companion.getInstance(getApplicationContext()).daoPermissions().getPermissionsPlain().size() == 0) {

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("should_start_next_activity", false);
                        bundle.putInt("data", 0);
                        Intent remainingDaysIntent = new Intent(getApplicationContext(), SubscriptionExpirationActivity.class);
                        remainingDaysIntent.putExtras(bundle);
                        startActivity(remainingDaysIntent);

                        return;
                    }

                    List<EntityPermission> subscriptions = DatabaseStandard.Companion.getInstance(MainContentActivity.this).daoPermissions().getPermissionsPlain();
                    List<EntityRegion> regions = DatabaseStandard.Companion.getInstance(MainContentActivity.this).daoRegions().getRegions();

                    ArrayList<EntityRegion> availableRegions = new ArrayList<EntityRegion>();
                    // A region is added once for each subscription whose key it lists, so a region
                    // matching two subscriptions appears twice. With regions R1 [a, b] and R2 [b]
                    // and subscriptions a and b, the list is R1, R1, R2, and the count below is 3.
                    for (EntityPermission eachSubscription : subscriptions) {
                        for (EntityRegion eachRegion : regions) {
                            if (eachRegion.getPermissions().contains(eachSubscription.getPermission_key())) {
                                availableRegions.add(eachRegion);
                            }
                        }
                    }


                    if (subscriptions.size() > 0) {


                        // The picker opens only when more than one region was collected; with one
                        // or none the tap ends without any change.
                        if (availableRegions.size() > 1) {

                            Intent regionPickerIntent = new Intent();

                            regionPickerIntent.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.RegionPickerActivity"));
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("should_start_next_activity", false);

                            regionPickerIntent.putExtras(bundle);
                            startActivityForResult(regionPickerIntent, REGION_CHOOSER_REQUEST_CODE);
                        }

                        return;
                    } else {

                        Intent remainingDaysIntent = new Intent(MainContentActivity.this, SubscriptionExpirationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("should_start_next_activity", false);
                        bundle.putInt("data", 0);
                        remainingDaysIntent.putExtras(bundle);
                        startActivity(remainingDaysIntent);

                        return;
                    }

                } else if (navigationItem.getViewType() == 14) {

                    // This path clears only the id and the login permission before logging out,
                    // fewer values than the drawer's logout clears. The login screen then replaces
                    // this activity.
                    UserConfigurationManager.setProperty(MainContentActivity.this, "plenigo_id", "");
                    UserConfigurationManager.removeLoginPermission(MainContentActivity.this);

                    viewModel.logout();

                    Intent registerLoginActivity = new Intent();

                    registerLoginActivity.setComponent(new ComponentName(getPackageName(), "elnevo.interred.de.apppublishing.usermanagement.RegisterLoginActivity"));

                    Bundle bundle = new Bundle();

                    bundle.putString("activity_status", "status_login");

                    registerLoginActivity.putExtras(bundle);

                    startActivity(registerLoginActivity);

                    finish();
                } else if(navigationItem.getViewType() == 19){

                    Intent payWall = new Intent(MainContentActivity.this, InAppPurchaseActivity.class);

                    startActivity(payWall);
                }

                else {

                    // Any other entitled item is shown as a list loaded from its URL, with its
                    // header text as the title.
                    fragment = ListContentFragment.newInstance(navigationItem.getHeaderText(), navigationItem.getUrl(), false);
                }
            }  else {

                // Users without the item's access groups see PremiumFragment in place of the
                // content.
                fragment = PremiumFragment.newInstance();
            }
        }

        // Branches that launch another screen leave fragment null, so the current content stays in
        // the placeholder.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).commit();
        }

        // runOnUiThread runs the Thread object's run method on the UI thread; no new thread is
        // started.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                mDrawerLayout.closeDrawers();
            }
        });


    }

    /**
     * Builds the grid search for a grid_search item from the selected region's scheme and host
     * plus its search URL, with "%@" replaced by the encoded query. For scheme and host S and
     * search URL "/s?q=%@", the query "new york" gives S + "/s?q=new%20york". The URL is written
     * into the item, which also becomes selectedItem. Without permissions the expiry screen opens
     * and the tab with id 3 is selected again.
     */
    private void beginSearchRefactored(String searchString, MainNavigationItem theItem) {

        if (viewModel.checkUserPermissions()) {

            String completeSearchUrl = "";

            EntityRegion selectedRegion = viewModel.getUserSelectedRegion();

            // Without a selected region the URL stays empty, and the grid receives that empty URL.
            if (selectedRegion != null) {

                String currentScheme = selectedRegion.getCurrSchemeAndHost();
                String searchUrlDatabase = selectedRegion.getSearchUrl();

                completeSearchUrl = currentScheme + searchUrlDatabase;
            }


            completeSearchUrl = completeSearchUrl.replace("%@", Uri.encode(searchString));

            theItem.setUrl(completeSearchUrl);
            selectedItem = theItem;


            ArrayList<String> url = new ArrayList<>();
            url.add(theItem.getUrl());
            ArrayList<String> captions = new ArrayList<>();

            Fragment fragment;

            try {
                // Create an instance of GridFragment by reflection.
                Object fragmentTry = Class.forName("elnevo.interred.de.apppublishing.gridlayout.GridFragment").newInstance();

                // Check whether the object is the fragment.
                if (fragmentTry instanceof Fragment) {
                    // Reassign object to fragment variable.
                    fragment = (Fragment) fragmentTry;
                    Bundle bundle = new Bundle();
                    bundle.putString("SOURCE_TYPE", theItem.getSourceType());
                    bundle.putString("template", theItem.getTemplate());
                    bundle.putBoolean("list_type", true);
                    bundle.putSerializable("URL", url);
                    bundle.putSerializable("caption", captions);
                    // The GridFragment path uses list_type true and the fixed set "set_1"; the
                    // GridLayoutFragment fallback passes true for the list flag and the item's own
                    // set.
                    bundle.putString("set", "set_1");
                    bundle.putBoolean("FORMAT", true);
                    bundle.putBoolean("ressort_filter", theItem.getRessortFilterActivated());

                    fragment.setArguments(bundle);

                } else {
                    throw new InstantiationException();
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {

                fragment = GridLayoutFragment.Factory.newInstance(theItem.getSourceType(), theItem.getTemplate(), theItem.getSet(), true, theItem.getUrl(), null, true, theItem.getRessortFilterActivated(), getResources().getConfiguration().orientation);
            }


            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.beginTransaction().replace(R.id.fragment_placeholder, fragment).commit();
        } else {

            Intent remainingDaysIntent = new Intent(MainContentActivity.this, SubscriptionExpirationActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("should_start_next_activity", false);
            bundle.putInt("data", 0);
            remainingDaysIntent.putExtras(bundle);
            startActivity(remainingDaysIntent);

            bottomTabbar.setSelectedItemId(3);
        }
    }

    /**
     * Builds a list search from configuration. The "search" URL row is used, combined with the
     * configured or resource base when it doesn't start with "http"; without that row, the
     * search_url resource is used with the query appended. The query is encoded once up front,
     * then both "%@" and its percent-encoded form "%25%40" are replaced, so a template that went
     * through encoding still receives the query.
     */
    private void beginSearch(String searchString) {
        searchString = Uri.encode(searchString);

        String searchUrl = "";
        String[] projection = {"VALUE"};
        String[] selectionArgs = {"search"};
        String[] baseSelectionArgs = {"base"};

        Cursor cursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, projection,
                "KEY= ?",
                selectionArgs,
                null);


        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                searchUrl = cursor.getString(cursor.getColumnIndex("VALUE"));

            }
            cursor.close();

            if (!searchUrl.equals("") && !searchUrl.startsWith("http")) {

                String baseUrl = "";

                Cursor baseUrlCursor = getContentResolver().query(ConfigContract.UrlEntry.CONTENT_URI, projection,
                        "KEY = ?",
                        baseSelectionArgs,
                        null);


                if (baseUrlCursor != null) {

                    if (baseUrlCursor.getCount() > 0) {

                        baseUrlCursor.moveToFirst();
                        baseUrl = baseUrlCursor.getString(baseUrlCursor.getColumnIndex("VALUE"));

                    }
                    baseUrlCursor.close();
                }


                if (!baseUrl.equals("")) {
                    searchUrl = NetworkUtils.INSTANCE.buildNetworkUri(baseUrl, searchUrl).toString();
                } else {
                    searchUrl = NetworkUtils.INSTANCE.buildNetworkUri(getString(R.string.base_url), searchUrl).toString();
                }
            }
        }

        if (searchUrl.equals("")) {

            searchUrl = getResources().getString(R.string.search_url);
            // Example: a resource S without "app" in it and the query "a b" become S +
            // "?output=app&q=a%20b", while a resource containing "app" anywhere gets "&q=a%20b"
            // appended instead.
            if (searchUrl.contains("app")) {
                searchUrl += "&q=" + searchString;
            } else {
                searchUrl += "?output=app&q=" + searchString;
            }
        }

        searchUrl = searchUrl.replace("%@", searchString);
        searchUrl = searchUrl.replace("%25%40", searchString);

        setToolbarTitle("");
        ListContentFragment listContentFragment = ListContentFragment.newInstance("", searchUrl, true);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // commitAllowingStateLoss lets the replacement go through even after the state has been
        // saved, at the cost of the change not being restored.
        fragmentManager.beginTransaction().replace(R.id.fragment_placeholder, listContentFragment).commitAllowingStateLoss();

        mDrawerLayout.closeDrawers();


    }

    private void showAutoDownloadDialog() {

        // Accept stores epaper_auto_download as "true" and decline as "false"; dismissing without
        // a button leaves the property unset.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_epaper_download_title)
                .setMessage(R.string.dialog_epaper_download_message)
                .setPositiveButton(R.string.dialog_default_accept_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        UserConfigurationManager.setProperty(MainContentActivity.this, "epaper_auto_download", "true");
                    }
                }).setNegativeButton(R.string.dialog_default_decline_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        UserConfigurationManager.setProperty(MainContentActivity.this, "epaper_auto_download", "false");
                    }
                }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each call. Offline, the offline menu is inflated and the logo
        // container gets 16 dp right padding, with its original padding kept in mLogoPadding the
        // first time. Online, nothing is inflated here and that padding is restored if it was
        // recorded.
        menu.clear();

        if(mContainer == null){
            mContainer = findViewById(R.id.logo_container);
        }

        if (!AppUtils.INSTANCE.isNetworkOnline(getApplicationContext())) {

            getMenuInflater().inflate(R.menu.main_activity_offline_menu, menu);
            if(mLogoPadding == -1){
                mLogoPadding = mContainer.getPaddingRight();
            }

            mContainer.setPadding(0,0,AppUtils.INSTANCE.dp2px(getResources(), 16),0);
        } else {

            if(mLogoPadding != -1){
                mContainer.setPadding(0,0,mLogoPadding,0);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the bottom tab bar from a tab-bar entry. It keeps only children with active meta,
     * rewriting the list from getChildren, hands them to the tab bar, and picks the first screen
     * on the first call only. It then wires a click listener to every menu item and starts loading
     * the tab icons from the media table.
     */
    private void setupTabbar(DataObjectRefactored tabbarObject) {

        loaderIteration++;

        ArrayList<DataObjectRefactored> menuItems = tabbarObject.getChildren();

        ArrayList<DataObjectRefactored> activeMenuItems = new ArrayList<>();

        if (menuItems != null) {
            for (DataObjectRefactored eachObject : menuItems) {

                if (eachObject.getMeta() != null && eachObject.getMeta().isActive()) {

                    activeMenuItems.add(eachObject);
                }
            }
            menuItems.clear();
            menuItems.addAll(activeMenuItems);
        }

        if (bottomTabbar != null && menuItems != null && !menuItems.isEmpty()) {

            bottomTabbar.setupMenuItems(menuItems);

            MainNavigationItem firstMenuItem = bottomTabbar.getFirstMainNavigationItem();

            // Only the first setup, with loaderIteration 0, chooses content. A selectedItem found
            // among the tabs by equals is also highlighted there; later setups keep the current
            // screen.
            if (firstMenuItem != null && loaderIteration == 0) {
                if (selectedItem != null) {
                    createContentFragment(selectedItem);

                    for (int i = 0; i < bottomTabbar.getMenu().size(); i++) {
                        MainNavigationItem currentItem = bottomTabbar.getNavigationItemByIndex(i);
                        if (currentItem.equals(selectedItem)) {

                            bottomTabbar.selectMenuItem(i);
                            break;
                        }
                    }
                } else {

                    createContentFragment(firstMenuItem);
                }
            }


            // Icon names are collected in pairs, the plain name then the "_selected" name, one
            // pair per tab with an icon name. Pair position k equals the tab index only while
            // every earlier tab has an icon.
            ArrayList<String> tabbarIcons = new ArrayList<>();

            for (DataObjectRefactored eachMenuItem : menuItems) {
                DataObjectMetaRefactored meta = eachMenuItem.getMeta();

                if (meta != null) {

                    String iconName = meta.getIcon_left();

                    if (iconName != null) {

                        tabbarIcons.add(iconName);
                        tabbarIcons.add(iconName + "_selected");
                    }
                }
            }

            Menu menu = bottomTabbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                // Each menu item gets its own listener. handleMenuItemClick maps the item to its
                // navigation item, and a non-null result is shown and clears the drawer highlight;
                // returning true marks the click as handled.
                MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        MainNavigationItem selectedMenuItem = bottomTabbar.handleMenuItemClick(menuItem);

                        if (selectedMenuItem != null) {
                            createContentFragment(selectedMenuItem);
                            navigationAdapter.deselectCurrentlySelectedItem();
                        }

                        return true;
                    }
                };
                menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
            }


            String[] mediaProjection = {"name", "path"};


            String mediaSelectionCriteria = "";


            // One "name = ?" clause per icon name, joined by OR, with the names as arguments; two
            // names give "name = ? OR name = ?".
            for (int i = 0; i < tabbarIcons.size(); i++) {
                mediaSelectionCriteria += "name = ?";

                if (i < tabbarIcons.size() - 1) {

                    mediaSelectionCriteria += " OR ";
                }
            }

            String[] mediaSelectionArgs = tabbarIcons.toArray(new String[tabbarIcons.size()]);

            Cursor mediaCursor = getContentResolver().query(ConfigContract.MediaEntry.CONTENT_URI, mediaProjection,
                    mediaSelectionCriteria,
                    mediaSelectionArgs,
                    null);

            if (mediaCursor != null) {

                if (mediaCursor.getCount() > 0) {

                    mediaCursor.moveToFirst();

                    do {
                        String mediaPath;
                        String name = mediaCursor.getString(mediaCursor.getColumnIndex("name"));
                        mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("path"));

                        if (mediaPath != null) {


                            // Example: with names [feed, feed_selected, archive,
                            // archive_selected], "archive_selected" is at 3 and maps to (3 - 1) /
                            // 2 = 1, and "archive" at 2 maps to 2 / 2 = 1, so both belong to tab
                            // 1.
                            Integer iconIndex = tabbarIcons.indexOf(name);

                            if (name.contains("_selected")) {
                                iconIndex = (iconIndex - 1) / 2;
                            } else {

                                iconIndex = iconIndex / 2;
                            }

                            // Each load reports back through a new handler that holds this setup's
                            // loaderIteration, which is passed on to the tab bar with the icon.
                            ImageLoader.loadBitmapFromLocalPath(mediaPath, name, iconIndex, new LocalBitmapLoadHandler(this, loaderIteration));
                        }

                        // The cursor advances until it is past the last row, so every returned row
                        // is visited once.
                        mediaCursor.moveToNext();

                    } while (!mediaCursor.isAfterLast());
                }


                mediaCursor.close();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 only refreshes an open SettingsFragment and stops at the first one
        // found.
        if (requestCode == 101) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            for (Fragment eachFragment : fragments) {
                if (eachFragment instanceof SettingsFragment) {

                    SettingsFragment settingsFragment = (SettingsFragment) eachFragment;
                    settingsFragment.updateData();

                    return;
                }
            }
        } else if (requestCode == REGION_CHOOSER_REQUEST_CODE){

            // After a successful region change the drawer rows are redrawn and the drawer is
            // closed. A SettingsFragment is refreshed and ends the loop, while kiosk fragments met
            // before it are detached and attached again so their views are rebuilt.
            if (resultCode == RESULT_OK) {

                navigationAdapter.notifyDataSetChanged();

                mDrawerLayout.closeDrawer(Gravity.LEFT);

                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for(Fragment eachFragment: fragments){

                    if(eachFragment instanceof SettingsFragment){

                        SettingsFragment settingsFragment = (SettingsFragment) eachFragment;
                        settingsFragment.updateData();

                        return;
                    } else if(eachFragment instanceof KioskCoverflow){

                        FragmentManager fragmentManager = eachFragment.getFragmentManager();
                        if(fragmentManager != null){

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.detach(eachFragment);
                            transaction.attach(eachFragment);
                            transaction.commit();
                        }

                    } else if(eachFragment instanceof KioskArchiveFragment){

                        FragmentManager fragmentManager = eachFragment.getFragmentManager();
                        if(fragmentManager != null){

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.detach(eachFragment);
                            transaction.attach(eachFragment);
                            transaction.commit();
                        }
                    }
                }

            }
        } else if(requestCode == 23153){

            // Request code 23153 only redraws the drawer rows.
            navigationAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Items whose source type is entry 8 are left out of the saved state, while items with a
        // null source type are saved.
        if (selectedItem != null && (selectedItem.getSourceType() == null || !selectedItem.getSourceType().equals(Constants.NAVIGATION_ITEM_TYPES[8]))) {

            outState.putSerializable("serializable_item", selectedItem);
        }
    }

    /**
     * Static and holding only a weak reference to the activity, so queued icon messages don't keep
     * a finished activity alive. A cleared reference makes the handler drop the message.
     */
    static class LocalBitmapLoadHandler extends Handler {
        private short loaderIteration;
        private WeakReference<MainContentActivity> parent;

        LocalBitmapLoadHandler(MainContentActivity activity, short loaderIteration) {
            this.parent = new WeakReference<>(activity);
            this.loaderIteration = loaderIteration;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (parent.get() != null) {

                MainContentActivity activity = parent.get();

                // Message code 400 carries the loaded icon's local URL under "URL" and the tab
                // index under "view_id"; other codes are ignored.
                switch (msg.what) {

                    // icon loaded from the local path
                    case 400:

                        Bundle bundle = msg.getData();

                        if (bundle != null) {

                            String url = bundle.getString("URL");

                            int index = bundle.getInt("view_id");
                            // The iteration stored when the handler was created is passed along
                            // with the icon, tying the icon to the tab bar setup that requested
                            // it.
                            activity.bottomTabbar.setIconForMenuItem(index, url, loaderIteration);
                        }
                }
            }
        }
    }
}
