/*
 * Hosts a floating window that a subclass fills with its own views, shown and hidden on request
 * from an AlwaysOnTopManager system service. Binding returns a wrapper around the inner
 * AlwaysOnTopServiceInterface, through which the manager attaches the window token, shows, hides,
 * saves, restores and passes media state. onCreate builds the window and its views; showWindow and
 * hideWindow flip visibility and call overridable hooks such as onCreateAlwaysOnView,
 * onStartAlwaysOnView and onFinishAlwaysOnView. The window position is kept in static arrays as a
 * centred location plus a dragged location, and their difference is written as the window offset.
 * Switching between the full and mini layouts goes through a Handler message and an exit animation
 * followed by an enter animation.
 */
package android.alwaysontopservice;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.SearchEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.view.alwaysontop.AlwaysOnTopInterface;
import android.view.alwaysontop.AlwaysOnTopManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Acts as the window's callback, the key-event receiver, the Handler callback for mode switches
 * and the listener for the mode-switch exit animation, so all of these land on the same instance
 * and share its fields.
 */
public class AlwaysOnTopService extends Service implements Window.Callback, KeyEvent.Callback,
        Handler.Callback, Animation.AnimationListener {
    static final boolean DEBUG = false;
    static final boolean DEBUG_POS = false;

    static final String TAG = "AlwaysOnTopService";
    static final String TAG_POSITION = "AlwaysOnTopService_POS";

    static final int MSG_CHANGE_MINI_MODE = 1000;
    static final int MINI_MODE_OFF = 0;
    static final int MINI_MODE_ON = 1;

    public static final String ALWAYSONTOP_ID = "aot_id";

    /**
     * Passed both to the window and to KeyEvent.dispatch, so that a back key tracked in onKeyDown
     * is seen as tracking in onKeyUp.
     */
    final KeyEvent.DispatcherState mDispatcherState = new KeyEvent.DispatcherState();

    /**
     * Static, so the drag totals last across service instances in the same process; the touch
     * listener adds each move's delta to them.
     */
    static int windowX = 0;
    static int windowY = 0;

    /**
     * mSavePosition is where the window last ended up on screen, mRawPosition is where a centred
     * frame would sit; saved minus raw is the offset passed to setMoveRect. Being static, they
     * survive the service being recreated.
     */
    static int[] mSavePosition = new int[2];
    static int[] mRawPosition = new int[2];
    /**
     * Last measured decor size, compared by checkFrameSize to find growth or shrinkage.
     */
    static int mFrameWidth = 0;
    static int mFrameHeight = 0;
    /**
     * Entry points called through the bound wrapper; each forwards to the service's own methods or
     * hooks.
     */
    public class AlwaysOnTopServiceInterface implements AlwaysOnTopInterface {

        @Override
        public void hideAlwaysOnTop() {
            // Clears the request flags so that a later show begins from a hidden state, then hides
            // locally and tells the manager which id is gone.
            isAlwaysOnViewShown();

            mShowAlwaysOnFlags = 0;
            mShowAlwaysOnRequested = false;
            mShowAlwaysOnForced = false;

            hideWindow();
            mAotm.hideAlwaysOnTop(mCurId);
        }

        @Override
        public void showAlwaysOnTop() {
            // Shows with the request flag set, then clears the not-focusable and not-touchable
            // flags once the window is attached, so input reaches it again after a skip.
            isAlwaysOnViewShown();

            mShowAlwaysOnFlags = 0;
            showWindow(true);

            ViewRootImpl root = (ViewRootImpl) mWindow.getWindow().getDecorView().getParent();
            if(root != null) {
                setSkipWindow(false);
            }
        }

        @Override
        public void attachToken(IBinder token) {
            // Only the first token is kept; later calls are ignored, so the window is never moved
            // to a second token.
            if (mToken == null) {
                mToken = token;
                mWindow.setToken(token);
            }
        }

        @Override
        public void sendMediaStateEvent(int appType, int interval) {
            OnMediaState(appType, interval);
        }

        @Override
        public void saveState() {
            OnSaveState();
        }

        @Override
        public void restoreState() {
            // Sets the static restore flag that onAttachedToWindow consumes to post a skip once
            // the window is attached again.
            if (mFinishMiniMode == true) {
                mFinishMiniMode = false;
            }
            mRestoreMode = true;
            OnRestoreState();
        }

        @Override
        public void skipAOTWindow() {
            OnSkipWindow();
        }
    };

    /**
     * Keeps the frame's centre fixed when its size changes by moving both positions back by half
     * the growth. Width 600 to 700 gives changeWidth 50, so raw 240 becomes 190 and saved 300
     * becomes 250; the offset between them stays 60. Integer division drops odd pixels: a growth
     * of 101 moves by 50. Returns whether anything changed.
     */
    private boolean checkFrameSize() {
        boolean bChanged = false;
        int currentWidth = mDecorView.getMeasuredWidth();
        int currentHeight = mDecorView.getMeasuredHeight();

        if(mFrameWidth != currentWidth || mFrameHeight != currentHeight) {

            int savedWidth = mFrameWidth;
            int savedHeight = mFrameHeight;

            int changeWidth = (currentWidth - savedWidth) / 2;
            int changeHeight = (currentHeight - savedHeight) / 2;

            mRawPosition[0] -= changeWidth;
            mRawPosition[1] -= changeHeight;

            mSavePosition[0] -= changeWidth;
            mSavePosition[1] -= changeHeight;

            mFrameWidth = currentWidth;
            mFrameHeight = currentHeight;

            bChanged = true;
        }

        return bChanged;
    }

    /**
     * Zeroes both positions, puts the window at offset 0, then recomputes raw so that saved equals
     * raw and the window sits centred.
     */
    private void initialPosition() {
        mSavePosition[1] = mSavePosition[0] = 0;
        mRawPosition[1] = mRawPosition[0] = 0;

        setMoveRect(0, 0 , false);
        resetPosition();
    }

    /**
     * Recomputes the centred location while keeping the current offset. With saved 300 and raw 240
     * the offset is 60; if the new centred x is 840, saved becomes 900.
     */
    private void resetPosition() {
        int moveX = mSavePosition[0] - mRawPosition[0];
        int moveY = mSavePosition[1] - mRawPosition[1];

        // Overwrites mRawPosition, so the offset must be taken before this call.
        getLocationOnScreen(mRawPosition);

        mSavePosition[0] = mRawPosition[0] + moveX;
        mSavePosition[1] = mRawPosition[1] + moveY;
    }

    private static Display getDefaultDisplay() {
        return DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
    }

    /**
     * Writes the location a centred frame would have on the default display, from the display size
     * and the decor view's visible size. A 1080-wide display and a 600-wide frame give x 240.
     */
    private void getLocationOnScreen(int[] location /*out*/) {
        Rect displayRect =  new Rect();
        Rect frameRect = new Rect();
        Display display = getDefaultDisplay();
        display.getRectSize(displayRect);
        mDecorView.getGlobalVisibleRect(frameRect);

        int width = frameRect.right - frameRect.left;
        int height = frameRect.bottom - frameRect.top;

        int x = (displayRect.right - displayRect.left - width) / 2;
        int y = (displayRect.bottom - displayRect.top - height) / 2;

        location[0] = x;
        location[1] = y;
    }

    AlwaysOnTopWindow mWindow;
    AlwaysOnTopManager mAotm;

    boolean mAlwaysOnStarted;

    IBinder mToken;
    Handler mHandler;
    LayoutInflater mInflater;
    TypedArray mThemeAttrs;
    View mRootView;
    View mMiniView;
    View mAlwaysOnView;
    LinearLayout mAlwaysOnTopFrame;
    LinearLayout mAlwaysOnTitleBar;
    LinearLayout mAlwaysOnTitleBarEx;
    LinearLayout mAlwaysOnTitleView;
    TextView mTitleView;
    ImageButton mCloseBtn;
    ImageButton mActionBtn;
    ImageButton mMinBtn;
    ImageButton mMaxBtn;
    LinearLayout mAlwaysOnMiniTitleBar;
    LinearLayout mAlwaysOnMiniTitleView;
    TextView mMiniTitleView;
    boolean mMiniMode;

    int mTheme = 0;
    int configOrientation;
    int configTypeface;

    AlwaysOnTopServiceInterface mServiceInterface;
    boolean mInitViewPos;
    boolean mMiniModeEnable = true;
    static boolean mFinishMiniMode;
    static boolean mRestoreMode;

    View.OnTouchListener mTitleMoveListener;
    View.OnClickListener mCloseBtnListener;
    View.OnClickListener mActionBtnListener;

    boolean mSkipBackKey = true;
    boolean mWindowVisible;
    boolean mWindowWasVisible;
    boolean mInShowWindow;
    boolean mWindowCreated;
    boolean mWindowAdded;
    boolean mInitialized;
    boolean mMoveVisibleWindow;
    boolean mUseIME;

    boolean mShowAlwaysOnRequested;
    boolean mAlwaysOnViewStarted;
    boolean mIsAlwaysOnViewShown;
    int mShowAlwaysOnFlags;
    boolean mShowAlwaysOnForced;
    boolean mTitleMove = false;
    boolean mIsFullscreen;
    boolean mGravityBottom;

    View mTitleBarViewEx;
    View mDecorView;
    String mCurId;
    int mLeft;
    int mTop;
    int mMoveX;
    int mMoveY;

    /**
     * Adds nothing to the base service's dump output.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The id is read again on every bind and later passed to the manager on hide and stop
        // requests.
        mCurId = intent.getStringExtra(ALWAYSONTOP_ID);
        if(mServiceInterface == null) {
            mServiceInterface = new AlwaysOnTopServiceInterface();
        }
        // The interface object is created once and reused, but each bind returns a fresh wrapper
        // around it.
        return new IAlwaysOnTopInterfaceWrapper(this, mServiceInterface);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Snapshots taken before handling, so the checks below use the state at the moment the
        // configuration arrived.
        final boolean oldInfo = mWindowVisible;

        final int oldShowAlwaysOnFlags = mShowAlwaysOnFlags;
        final boolean oldShowAlwaysOnRequested = mShowAlwaysOnRequested;

        // When the font weight changes, text layout caches are dropped and the decor redrawn after
        // 200 ms, so the text is laid out again with the new weight.
        if (configTypeface != newConfig.fontWeightAdjustment) {
            configTypeface = newConfig.fontWeightAdjustment;
            mDecorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Canvas.freeTextLayoutCaches();
                    mDecorView.invalidate();
                }
            }, 200);
        }

        // The orientation is only updated while the window is visible; when hidden, the stored
        // value stays and the next change is compared against it.
        if (oldInfo && (configOrientation != newConfig.orientation)) {
            configOrientation = newConfig.orientation;

            if (oldShowAlwaysOnRequested) {
                // Posted so it runs after the frame has been laid out for the new orientation; it
                // re-centres, keeps the dragged offset and reapplies it.
                mDecorView.post(new Runnable() {
                    @Override
                    public void run() {
                        checkFrameSize();
                        resetPosition();
                        int moveX = mSavePosition[0] - mRawPosition[0];
                        int moveY = mSavePosition[1] - mRawPosition[1];
                        setMoveRect(moveX, moveY, false);
                    }
                });
            }
        }
    }

    /**
     * Only valid before onCreate creates the window; afterwards it throws, because the theme is
     * passed to the window's constructor.
     */
    public void setTheme(int theme) {
        if (mWindow != null) {
            throw new IllegalStateException(
                    "Must be called before onCreate()");
        }
        mTheme = theme;
    }

    /**
     * Runs once per service, guarded by mInitViewPos. After a mini-mode finish the frame size and
     * centred location are taken afresh with no shift of the saved position; otherwise the stored
     * positions are adjusted for any size change. It then reapplies the offset, and reposts itself
     * until the window is attached and the move succeeds.
     */
    private void initViewPosition() {
        if (mInitViewPos == false) {

            Window window = mWindow.getWindow();
            LayoutParams lp = window.getAttributes();
            if (lp != null) {
                if(mFinishMiniMode == false) {

                    checkFrameSize();
                    resetPosition();

                } else {

                    mFrameWidth = mDecorView.getMeasuredWidth();
                    mFrameHeight = mDecorView.getMeasuredHeight();

                    getLocationOnScreen(mRawPosition);

                    mFinishMiniMode = false;
                }

                int moveX = mSavePosition[0] - mRawPosition[0];
                int moveY = mSavePosition[1] - mRawPosition[1];

                if(!setMoveRect(moveX, moveY, false)) {
                    // The root view is not attached yet, try again later
                    mDecorView.post(new Runnable() {
                        @Override
                        public void run() {
                            initViewPosition();
                        }
                    });
                } else {
                    mInitViewPos = true;
                }
            }
        }
    }

    public void onCreate() {
        // The application's theme, if any, replaces the default before a system theme is chosen
        // from the target SDK.
        final int themeRes = getApplicationInfo().theme;
        if (themeRes != 0) {
            setTheme(themeRes);
        }

        mTheme = Resources.selectSystemTheme(mTheme,
                getApplicationInfo().targetSdkVersion,
                com.android.internal.R.style.Theme_Holo_NoActionBar_Overscan,
                com.android.internal.R.style.Theme_DeviceDefault_Light_NoActionBar_Overscan,
                com.android.internal.R.style.Theme_Holo_NoActionBar_TranslucentDecor,
                com.android.internal.R.style.Theme_Holo_NoActionBar_TranslucentDecor);

        // The theme must be set on the service before super.onCreate and before the window is
        // built with mTheme.
        super.setTheme(mTheme);
        super.onCreate();

        mHandler = new Handler(this);
        mAotm = (AlwaysOnTopManager)getSystemService("alwaysontop");
        mAotm.setMediaApp(isMediaApp());
        mInflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mWindow = new AlwaysOnTopWindow(this, mTheme, mDispatcherState) ;
        mWindow.setWindowCallback(this);

        Display display = getDefaultDisplay();
        // Starts from the resource configuration but forces landscape when the display's real
        // width exceeds its height, e.g. 2400 by 1080.
        configOrientation = getWindow().getContext().getResources().getConfiguration().orientation;
        Point size = new Point();
        display.getRealSize(size);
        if (size.x > size.y) {
            configOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        Configuration mConfiguration = new Configuration();
        configTypeface = mConfiguration.fontWeightAdjustment;
        initViews();

        // The window wraps its content so the frame size follows the inflated layout.
        mWindow.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mDecorView = mWindow.getWindow().getDecorView();

        // Posted because the decor view is not measured or attached yet; initViewPosition retries
        // on its own if it is still too early.
        mDecorView.post(new Runnable() {
            @Override
            public void run() {
                initViewPosition();
            }
        });
    }

    public void onInitializeInterface() {
    }

    void initialize() {
        if (!mInitialized) {
            mInitialized = true;
            onInitializeInterface();
        }
    }

    /**
     * Sets the window's x and y either to the given values or, when isRelativeRect is true, adds
     * them to the current ones. Returns false, with no change, when the window is missing or its
     * decor view has no view root yet, so callers can retry later.
     */
    public boolean setMoveRect(int offsetX, int offsetY, boolean isRelativeRect) {
        boolean bRet = false;
        if(mWindow == null) {
            Log.e("AlwaysOnTopService", "mWindow is null!!");
        } else {
            ViewRootImpl root = (ViewRootImpl) mWindow.getWindow().getDecorView().getParent();
            if(root != null) {
                LayoutParams lp = mWindow.getWindow().getAttributes();
                lp.x = isRelativeRect ? lp.x + offsetX : offsetX;
                lp.y = isRelativeRect ? lp.y + offsetY : offsetY;
                mWindow.getWindow().setAttributes(lp);
                bRet = true;
            }
            else{
                Log.e("AlwaysOnTopService", "setMoveRect() error root view");
            }
        }
        return bRet;
    }

    /**
     * Creates the shared drag and close listeners once; both layouts reuse them, so rebuilding
     * views does not make new ones.
     */
    void createListener() {
        if (mTitleMoveListener == null) {
            mTitleMoveListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Tracks raw screen coordinates so a drag is measured independently of the
                    // window moving under the finger.
                    int action = event.getAction();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            mMoveX = x;
                            mMoveY = y;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if(mTitleMove) {
                                mTitleMove = false;
                                OnTitleMoveStop();
                            }
                            // On release the drag is over, so the saved position is taken from
                            // where the decor view actually sits on screen.
                            mMoveX = mMoveY = 0;

                            checkFrameSize();
                            mDecorView.getLocationOnScreen(mSavePosition);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if(!mTitleMove) {
                                mTitleMove = true;
                                OnTitleMoveStart();
                            }
                            // Each move applies only the delta since the previous event. Down at
                            // (500, 300) then a move to (520, 310) shifts the window by 20 and 10,
                            // and the next delta starts from (520, 310).
                            int winX = x - mMoveX;
                            int winY = y - mMoveY;
                            setMoveRect(winX, winY, true);
                            windowX += winX;
                            windowY += winY;
                            mMoveX = x;
                            mMoveY = y;
                            break;
                    }
                    // Returns false so the title view's own touch handling still runs.
                    return false;
                }
            };
        }

        if(mCloseBtnListener == null) {
            mCloseBtnListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestHideSelf();
                }
            };
        }

    }

    /**
     * Rebuilds the content for the current mode. It resets the init and request flags and drops
     * every view reference, so none of the other layout's views remain, then inflates either the
     * mini or the full layout and wires its buttons.
     */
    void initViews() {
        mInitialized = false;
        mWindowCreated = false;
        mShowAlwaysOnRequested = false;
        mShowAlwaysOnForced = false;

        mAlwaysOnTopFrame = null;
        mAlwaysOnTitleBar = null;
        mAlwaysOnTitleView = null;
        mAlwaysOnTitleBarEx = null;
        mAlwaysOnMiniTitleBar = null;
        mAlwaysOnMiniTitleView = null;
        mTitleView = null;
        mMiniTitleView = null;
        mCloseBtn = null;
        mActionBtn = null;
        mMinBtn = null;
        mMaxBtn = null;

        createListener();

        // The previous styled attributes are recycled before new ones are obtained, since this
        // runs again on every mode change.
        if (mThemeAttrs != null) mThemeAttrs.recycle();
        mThemeAttrs = obtainStyledAttributes(R.styleable.AlwaysOnTop);

        if (mMiniMode) {
            mMiniView = mInflater.inflate(R.layout.alwaysontop_mini_service_container, null);
            mWindow.setContentView(mMiniView);
            mWindow.getWindow().setWindowAnimations(com.android.internal.R.style.Theme_Holo_Light_NoActionBar_Overscan);

            mAlwaysOnMiniTitleBar = (LinearLayout)mMiniView.findViewById(R.id.alwaysontop_mini_title);
            mAlwaysOnMiniTitleView = (LinearLayout)mMiniView.findViewById(R.id.alwaysontop_mini_title_view);
            mMiniTitleView = (TextView)mMiniView.findViewById(R.id.alwaysontop_mini_title_text);
            mMiniTitleView.setOnTouchListener(mTitleMoveListener);
            mMaxBtn = (ImageButton)mMiniView.findViewById(R.id.alwaysontop_max_button);
            mMaxBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted rather than switched inline so the change runs from the Handler,
                    // after this click returns; arg1 0 means leave mini mode.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_MINI_MODE, MINI_MODE_OFF, 0));
                }
            });
            mCloseBtn = (ImageButton)mMiniView.findViewById(R.id.alwaysontop_close_button);
            mCloseBtn.setOnClickListener(mCloseBtnListener);
        } else {
            if(mIsFullscreen) {
                mRootView = mInflater.inflate(R.layout.alwaysontop_fullscreen_service_container, null);
            } else {
                mRootView = mInflater.inflate(R.layout.alwaysontop_service_container, null);
            }
            mWindow.setContentView(mRootView);
            mWindow.getWindow().setWindowAnimations(com.android.internal.R.style.Theme_DeviceDefault_NoActionBar_Overscan);

            // Cleared so the next updateAlwaysOnViewShown asks the subclass for a new content view
            // for the new layout.
            mAlwaysOnView = null;
            mIsAlwaysOnViewShown = false;

            mAlwaysOnTopFrame = (LinearLayout)mRootView.findViewById(R.id.alwaysontop_container);
            // Stays hidden until updateAlwaysOnViewShown finds the view requested while the window
            // is visible.
            mAlwaysOnTopFrame.setVisibility(View.GONE);

            mAlwaysOnTitleBar = (LinearLayout)mRootView.findViewById(R.id.alwaysontop_title);

            mAlwaysOnTitleBarEx = (LinearLayout)mRootView.findViewById(R.id.alwaysontop_title_ex);
            mAlwaysOnTitleView = (LinearLayout)mRootView.findViewById(R.id.alwaysontop_title_view);
            mTitleView = (TextView)mRootView.findViewById(R.id.alwaysontop_title_text);
            mTitleView.setOnTouchListener(mTitleMoveListener);
            mCloseBtn = (ImageButton)mRootView.findViewById(R.id.alwaysontop_close_button);
            mCloseBtn.setOnClickListener(mCloseBtnListener);
            mActionBtn = (ImageButton)mRootView.findViewById(R.id.alwaysontop_action_button);
            mActionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subclass listener runs first, then the window asks the manager to stop
                    // it.
                    if(mActionBtnListener != null){
                        mActionBtnListener.onClick(v);
                    }
                    requestHideSelf();
                }
            });
            mMinBtn = (ImageButton)mRootView.findViewById(R.id.alwaysontop_min_button);
            mMinBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_MINI_MODE, MINI_MODE_ON, 0));
                }
            });
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Dismissal only happens if the window was ever added; exceptions from dismiss are ignored
        // so destruction carries on.
        if (mWindowAdded) {
            try {
                mWindow.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public boolean isAlwaysOnViewShown() {
        // True only when the content frame is shown and the window is visible.
        return mIsAlwaysOnViewShown && mWindowVisible;
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public View getLayoutInflater(int layoutRes) {
        // Inflates against the content frame so the view gets that frame's layout params, without
        // being attached.
        return mInflater.inflate(layoutRes, mAlwaysOnTopFrame, false);
    }

    public Dialog getWindow() {
        return mWindow;
    }

    /**
     * Guards against nested calls from hooks run during showing. Whatever happens inside, the
     * finally block marks the window as having been visible and clears the guard.
     */
    public void showWindow(boolean isShowAlwaysOn) {
        if (mInShowWindow) {
            Log.w(TAG, "Re-entrance in to showWindow");
            return;
        }

        try {
            mWindowWasVisible = mWindowVisible;
            mInShowWindow = true;
            showWindowInner(isShowAlwaysOn);
        } finally {
            mWindowWasVisible = true;
            mInShowWindow = false;
        }
    }

    void showWindowInner(boolean isShowAlwaysOn) {
        final boolean oldInfo = mWindowVisible;

        mWindowVisible = true;

        // Only ever sets the request flag here; a false argument leaves an earlier request in
        // place.
        if (!mShowAlwaysOnRequested && isShowAlwaysOn) {
            mShowAlwaysOnRequested = true;
        }

        // Make sure services are initialied
        initialize();

        // The full-screen layout is re-centred on each show, dropping any dragged offset.
        if (mIsFullscreen && !mMiniMode) {
            initialPosition();
        }

        mWindow.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The full layout updates the content frame; the mini layout only tells the subclass which
        // mode it is in.
        if (!mMiniMode) {
            updateAlwaysOnViewShown();
        } else {
            onChangeModeAlwaysOnView(mMiniMode);
        }

        if (!mWindowAdded || !mWindowCreated) {
            mWindowAdded = true;
            mWindowCreated = true;
            initialize();
        }

        // The start hook runs once per show cycle; hideWindow clears the flag so the next show
        // calls it again.
        if (mShowAlwaysOnRequested && !mAlwaysOnViewStarted) {
            mAlwaysOnViewStarted = true;
            onStartAlwaysOnView(false);
        }

        // The shown hook and the dialog show happen only on a transition from hidden, so repeated
        // shows do not re-show the window.
        if (!oldInfo) {
            onWindowShown();
            mWindow.show();
        }
    }

    /**
     * Runs the finish hook if the start hook ran, hides the dialog if visible, then records the
     * position so it can be restored. In mini mode it sets the static flag telling
     * initViewPosition to re-measure instead of shifting.
     */
    public void hideWindow() {
        if (mAlwaysOnViewStarted) {
            onFinishAlwaysOnView();
        }
        mAlwaysOnViewStarted = false;
        if (mWindowVisible) {
            mWindow.hide();
            mWindowVisible = false;
            onWindowHidden();
            mWindowWasVisible = false;
        }

        // Skipped until the first positioning has run, since before that the frame size and
        // positions are not yet set.
        if (mInitViewPos) {
            checkFrameSize();
            resetPosition();
        }

        if (mMiniMode) {
            mFinishMiniMode = true;
        }
    }

    /**
     * Only acts when the requested state differs from the shown state and the window is visible.
     * The content and title-bar extra views are created lazily, only when no content view exists
     * yet.
     */
    public void updateAlwaysOnViewShown() {
        final boolean oldAlwaysOnInfo = mShowAlwaysOnRequested;
        if (mIsAlwaysOnViewShown != oldAlwaysOnInfo) {
            if (mWindowVisible) {
                mIsAlwaysOnViewShown = oldAlwaysOnInfo;
                mAlwaysOnTopFrame.setVisibility(mIsAlwaysOnViewShown ? View.VISIBLE : View.GONE);

                if(mAlwaysOnView == null) {
                    initialize();

                    View view = onCreateAlwaysOnView();
                    if (view != null) {
                        setAlwaysOnView(view);
                    }

                    view = onCreateTitleBarExView();
                    if (view != null) {
                        setTitleBarExView(view);
                    }
                }
            }
        }
    }

    /**
     * Asks the subclass again for both views and replaces whichever it returns; null leaves the
     * current view in place.
     */
    public void updateAlwaysOnView() {
        View view = onCreateAlwaysOnView();
        if (view != null) {
            setAlwaysOnView(view);
        }

        view = onCreateTitleBarExView();
        if (view != null) {
            setTitleBarExView(view);
        }
    }

    /**
     * Replaces the frame's content. A view without layout params fills the width and wraps its
     * height; in full-screen mode a view with params also sets the title bar to the same width.
     */
    public void setAlwaysOnView(View view) {
        mAlwaysOnTopFrame.removeAllViews();

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        } else if (mIsFullscreen) {
            ViewGroup.LayoutParams llp = mAlwaysOnTitleBar.getLayoutParams();
            llp.width = lp.width;
            mAlwaysOnTitleBar.setLayoutParams(llp);
        }
        mAlwaysOnTopFrame.addView(view, lp);
        mAlwaysOnView = view;
    }

    public void onWindowShown() {
    }

    public void onWindowHidden() {
    }

    public View onCreateAlwaysOnView() {
        return null;
    }

    public View onCreateTitleBarExView() {
        return null;
    }

    public void onStartAlwaysOnView(boolean savedInstanceState) {
    }

    public void onChangeModeAlwaysOnView(boolean miniMode) {
    }

    public void onFinishAlwaysOnView() {
    }

    /**
     * Has no effect in mini mode, where the extra title bar container is null; otherwise it
     * replaces the contents and makes the bar visible.
     */
    public void setTitleBarExView(View view) {
        if(mAlwaysOnTitleBarEx != null) {
            mAlwaysOnTitleBarEx.removeAllViews();
            mAlwaysOnTitleBarEx.setVisibility(View.VISIBLE);
            mAlwaysOnTitleBarEx.addView(view,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            mTitleBarViewEx = view;
        }
    }

    /**
     * Returns false when the container is missing, as in mini mode.
     */
    public boolean setTitleBarExViewVisibility(int visibility) {
        boolean ret = false;
        if(mAlwaysOnTitleBarEx != null) {
            mAlwaysOnTitleBarEx.setVisibility(visibility);
            ret = true;
        }
        return ret;
    }

    public View getTitleBar() {
        return mAlwaysOnTitleBar;
    }

    /**
     * Both setters do nothing in mini mode, where the full title view is null.
     */
    public void setTitleText(CharSequence title) {
        if(mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setTitleText(int resId) {
        if(mTitleView != null) {
            mTitleView.setText(resId);
        }
    }

    public View getTitleView() {
        return mTitleView;
    }

    public View getMiniTitleBar() {
        return mAlwaysOnMiniTitleBar;
    }

    /**
     * Both setters do nothing outside mini mode, where the mini title view is null.
     */
    public void setMiniTitleText(CharSequence title) {
        if(mMiniTitleView != null) {
            mMiniTitleView.setText(title);
        }
    }

    public void setMiniTitleText(int resId) {
        if(mMiniTitleView != null) {
            mMiniTitleView.setText(resId);
        }
    }

    public View getMiniTitleView() {
        return mMiniTitleView;
    }

    public View getAlwaysOnTopBG() {
        // Returns the root of whichever layout is current.
        return mMiniMode ? mMiniView : mRootView;
    }

    public View getActionBtn() {
        return mActionBtn;
    }

    public View getCloseBtn() {
        return mCloseBtn;
    }

    /**
     * Rebuilds the views only on an actual change, without animation or a new show.
     */
    public void setMiniMode(boolean miniMode) {
        if(mMiniMode != miniMode) {
            mMiniMode = miniMode;
            initViews();
        }
    }

    public boolean isMiniMode() {
        return mMiniMode;
    }

    /**
     * Hides through the manager rather than directly, so the manager's record and the window stay
     * in step.
     */
    public void requestHideSelf() {
        mAotm.stopAlwaysOnTop(mCurId);
    }

    public void setActionBtnOnClickListener(OnClickListener listener) {
        mActionBtnListener = listener;
    }

    /**
     * Returns false when the current layout has no action button, as in mini mode.
     */
    public boolean setActionBtnVisibility(int visibility) {
        boolean ret = false;
        if (mActionBtn != null) {
            mActionBtn.setVisibility(visibility);
            ret = true;
        }
        return ret;
    }

    public void setMoveVisibleWindow(boolean bmove) {
        mMoveVisibleWindow = bmove;
    }

    public void setMiniModeBtnVisibility(int visibility) {
        if(mMinBtn != null) {
            mMinBtn.setVisibility(visibility);
        }
    }

    /**
     * With doIt false it only reports whether back would be handled. A pending show request is
     * stopped through the manager; otherwise a visible window is hidden locally.
     */
    private boolean handleBack(boolean doIt) {
        if (mShowAlwaysOnRequested) {
            if (doIt) {
                requestHideSelf();
            }
            return true;
        } else if (mWindowVisible) {
            if (doIt) {
                hideWindow();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Tracking is started so onKeyUp's isTracking check passes for this press.
            if (handleBack(false)) {
                event.startTracking();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts only on a tracked, uncancelled back release, so a back whose press reached another
        // window is ignored.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.isTracking() && !event.isCanceled()) {
            return handleBack(true);
        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * While skipping back keys (the default), a back key is consumed. On its uncancelled release
     * the window becomes not focusable and not touchable so input passes to the window below.
     * Other keys go through KeyEvent.dispatch to onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        if (mSkipBackKey && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!event.isCanceled()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    ViewRootImpl root = (ViewRootImpl) mWindow.getWindow().getDecorView().getParent();
                    if (root != null) {
                        setSkipWindow(true);
                    }
                }
            }
        } else {
            result = event.dispatch(this, mDispatcherState, this);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }

    @Override
    public void onWindowAttributesChanged(LayoutParams attrs) {
    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Positions the frame once it is attached, posted when the decor view exists so layout has
     * happened. A pending restore request is consumed here by posting a skip.
     */
    @Override
    public void onAttachedToWindow() {
        if (mDecorView != null) {
            mDecorView.post(new Runnable() {
                @Override
                public void run() {
                    initViewPosition();
                }
            });
        } else {
            initViewPosition();
        }

        if (mRestoreMode == true) {
            if (mDecorView != null) {
                mDecorView.post(new Runnable() {
                    @Override
                    public void run() {
                        OnSkipWindow();
                    }
                });
            }
            mRestoreMode = false;
        }
    }

    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    /**
     * Switches mode by playing the exit animation on the current layout; onAnimationEnd builds the
     * new one. arg1 of 1 selects mini mode.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean bHandled = true;
        switch (msg.what) {
            case MSG_CHANGE_MINI_MODE:
                mMiniMode = msg.arg1 == 1;
                setPositionFixing(true);
                Animation ani_scroll = AnimationUtils.loadAnimation(this, R.anim.alwaysontoptop_service_exit);
                ani_scroll.setAnimationListener(this);
                if (!mMiniMode) {
                    mMiniView.startAnimation(ani_scroll);
                } else {
                    mRootView.startAnimation(ani_scroll);
                }
                break;
            default:
                bHandled = false;
                break;
        }
        return bHandled;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Runs after the exit animation. It reapplies the saved offset, rebuilds views for the new
     * mode and tells the subclass, then plays the enter animation. The full layout shows through
     * showWindow; the mini layout sets the request and created flags itself.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        Animation ani_scroll = AnimationUtils.loadAnimation(this, R.anim.alwaysontoptop_service_enter);

        // mMoveVisibleWindow is forced true only for this move and then put back to the caller's
        // value.
        boolean savedMoveVisibleWindow = mMoveVisibleWindow;
        mMoveVisibleWindow = true;
        int moveX = mSavePosition[0] - mRawPosition[0];
        int moveY = mSavePosition[1] - mRawPosition[1];
        setMoveRect(moveX, moveY, false);
        mMoveVisibleWindow = savedMoveVisibleWindow;

        initViews();
        onChangeModeAlwaysOnView(mMiniMode);

        if (!mMiniMode) {
            showWindow(true);
            mRootView.startAnimation(ani_scroll);
        } else {
            mShowAlwaysOnRequested = true;
            mWindowCreated = true;
            initialize();

            // Full-screen mode in mini layout is re-centred and re-wrapped, since the mini frame
            // has a different size.
            if (mIsFullscreen) {
                initialPosition();
                mWindow.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            mMiniView.startAnimation(ani_scroll);
        }

        // Set after starting the animation, which still works because its end callback comes
        // later; it records where the new layout ended up.
        ani_scroll.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {

                checkFrameSize();
                mDecorView.getLocationOnScreen(mSavePosition);
                getLocationOnScreen(mRawPosition);
                setPositionFixing(false);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
    }

    public void setUseIME(boolean useIME) {
        mUseIME = useIME;
    }

    public void OnTitleMoveStart() {
    }

    public void OnTitleMoveStop() {
    }

    public void OnMediaState(int appType, int interval) {
    }

    public boolean isMediaApp() {
        return false;
    }

    public boolean isMediaRunning(int appType) {
        // Reports not running when no manager is available.
        return mAotm != null ? mAotm.isMediaRunning(appType) : false;
    }

    public int getDialogWindowType() {
        return 2017;
    }

    public void setSkipBackKeyEvent(boolean isSkip) {
        mSkipBackKey = isSkip;
    }

    public boolean isSkipBackKeyEvent() {
        return mSkipBackKey;
    }

    public void OnSaveState() {
    }

    public void OnRestoreState() {
    }

    /**
     * Makes the window ignore focus and touch, but only once it is attached.
     */
    public void OnSkipWindow() {
        ViewRootImpl root = (ViewRootImpl) mWindow.getWindow().getDecorView().getParent();
        if (root != null) {
            setSkipWindow(true);
        }
    }

    // Stops or resumes taking keys and touches, so that they reach the window below
    private void setSkipWindow(boolean skip) {
        final int flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE;
        // The mask covers both flags, so a false argument clears them and a true one sets both.
        mWindow.getWindow().setFlags(skip ? flags : 0, flags);
    }

    /**
     * Creates the listeners if needed, so a subclass can attach the drag behaviour to its own
     * views before initViews.
     */
    public OnTouchListener getMoveListener() {
        createListener();

        return mTitleMoveListener;
    }

    /**
     * Turning full-screen on re-centres the window; turning it off leaves the position as is.
     */
    public void setFullScreenMode(boolean bFull) {
        mIsFullscreen = bFull;
        if(mIsFullscreen) {

            initialPosition();
        }
    }

    public boolean isFullScreenMode() {
        return mIsFullscreen;
    }

    public void setPositionFixing(boolean isFix) {
        ViewRootImpl root = (ViewRootImpl) mWindow.getWindow().getDecorView().getParent();
        if(root != null) {
            // stock Android does not re-place the window while its size changes: nothing to fix
        }
        else{
            Log.e("AlwaysOnTopService", "setPositionFixing() error root view");
        }
    }

    public int isCameraRunning() {
        // Returns 0 when no manager is available.
        int iRet = 0;
        if(mAotm != null) {
            iRet = mAotm.isCameraRunning();
        }

        return iRet;
    }

    public void setFrameMoveAniDisable(boolean isdisable) {
        ViewRootImpl root = (ViewRootImpl) mWindow.getWindow().getDecorView().getParent();
        if(root != null) {
            // stock Android does not animate the window's moves: nothing to turn off
        }
        else{
            Log.e("AlwaysOnTopService", "setFrameMoveAniDisable() error root view");
        }
    }
}
