/*
 * Runs the app's main screen: a two-page pager driven by a bottom navigation bar, a side drawer
 * whose options open screens in OtherActivity, and a search box that filters lists in the attached
 * story fragments. onCreate first wires views, view models and LiveData observers in init, then
 * makes network calls whose responses those observers store in AppDatabase or preferences. Videos
 * recorded (request 150) or picked (request 1000) come back through onActivityResult, pass a
 * summed duration check, and are compressed one after another by videoCompression. The compressed
 * files then go to the category selection screen, using batch counters and a file list that are
 * reset before each batch.
 */
package com.pridalio.storyrbt.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.DrawerOptionsAdapter;
import com.pridalio.storyrbt.adapters.MainViewPagerAdapter;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.interfaces.OnSelectImageSelection;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.services.BackgroundService;
import com.pridalio.storyrbt.services.RetrieveContactsIntentService;
import com.pridalio.storyrbt.ui.fragments.bottomsheetfragments.ChooseLibraryCameraBottomSheetFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.CategoriesFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.CopiedStoriesFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.LibraryFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.MyStoriesFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.CategorySelectionFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.FaqFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.HelpCenterFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.LanguagesFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.ProfileOverviewFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SettingsFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.TermsConditionsFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.VerifySubscriptionFragment;
import com.pridalio.storyrbt.viewmodels.MainViewModel;
import com.pridalio.storyrbt.viewmodels.SubscriptionViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the listener for the add-story bottom sheet (camera, gallery, delete), for drawer
 * option clicks and for the subscription-verification fragment, whose two callbacks are empty
 * here.
 */
public class MainActivity extends BaseActivity implements OnSelectImageSelection, OnRecyclerItemClickListener.onDrawerOptionItemClickListener,
        VerifySubscriptionFragment.OnFragmentInteractionListener {

    //region Variables
    private static final String TAG = "MainActivity";
    /**
     * Public field; page 0 is the stories tab and page 1 the library tab, matching the bottom
     * navigation ids handled in setupTabLayout and pageChangeCallback.
     */
    public ViewPager2 vpHome;
    private FloatingActionButton fabAddStory;
    private BottomNavigationView bottomNavigationView;
    private DrawerLayout drawerLayout;
    private BroadcastReceiver videoReceiver;
    /**
     * Filled from the "fragmentName" intent extra in loadAppropriateFragment and only read there.
     */
    private String fragmentName;
    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing when the activity is torn
     * down.
     */
    private Dialog setDefaultDialerDialog;
    /**
     * Built anew in onActivityResult before each compression batch; videoCompression's listener
     * sets its title and dismisses it, so it must be non-null before videoCompression starts.
     */
    private SweetAlertDialog videoCompressionDialog;
    private AppPreferences preferences;
    private MainViewModel mainViewModel;
    private MainViewPagerAdapter adapter;
    private Dialog xiaomiBgPermissionDialog;
    private TextView tvBody;
    private TextView tvSubtitle;
    /**
     * Used by both default-dialer request paths, the pre-Q telecom intent and the RoleManager
     * request, so onActivityResult handles their results in one branch.
     */
    private final static int REQUEST_CODE_DEFAULT_DIALER = 400;
    /**
     * Created in init; the call* methods dereference it, which is why init runs before them in
     * onCreate.
     */
    private SubscriptionViewModel subscriptionViewModel;

    //Drawer Layout Initializations
    private AppCompatImageView ivOpenDrawerLayout;
    private CircleImageView civProfilePicture;
    private AppCompatTextView tvName, tvEmail, tvMobile;
    private RecyclerView rvDrawerOptions;
    private LinearLayout lytLogout, lytSearch;
    private DrawerOptionsAdapter drawerOptionsAdapter;

    //Header Initialization
    private LinearLayout lytSettings;
    private FrameLayout lytNotifications;
    private AppCompatTextView tvNotificationsCount;
    private TextView tvAppVersion;

    private AppCompatEditText etSearch;

    /**
     * Collects output files across the recursive videoCompression calls of one batch; recreated
     * before each batch and cleared after a copy is handed to the next screen.
     */
    List<File> compressedVideoFiles;
    /**
     * One-based number of the video being compressed, shown as "n of total" in the progress title.
     * For three videos the title reads 1 of 3, then 2 of 3, then 3 of 3, since each success adds
     * one before the next onStart.
     */
    int compressedVideosCount = 1;
    /**
     * Size of the current batch: 1 for a camera capture, the number of picked paths for a gallery
     * selection.
     */
    int totalVideosToCompressCount = 0;
    private CircleImageView civLanguage;
    private LinearLayout llBottom;
    private Dialog subscriptionDialog;

    //endregion

    //region Activity Overridden Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: setLoggedInTrue creates preferences, which init's observers read;
        // init finds views and creates both view models, which the listeners and API calls use;
        // and setupViewPager must attach the adapter before loadAppropriateFragment changes the
        // page.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setLoggedInTrue();
        init();
        setupNavDrawerOptionsRecyclerView();
        setLayoutListeners();
        setupViewPager();
        loadAppropriateFragment();
        setupTabLayout();
        callFCMTokenAPI();
        initVideoReceiver();
        callPaymentTypesApi();
        callUserInReviewAPI();
        callSubscriptionStatusAPI();
        callCheckWaitingPinApi();
        requestPermissions();
        // Starts BackgroundService as a foreground service each time this activity is created.
        ContextCompat.startForegroundService(this, new Intent(this, BackgroundService.class));
        // On M and later, either prompts to make the app the default dialer or, if it already is,
        // may show the vendor background-permission popup.
        checkIfDefaultDialer();

        Utils.setNavigationBarButtonsColor(this, android.R.color.white);
    }

    /**
     * Skipped when offline; the answer arrives in the getIsInReviewLiveData observer set up in
     * init. Called from onCreate and again on every resume.
     */
    private void callUserInReviewAPI(){
        if (Utils.isNetworkAvailable(this))
            subscriptionViewModel.getIsInReview();
    }

    /**
     * The response reaches the statusLiveData observer, which caches it and may open the subscribe
     * popup.
     */
    private void callSubscriptionStatusAPI() {
        if (Utils.isNetworkAvailable(this))
            subscriptionViewModel.getSubscriptionStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setSystemUiVisibility replaces the whole flag set, so this leaves only the light status
        // bar flag each time the screen resumes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        callUserInReviewAPI();
        // Assigned stories, drawer header and language flag are refreshed on every resume so
        // changes made in other screens show up on return.
        callAssignedStoriesToMeAPI();
        populateNavDrawer();
        populateLanguageIcon();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in setupViewPager and initVideoReceiver; nulling the
        // receiver field keeps a second unregister from running.
        vpHome.unregisterOnPageChangeCallback(pageChangeCallback);
        if (videoReceiver != null) {
            unregisterReceiver(videoReceiver);
            videoReceiver = null;
        }
        if (setDefaultDialerDialog!=null&&setDefaultDialerDialog.isShowing())
            setDefaultDialerDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press handling, in order: close an open drawer, else return to the stories tab from
        // any other tab, and only from the stories tab fall through to the default behaviour.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawers();
        else if (bottomNavigationView.getSelectedItemId() != R.id.storiesTab)
            bottomNavigationView.setSelectedItemId(R.id.storiesTab);
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 2 only moves the pager back to the first page when it is elsewhere; the
        // result code and data are not read.
        if (requestCode == 2) {
            if (vpHome.getCurrentItem() != 0)
                vpHome.setCurrentItem(0);
        } else if (requestCode == 150) {
            if (data != null) {
                if (data.getData() != null) {
                    // The content Uri is resolved to a file path, then wrapped in a one-element
                    // list because the duration check validates the sum over a list.
                    String selectedVideoAbsolutePath = ImageUtils.getPathFromURI(data.getData(), MainActivity.this);
                    File file = new File(selectedVideoAbsolutePath);
                    List<File> selectedVideoFiles = new ArrayList<>();
                    selectedVideoFiles.add(file);
                    boolean isValidVideoDuration = ImageUtils.isVideosDurationSumValid(selectedVideoFiles, this);
                    if (isValidVideoDuration) {
                        // Resets the shared batch state for a single video: the title starts at 1
                        // of 1.
                        compressedVideoFiles = new ArrayList<>();
                        compressedVideosCount = 1;
                        totalVideosToCompressCount = 1;
                        List<String> videoPaths = new ArrayList<>();
                        videoPaths.add(selectedVideoAbsolutePath);
                        if (!videoPaths.isEmpty()) {
                            videoCompressionDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
                            videoCompression(videoPaths, true);
                        }
                    } else {
                        // Over the allowed total duration, nothing is compressed and an error
                        // dialog is shown instead.
                        displayMaxDurationReachedDialog();
                    }


                } else {
                    Toast.makeText(MainActivity.this, R.string.choose_another_image,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1000) {
            // Request 1000 is used by the gallery pickers. The selected paths become Files only
            // for the summed duration check; compression itself works on the path strings.
            ImageUtils imageUtils = new ImageUtils();
            List<String> videoPaths = imageUtils.getSelectedVideos(data, this);
            List<File> selectedVideoFiles = new ArrayList<>();
            if (videoPaths != null && videoPaths.size() > 0) {
                for (String vdPath : videoPaths)
                    selectedVideoFiles.add(new File(vdPath));
            }

            boolean isValidVideoDuration = ImageUtils.isVideosDurationSumValid(selectedVideoFiles, this);
            if (isValidVideoDuration) {
                compressedVideoFiles = new ArrayList<>();
                // Batch size for the progress title; picking three videos gives 1 of 3 on the
                // first onStart.
                totalVideosToCompressCount = videoPaths.size();
                compressedVideosCount = 1;
                if (!videoPaths.isEmpty()) {
                    videoCompressionDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
                    // false marks the batch as not recorded; it travels to the category screen as
                    // the "fromCamera" extra.
                    videoCompression(videoPaths, false);
                }
            } else
                displayMaxDurationReachedDialog();
        } else if (requestCode == REQUEST_CODE_DEFAULT_DIALER) {
            // Only a granted role or dialer change continues; on such devices the vendor popup
            // follows unless the "is_showing" preference is true.
            if (resultCode == RESULT_OK) {
                //The user has just granted access to become the default Dialer
                Log.d(TAG, "onActivityResult: User granted default dialer permission");
                if (Utils.isXiaomi() && !preferences.getBoolean("is_showing")) {
                    showXiaomiBackgroundPermissionPopup();
                }
            }
        }


        // Calling super after handling lets FragmentActivity still forward results to fragments
        // that started the request.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Custom Methods
    private void setLoggedInTrue(){
        // Creates the preferences instance that the rest of the class reads, then stores
        // "is_verified" as true.
        preferences = new AppPreferences(this);
        preferences.putBoolean("is_verified", true);
    }
    private void initVideoReceiver() {
        // Extra value 0, which is also the default when the extra is missing, launches a camera
        // capture with request 150. Value 1 opens the gallery picker with request 1000, and any
        // other value is ignored.
        videoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int videoIntent = intent.getIntExtra("videoIntent", 0);
                if (videoIntent == 0) {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // EXTRA_DURATION_LIMIT is in seconds, so the capture app is asked to stop at
                    // 30 seconds.
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                    startActivityForResult(takeVideoIntent, 150);
                } else if (videoIntent == 1) {
                    ImageUtils.getMultipleVideosFromGallery(MainActivity.this, 1000);
                }
            }
        };
        // Registered for the "videoIntent" broadcast that OtherActivity sends. It is
        // unregistered in onDestroy.
        registerReceiver(videoReceiver, new IntentFilter("videoIntent"));
    }

    private void loadAppropriateFragment() {
        // The VerifySubscriptionFragment class name loads that fragment into lyt_main_frame, and
        // the LibraryFragment name selects page 1. Any other name selects page 0, while a missing
        // extra leaves the pager unchanged.
        fragmentName = getIntent().getStringExtra("fragmentName");
        if (fragmentName != null) {
            if (fragmentName.equals(VerifySubscriptionFragment.class.getName())) {
                LoadFragment.loadActivityFragment(new VerifySubscriptionFragment(), VerifySubscriptionFragment.class.getName(),
                        this, R.id.lyt_main_frame);
            } else if (fragmentName.equals(LibraryFragment.class.getName())) {
                vpHome.setCurrentItem(1);
            } else {
                vpHome.setCurrentItem(0);
            }
        }
        // When present, the "actionDescription" extra is parsed as a Uri and opened with a VIEW
        // intent.
        if (getIntent().getStringExtra("actionDescription") != null)
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getIntent().getStringExtra("actionDescription"))));
    }

    private void callFCMTokenAPI() {
        // Builds a body of the form {"fcmToken": stored token} and posts it two seconds later
        // through a main-thread Handler. The network check happens before the delay, not at send
        // time.
        if (Utils.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fcmToken", preferences.getString("fcmToken"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(Utils.mediaType(),
                    jsonObject.toString());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The response goes to the sendFCMLiveData observer, which only logs success.
                    mainViewModel.sendFCMToken(body);
                }
            }, 2000);

        }

    }

    private void callAssignedStoriesToMeAPI() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Here the network check sits inside the delayed runnable, so it reflects the
                // state two seconds after onResume.
                if (Utils.isNetworkAvailable(MainActivity.this))
                    mainViewModel.assignedStoriesToMe();
            }
        }, 2000);

    }

    private void setupNavDrawerOptionsRecyclerView() {
        // The order of these titles sets the positions that onDrawerOptionClick switches on (0
        // profile through 4 help center), so reordering one needs the other changed too.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.text_my_profile));
        titles.add(getString(R.string.text_invite_friends));
        titles.add(getString(R.string.text_faq));
        titles.add(getString(R.string.text_terms_policies));
        titles.add(getString(R.string.text_help_center));

        rvDrawerOptions.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        drawerOptionsAdapter = new DrawerOptionsAdapter(this, titles, this);
        rvDrawerOptions.setAdapter(drawerOptionsAdapter);
    }

    private void setupTabLayout() {
        // Tab ids other than the two handled leave the page unchanged, but returning true still
        // marks the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            switch (item.getItemId()) {
                case R.id.storiesTab:
                    vpHome.setCurrentItem(0);
                    break;

                case R.id.libraryTab:
                    vpHome.setCurrentItem(1);
                    break;
            }
            return true;
        });
    }

    private void setupViewPager() {
        adapter = new MainViewPagerAdapter(this);
        vpHome.setAdapter(adapter);
        // Keeps up to three pages on each side alive instead of recreating them when the page
        // changes.
        vpHome.setOffscreenPageLimit(3);
        // Swiping is disabled, so the page changes only through the bottom navigation or code.
        vpHome.setUserInputEnabled(false);
        vpHome.registerOnPageChangeCallback(pageChangeCallback);

    }

    /**
     * Keeps the bottom bar in step with the page and shows the add-story button only on page 0. It
     * uses setChecked on the menu item, which marks the tab without going through the selection
     * listener set in setupTabLayout.
     */
    ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            switch (position) {
                case 0:
                    bottomNavigationView.getMenu().findItem(R.id.storiesTab).setChecked(true);
                    fabAddStory.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    bottomNavigationView.getMenu().findItem(R.id.libraryTab).setChecked(true);
                    fabAddStory.setVisibility(View.GONE);
                    break;
            }
        }

    };

    private void populateNavDrawer() {
        // The drawer header is filled from stored profile values: first and last name joined by a
        // space, and "userId" shown in the mobile field. A null or empty "imagePath" falls back to
        // the default user drawable.
        String name = preferences.getString("firstName") + " "
                + preferences.getString("lastName");
        tvName.setText(name);
        tvMobile.setText(preferences.getString("userId"));
        if (preferences.getString("imagePath") != null && !preferences.getString("imagePath").isEmpty()) {
            ImageUtils.downloadImage(this, preferences.getString("imagePath"), civProfilePicture, false);
        } else
            civProfilePicture.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.user));
        tvAppVersion.setText(Utils.getAppVersionName(this));
    }

    private void setDefaultDialerPopup() {
        // Skipped when the activity is finishing, so no window is added for a closing screen; the
        // dialog cannot be cancelled, leaving Next as the only way out.
        if (!isFinishing()) {
            setDefaultDialerDialog = new Dialog(this, R.style.AppTheme_LightFullScreenDialog);
            setDefaultDialerDialog.setContentView(R.layout.popup_default_dialer);
            setDefaultDialerDialog.setCancelable(false);
            setDefaultDialerDialog.setCanceledOnTouchOutside(false);
            setupDefaultDialerPopup(setDefaultDialerDialog);
            setDefaultDialerDialog.show();
        }
    }

    private void setupDefaultDialerPopup(Dialog dialog) {
        AppCompatButton btnNext = dialog.findViewById(R.id.btn_next);
        tvSubtitle = dialog.findViewById(R.id.tv_subtitle);
        tvBody = dialog.findViewById(R.id.tv_body);
        // Both texts are format strings that receive the app name.
        tvSubtitle.setText(String.format(getString(R.string.default_dialer_subtitle),
                 getString(R.string.app_name)));
        tvBody.setText(String.format(getString(R.string.default_dialer_description),
                 getString(R.string.app_name)));
        btnNext.setOnClickListener(view -> {
            // Below Q the telecom change-dialer intent is used only if an activity resolves it,
            // otherwise a warning is logged. From Q the RoleManager dialer role request is used.
            // The popup is dismissed in every case.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent intent = new Intent();
                intent.setAction(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName());
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_CODE_DEFAULT_DIALER);
                } else {
                    Log.w(getLocalClassName(), "No Intent available to handle action");
                }
            } else {
                RoleManager roleManager = getSystemService(RoleManager.class);
                Intent roleRequestIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                startActivityForResult(roleRequestIntent, REQUEST_CODE_DEFAULT_DIALER);
            }
            dialog.dismiss();
        });
    }

    private void requestPermissions() {
        // Requests five permissions through Dexter on the calling thread. Whatever the report
        // says, contact sync is queued once READ_CONTACTS is found granted.
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WAKE_LOCK
                ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // sync contacts once contacts access is granted
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.READ_CONTACTS) ==
                                PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent();
                            intent.putExtra("fromSplash", false);
                            RetrieveContactsIntentService.enqueueWork(MainActivity.this, intent);
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the token lets the system prompt appear instead of the
                        // request waiting on a rationale screen.
                        token.continuePermissionRequest();//required for requesting permissions
                    }

                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Toast.makeText(MainActivity.this, "Error occurred! " + error, Toast.LENGTH_SHORT).show();
            }
        }).onSameThread()
                .check();

        // From M, if drawing over other apps is not allowed, this opens the overlay settings page
        // for this package with request code 0, which onActivityResult does not branch on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(overlayIntent, 0);
            }
        }
    }

    private void checkIfDefaultDialer() {
        // Below M the check is skipped entirely, so no dialer or vendor popup appears there.
        TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        // Check if app is a default Dialer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.getPackageName().equals(telecomManager.getDefaultDialerPackage())) {
                // App is already default dialer
                Log.d(TAG, "telecomManager: App is already a default dialer ");
                if (Utils.isXiaomi() && !preferences.getBoolean("is_showing")) {
                    showXiaomiBackgroundPermissionPopup();
                }
            } else {
                setDefaultDialerPopup();
            }
        }

    }


    private void init() {
        //Drawer Layout Initializations
        drawerLayout = findViewById(R.id.drawerLayout);
        ivOpenDrawerLayout = findViewById(R.id.iv_open_drawer_layout);
        lytSearch = findViewById(R.id.lyt_search);
        etSearch = findViewById(R.id.et_search);
        lytNotifications = findViewById(R.id.lyt_notifications);
        tvNotificationsCount = findViewById(R.id.tv_notifications_count);
        vpHome = findViewById(R.id.vp_home);
        fabAddStory = findViewById(R.id.fab_add_story);
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        civProfilePicture = findViewById(R.id.civ_profile_picture);
        tvName = findViewById(R.id.tv_name);
        tvEmail = findViewById(R.id.tv_email);
        tvMobile = findViewById(R.id.tv_mobile);
        llBottom = findViewById(R.id.llBottom);
        lytSettings = findViewById(R.id.lyt_settings); //Screen Settings
        lytLogout = findViewById(R.id.lyt_Logout);
        tvAppVersion = findViewById(R.id.tv_app_version);
        rvDrawerOptions = findViewById(R.id.rv_drawer_options);
        civLanguage = findViewById(R.id.civ_language);

        // Contact sync is queued at once when READ_CONTACTS is granted; below M runtime
        // permissions do not apply, so it is queued unconditionally. The intent carries
        // "fromSplash" as false.
        Intent intent = new Intent();
        intent.putExtra("fromSplash", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {
                RetrieveContactsIntentService.enqueueWork(this, intent);
            }
        } else
            RetrieveContactsIntentService.enqueueWork(this, intent);

        // The view models come from ViewModelProvider and are tied to this activity. Each observer
        // below is bound to the activity lifecycle and acts only on a non-null response whose
        // status code is 200 and whose data is non-null.
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.init();

        subscriptionViewModel.statusLiveData().observe(this, response -> {
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {

                        // A missing plan id is stored as "0"; clearing before inserting leaves
                        // only the latest status in the table.
                        if(response.getData().getPlanId()==null)
                            response.getData().setPlanId("0");
                        AppDatabase.getInstance(this).subscriptionDao().clearStatus();
                        AppDatabase.getInstance(this).subscriptionDao().insertStatus(response.getData());
                        // The subscribe popup appears only for an unsubscribed user while
                        // "inReview" is false. That flag comes from a separate call, so the value
                        // used is whatever was stored last.
                        if (!response.getData().isSubscribed()) {
                            if (!preferences.getBoolean("inReview"))
                                showSubscriptionPopup();
                        }
                    }
                }

            }
        });

        subscriptionViewModel.getIsInReviewLiveData().observe(this, response -> {
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null){
                        // Stores the review flag that the status observer reads, and hides the
                        // settings entry while under review.
                        preferences.putBoolean("inReview", response.getData().isInReview());
                        if (response.getData().isInReview())
                            lytSettings.setVisibility(View.GONE);
                        else
                            lytSettings.setVisibility(View.VISIBLE);

                    }
                }

            }
        });

        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        mainViewModel.init();

        mainViewModel.sendFCMLiveData().observe(this, response -> {
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {
                        Log.d(TAG, "FCM TOKEN: success ");
                    }
                }

            }
        });

        mainViewModel.assignedToMeLiveData().observe(this, response -> {
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {
                        Log.d(TAG, "ASSIGNED BY ME: success ");
                        // Clearing before insertAll makes the stored stories match the latest
                        // assigned list rather than accumulating old entries.
                        AppDatabase.getInstance(MainActivity.this).storyDao().clearStories();
                        AppDatabase.getInstance(MainActivity.this).storyDao()
                                .insertAll(response.getData().getAssigned());
                    }
                }

            }
        });

        subscriptionViewModel.getPaymentTypesLiveData().observe(this, response -> {
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {
                        // The cached payment types are replaced only when the response carries a
                        // list; a null list keeps the previous rows.
                        if (response.getData().getPaymentTypesList() != null) {
                            AppDatabase.getInstance(this).paymentTypesDao().clearPaymentTypes();
                            AppDatabase.getInstance(this).paymentTypesDao().insertTypes(response.getData().getPaymentTypesList());
                        }

                    }
                }

            }
        });

        subscriptionViewModel.checkWaitingPinLiveData().observe(this, response ->{
            if (response != null) {

                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {
                        // A pending PIN sends the user to the verification screen.
                        if(response.getData().isWaitingPin()){
                            startActivity(new Intent(this, BhutanPINVerificationActivity.class));
                        }
                    }
                }

            }
        });
    }

    private void populateLanguageIcon(){
        // Maps the three known language codes to flag images; a null or any other code leaves the
        // current image unchanged.
        if(preferences.getString("language")!=null) {
            if (preferences.getString("language").equals("en-US")) {
                civLanguage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flag_united_kingdom));
            } else if (preferences.getString("language").equals("uz-Latn-UZ")) {
                civLanguage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flag_uzbekistan));
            } else if (preferences.getString("language").equals("ru-RU")) {
                civLanguage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.flag_russian_federation));
            }
        }
    }

    private void setLayoutListeners(){
        // The language flag and the settings entry both open OtherActivity, which picks the screen
        // from the "fragmentName" extra.
        civLanguage.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, OtherActivity.class);
            intent.putExtra("fragmentName", LanguagesFragment.class.getName());
            startActivity(intent);
        });

        ivOpenDrawerLayout.setOnClickListener(view ->
                drawerLayout.openDrawer(GravityCompat.START));

        fabAddStory.setOnClickListener(view -> openAddStoryBottomSheet());

        lytLogout.setOnClickListener(view -> {
            // Logout asks for confirmation; Yes dismisses the dialog and calls
            // Utils.redirectToRegisterScreen with false, while No only dismisses.
            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
            dialog.setTitleText(getString(R.string.text_logout));
            dialog.setContentText(getString(R.string.logout_prompt));
            dialog.setCancelable(true);
            dialog.setCancelButton(getString(R.string.No), Dialog::dismiss);
            dialog.setConfirmButton(getString(R.string.Yes), sweetAlertDialog -> {
                sweetAlertDialog.dismiss();
                Utils.redirectToRegisterScreen(this, false);
            });
            dialog.show();
        });

        lytSettings.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, OtherActivity.class);
            intent.putExtra("fragmentName", SettingsFragment.class.getName());
            startActivity(intent);
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After every edit the trimmed text is applied as a filter to each attached
                // stories, categories or copied-stories fragment. Fragments whose adapter is still
                // null are skipped.
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof MyStoriesFragment) {
                        MyStoriesFragment myStoriesFragment = (MyStoriesFragment) f;
                        if (myStoriesFragment.myStoriesAdapter != null)
                            myStoriesFragment.myStoriesAdapter.getFilter().filter(etSearch.getText().toString().trim());
                    } else if (f instanceof CategoriesFragment) {
                        CategoriesFragment categoriesFragment = (CategoriesFragment) f;
                        if (categoriesFragment.categoriesAdapter != null)
                            categoriesFragment.categoriesAdapter.getFilter().filter(etSearch.getText().toString().trim());
                    } else if (f instanceof CopiedStoriesFragment) {
                        CopiedStoriesFragment copiedStoriesFragment = (CopiedStoriesFragment) f;
                        if (copiedStoriesFragment.myStoriesAdapter != null)
                            copiedStoriesFragment.myStoriesAdapter.getFilter().filter(etSearch.getText().toString().trim());
                    }
                }
            }
        });
    }

    private void openShareMethod() {
        // Builds a short dynamic link with the stored userId as the "invitedby" query value, then
        // shares it as plain text. Only a success listener is attached, so a failed build shares
        // nothing.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://links.example/invite/?invitedby=" +
                        preferences.getString("userId")))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder("com.pridalio.storyrbt")
                                .build())
                .buildShortDynamicLink()
                .addOnSuccessListener(shortDynamicLink -> {

                    Uri shortLink = shortDynamicLink.getShortLink();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The format string receives the short link text.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.hey_check_out_story_rbt_app_at), shortLink.toString()));
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                });
    }

    //endregion

    //region On Click Custom Methods

    private void goToProfileOverViewFragment(){
        // Each drawer navigation closes the drawer before starting OtherActivity, so it is closed
        // when the user comes back.
        drawerLayout.closeDrawers();
        Intent intent = new Intent(MainActivity.this, OtherActivity.class);
        intent.putExtra("fragmentName", ProfileOverviewFragment.class.getName());
        startActivity(intent);
    }

    private void goToFaqFragment(){
        drawerLayout.closeDrawers();
        Intent intent = new Intent(MainActivity.this, OtherActivity.class);
        intent.putExtra("fragmentName", FaqFragment.class.getName());
        startActivity(intent);
    }

    private void goToTermsFragment(){
        drawerLayout.closeDrawers();
        Intent intent = new Intent(MainActivity.this, OtherActivity.class);
        intent.putExtra("fragmentName", TermsConditionsFragment.class.getName());
        startActivity(intent);
    }

    private void goToHelpCenterFragment(){
        drawerLayout.closeDrawers();
        Intent intent = new Intent(MainActivity.this, OtherActivity.class);
        intent.putExtra("fragmentName", HelpCenterFragment.class.getName());
        startActivity(intent);
    }

    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            // Returns the first fragment that is visible, or that has the user-visible hint and a
            // tag; null when none matches.
            if (fragment != null && (fragment.isVisible() || fragment.getUserVisibleHint() && fragment.getTag() != null))
                return fragment;
        }
        return null;
    }

    //endregion


    //region Bottom Sheet Custom Methods

    private void openAddStoryBottomSheet() {
        // Passes this activity as the selection listener, so the sheet calls back into openCamera,
        // openGallery or deletePicture.
        ChooseLibraryCameraBottomSheetFragment chooseLibraryCameraBottomSheetFragment = new ChooseLibraryCameraBottomSheetFragment(this);
        chooseLibraryCameraBottomSheetFragment.show(getSupportFragmentManager(), chooseLibraryCameraBottomSheetFragment.getTag());

    }
    //endregion


    //region Bottom Sheet Listener Methods
    @Override
    public void openCamera() {
        // From M, a capture starts only with READ_EXTERNAL_STORAGE granted; otherwise
        // requestStorageAccess(true) asks first and launches the capture itself. Below M it
        // launches directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                startActivityForResult(takeVideoIntent, 150);
            } else
                requestStorageAccess(true);
        } else {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            startActivityForResult(takeVideoIntent, 150);
        }

    }

    @Override
    public void openGallery(boolean isMultiselect) {
        // Same gating as openCamera, but leads to the gallery picker with request 1000 through
        // requestStorageAccess(false).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                ImageUtils.getMultipleVideosFromGallery(this, 1000);
            else
                requestStorageAccess(false);
        } else
            ImageUtils.getMultipleVideosFromGallery(this, 1000);
    }

    @Override
    public void deletePicture() {

    }

    //endregion


    //region Other Custom Methods
    private void requestStorageAccess(boolean isCameraAccess) {
        // Asks only when READ_EXTERNAL_STORAGE is missing. The original action (capture or
        // gallery) resumes only if both storage permissions are granted; a denial just ends the
        // flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(this)
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // check if all permissions are granted
                    if (report.areAllPermissionsGranted()) {
                        if (isCameraAccess) {
                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                            startActivityForResult(takeVideoIntent, 150);
                        } else
                            ImageUtils.getMultipleVideosFromGallery(MainActivity.this,
                                    1000);
                    }

                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continuing the token lets the system prompt show instead of stopping at a
                    // rationale.
                    token.continuePermissionRequest();//required for requesting permissions
                }

            }).withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Toast.makeText(MainActivity.this, "Occurred! $error",
                            Toast.LENGTH_SHORT).show();
                }
            }).onSameThread()
                    .check();
        }
    }

    private void goToCategorySelectionFragment(List<File> videoFiles, boolean fromCamera) {
        Intent intent = new Intent(MainActivity.this, OtherActivity.class);
        intent.putExtra("fragmentName", CategorySelectionFragment.class.getName());
        // A copy of the list is stored, so clearing compressedVideoFiles right after this call
        // does not empty the extra.
        intent.putExtra("videoPath", (Serializable) new ArrayList<>(videoFiles));
        intent.putExtra("fromCamera", fromCamera);
        startActivity(intent);
    }

    private void displayMaxDurationReachedDialog() {
        SweetAlertDialog waitingInfoDialog = new SweetAlertDialog(this,
                SweetAlertDialog.ERROR_TYPE);
        // The confirm text and listener are set after show; the dialog cannot be cancelled, so the
        // confirm button is the only way to close it.
        waitingInfoDialog.getProgressHelper()
                .setBarColor(ContextCompat.getColor(this, R.color.mainAppColor));
        waitingInfoDialog.setTitleText(getString(R.string.max_videos_duration_reached));
        waitingInfoDialog.setCancelable(false);
        waitingInfoDialog.show();
        waitingInfoDialog.setConfirmText(getString(R.string.ok));
        waitingInfoDialog.setConfirmClickListener(SweetAlertDialog::dismiss);
    }

    private void videoCompression(List<String> paths, boolean isRecorded) {

        // Handles one video at a time: it compresses the head of paths into a file from
        // saveVideoFile, and on success removes the head and calls itself for the rest. For paths
        // [A, B]: compress A, count becomes 2, remove A, compress B, count 3, remove B, list
        // empty, dismiss and open the category screen.
        String videoPath = paths.get(0);
        File desFile = saveVideoFile(videoPath);
        VideoCompressor.start(videoPath, desFile.getPath(),
                new CompressionListener() {
                    @Override
                    public void onStart() {
                        videoCompressionDialog.setTitleText(
                                getString(R.string.video_compression_loading, compressedVideosCount,
                                        totalVideosToCompressCount));
                        // onStart runs for every video and updates the title each time, but
                        // configures and shows the dialog only when it is not already showing.
                        if (!videoCompressionDialog.isShowing()) {
                            videoCompressionDialog.setCancelable(false);
                            videoCompressionDialog.setCanceledOnTouchOutside(false);
                            videoCompressionDialog.show();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // The destination file is added only after a successful compression; paths
                        // is mutated, so the caller's list is consumed.
                        compressedVideosCount = compressedVideosCount + 1;

                        String updatedVideoName = desFile.getPath();
                        File finalVideoFile = new File(updatedVideoName);
                        compressedVideoFiles.add(finalVideoFile);
                        if (paths.size() > 0) {
                            paths.remove(0);
                            if (paths.size() > 0) {
                                VideoCompressor.cancel();
                                videoCompression(paths, isRecorded);

                            } else {
                                videoCompressionDialog.dismiss();
                                goToCategorySelectionFragment(compressedVideoFiles, isRecorded);
                                compressedVideoFiles.clear();
                            }

                        } else {
                            videoCompressionDialog.dismiss();
                            goToCategorySelectionFragment(compressedVideoFiles, isRecorded);
                            compressedVideoFiles.clear();
                        }
                    }

                    @Override
                    public void onFailure(String failureMessage) {
                        // A failure or cancellation dismisses the dialog and ends the batch; the
                        // remaining paths are not processed and no screen opens.
                        videoCompressionDialog.dismiss();
                    }

                    @Override
                    public void onProgress(float progressPercent) {
                    }

                    @Override
                    public void onCancelled() {
                        videoCompressionDialog.dismiss();
                    }

                }, VideoQuality.HIGH, false, true);

    }

    private File saveVideoFile(String filePath) {
        File videoFile = new File(filePath);

        // The name is the current epoch milliseconds, an underscore and the source file name; at
        // millis 12345 a source "clip.mp4" becomes "12345_clip.mp4" in the public Downloads
        // directory.
        String videoFileName = String.valueOf(System.currentTimeMillis()) + "_" + videoFile.getName();

        File compressionDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File newFile = new File(compressionDirectory, videoFileName);
        if (newFile.exists()) {
            //region delete old file if exists
            newFile.delete();
            //endregion
        }

        //region Create new file if not exists
        try {
            // Any existing file of that name was deleted above, so this creates an empty target;
            // an IOException is only printed and the file object is still returned.
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //endregion

        return newFile;
    }


    //Sends Xiaomi users to the MIUI permission editor for this app
    private void showXiaomiBackgroundPermissionPopup() {
        // Skipped when finishing; the popup cannot be cancelled, so its button is the way forward.
        if (!isFinishing()) {
            xiaomiBgPermissionDialog = new Dialog(this, R.style.AppTheme_LightFullScreenDialog);
            xiaomiBgPermissionDialog.setContentView(R.layout.popup_xioami_bg_permission);
            xiaomiBgPermissionDialog.setCancelable(false);
            xiaomiBgPermissionDialog.setCanceledOnTouchOutside(false);
            setupXiaomiBgPopup(xiaomiBgPermissionDialog);
            xiaomiBgPermissionDialog.show();
        }
    }

    private void setupXiaomiBgPopup(Dialog dialog) {
        Button btnGoToXiaomiSettings = dialog.findViewById(R.id.btn_go_to_xiaomi_settings);
        btnGoToXiaomiSettings.setOnClickListener(view -> {
            try {
                // Reads a system property through the hidden SystemProperties.get via reflection.
                // Only when it returns non-null does the button open the vendor permission editor
                // for this package and dismiss the popup; otherwise the popup stays open.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                String miuiVersion = null;
                try {
                    miuiVersion = (String) get.invoke(c, "ro.miui.ui.version.name");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (miuiVersion != null) {
                    Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    i.setClassName("com.miui.securitycenter",
                            "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    i.putExtra("extra_pkgname", getPackageName());
                    startActivity(i);
                    dialog.dismiss();
                }
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onDrawerOptionClick(int position) {
        // Positions follow the title order built in setupNavDrawerOptionsRecyclerView; any other
        // position does nothing.
        switch (position) {
            case 0: //My Profile
                goToProfileOverViewFragment();
                break;
            case 1: //Invite Friends
                openShareMethod();
                break;
            case 2: //FAQs
                goToFaqFragment();
                break;
            case 3: //Terms and Policies Fragment
                goToTermsFragment();
                break;
            case 4: //Help Center Fragment
                goToHelpCenterFragment();
                break;

        }
    }

    private void showSubscriptionPopup() {
        // Non-cancelable full-screen dialog; exceptions from show are caught and only printed.
        subscriptionDialog = new Dialog(this, R.style.AppTheme_LightFullScreenDialog);
        subscriptionDialog.setContentView(R.layout.popup_subscribe);
        subscriptionDialog.setCancelable(false);
        subscriptionDialog.setCanceledOnTouchOutside(false);
        setupSubscribeDialog(subscriptionDialog);
        try{
            subscriptionDialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    private void setupSubscribeDialog(Dialog dialog) {
        AppCompatButton btnSubscribe = dialog.findViewById(R.id.btn_subscribe);
        TextView tvMessage = dialog.findViewById(R.id.tv_subscribe_message);
        ImageView ivOohImage = dialog.findViewById(R.id.iv_ooh_image);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);

        // The message is a format string that receives the app name. Close only dismisses, while
        // Subscribe dismisses and opens plan selection in OtherActivity.
        ivOohImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_ooh_ucell));
        tvMessage.setText(String.format(getString(R.string.please_subscribe_to_be_able_to_share_your_1_s_with_others),
                 getString(R.string.app_name)));
        ivClose.setOnClickListener(view -> dialog.dismiss());
        btnSubscribe.setOnClickListener(view -> {
            dialog.dismiss();
            Intent intent = new Intent(this, OtherActivity.class);
            intent.putExtra("fragmentName", PlanSelectionFragment.class.getName());
            startActivity(intent);
        });

    }

    private void callPaymentTypesApi() {
        // The result reaches the getPaymentTypesLiveData observer registered in init.
        if (Utils.isNetworkAvailable(this)) {
            subscriptionViewModel.getPaymentTypes();
        }
    }

    private void callCheckWaitingPinApi() {
        // Skipped when offline or before the view model exists; the result reaches
        // checkWaitingPinLiveData's observer.
        if (Utils.isNetworkAvailable(this)){
            if(subscriptionViewModel!=null)
                subscriptionViewModel.checkWaitingPin();
        }
    }

    @Override
    public void ResumeDisplayingConsent() {
    }

    @Override
    public void stopDisplayingConsent() {
    }

    //endregion

}
