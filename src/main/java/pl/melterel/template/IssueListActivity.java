/*
 * Presents the list of publication issues and routes every user action on it to the managers that
 * buy, download, delete, open or refresh them. onCreate builds one of two layouts: a tablet layout
 * with a single IssueListPageView filtered by a spinner, or a phone layout with a ViewPager whose
 * pages are IssueListFragment instances. The side drawer's menu items, the issue cards and the
 * billing callbacks all call back into this activity. Most of those paths end in
 * refreshSubscription, which reloads subscription state and then redraws whichever list is
 * present. ProdManager's status callbacks switch pull-to-refresh off while any issue is
 * downloading or preparing.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueListActivity extends AppCompatActivity
        implements IssueListItemClickListener,
                   CustomMenuItemClickListener,
                   IssueStatusChangedListener,
                   PurchasesResultListener {
    /**
     * Tag used for every log line written by this activity.
     */
    private static final String  TAG                = "IssueListActivity";

    /**
     * Bundle key under which CustomPagerAdapter passes a page index to IssueListFragment, which
     * then uses it as that page's selection.
     */
    private static final String  KEY_POSITION       = "position";
    /**
     * Ids of notifications already shown in onStart. It is static, so it lives for the whole
     * process and survives this activity being finished and created again; each id is therefore
     * shown at most once.
     */
    private static ArrayList<Integer>    displayedIds       = new ArrayList<>();

    private DrawerLayout  drawer;
    private RelativeLayout layDrawerContent;
    private ImageButton   btnShare;
    private WebView       wvRender;
    private CustomRelativeLayout layMain;
    private CardView          cardBanner;
    private ImageView         imgBanner;

    /**
     * Last size reported for layMain by its size-changed listener; setBanner compares the two to
     * choose the landscape or portrait banner.
     */
    private int width;
    private int height;

    /**
     * Only set on phones; pageView and spinIssues are only set on tablets, so each pair stays null
     * in the other layout and later code checks for null to find the active one.
     */
    private ViewPager            viewPager;
    private CustomPagerAdapter   adapter;
    private Spinner              spinIssues;
    private IssueListPageView    pageView;
    /**
     * Index into selectionItems of the filter now shown on tablets: 0 is "all", 1 is "my".
     */
    private int                  issueSelection = 0;
    /**
     * Kept so that startReader can close the issue dialog before a reader opens.
     */
    private IssueDialog          issueDialog;
    /**
     * Filter labels shared by the tablet spinner and the phone pager tabs. They must be set before
     * CustomPagerAdapter is built, because its fragments array is sized from this array.
     */
    private String[]             selectionItems;

    private CustomMenuItem     miSubscription;
    private CustomMenuItem     miLogin;
    private CustomMenuItem     miPolicy;
    private CustomMenuItem     miRestore;
    private CustomMenuItem     miSupport;
    private CustomMenuItem     miSettings;

    private BroadcastReceiver mReceiver;
    /**
     * Set by finish so purchase errors that arrive afterwards show no alert.
     */
    private boolean finished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Utils.isTablet picks the layout, and every later step branches on the same flag, since
        // each layout has its own set of view ids.
        setContentView(Utils.isTablet ? R.layout.issue_list_tablet : R.layout.issue_list_phone);

        // Without loaded data, and with no full load in progress, the list can't be shown. The
        // activity closes and the application restarts, and the notification extras are passed
        // along so the message is not lost. The return keeps the code below from touching views.
        if (!CustomApplication.isDataLoaded() && !ProdManager.getInstance().isFullLoading()) {
            finish();
            String msg = getIntent().getStringExtra("notification_text");
            int    id  = getIntent().getIntExtra("notification_id", 0);
            CustomApplication.restart(msg, id);
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarIssue);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.slide_menu);
        // The toolbar's navigation icon is the only on-screen way to open the drawer; the hardware
        // menu key in onKeyDown is the other.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                drawer.openDrawer(layDrawerContent);
            }
        });

        if (!Utils.isTablet)
            getSupportActionBar().setTitle(AppConfig.getPaperTitle());

        selectionItems = new String[] {   getString(R.string.selection_all),
                                          getString(R.string.selection_my) };

        if (Utils.isTablet) {
            spinIssues = (Spinner) findViewById(R.id.spinIssue);
            spinIssues.setAdapter(new IssueSelectionAdapter(this, selectionItems));

            // Fires on the initial selection as well. Comparing with issueSelection makes that
            // first call, and any repeat of the current choice, do nothing. A real change stores
            // the new index and re-filters the page view.
            spinIssues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> av, View view, final int position, long itemId) {
                    if (position != issueSelection) {
                        Log.d(TAG, String.format("issueSelection: %d position: %d", issueSelection, position));
                        issueSelection = position;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageView.setSelection(position);
                                pageView.refreshList();
                            }
                        });
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // setDropDownVerticalOffset exists only from API 16, so older devices keep the default
            // drop-down position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                spinIssues.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.issueDropDownHorizontalOffset));

            pageView = (IssueListPageView) findViewById(R.id.pvIssue);
            pageView.setItemClickListener(this);
            // The spinner is disabled while the page view refreshes, so the filter can't change
            // under a running refresh.
            pageView.setRefreshListener(new RefreshListener() {
                @Override
                public void onStart(IssueListPageView sender) {
                    spinIssues.setEnabled(false);
                }

                @Override
                public void onFinished(IssueListPageView sender) {
                    spinIssues.setEnabled(true);
                }

                @Override
                public void onRefreshList(IssueListPageView sender) {
                }
            });
            pageView.setActivity(this);
        } else {
            // On phones each filter gets its own pager page; the sliding tab strip takes its
            // titles from CustomPagerAdapter.getPageTitle.
            viewPager = (ViewPager) findViewById(R.id.pagerIssue);
            adapter   = new CustomPagerAdapter(getSupportFragmentManager(), this);
            viewPager.setAdapter(adapter);

            SlidingTabLayout pagerLayout = (SlidingTabLayout) findViewById(R.id.pagerLayoutIssue);
            pagerLayout.setDistributeEvenly(true);
            pagerLayout.setSelectedIndicatorColors(getResources().getColor(R.color.black54));
            pagerLayout.setViewPager(viewPager);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawerIssue);

        layDrawerContent = (RelativeLayout) findViewById(R.id.layDrawerContent);
        // An empty click listener makes the drawer panel clickable, so taps on its blank areas are
        // consumed there instead of reaching the views under it.
        layDrawerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnShare = (ImageButton) findViewById(R.id.btnIssueShare);
        btnShare.setVisibility(ProdManager.getInstance().isSharingEnabled() ? View.VISIBLE : View.INVISIBLE);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApplication();
            }
        });

        layMain = (CustomRelativeLayout) findViewById(R.id.layIssueMain);
        // Runs on every size change of the main layout, including rotation. The new size is stored
        // before setBanner runs, because setBanner reads width and height.
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int w, int h) {
                width = w;
                height = h;
                wvRender.requestLayout();
                setBanner();
            }
        });

        cardBanner = (CardView)  findViewById(R.id.cardIssueBanner);
        cardBanner.setVisibility(View.GONE);
        imgBanner  = (ImageView) findViewById(R.id.imgIssueBanner);
        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Banner taps are ignored during a full load. Otherwise a web dialog opens only
                // when a tap URL is configured, and closing it refreshes subscriptions, since the
                // page may have changed them.
                if (ProdManager.getInstance().isFullLoading())
                    return;
                if (ProdManager.getInstance().getBannerTapUrl().length() > 0) {
                    final WebDlg dlg = new WebDlg(IssueListActivity.this);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshSubscription();
                        }
                    });
                    dlg.show(ProdManager.getInstance().getBannerTapUrl());
                }
            }
        });

        wvRender = (WebView) findViewById(R.id.wvIssueRender);
        Utils.setWebViewParams(wvRender);
        // Tablets get a portrait-shaped render area with the screen's short-to-long proportion,
        // fitted to the short side. For example, a 1600x2560 screen with a 32 px margin gives
        // minSide 1568 and maxSide 2528, so the width is 1568*1568/2528 = 972 (integer division)
        // and the height is 1568.
        if (Utils.isTablet) {
            int minSide =  Math.min(Utils.screenWidth, Utils.screenHeight) - getResources().getDimensionPixelSize(R.dimen.screenMargin);
            int maxSide =  Math.max(Utils.screenWidth, Utils.screenHeight) - getResources().getDimensionPixelSize(R.dimen.screenMargin);
            wvRender.getLayoutParams().width = minSide * minSide / maxSide;
            wvRender.getLayoutParams().height = minSide;
        } else {
            wvRender.getLayoutParams().width = Utils.screenWidth;
            wvRender.getLayoutParams().height = Utils.screenHeight;
        }
        wvRender.requestLayout();

        // Subscription and login items appear only when the app config enables them; the other
        // four are always present.
        miSubscription = (CustomMenuItem) findViewById(R.id.miIssueListSubscription);
        miSubscription.setClickListener(this);
        miSubscription.setVisibility(AppConfig.isSubscriptionEnabled() ? View.VISIBLE : View.GONE);
        miLogin        = (CustomMenuItem) findViewById(R.id.miIssueListLogin);
        miLogin.setClickListener(this);
        miLogin.setVisibility(AppConfig.isLoginEnabled() ? View.VISIBLE : View.GONE);
        miPolicy       = (CustomMenuItem) findViewById(R.id.miIssueListPolicy);
        miPolicy.setClickListener(this);
        miRestore      = (CustomMenuItem) findViewById(R.id.miIssueListRestore);
        miRestore.setClickListener(this);
        miSupport      = (CustomMenuItem) findViewById(R.id.miIssueListSupport);
        miSupport.setClickListener(this);
        miSettings     = (CustomMenuItem) findViewById(R.id.miIssueListSettings);
        miSettings.setClickListener(this);

        setMenuLoginText();
        AppPref.getInstance().setNeedRefresh(false);

        // Registers for issue status changes; onDestroy and onBackPressed remove the registration.
        addIssueStateListener();

        // Phones are held in portrait, either way up by the sensor; tablets may rotate, which is
        // why the banner is chosen by orientation.
        if (!Utils.isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        PurchaseManager.getInstance().setPurchasesUpdatedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Facebook app event logging is told when the activity gains and loses the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    private void addIssueStateListener() {
        Log.d(TAG, "addIssueStateListener()");
        ProdManager.getInstance().setIssueStatusListener(this);
    }

    private void removeIssueStateListener() {
        Log.d(TAG, "removeIssueStateListener()");
        ProdManager.getInstance().setIssueStatusListener(null);
    }

    @Override
    public void onStatusChanged(IssueManager sender, IssueStatus oldStatus) {
        boolean busy = false;
        for (IssueManager iss : ProdManager.getInstance().getIssueList()) {
            if (iss.getStatus() == IssueStatus.stDownloading ||
                iss.getStatus() == IssueStatus.stPreparing) {
                busy = true; break;
            }
        }
        if (busy) {
            if (pageView != null) {
                pageView.disableRefreshing();
            } else
                adapter.disableRefreshing();
        } else {
            if (pageView != null)
                pageView.enableRefreshing();
            else
                adapter.enableRefreshing();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tablet page view writes its own state into the same bundle; phone pages do this
        // through IssueListFragment.
        if (pageView != null)
            pageView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (pageView != null)
            pageView.onRestoreInstanceState(savedState);
    }

    private void setMenuLoginText() {
        // An empty stored email means no one is logged in, so the item offers login; otherwise it
        // offers logout.
        Log.d(TAG, "setMenuLoginText()");
        String email = AppPref.getInstance().getEmail();
        miLogin.setText(getString(email.equals("") ? R.string.menu_login : R.string.menu_logout));
    }

    /**
     * Subscriptions are refreshed only when the dialog reports a finished purchase; cancelling it
     * changes nothing.
     */
    private void subscribe() {
        Log.d(TAG, "subscribe()");
        final SubsDialog dlg = new SubsDialog(this);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dlg.isPurchaseDone())
                    refreshSubscription();
            }
        });
        dlg.setData(this);
        dlg.show();
    }

    /**
     * Logged out, it opens the authorization dialog and updates the menu text and subscriptions
     * only after a successful login. Logged in, it asks for confirmation and checks the network,
     * then de-authorizes. On success the busy indicator is taken over by refreshSubscription,
     * which shows its own and hides it when the refresh ends.
     */
    private void login() {
        Log.d(TAG, "login()");
        if (AppPref.getInstance().getEmail().equals("")) {
            final AuthorizeDialog dlg = new AuthorizeDialog(this);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dlg.isLoggedIn()) {
                        setMenuLoginText();
                        refreshSubscription();
                    }
                }
            });
            dlg.showDialog(!AppConfig.isLoginUserOnly());
        } else {
            CustomAlert dlg = CustomAlert.showConfirm(this, getString(R.string.ask_logout));
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CustomAlert dlg = (CustomAlert) dialog;
                    if (dlg.getResult() == DialogInterface.BUTTON_POSITIVE) {
                        if (Utils.hasConnection(IssueListActivity.this)) {
                            Utils.Busy.show(IssueListActivity.this, getString(R.string.busy_logout));
                            String email = AppPref.getInstance().getEmail();
                            AuthorizeManager.getInstance().deAuthorizeAsync(email, new TaskListener() {
                                @Override
                                public void onFinished() {
                                    setMenuLoginText();
                                    refreshSubscription();
                                }

                                @Override
                                public void onError(int result, String message) {
                                    Utils.Busy.hide();
                                    CustomAlert.showErorr(IssueListActivity.this, message);
                                }
                            });
                        } else
                            CustomAlert.showErorr(IssueListActivity.this, getString(R.string.error_no_network));
                    }
                }
            });
        }
    }

    /**
     * Opens the privacy policy URL in whatever app handles ACTION_VIEW for it.
     */
    private void policy() {
        Log.d(TAG, "policy()");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(AppConfig.getPrivacyPolicyUrl()));
        startActivity(i);
    }

    /**
     * Asks first, checks the network, then asks PurchaseManager to restore purchases. The list is
     * redrawn only through refreshSubscription after a successful restore; an error hides the busy
     * indicator and shows the message.
     */
    private void restore() {
        Log.d(TAG, "restore()");

        CustomAlert dlg = CustomAlert.showConfirm(this, getString(R.string.ask_restore_purchase));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CustomAlert dlg = (CustomAlert) dialog;
                if (dlg.getResult() == DialogInterface.BUTTON_POSITIVE) {
                    if (Utils.hasConnection(IssueListActivity.this)) {
                        PurchaseManager.getInstance().restorePurchaseAsync(IssueListActivity.this, true, new TaskListener() {
                            @Override
                            public void onFinished() {
                                refreshSubscription();
                            }

                            @Override
                            public void onError(int result, String message) {
                                Utils.Busy.hide();
                                CustomAlert.showErorr(IssueListActivity.this, message);
                            }
                        });
                    } else
                        CustomAlert.showErorr(IssueListActivity.this, getString(R.string.error_no_network));
                }
            }
        });
    }

    /**
     * Builds a support email prefilled with diagnostics: date, app name and version, OS release,
     * device maker and model, the stored device identifier, and the login state. A text is left
     * for the user to describe the problem. If no app can send mail, startActivity throws
     * ActivityNotFoundException, which is turned into an alert instead of a crash.
     */
    private void support() {
        Log.d(TAG, "support()");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL,   new String[] { AppConfig.getSupportEmail() });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_from) + " " + AppConfig.getAppName());
        String text   = new StringBuilder(500).append(getString(R.string.support_intro)).
                append("\n" + getString(R.string.support_date)            + ": " + new Date().toGMTString()).
                append("\n" + getString(R.string.support_program_name)    + ": " + AppConfig.getAppName()).
                append("\n" + getString(R.string.support_program_version) + ": " + Utils.getFullVersion(this)).
                append("\n" + getString(R.string.support_system_version)  + ": " + Build.VERSION.RELEASE).
                append("\n" + getString(R.string.support_device)          + ": " + Build.MANUFACTURER + " " + Build.MODEL).
                append("\n" + getString(R.string.support_indentifier)     + ": " + AppPref.getInstance().getUdid()).
                append("\n").
                append(AppPref.getInstance().getEmail().equals("") ? getString(R.string.support_not_logged_in) : getString(R.string.support_user)  + ": " + AppPref.getInstance().getEmail()).
                append("\n\n" + getString(R.string.support_description)   + ":").
                append("\n" + getString(R.string.support_fill)).toString();
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            CustomAlert.showErorr(this, getString(R.string.cant_send_email));
        }
    }

    private void settings() {
        Log.d(TAG, "settings()");
        Intent intent = new Intent();
        intent.setClass(this, PrefsViewActivity.class);
        startAppActivity(intent);
    }

    /**
     * The share text goes in the subject and the share URL in the body. A chooser is always shown,
     * so the user picks the target app each time.
     */
    private void shareApplication() {
        Log.d(TAG, "shareApplication()");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ProdManager.getInstance().getApplicationShareText());
        intent.putExtra(Intent.EXTRA_TEXT, ProdManager.getInstance().getApplicationShareUrl());
        startActivity(Intent.createChooser(intent, getString(R.string.shareApplication)));
    }

    @Override
    public void onButtonUniClick(String guid, int button) {
        Log.d(TAG, "onButtonUniClick()");
        IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        final IssueManager.IssueFormat issueFormat = getIssueFormatFromButton(im, button);
        final IssueFormatStatus prevStatus = issueFormat.getStatus();
        switch (im.getStatus()) {
            case stNotPurchased:
                if (im.skuDetails != null) {
                    PurchaseManager.getInstance().buyIssueAsync(im.skuDetails, IssueListActivity.this, new TaskListener() {
                        @Override
                        public void onFinished() {
                            Log.d(TAG, "onButtonUniClick() /purchase success");
                            refreshSubscription();
                        }

                        @Override
                        public void onError(int result, String message) {
                            Log.d(TAG, "onButtonUniClick() /purchase error");
                            Utils.Busy.hide();
                            CustomAlert.showErorr(IssueListActivity.this, message);
                        }
                    });
                } else {
                    Log.d(TAG, "onButtonUniClick() /skuDetails == null");
                    CustomAlert.showErorr(this, getString(R.string.bill_noSkuDetails));
                }
                break;
            case stDowloaded:
            case stPurchased:
            case stMultiFormat:
                if (issueFormat.getStatus() == IssueFormatStatus.fstReady) {
                    startReader(issueFormat);
                } else {
                    getIssueAsync(im, wvRender, issueFormat.format, new TaskListener() {
                        @Override
                        public void onFinished() {
                            if (prevStatus == IssueFormatStatus.fstDownloaded)
                                startReader(issueFormat);
                        }
                    });
                }
        }
    }

    /**
     * A single-format issue ignores the button. Otherwise button 1 means ePub and any other value
     * means PDF. For example, button 2 on a two-format issue returns pdfFormat.
     */
    private IssueManager.IssueFormat getIssueFormatFromButton(IssueManager im, int button) {
        return im.hasSingleFormat() ? im.getOnlyIssueFormat() :
               button == 1          ? im.ePubFormat :
               im.pdfFormat;
    }

    @Override
    public void onButtonSubscribeClick(String guid) {
        Log.d(TAG, "onButtonSubscribeClick()");
        subscribe();
    }

    @Override
    public void onButtonCancelClick(String guid) {
        Log.d(TAG, "onButtonCancelClick()");
        // Stops any download or preparation running for that issue.
        ProdManager.getInstance().findIssueByGuid(guid).cancelLoading();
    }

    @Override
    public void onCoverClick(String guid) {
        Log.d(TAG, "onCoverClick()");
        IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        issueDialog = new IssueDialog(this);
        issueDialog.setClickListener(this);
        issueDialog.show(im.getListProvider());
    }

    @Override
    public void onCardClick(String guid) {
        Log.d(TAG, "onCardClick()");
    }


    @Override
    public void onButtonUpdateClick(final String guid, int button) {
        Log.d(TAG, "onButtonUpdateClick()");
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        final IssueManager.IssueFormat issueFormat = getIssueFormatFromButton(im, button);
        CustomAlert dlg = CustomAlert.showConfirm(this,
                String.format(im.hasSingleFormat() ? getString(R.string.ask_update_issue) :
                        issueFormat.format == Format.fmtEPub ?
                                getString(R.string.ask_update_epub) :
                                getString(R.string.ask_update_pdf), im.issName));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CustomAlert dlg = (CustomAlert) dialog;
                if (dlg.getResult() == DialogInterface.BUTTON_POSITIVE) {
                    int titleId = im.hasSingleFormat() ? R.string.busy_title_delete_issue :
                                   issueFormat.format == Format.fmtEPub ?
                                        R.string.busy_title_delete_epub :
                                        R.string.busy_title_delete_pdf;
                    Utils.Busy.show(IssueListActivity.this, getString(titleId));
                    issueFormat.deleteAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            Utils.Busy.hide();
                            getIssueAsync(im, wvRender, issueFormat.format, null);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onButtonDeleteClick(String guid, int button) {
        Log.d(TAG, "onButtonDeleteClick()");
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(guid);
        final IssueManager.IssueFormat issueFormat = getIssueFormatFromButton(im, button);
        CustomAlert dlg = CustomAlert.showConfirm(this,
                String.format(im.hasSingleFormat() ? getString(R.string.ask_delete_issue) :
                              issueFormat.format == Format.fmtEPub ?
                              getString(R.string.ask_delete_epub) :
                              getString(R.string.ask_delete_pdf), im.issName));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CustomAlert dlg = (CustomAlert) dialog;
                if (dlg.getResult() == DialogInterface.BUTTON_POSITIVE) {
                    int titleId = im.hasSingleFormat() ? R.string.busy_title_delete_issue :
                                   issueFormat.format == Format.fmtEPub ?
                                        R.string.busy_title_delete_epub :
                                        R.string.busy_title_delete_pdf;
                    Utils.Busy.show(IssueListActivity.this, getString(titleId));
                    issueFormat.deleteAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            Utils.Busy.hide();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMenuItemClick(View view) {
        switch(view.getId()) {
            case R.id.miIssueListLogin:
                login();
                break;
            case R.id.miIssueListPolicy:
                policy();
                break;
            case R.id.miIssueListRestore:
                restore();
                break;
            case R.id.miIssueListSettings:
                settings();
                break;
            case R.id.miIssueListSubscription:
                subscribe();
                break;
            case R.id.miIssueListSupport:
                support();
                break;
        }
        drawer.closeDrawer(layDrawerContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawer.isDrawerOpen(layDrawerContent)) {
                drawer.closeDrawer(layDrawerContent);
            } else {
                drawer.openDrawer(layDrawerContent);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses the IssueFormat object from the Format value and starts its download or preparation
     * with the given WebView. The optional listener hears only success. Errors are shown as an
     * alert and not passed on, so callers' onFinished does not run after a failure.
     */
    private void getIssueAsync(final IssueManager im, final WebView wvRender, Format format, final TaskListener listener) {
        Log.d(TAG, "getIssueAsync()");

        IssueManager.IssueFormat fm = format == Format.fmtEPub ? im.ePubFormat : im.pdfFormat;
        fm.getIssueAsync(wvRender, new TaskListener() {
            @Override
            public void onFinished() {
                if (listener != null)
                    listener.onFinished();
            }

            @Override
            public void onError(int result, String message) {
                CustomAlert.showErorr(IssueListActivity.this, message);
            }
        });
    }

    private void startReader(IssueManager.IssueFormat issueFormat) {
        Log.d(TAG, "startReader()");

        // The issue dialog is dismissed and released first, so it is not left open under the
        // reader.
        if (issueDialog != null) {
            issueDialog.dismiss();
            issueDialog = null;
        }

        switch (issueFormat.format) {
            case fmtEPub:
                startArtActivity(issueFormat.im);
                break;
            case fmtPdf:
                startPdfActivity(issueFormat.im);
                break;
        }
    }

    private void startAppActivity(final Intent intent) {
        startActivity(intent);
    }

    /**
     * Publishes the issue through the static IssueManager.current and passes its guid and index
     * list as extras. The start is delayed until loadAsync finishes, because the reader's starting
     * position comes from lastIndex, which is read only at that point.
     */
    private void startArtActivity(final IssueManager im) {
        IssueManager.current = im;
        final Intent intent = new Intent();
        intent.setClass(this, ArtViewActivity.class);
        intent.putExtra("artCurrent", true);
        intent.putExtra("issueGuid", im.guid);
        intent.putIntegerArrayListExtra("indexes", im.ePubFormat.getIndexList());
        im.ePubFormat.loadAsync(new TaskListener() {
            @Override
            public void onFinished() {
                intent.putExtra("artShowIndex", im.ePubFormat.lastIndex);
                startAppActivity(intent);
            }
        });
    }

    /**
     * Same sequence as startArtActivity, with the PDF format, its own extra keys and
     * PdfViewActivity.
     */
    private void startPdfActivity(final IssueManager im) {
        IssueManager.current = im;
        final Intent intent = new Intent();
        intent.setClass(this, PdfViewActivity.class);
        intent.putExtra("pdfCurrent", true);
        intent.putExtra("issueGuid", im.guid);
        intent.putIntegerArrayListExtra("indexes", im.pdfFormat.getIndexList());
        im.pdfFormat.loadAsync(new TaskListener() {
            @Override
            public void onFinished() {
                intent.putExtra("pdfShowIndex", im.pdfFormat.lastIndex);
                startAppActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        // Every start of this activity is recorded in the statistics as an opening of the
        // timeline.
        Stat.getInstance().activityStarted();
        Stat.getInstance().add(Stat.statTimelineOpened, "");

        // The first-start flag is cleared whether or not login is enabled, so the optional login
        // prompt can appear at most once. Only the positive button leads to login.
        if (AppPref.getInstance().getFirstStart()) {
            if (AppConfig.isLoginEnabled()) {
                final CustomAlert dlg = CustomAlert.showCustom(this,
                        getString(R.string.first_message_login),
                        getString(R.string.button_first_login),
                        getString(R.string.button_first_skip));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dlg.getResult() == DialogInterface.BUTTON_POSITIVE)
                            login();
                    }
                });
            }
            AppPref.getInstance().setFirstStart(false);
        }

        // A notification carried by the launching intent is shown once. Its id is recorded in the
        // static displayedIds, so restarts with the same intent do not show it again. Intents
        // without the id default to 0 and share that one slot.
        String msg = getIntent().getStringExtra("notification_text");
        int    id  = getIntent().getIntExtra("notification_id", 0);
        if (msg != null && !displayedIds.contains(id)) {
            CustomAlert.showInfo(this, msg);
            displayedIds.add(id);
        }

        super.onStart();
    }

    @Override
    protected void onStop(){
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Drops the status listener so ProdManager stops calling into this instance.
        removeIssueStateListener();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        CustomApplication.setTerminating(true);
        ProdManager.getInstance().cancelAll();
        removeIssueStateListener();
        AsyncTaskQueue.cancelAll();
        finish();
    }

    /**
     * Shows a busy indicator, reloads subscription state from the server, then redraws the active
     * list. On phones refreshList(null) skips no page, so every created page is redrawn. An error
     * hides the indicator and shows the server message.
     */
    private void refreshSubscription() {
        Log.d(TAG, "refreshSubscription()");
        Utils.Busy.show(this, getString(R.string.busy_title_refresh_subscritption));
        ProdManager.getInstance().refreshSubscriptionsAsync(new ServerTaskListener() {
            @Override
            public void onFinished() {
                Log.d(TAG, "refreshSubscription() /refresh success");
                Utils.Busy.hide();
                if (adapter != null)
                    adapter.refreshList(null);
                if (pageView != null)
                    pageView.refreshList();
            }

            @Override
            public void onError(int result, String message) {
                Log.d(TAG, "refreshSubscription() /refresh error");
                Utils.Busy.hide();
                CustomAlert.showErorr(IssueListActivity.this, message);
            }
        });
    }

    /**
     * Chooses the landscape banner when the stored width exceeds the height, and shows it only if
     * that variant is loaded. Otherwise, or if decoding fails, the image is cleared and the card
     * hidden. The image is fitted to the card's inner width, meaning the layout width minus the
     * card's left and right margins.
     */
    private void setBanner() {
        boolean landscape = width > height;
        Bitmap scaled     = null;
        BannerData bd = ProdManager.getInstance().getBannerData();
        if (bd != null && bd.getLoaded(landscape)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardBanner.getLayoutParams();
            int newWidth = (width  - layoutParams.leftMargin - layoutParams.rightMargin);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size, so the power-of-two sample size can be
            // chosen before any pixels are loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ProdManager.getInstance().getBannerData().getPath(landscape), options);
            // power-of-two downsampling so the decoded width stays close to the card width
            float ratio =  options.outWidth / (float)newWidth;
            // The ratio is rounded down to a power of two, so the decoded image is never narrower
            // than the card. For example, a 2500 px image for a 1000 px card gives ratio 2.5, log2
            // 1.32, floor 1, and inSampleSize 2, decoding 1250 px. A ratio below 1 yields 0, which
            // BitmapFactory treats as no subsampling.
            options.inSampleSize = (int)Math.pow(2, Math.floor(Math.log(ratio)/Math.log(2)));

            options.inJustDecodeBounds = false;
            Bitmap original = BitmapFactory.decodeFile(ProdManager.getInstance().getBannerData().getPath(landscape), options);
            if (original != null) {
                // The final scale makes the width exactly newWidth and keeps the aspect ratio. In
                // the 1250 px example, scale 0.8 turns 1250x400 into 1000x320.
                float scale      = newWidth / (float)original.getWidth();
                int scaledWidth  = (int)(original.getWidth() * scale);
                int scaledHeight = (int)(original.getHeight() * scale);
                scaled = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
                imgBanner.setImageBitmap(scaled);
                imgBanner.getLayoutParams().width = scaled.getWidth();
                imgBanner.getLayoutParams().height = scaled.getHeight();

                cardBanner.setVisibility(View.VISIBLE);
                cardBanner.requestLayout();
                // createScaledBitmap may return the same bitmap when no resize is needed, so the
                // original is recycled only when it is a separate object.
                if (original != scaled)
                    original.recycle();
            }
        }
        if (scaled == null) {
            imgBanner.setImageBitmap(null);
            cardBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds spinner rows by hand from the two spinner layouts, so the resource id given to the
     * superclass is 0. Recycled views are reused. The closed spinner uses the medium font and the
     * drop-down list the regular one.
     */
    private static class  IssueSelectionAdapter extends ArrayAdapter<String> {
        public IssueSelectionAdapter(Context context, String[] items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView item;
            if (convertView != null)
                item = (TextView) convertView;
            else
                item = (TextView)LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, null);
            item.setTypeface(Fonts.robotoMedium);
            item.setText(getItem(position));
            return item;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView item;
            if (convertView != null)
                item = (TextView) convertView;
            else
                item = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_drop_item, null);
            item.setTypeface(Fonts.robotoRegular);
            item.setText(getItem(position));
            return item;
        }
    }

    /**
     * Phone pager with one page per filter. It keeps the fragments it creates so refresh calls can
     * be spread across every page. A page whose fragment was not created here, or whose view does
     * not exist yet, is skipped by each loop.
     */
    private class CustomPagerAdapter extends FragmentPagerAdapter {
        private IssueListFragment[] fragments = new IssueListFragment[selectionItems.length];
        private int downCounter;
        private Activity activity;

        public CustomPagerAdapter(FragmentManager fm, Activity activity) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int pos) {
            // Each page gets its index as its selection. Its refresh events are forwarded to the
            // other pages, so a refresh started on one page is mirrored on all of them.
            IssueListFragment frag =  new IssueListFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, pos);
            frag.setArguments(args);
            frag.setRefreshListener(new RefreshListener() {
                @Override
                public void onStart(IssueListPageView sender) {
                    startRefresh(sender);
                }

                @Override
                public void onRefreshList(IssueListPageView sender) {
                    refreshList(sender);
                }

                @Override
                public void onFinished(IssueListPageView sender) {
                    endRefresh(sender);
                }
            });
            frag.setItemClickListener(IssueListActivity.this);
            frag.setActivity(activity);
            fragments[pos] = frag;
            return frag;
        }

        @Override
        public int getCount() {
            return selectionItems.length;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            // Tab titles are the filter labels in upper case.
            return selectionItems[pos].toUpperCase();
        }

        /**
         * Redraws every existing page except sender; a null sender redraws all of them.
         */
        public void refreshList(IssueListPageView sender) {
            for (IssueListFragment frag : fragments) {
                if (frag != null && frag.getRootView() != null && frag.getRootView() != sender)
                    frag.getRootView().refreshList();
            }
        }

        /**
         * Counts the pages that have views before starting any refresh, so the counter can't reach
         * zero too early. The outer onFinished fires once, when the last page finishes. An error
         * is forwarded immediately and does not count down, so after any error the outer
         * onFinished is not reported. With no pages, nothing starts and the listener is never
         * called.
         */
        public void refresh(final ServerTaskListener listener) {
            downCounter = 0;
            for (IssueListFragment frag : fragments)
                if (frag != null && frag.getRootView() != null)
                    downCounter++;

            for (IssueListFragment frag : fragments) {
                if (frag != null && frag.getRootView() != null) {
                    frag.getRootView().refresh(new ServerTaskListener(listener) {
                        @Override
                        public void onFinished() {
                            downCounter--;
                            if (downCounter == 0 && listener != null)
                                listener.onFinished();
                        }

                        @Override
                        public void onError(int statusCode, String message) {
                            if (listener != null)
                                listener.onError(statusCode, message);
                        }
                    });
                }
            }
        }

        /**
         * startRefresh and endRefresh skip the sender, because that page is already in the state
         * being mirrored.
         */
        public void startRefresh(IssueListPageView sender) {
            for (IssueListFragment frag : fragments) {
                if (frag != null && frag.getRootView() != null && frag.getRootView() != sender)
                    frag.getRootView().startRefresh();
            }
        }

        public void endRefresh(IssueListPageView sender) {
            for (IssueListFragment frag : fragments) {
                if (frag != null && frag.getRootView() != null && frag.getRootView() != sender)
                    frag.getRootView().endRefresh();
            }
        }

        public void enableRefreshing() {
            for (IssueListFragment frag : fragments)
                if (frag != null && frag.getRootView() != null)
                    frag.getRootView().enableRefreshing();
        }

        public void disableRefreshing() {
            for (IssueListFragment frag : fragments)
                if (frag != null && frag.getRootView() != null)
                    frag.getRootView().disableRefreshing();
        }
    }

    /**
     * One pager page. It must be static so the framework can recreate it. The listeners and
     * activity reach it through setters that must be called before onCreateView runs, because they
     * are handed to the page view only when it is built.
     */
    public static class IssueListFragment extends Fragment {
        private IssueListPageView rootView;
        private RefreshListener refreshListener;
        private Activity activity;
        private IssueListItemClickListener itemClickListener;
        private int selection;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The selection comes from the arguments bundle, so it survives recreation; the
            // setter-provided listeners do not.
            if (getArguments() != null)
                selection = getArguments().getInt(KEY_POSITION);
        }

        public void setRefreshListener(RefreshListener listener) {
            this.refreshListener = listener;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setItemClickListener(IssueListItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = new IssueListPageView(getContext());
            rootView.setSelection(selection);
            rootView.setRefreshListener(refreshListener);
            rootView.setItemClickListener(itemClickListener);
            rootView.setActivity(activity);
            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (rootView != null)
                rootView.onSaveInstanceState(outState);
            super.onSaveInstanceState(outState);
        }


        @Override
        public void onViewStateRestored(Bundle savedState) {
            super.onViewStateRestored(savedState);
            // State is restored into the page view only when a bundle exists, meaning after
            // recreation and not on first creation.
            if (rootView != null)
                if (savedState != null)
                    rootView.onRestoreInstanceState(savedState);
        }

        public IssueListPageView getRootView() {
            return rootView;
        }
    }

    @Override
    public void onPurchasesFinished(int responseCode, List<Purchase> purchases) {
        if (responseCode == 0) {
            refreshSubscription();
        }
    }

    @Override
    public void onPurchasesError(int responseCode, String message) {
        // After finish has been called, purchase errors are dropped instead of opening an alert on
        // a closing activity.
        if (finished)
            return;
        CustomAlert.showErorr(this, message);
    }

    @Override
    public void finish() {
        finished = true;
        super.finish();
    }
}
