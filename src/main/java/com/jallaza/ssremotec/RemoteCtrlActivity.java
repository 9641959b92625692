/*
 * Runs the main remote-control screen for the TV that the application already holds as connected,
 * and sends the user to auto-connect when there is none. onCreate prepares ads, the launch counter
 * and billing. The layout is only built later, from the billing setup or inventory callbacks
 * through setupContentIfActive, so views, tab fragments and the keyboard wiring do not exist
 * before that. A single Handler carries the deferred work: resetting the double back press,
 * opening discovery, view analytics, the disconnection dialog and a keep-alive loop every 6000 ms.
 * Showing the TV keyboard requires the pro item to be billable or free use time still running, and
 * both ad types add to that time.
 */
package com.jallaza.ssremotec;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.Samsung2013TVRemoteService;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.ISamsungKeyboardlListener;
import com.connectsdk.service.samsung.SamsungService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.jallaza.ssremotec.customwidget.EditTextBackEvent;
import com.jallaza.ssremotec.service.SamsungVirtualKeyboard;
import com.jallaza.ssremotec.service.VirtualKeyboardFragment;
import com.jallaza.ssremotec.ui.AuthImageDownloader;
import com.jallaza.ssremotec.ui.ChannelGuideFragment;
import com.jallaza.ssremotec.ui.ChannelListFragment;
import com.jallaza.ssremotec.ui.M2016ChannelGuideFragment;
import com.jallaza.ssremotec.ui.M2016ChannelListFragment;
import com.jallaza.ssremotec.ui.RemoconFragment;
import com.jallaza.ssremotec.ui.UpgradeReminderPopup;
import com.jallaza.ssremotec.ui.webos.Samsung2014MouseFragment;
import com.jallaza.ssremotec.ui.webos.Samsung2015MouseFragment;
import com.jallaza.ssremotec.ui.webos.Samsung2016MouseFragment;
import com.jallaza.ssremotec.ui.webos.SamsungMouseFragment;
import com.jallaza.ssremotec.util.GlobalSetting;
import com.jallaza.ssremotec.util.LogUtil;
import com.jallaza.ssremotec.util.billing.IabHelper;
import com.jallaza.ssremotec.util.billing.IabResult;
import com.jallaza.ssremotec.util.billing.Inventory;
import com.jallaza.ssremotec.util.billing.Purchase;
import com.jallaza.ssremotec.util.tinacbilling.IItemInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Besides handling clicks, the activity is the TV keyboard listener for older model years, the
 * IME-back listener of the hidden edit text and the text sink for the keyboard dialog fragment.
 */
public class RemoteCtrlActivity extends AppCompatActivity
    implements View.OnClickListener, ISamsungKeyboardlListener, IActivityInterface, IFullAdsProvider, EditTextBackEvent.EditTextImeBackListener, VirtualKeyboardFragment.OnInputTextListener {

    /**
     * Created only in setupMainView, so it stays null until billing setup has led to the layout
     * being built.
     */
    SamsungVirtualKeyboard virtualKeyboard;
    /**
     * Non-null only while the dialog keyboard used for newer model years is on screen; it is
     * cleared when the TV hides the keyboard.
     */
    VirtualKeyboardFragment keyboardFragment;
    /**
     * Assigned only in onCreate when a device is connected, so it is null when the activity
     * finishes at once for want of a TV.
     */
    private FirebaseAnalytics analytics;
    /**
     * Stored launch count plus one for this launch; it drives the rate-dialog cadence and the
     * upgrade-reminder analytics, and is written back in onDestroy.
     */
    private int launchCount;
    private EditTextBackEvent virtualEditText;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    private BottomBar bottomBar;

    /**
     * Stops a second keyboard fragment from being shown when the TV repeats its show request; it
     * is reset on hide and whenever the main view is rebuilt.
     */
    AtomicBoolean keyboardShowing = new AtomicBoolean(false);


    /**
     * Runs after the inventory query that setupBilling starts once billing setup succeeds; this is
     * the success path that builds the main view.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The application implements the billing manager and owns the helper, which can be
            // gone by the time this asynchronous callback arrives.
            IBillingManager host = (IBillingManager) RemoteCtrlActivity.this.getApplication();
            IabHelper inAppBilling = host.getInAppBilling();
            // Have we been disposed of in the meantime? If so, quit.
            if (inAppBilling == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                // no handling
            } else {
                // check if the user own our pro.
                Purchase upgradePurchase = inventory.getPurchase("full_pro_s_feature");
                // recordPurchase is always called on success, with null when the item is absent or
                // its developer payload does not verify.
                Purchase verifiedPurchase = null;
                if(upgradePurchase != null && host.isPurchaseValid(upgradePurchase)) {
                    verifiedPurchase = upgradePurchase;
                }
                host.recordPurchase(verifiedPurchase);
                // The rate dialog is requested before the layout is set; both depend on the
                // purchase having been recorded first.
                rateAppIfNeeded();
                setupContentIfActive();
            }
        }
    };

    /**
     * Shows the rate dialog every seventh launch unless the user chose never to see it, e.g.
     * launchCount 14 gives 14 % 7 == 0 so it shows, while 15 does not; debuggable builds show it
     * on every launch and ignore the never-show setting.
     */
    private void rateAppIfNeeded() {
        ApplicationInfo info = getApplicationInfo();
        if (launchCount % 7 == 0 || (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            boolean notToShow = GlobalSetting.getRateNeverShow(getApplicationContext());
            if (!notToShow || (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                RateApp.showRateDialog(this);
            }
        }
    }

    /**
     * Initialises the shared billing helper, turns on its debug logging only for debuggable
     * builds, and starts asynchronous setup; the setup listener decides whether content is built
     * by the inventory callback or directly.
     */
    private void setupBilling(Application application) {
        //// begin billing ////
        final IBillingManager host = (IBillingManager)getApplication();
        final IabHelper inAppBilling = host.initBilling(true);
        ApplicationInfo info = getApplicationInfo();
        inAppBilling.enableDebugLogging((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        //// end billing ////
        
        inAppBilling.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                boolean needLoad = false;
                if (!(checkSetupResult(result))) {
                    try {
                        inAppBilling.queryInventoryAsync(queryInventoryListener);
                        needLoad = true;
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // another query is running; nothing to do here
                    }
                }
                // Covers both a failed setup and a query that could not start, so the remote
                // screen still appears without billing data.
                if (!needLoad) { // Billing setup fail
                    setupContentIfActive();
                }
            }
            
            // returns true when billing setup failed
            private boolean checkSetupResult(IabResult result) {
                // Returns true for failure; on success it tells the host billing is ready before
                // the inventory query is issued.
                if (!result.isSuccess()) { // Billing is not available
                    return true;
                }
                
                if (inAppBilling == null) {
                    return true;
                }
                host.onBillingReady();

                return false;
            }
            
        });
        
    }
    
    /**
     * Billing callbacks can arrive after the activity started finishing, for example once the user
     * has left, so no layout is built then.
     */
    private void setupContentIfActive() {
        if (!isFinishing()) setupMainView();
    }
    /**
     * Called once at creation and again whenever an interstitial closes, so a fresh ad is ready
     * for the next showFullAds.
     */
    private void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is being created.

        if (LogUtil.DEBUG) {
            // Debug builds only: thread policy logs disk and network use on this thread, and the
            // VM policy both logs and kills the process on any VM violation.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // The mobile ads SDK is initialised before any ad object below is created.
        MobileAds.initialize(getApplicationContext(), getString(R.string.ads_app_ip));
        ISmartTvProvider host = (ISmartTvProvider)this.getApplication();
        ConnectableDevice connectedDevice = host.getConnectedDevice();
        // With no device, none of the ad, analytics or billing fields are set; the activity hands
        // off to AutoConnectActivity and finishes.
        if(connectedDevice != null) {
            connectedDevice.addListener(deviceListener);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.lg_smart_remote_full_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    loadInterstitialAd();
                    // Each closed interstitial credits 30000L of free use time through the billing
                    // host; that time is what the keyboard gate compares with the current time.
                    IBillingManager host = (IBillingManager)RemoteCtrlActivity.this.getApplication();
                    host.addFreeUseTime(30000L);
                }
            });


            loadInterstitialAd();

            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(rewardedVideoListener);
            loadRewardedVideo();


            // The incremented value is kept only in memory here and persisted in onDestroy.
            launchCount = GlobalSetting.getLaunchCount(getApplicationContext());
            launchCount++;
            
            analytics = FirebaseAnalytics.getInstance(this);
            // Billing comes last; the layout is built from its callbacks and not from onCreate.
            setupBilling(getApplication());
        } else {
            Intent intent = new Intent(this, AutoConnectActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Synchronized because it is entered from billing callbacks; each call resets the content view
     * and rebuilds tab fragments and keyboard wiring.
     */
    private synchronized void setupMainView() {
        setContentView(R.layout.activity_remote_ctrl);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.beam).setOnClickListener(this);        
        findViewById(R.id.discovery).setOnClickListener(this);

        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        // Each tab selection replaces the container fragment, then posts message 10012 with the
        // tab id in arg1 so the handler logs a view event.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                showTab(tabId);

                // send view-related event
                Message msg = Message.obtain(handler, 10012, tabId, 0);
                handler.sendMessage(msg);
            }
        });

        ISmartTvProvider host = (ISmartTvProvider)this.getApplication();

        // Must run before showTab, because fragmentForTab reads the fragment fields it fills, and
        // those stay null until then.
        boolean showDualView = setupFragmentsForTv(host);

        if(showDualView) {
            showTab(R.id.tab_remocon);

            initImageLoader();

            virtualEditText = (EditTextBackEvent)findViewById(R.id.virtual_edittext);
            virtualEditText.setOnEditTextImeBackListener(this);

            IBillingManager inAppBilling = (IBillingManager) getApplication();
            inAppBilling.getItemInfo();

            // Binds the keyboard helper to the hidden edit text and to the host's text input
            // control.
            virtualKeyboard = new SamsungVirtualKeyboard(RemoteCtrlActivity.this,
                    virtualEditText, host.getTextInputControl());
            keyboardShowing.set(false);

            ConnectableDevice tv = host.getConnectedDevice();
            if(tv != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tv.getFriendlyName());
                analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
            }



            DeviceService service = tv.getServiceByName("Samsung TV");
            if(service instanceof Samsung2013TVRemoteService) {
                SamsungService.ModelYear modelYear = SamsungService.parseModelYear(tv.getModelName());
                // Model years 2014/2015 and later get a dialog keyboard fragment; other years fall
                // to the default branch, where this activity handles the TV keyboard inline.
                switch (modelYear) {
                    // Runs for the three newer model-year values; all of them share the listener
                    // below.
                    case MODEL_20142015:
                    case MODEL_2016:
                    case MODEL_2017_PLUS:
                        ((Samsung2013TVRemoteService)service).setSamsungKeyboardlListener(new ISamsungKeyboardlListener() {
                            @Override
                            public void onShowKeyboard(String alreadyShownText) {
                                // Only shown while resumed, because DialogFragment.show commits a
                                // transaction, which throws after the state has been saved.
                                if (resumed.get()) {
                                    IBillingManager iab = (IBillingManager) RemoteCtrlActivity.this.getApplication();
                                    IItemInfo proItemInfo= iab.getItemInfo();
                                    // Gate: either the pro item is billable or the free-use expiry
                                    // is still ahead, e.g. an expiry 5000 ms in the future passes,
                                    // while one in the past drops the request.
                                    if (proItemInfo.isBillable() || iab.getExpiryTime() > System.currentTimeMillis()) {
                                        if (!keyboardShowing.get()) {
                                            keyboardShowing.set(true);
                                            FragmentManager fm = getSupportFragmentManager();
                                            keyboardFragment = VirtualKeyboardFragment.newInstance();
                                            keyboardFragment.show(fm, "virtualKeyboardFragment");
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onHideKeyboard() {
                                keyboardShowing.set(false);
                                if (keyboardFragment != null) {
                                    // Allowing state loss because the TV can ask to hide the
                                    // keyboard while the activity is paused.
                                    keyboardFragment.dismissAllowingStateLoss();
                                    keyboardFragment = null;
                                }
                            }

                            @Override
                            public void onUpdateKeyboardString(String alreadyShownText) {
                                if (keyboardFragment != null) {
                                    keyboardFragment.setText(alreadyShownText);
                                }
                            }
                        });
                        break;
                    // Older model years use this activity's own onShowKeyboard, onHideKeyboard and
                    // onUpdateKeyboardString.
                    default:
                        ((Samsung2013TVRemoteService)service).setSamsungKeyboardlListener(this);
                        break;
                }
                // Starts the keep-alive loop: message 10015 after 6000 ms goes to keepAliveTv,
                // which schedules the next one.
                handler.sendEmptyMessageDelayed(10015, 6000);

            }
        }
    }

    /**
     * Sets up the shared image loader once per layout build with memory and disk caching, using an
     * AuthImageDownloader given 5000 and 200000.
     */
    private void initImageLoader() {
        // For image loader Universal Image Loader
        //Create default options which will be used for every
        //  displayImage(...) call if no options will be passed to this method
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new AuthImageDownloader(getApplicationContext(), 5000, 200000))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Creates the mouse, channel list and guide fragments that fit the connected TV.
     * @param host
     * @return false when no TV is connected
     */
    private boolean setupFragmentsForTv(ISmartTvProvider host) {
        // The three fragment fields are assigned in every branch that has a TV, so all tabs have a
        // fragment when this returns true.
        boolean showDualView;
        ConnectableDevice tv = host.getConnectedDevice();
        if(tv == null) {
            showDualView = false;
        } else {
            DeviceService samsungService = tv.getServiceByName("Samsung TV");
            if(samsungService != null) {
                showDualView = true;
                SamsungService.ModelYear modelYear = SamsungService.parseModelYear(tv.getModelName());
                // Within the 2014/2015 group the numeric year picks the mouse fragment, e.g. year
                // 14 gives Samsung2014MouseFragment and 15 gives Samsung2015MouseFragment.
                int year = SamsungService.toYear(tv.getModelName());
                switch (modelYear) {
                    case MODEL_20142015:
                        if(year == 14) {
                            mouseFragment = new Samsung2014MouseFragment();
                        } else {
                            mouseFragment = new Samsung2015MouseFragment();
                        }

                        channelListFragment = new ChannelListFragment();
                        guideFragment = new M2016ChannelGuideFragment();
                        break;
                    case MODEL_2016:
                    case MODEL_2017_PLUS:
                        mouseFragment = new Samsung2016MouseFragment();
                        channelListFragment = new M2016ChannelListFragment();
                        guideFragment = new M2016ChannelGuideFragment();
                        break;
                    default:
                        mouseFragment = new SamsungMouseFragment();
                        channelListFragment = new ChannelListFragment();
                        guideFragment = new ChannelGuideFragment();
                        break;
                }
            } else {
                // A device without a service of that name still gets the default fragment set and
                // the dual view.
                mouseFragment = new SamsungMouseFragment();
                channelListFragment = new ChannelListFragment();
                guideFragment = new ChannelGuideFragment();
                showDualView = true;
            }
        }
        return showDualView;
    }

    /**
     * Created with the activity; the other three stay null until setupFragmentsForTv runs.
     */
    Fragment remoconFragment = new RemoconFragment();
    Fragment mouseFragment = null;
    Fragment guideFragment = null;
    Fragment channelListFragment = null;
    /**
     * True from onResume/onPostResume until onPause or onDestroy; the keyboard callbacks read it
     * because they arrive from the TV service.
     */
    AtomicBoolean resumed = new AtomicBoolean(false);

    /**
     * Unknown tab ids fall back to the remote fragment.
     */
    private Fragment fragmentForTab(int tabId) {
        Fragment f = remoconFragment;
        switch (tabId) {
            case R.id.tab_remocon:
                f = remoconFragment;
                break;
            case R.id.tab_2nd_screen:
                f = channelListFragment;
                break;
            case R.id.tab_mouse:
                f = mouseFragment;
                break;
            case R.id.tab_apps:
                f = guideFragment;
                break;
        }
        return f;
    }

    /**
     * Replaces whatever is in the container. commitAllowingStateLoss lets a tab change happen
     * after the state is saved, at the cost of that change being lost if the activity is restored.
     */
    private void showTab(int tabId) {
        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction tr = fragMgr.beginTransaction();
        Fragment f = fragmentForTab(tabId);
        tr.replace(R.id.remote_container, f);
        tr.commitAllowingStateLoss();

    }


    /**
     * Exit needs two presses within 2000 ms: the first sets the flag, shows a snackbar and
     * schedules message 10010 to clear it, so a press at 1500 ms exits while one at 2500 ms starts
     * over.
     */
    @Override
    public void onBackPressed() {
        if(backPressed.get()) {
            super.onBackPressed();
        } else {
            backPressed.set(true);
            View layout = findViewById(R.id.upper_layout);
            if (layout != null) {
                Snackbar snack = Snackbar.make(layout,
                        R.string.back_again, Snackbar.LENGTH_SHORT);
                View view = snack.getView();
                if (view != null) {
                    view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    snack.show();
                }
            }

            handler.sendEmptyMessageDelayed(10010, 2000);
        }
    }

    /**
     * Set here as well as in onResume, so the flag is true once resumption has fully completed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed.set(true);
    }

    @Override
    protected void onResume() {
        // The rewarded ad must resume alongside the activity; it is null when there was no TV.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        super.onResume();
        resumed.set(true);
        if(analytics != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("when", "resume");
            analytics.logEvent("lifecycle", bundle);
            
        }

    }

    @Override
    protected void onPause() {
        // Cleared first so keyboard callbacks stop opening dialogs before the state is saved.
        resumed.set(false);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
        super.onPause();
        
        Bundle bundle = new Bundle();
        bundle.putString("when", "pause");
        analytics.logEvent("lifecycle", bundle);

    }


    /**
     * Teardown order: persist the launch count, drop pending handler work, release the mouse and
     * keyboard, detach from and disconnect the TV, clear the selection, then restore purchases.
     */
    @Override
    protected void onDestroy() {
        resumed.set(false);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        super.onDestroy();
        if(analytics != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("when", "destroy");
            analytics.logEvent("lifecycle", bundle);

        }
        // Nothing was counted when the activity finished at once for want of a TV.
        if (launchCount > 0) {
            GlobalSetting.setLaunchCount(getApplicationContext(), launchCount);
        }

        // Removes the pending keep-alive, back-press reset and any other queued messages so none
        // run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        disconnectMouse();

        if(virtualKeyboard != null) {
            virtualKeyboard.release();
        }
        RemotecApplication host = (RemotecApplication)this.getApplication();
        ConnectableDevice tv = host.getConnectedDevice();
        if(tv != null) {
            // The listener is removed before disconnecting, so this activity's listener is not
            // notified and no dialog is requested from a finishing screen.
            tv.removeListener(deviceListener);
            tv.disconnect();
            DeviceService service = tv.getServiceByName("Samsung TV");
            if(service instanceof Samsung2013TVRemoteService) {
                ((Samsung2013TVRemoteService) service).setSamsungKeyboardlListener(null);
            }
        }
        // Clears the application's selected device so the next launch does not find this TV as
        // connected.
        host.setSelectedDevice(null);

        IBillingManager inAppBilling = (IBillingManager) getApplication();
        inAppBilling.restorePurchases();

    }


    /**
     * Only acts when the application is a TV provider that currently has a mouse control.
     */
    private void disconnectMouse() {
        Application app = this.getApplication();
        if(app instanceof  ISmartTvProvider) {
            ISmartTvProvider tvProvider = (ISmartTvProvider) app;
            MouseControl mc = tvProvider.getMouseControl();
            if (mc != null) {
                mc.disconnectMouse();
            }
        }
    }
    
    /**
     * Settings and beam open their activities and log a view event with the clicked id in arg1;
     * discovery first asks for confirmation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings: {
                final Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                Message msg = Message.obtain(handler, 10012, v.getId(), 0);
                handler.sendMessage(msg);
            }
            break;
            case R.id.beam: {
                final Intent i = new Intent(this, BeamActivity.class);
                startActivity(i);
                Message msg = Message.obtain(handler, 10012, v.getId(), 0);
                handler.sendMessage(msg);
            }
            break;
            case R.id.discovery:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.device_discovery)
                        .setMessage(R.string.ask_conn_other_device)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishes this screen, then lets the handler start
                                // DiscoveryActivity through message 10011.
                                finish();
                                handler.sendEmptyMessage(10011);
                            }
                        } )
                        .show();
                
                break;
            default:
                break;
        }
    }

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so every
     * message below runs on the main thread and can touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10010: // allow exit app
                    backPressed.set(false);
                    break;
                case 10011:
                {
                    Intent i = new Intent(RemoteCtrlActivity.this, DiscoveryActivity.class);
                    ActivityCompat.startActivity(RemoteCtrlActivity.this, i, null);
                }
                break;
                // Turns the view or tab id in arg1 into a short item id, with "wow" for any other
                // id, and logs it with the TV model name or "N/A" when no TV is connected.
                case 10012: {
                    // send view event
                    Bundle bundle = new Bundle();
                    String itemId;
                    switch (msg.arg1) {
                        case R.id.settings:
                            itemId = "set";
                            break;
                        case R.id.beam:
                            itemId = "bim";
                            break;
                        case R.id.tab_remocon:
                            itemId = "rmt";
                            break;
                        case R.id.tab_2nd_screen:
                            itemId = "chl";
                            break;
                        case R.id.tab_mouse:
                            itemId = "mou";
                            break;
                        case R.id.tab_apps:
                            itemId = "chd";
                            break;
                        default:
                            itemId = "wow";
                            break;
                    }
                    ConnectableDevice tv = getConnectedTv();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, tv==null?"N/A":tv.getModelName());
                    analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }

                break;
                // Sent by the device listener; when the activity is already finishing, no dialog
                // is shown and finish is called again.
                case 10013: // on disconnected
                    if(!isFinishing()) {
                        showDisconnectedDialog();
                    } else {
                        finish();
                    }
                    break;
                case 10015:
                {
                    ConnectableDevice tv = getConnectedTv();
                    if(tv != null) {
                        keepAliveTv(tv);
                    }
                }
                break;
                default:
                    break;
            }
        }

    };

    /**
     * Sends one keep-alive and schedules the next 6000 ms later; the loop ends once the activity
     * is finishing, the service is of another class, or onDestroy clears the handler.
     */
    private void keepAliveTv(ConnectableDevice tv) {
        DeviceService service = tv.getServiceByName("Samsung TV");
        if(service instanceof Samsung2013TVRemoteService) {
            if(!isFinishing()) {
                Samsung2013TVRemoteService tvService = (Samsung2013TVRemoteService) service;
                tvService.keepAlive();
                handler.sendEmptyMessageDelayed(10015, 6000);
            }
        }
    }

    /**
     * Reads the connected device from the concrete application class, giving null when there is no
     * application object.
     */
    private ConnectableDevice getConnectedTv() {
        RemotecApplication host = (RemotecApplication)this.getApplication();
        return host!=null?host.getConnectedDevice():null;
    }

    /**
     * Set by the first back press and cleared by message 10010 two seconds later.
     */
    private AtomicBoolean backPressed = new AtomicBoolean(false);
    /**
     * Disconnection and connection failure both go through message 10013, so the dialog is always
     * shown from the main-thread handler.
     */
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {

        @Override
        public void onDeviceReady(ConnectableDevice device) {

        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            handler.sendEmptyMessage(10013);
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                      DeviceService.PairingType pairingType) {
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            handler.sendEmptyMessage(10013);
        }
    } ;

    /**
     * Not cancelable, so the only way out is OK, which finishes the activity.
     */
    private void showDisconnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.tv_disconnected);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RemoteCtrlActivity.this.finish();
            }
        });
        builder.show();
    }

    // //// begin In-App Billing ///////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the billing helper so the purchase flow started from the upgrade
        // popup reaches purchaseListener.
        super.onActivityResult(requestCode, resultCode, data);
        IBillingManager host = (IBillingManager) getApplication();
        IabHelper inAppBilling = host.getInAppBilling();
        inAppBilling.handleActivityResult(requestCode, resultCode, data);

    }
    // //// end In-App Billing ///////

    @Override
    public void notifyActivity() {
        // Logs the reminder with the launch count, then shows the upgrade popup: positive starts
        // the purchase flow, negative plays an ad, neutral opens the pro feature details.
        Bundle bundle = new Bundle();
        bundle.putLong("launch", launchCount);
        analytics.logEvent("show_upr", bundle);

        FragmentManager fm = getSupportFragmentManager();
        UpgradeReminderPopup.newInstance(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        IBillingManager host = (IBillingManager) RemoteCtrlActivity.this.getApplication();
                        host.launchPurchaseFlow(RemoteCtrlActivity.this, purchaseListener);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    {
                        String rewardType = showRewardedVideoOrInterstitial();
                        // After the ad starts, the bottom bar is moved back to its first tab.
                        bottomBar.selectTabAtPosition(0);

                        Bundle bundle = new Bundle();
                        bundle.putString("type", rewardType);
                        analytics.logEvent("onetime_use", bundle);
                    }
                    break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        Intent intent = new Intent(RemoteCtrlActivity.this, ProFeatureDetailsActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        }).show(fm, "fragment_upgrade_remind_alert");
    }

    /**
     * A back key on the hidden edit text is forwarded to the TV service only while the inline
     * keyboard is active or the dialog keyboard is showing; the check is made again once the
     * service has been found.
     */
    @Override
    public void onEditTextImeBack(EditTextBackEvent ctrl, String text) {
        Log.d("RT.RemoteCtrl", "onImeBack : " + ctrl + " : " + text);
        if(virtualKeyboard != null && (virtualKeyboard.isActive() || keyboardShowing.get())) {
            RemotecApplication host = (RemotecApplication)this.getApplication();
            ConnectableDevice tv = host.getConnectedDevice();
            if(tv != null) {
                DeviceService service = tv.getServiceByName("Samsung TV");
                if(service instanceof Samsung2013TVRemoteService) {
                    if(virtualKeyboard.isActive() || keyboardShowing.get()) {
                        ((Samsung2013TVRemoteService) service).onBackPressed();
                    }
                }
            }

        }
    }

    /**
     * Stops when the helper is disposed, the result failed or the purchase does not verify; only
     * the full_pro_s_feature SKU is recorded, and its success dialog finishes the activity on OK.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d("RT.RemoteCtrl", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            IBillingManager host = (IBillingManager) RemoteCtrlActivity.this.getApplication();
            IabHelper inAppBilling = host.getInAppBilling();
            if(inAppBilling == null) return ;
            if (result.isFailure()) {
                return;
            }
            if (!(host.isPurchaseValid(purchase))) {
                return;
            }

            if (purchase.getSku().equals("full_pro_s_feature")) {
                // bought the premium upgrade!
                Log.d("RT.RemoteCtrl", "Purchase is premium upgrade. Congratulating user.");
                host.recordPurchase(purchase);
                AlertDialog.Builder d = new AlertDialog.Builder(RemoteCtrlActivity.this);
                d.setMessage(R.string.purchased_success);
                d.setCancelable(false);
                d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RemoteCtrlActivity.this.finish();
                    }
                });
                d.show();
            }
        }
    } ;
    
    /**
     * Apart from logging, two callbacks act: closing reloads the next video, and a reward adds its
     * amount to the free use time.
     */
    RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            if (LogUtil.DEBUG) Log.e("RT.RemoteCtrl", "onRewardedVideoAdLoaded");
        }

        @Override
        public void onRewardedVideoAdOpened() {
            if (LogUtil.DEBUG) Log.e("RT.RemoteCtrl", "onRewardedVideoAdOpened");
        }

        @Override
        public void onRewardedVideoStarted() {
            if (LogUtil.DEBUG) Log.e("RT.RemoteCtrl", "onRewardedVideoStarted");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (LogUtil.DEBUG) Log.e("RT.RemoteCtrl", "onRewardedVideoAdClosed");
            loadRewardedVideo();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.e("RT.RemoteCtrl", "rw:" + rewardItem.getAmount());
            IBillingManager host = (IBillingManager) RemoteCtrlActivity.this.getApplication();
            host.addFreeUseTime(rewardItem.getAmount());
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            if (LogUtil.DEBUG) Log.e("RT.RemoteCtrl", "onRewardedVideoAdLeftApplication");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            if (LogUtil.DEBUG) Log.d("RT.RemoteCtrl", "onRewardedVideoAdFailedToLoad");
        }

    };

    /**
     * Loads using the rewarded unit id from resources; the rewarded ad object must already exist,
     * which onCreate sees to before the first call.
     */
    private void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.lg_smart_remote_reward_id), new AdRequest.Builder().build());
    }

    /**
     * Prefers a loaded rewarded video and returns "R"; otherwise it tries the interstitial and
     * returns "F", even when no interstitial was loaded and nothing was shown.
     */
    private String showRewardedVideoOrInterstitial() {
        String type;
        if(rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            type = "R";
        } else {
            showFullAds();
            type = "F";
        }
        return type;
    }

    // //// begin IFullAdsProvider ///////

    @Override
    public void showFullAds() {
        // Does nothing when no interstitial is loaded or the activity never created one.
        if(interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    // //// end IFullAdsProvider ///////

    @Override
    public void onShowKeyboard(String alreadyShownText) {
        // Same resumed and purchase-or-free-time gate as the dialog path; it then activates the
        // inline keyboard and seeds the edit text with the TV's current text, placing the caret at
        // the end, or clears the text when there is none.
        if(resumed.get()) {
            IBillingManager iab = (IBillingManager) getApplication();
            IItemInfo proItemInfo= iab.getItemInfo();
            if (proItemInfo.isBillable() || iab.getExpiryTime() > System.currentTimeMillis()) {
                if (LogUtil.DEBUG)
                    Log.d("RT.RemoteCtrl", "onShowKeyboard");
                if (virtualKeyboard != null) {
                    virtualKeyboard.setActive(true);
                }
                if (alreadyShownText == null || alreadyShownText.isEmpty()) {
                    virtualEditText.setText("");
                } else {
                    virtualEditText.setText(alreadyShownText);
                    virtualEditText.setSelection(virtualEditText.getText().length());
                }
            }
        }
    }

    /**
     * Hides the soft keyboard, marks the helper inactive and empties the edit text so the next
     * session starts blank.
     */
    @Override
    public void onHideKeyboard() {
        if(LogUtil.DEBUG) Log.d("RT.RemoteCtrl", "onHideKeyboard");

        if(virtualKeyboard != null) {
            virtualKeyboard.hideKeyboard();
            virtualKeyboard.setActive(false);
        }
        virtualEditText.setText("");
    }

    /**
     * Left empty because the inline path does not mirror text updates; the dialog path updates its
     * fragment instead.
     */
    @Override
    public void onUpdateKeyboardString(String alreadyShownText) {
    }
    // //// END Samsung keyboard Listener ///////

    // //// BEGIN VirtualKeyboardFragment Listener ///////

    @Override
    public void onInputText(String text) {
        // Sends the text to the TV service, then posts an enter key 300 ms later on the handler,
        // so the text is sent before the enter.
        RemotecApplication host = (RemotecApplication)this.getApplication();
        ConnectableDevice tv = host.getConnectedDevice();
        if(tv != null) {
            DeviceService service = tv.getServiceByName("Samsung TV");
            if(service instanceof Samsung2013TVRemoteService) {
                ((Samsung2013TVRemoteService) service).sendText(text);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((Samsung2013TVRemoteService)service).sendEnter();
                    }
                }, 300);
            }
        }
    }

    // //// END VirtualKeyboardFragment Listener ///////


}
