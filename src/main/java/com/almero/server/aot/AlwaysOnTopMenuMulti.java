/*
 * Shows the always-on-top entries as a paged row of icons in a dialog, starts an entry when its
 * icon is tapped, and lets the user reorder icons by long-press dragging. setWindowService must
 * supply the service first, because initDB reads its entry map. initView then filters and orders
 * the entries into mAots, and rearrangeAotItems creates one AotItem per entry and places it on a
 * page. Show and hide requests pass through a Handler, and each drop, cancel or page-animation end
 * writes the on-screen order back through AotListFile.
 */
package com.almero.server.aot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.alwaysontop.AlwaysOnTopInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.almero.server.aot.drag.DragController;
import com.almero.server.aot.drag.DragLayer;
import com.almero.server.aot.drag.DragSource;
import com.almero.server.aot.menu.AotContainer;
import com.almero.server.aot.menu.AotItem;
import com.almero.server.aot.menu.AotListFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own Handler callback for the show and hide messages and as the DragLayer callback
 * for drag states; initView also registers it as the container's animation-end listener, which
 * leads to endAnimation.
 */
public class AlwaysOnTopMenuMulti extends AlwaysOnTopMenu
        implements Handler.Callback, DragLayer.Callback  {

    public static final String TAG = "AlwaysOnTopMenuMulti";
    static final boolean DEBUG = true;
    // For better UI
    static final int ICON_WIDTH = 63; // unit : dp
    /**
     * Right margin after each item in portrait; at density 2.0 it becomes 4 px.
     */
    static final int MARGIN_SIZE = 2;
    /**
     * Replaces MARGIN_SIZE when the display is wider than it is tall; at density 2.0 it becomes
     * 114 px.
     */
    static final int LAND_MARGIN_SIZE = 57;
    static final int TABLE_ROW_PADDING = 13; // top, bottom
    /**
     * Converted to pixels with the display density; only initWindow_Old uses the result as the
     * window's content height.
     */
    static  final int BAR_HEIGHT = 183;
    /**
     * Chosen instead of BAR_HEIGHT when widthPixels is greater than heightPixels.
     */
    static  final int LAND_BAR_HEIGHT = 168; // For Landscape mode.
    /**
     * Drives page placement: an item at position p goes on page p / 5, at slot p % 5 within that
     * page.
     */
    static  final int AOT_ITEMS_PER_PAGE = 5;
    private Window mWindow; // Window of this Dialog
    Window.Callback mWindowCallback;

    /**
     * Points at this dialog, or stays null when the constructor gets a null entry list.
     */
    final AlwaysOnTopMenuMulti mAotMenuWindow;
    private AotContainer mAotContainer;
    private ImageView mLeftMoreImage;
    private ImageView mRightMoreImage;
    /**
     * Starts at 3, is set back to 3 at the start of initView, and is then replaced by initDB with
     * the rounded-up page count. It decides which page layouts are removed and how the arrow
     * images react to page changes.
     */
    int AOT_ITEM_PAGES = 3;
    private LinearLayout mFirstPage;
    private LinearLayout mSecondPage;
    private LinearLayout mThirdPage;
    private DragController mDragController;
    private DragLayer mDragLayer;
    /**
     * Subtracted from a clicked view's id to get its index in mAots; rearrangeAotItems gives item
     * views ids counting from 0, so with this offset of 0 the id is the index.
     */
    int ITEM_START_ID = 0;

    Context mContext;
    AlwaysOnTopManagerService mAotmService = null;
    /**
     * Maps an entry id to its item view; views are created only while mAotOrder is empty, so later
     * rearranges reuse them.
     */
    private HashMap<String, AotItem> mAotHash;
    /**
     * Maps an entry id to its position. Empty means no item views exist yet. makeAotItemOrder
     * rebuilds it from the view tree after a drag, and it is then saved.
     */
    private HashMap<String, Integer> mAotOrder;
    /**
     * Persisted order under the name "AotMenu"; the static setShowOnList opens a file with the
     * same name, so both read and write the same saved order.
     */
    private AotListFile mAotListFile;
    /**
     * Title string per entry id of the form "package/class"; the three maps below share the same
     * keys, and setTextAndResource falls back to default resources for ids not listed.
     */
    final HashMap<String, Integer> mDockTitleMap =
            new HashMap<String, Integer>();
    final HashMap<String, Integer> mDockItemMap =
            new HashMap<String, Integer>();
    final HashMap<String, Integer> mDockItemRunningMap =
            new HashMap<String, Integer>();
    /**
     * Null when the constructor returned early, which showAotMenuWindow and hideAotMenuWindow
     * check before posting.
     */
    final Handler mHandler;
    final PackageManager mPm;
    final List<AlwaysOnTopInfo> mAotList;
    /**
     * Filtered and ordered entries shown in the menu; null until initDB builds it. An entry's
     * index here equals the view id of its item in rearrangeAotItems, which the click listener
     * relies on.
     */
    AlwaysOnTopInfo[] mAots = null;

    /**
     * Fixed at construction; while true, a click on any enabled-range item shows a toast and hides
     * the menu instead of starting the entry.
     */
    boolean mIsCalling = false;
    /**
     * Set by rearrangeAotItems when there are no entries, so showAotMenuWindow refuses to show an
     * empty menu.
     */
    boolean mIsEmptyItem = false;
    /**
     * Message codes posted by showAotMenuWindow and hideAotMenuWindow and handled in
     * handleMessage.
     */
    static final int MSG_SHOW_AOT_MENU_WINDOW = 1010;
    static final int MSG_HIDE_AOT_MENU_WINDOW = 1020;

    // for Secret APP from DB - START
    static final Uri SECRET_CONTENT_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_apps_settings");
    /**
     * Cached hidden package names. getAlwaysOnTopSecureMap reloads it only while it is empty, and
     * hide clears it so the next build queries the provider again.
     */
    private ArrayList<String> mSecretPackageNameList = new ArrayList<String>();
    // for Secret APP from DB - END

    {
        // Instance initializer; it runs before the constructor body, so the three lookup maps are
        // filled before any item view is built.
        mDockTitleMap.put("com.almero.app.minisketch/.main.miniSketch", R.string.aot_title_minisketch);
        mDockTitleMap.put("com.almero.app.alwaysonMusic/.AlwaysOnTopMusic", R.string.aot_title_music);
        mDockTitleMap.put("com.almero.app.movie/com.almero.app.video.aot.AOTVideoService", R.string.aot_title_video);
        mDockTitleMap.put("com.almero.app.vegacamera/.aot.AOTCameraService", R.string.aot_title_camera);
        mDockTitleMap.put("com.almero.app.aotdialer/.PCUAOTDialer", R.string.aot_title_dialer);
        mDockTitleMap.put("com.almero.app.aotcalculator/.AOTCalculator", R.string.aot_title_calculator);
        mDockTitleMap.put("com.almero.app.aotdictionary/.AOTDictionary", R.string.aot_title_dictionary);
        mDockTitleMap.put("com.almero.app.aotnotepad/.AOTSkyNotepad", R.string.aot_title_notepad);
        mDockTitleMap.put("com.almero.app.tdmb/.DmbAotPlayer", R.string.aot_title_dmb);
        mDockTitleMap.put("com.almero.app.aotfolder/.AOTFolder", R.string.aot_title_folder);
        mDockTitleMap.put("com.almero.app.aotcalendar/.AOTCalendar", R.string.aot_title_calendar);
        mDockTitleMap.put("com.android.browser/.aot.AOTBrowser", R.string.aot_title_browser);

        mDockItemMap.put("com.almero.app.minisketch/.main.miniSketch", R.drawable.aot_icon_minisketch);
        mDockItemMap.put("com.almero.app.alwaysonMusic/.AlwaysOnTopMusic", R.drawable.aot_icon_music);
        mDockItemMap.put("com.almero.app.movie/com.almero.app.video.aot.AOTVideoService", R.drawable.aot_icon_video);
        mDockItemMap.put("com.almero.app.vegacamera/.aot.AOTCameraService", R.drawable.aot_icon_camera);
        mDockItemMap.put("com.almero.app.aotdialer/.PCUAOTDialer", R.drawable.aot_icon_dialer);
        mDockItemMap.put("com.almero.app.aotcalculator/.AOTCalculator", R.drawable.aot_icon_calculator);
        mDockItemMap.put("com.almero.app.aotdictionary/.AOTDictionary", R.drawable.aot_icon_dictionary);
        mDockItemMap.put("com.almero.app.aotnotepad/.AOTSkyNotepad", R.drawable.aot_icon_notepad);
        mDockItemMap.put("com.almero.app.tdmb/.DmbAotPlayer", R.drawable.aot_icon_dmb);
        mDockItemMap.put("com.almero.app.aotfolder/.AOTFolder", R.drawable.aot_icon_folder);
        mDockItemMap.put("com.almero.app.aotcalendar/.AOTCalendar", R.drawable.aot_icon_calendar);
        mDockItemMap.put("com.android.browser/.aot.AOTBrowser", R.drawable.aot_icon_browser);

        mDockItemRunningMap.put("com.almero.app.minisketch/.main.miniSketch", R.drawable.aot_icon_minisketch_running);
        mDockItemRunningMap.put("com.almero.app.alwaysonMusic/.AlwaysOnTopMusic", R.drawable.aot_icon_music_running);
        mDockItemRunningMap.put("com.almero.app.movie/com.almero.app.video.aot.AOTVideoService", R.drawable.aot_icon_video_running);
        mDockItemRunningMap.put("com.almero.app.vegacamera/.aot.AOTCameraService", R.drawable.aot_icon_camera_running);
        mDockItemRunningMap.put("com.almero.app.aotdialer/.PCUAOTDialer", R.drawable.aot_icon_dialer_running);
        mDockItemRunningMap.put("com.almero.app.aotcalculator/.AOTCalculator", R.drawable.aot_icon_calculator_running);
        mDockItemRunningMap.put("com.almero.app.aotdictionary/.AOTDictionary", R.drawable.aot_icon_dictionary_running);
        mDockItemRunningMap.put("com.almero.app.aotnotepad/.AOTSkyNotepad", R.drawable.aot_icon_notepad_running);
        mDockItemRunningMap.put("com.almero.app.tdmb/.DmbAotPlayer", R.drawable.aot_icon_dmb_running);
        mDockItemRunningMap.put("com.almero.app.aotfolder/.AOTFolder", R.drawable.aot_icon_folder_running);
        mDockItemRunningMap.put("com.almero.app.aotcalendar/.AOTCalendar", R.drawable.aot_icon_calendar_running);
        mDockItemRunningMap.put("com.android.browser/.aot.AOTBrowser", R.drawable.aot_icon_browser_running);
    }

    /**
     * Fixed id order from the base class, used as the default order when no saved order exists.
     */
    public static final String[] AlwaysOnTopIdList = getAlwaysOnTopList();

    /**
     * Keeps the list and the calling flag; with a null list it logs and leaves the final fields
     * null, which makes later show and setWindowService calls return early. Views are not built
     * here.
     */
    public AlwaysOnTopMenuMulti(Context context, int theme,
            List<AlwaysOnTopInfo> aotList, boolean isCalling) {
        super(context, theme);

        mAotList = aotList;
        // Final fields must each be assigned on every path, so this branch sets them to null
        // before returning.
        if(mAotList == null) {
            Slog.w(TAG, "AlwaysOnTopMenuMulti(): "
                    + "Always on top list is null");
            mAotMenuWindow = null;
            mHandler = null;
            mPm = null;
            return;
        }

        mAotMenuWindow = this;
        mContext = context;
        mPm = context.getPackageManager();
        mIsCalling = isCalling;

        // Handler(Callback) binds to the constructing thread's Looper, so show and hide always run
        // on that thread whichever thread asks for them.
        mHandler = new Handler(this);
    }

    /**
     * Builds the views and places the items like setWindowService, but without storing a service,
     * so mAotmService must already be set for initDB to read its map.
     */
    public void initWindow() {
        initView();

        if(mAots != null)
        {
            rearrangeAotItems();
        }
        else
        {
            rearrangeAotItems_Old();
        }

    }

    /**
     * Inflates the menu layout, builds the filtered entry list through initDB, trims unneeded page
     * layouts, and wires the drag controller and rear-touch forwarding. Items are placed later by
     * a rearrange method.
     */
    private void initView() {

        int securePages = getAlwaysOnTopSecureMap().size() / AOT_ITEMS_PER_PAGE;
        // Reset here and then overwritten by initDB below, so the value used by setMaxPage is the
        // computed page count.
        AOT_ITEM_PAGES = 3;
        if(DEBUG)Slog.v(TAG,"AOT_ITEM_PAGES:"+AOT_ITEM_PAGES);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.aot_menu_multi, null, true);
        mWindow = this.getWindow();
        // Density and display size come from the window's resources so that dp constants become
        // pixels for this display.
        float density = mWindow.getDecorView().getResources().getDisplayMetrics().density;

        int MultiWidth = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int height = (int)(BAR_HEIGHT*density);
        int width = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mWindow.getDecorView().getResources().getDisplayMetrics().heightPixels;

        // Landscape is detected simply as width greater than height.
        if (width > screenHeight) {
            height = (int)(LAND_BAR_HEIGHT * density);
        }
        mAotHash = new HashMap<String, AotItem>();
        mAotOrder = new HashMap<String, Integer>();
        mAotListFile = new AotListFile(mContext, "AotMenu");

        // Must run before setMaxPage and the page-removal switch below, because it computes mAots
        // and AOT_ITEM_PAGES; it reads mAotmService's map, so the service must already be set.
        initDB();

        mWindow.setContentView(mainView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mAotContainer = (AotContainer)mainView.findViewById(R.id.aot_container_multi);
        mAotContainer.setMaxPage(AOT_ITEM_PAGES);
        mAotContainer.setAnimationEndListener(this);
        // The listener reads mLeftMoreImage and mRightMoreImage only when a page change is
        // reported, so assigning them a few lines later is enough.
        mAotContainer.setChangedChildViewListener(new AotContainer.ChangedChildViewListener() {
            @Override
            public void onChangedChildView(int position) {
                // Left arrow hidden on the first page, right arrow hidden on the last. With three
                // pages at position 1 both are shown; a count of 1 matches no case and the arrows
                // stay as set below.
                switch (AOT_ITEM_PAGES) {
                    case 2: // Two pages
                        if (position == 0) {
                            mLeftMoreImage.setVisibility(View.GONE);
                            mRightMoreImage.setVisibility(View.VISIBLE);
                        } else if (position == 1) {
                            mLeftMoreImage.setVisibility(View.VISIBLE);
                            mRightMoreImage.setVisibility(View.GONE);
                        }
                        break;
                    case 3: // Three pages
                        if (position == 0) {
                            mLeftMoreImage.setVisibility(View.GONE);
                            mRightMoreImage.setVisibility(View.VISIBLE);
                        } else if (position == 1) {
                            mLeftMoreImage.setVisibility(View.VISIBLE);
                            mRightMoreImage.setVisibility(View.VISIBLE);
                        } else {
                            mLeftMoreImage.setVisibility(View.VISIBLE);
                            mRightMoreImage.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });

        mLeftMoreImage = (ImageView)mainView.findViewById(R.id.aot_left_bitmap);
        mRightMoreImage = (ImageView)mainView.findViewById(R.id.aot_right_bitmap);
        // With a single page there is nowhere to scroll, so both arrows are hidden from the start.
        if (AOT_ITEM_PAGES == 1) {
            mLeftMoreImage.setVisibility(View.GONE);
            mRightMoreImage.setVisibility(View.GONE);
        }

        mFirstPage = (LinearLayout)mainView.findViewById(R.id.aot_container_multi01);
        mSecondPage = (LinearLayout)mainView.findViewById(R.id.aot_container_multi02);
        mThirdPage = (LinearLayout)mainView.findViewById(R.id.aot_container_multi03);

        // Touches on a page's own area are consumed by pageTouchListener instead of passing
        // through.
        mFirstPage.setOnTouchListener(pageTouchListener);
        mSecondPage.setOnTouchListener(pageTouchListener);
        mThirdPage.setOnTouchListener(pageTouchListener);

        // Drops unused page layouts. For example 7 entries give 2 pages, so the third layout is
        // removed. A count of 0 or 3 matches no case and keeps all three.
        switch (AOT_ITEM_PAGES) {
            case 1: // One page
                mAotContainer.removeView(mSecondPage);
                mAotContainer.removeView(mThirdPage);
                break;
            case 2: // Two pages
                mAotContainer.removeView(mThirdPage);
                break;
        }

        // The controller and layer refer to each other, and the container acts as drag scroller,
        // so a drag near an edge can move between pages.
        mDragController = new DragController(mContext);
        mDragLayer = (DragLayer)mainView.findViewById(R.id.aot_drag_menu);
        mDragLayer.setDragController(mDragController);
        mDragLayer.setChildLayout(mAotContainer);
        mDragLayer.setDragLayerCallback(this);
        mDragController.setScrollView(mDragLayer);
        mDragController.setDragScroller(mAotContainer);
        mDragController.setDragListener(mDragLayer);
        mDragController.setDragLayer(mDragLayer);
        Slog.v(TAG, "initView(): Menu Window Init. ");

        // Rear-touch events are copied with every pointer's x doubled and passed to the container,
        // so a swipe there turns pages.
        RearTouch.setRearCallback(mWindow, new RearTouch.RearCallback() {
            @Override
            public boolean onRearTouchEvent(MotionEvent event) {

                if (mAotContainer != null) {
                    // Each pointer's x is multiplied by 2, so a rear touch at x = 150 reaches the
                    // container as x = 300.
                    int xScale = 2;
                    int pointerCount = event.getPointerCount();
                    MotionEvent.PointerProperties pointerProperties[] = MotionEvent.PointerProperties.createArray(pointerCount);
                    MotionEvent.PointerCoords pointerCoords[] = MotionEvent.PointerCoords.createArray(pointerCount);

                    for(int index = 0; index < pointerCount; index++) {
                        event.getPointerProperties(index,  pointerProperties[index]);
                        event.getPointerCoords(index,  pointerCoords[index]);
                        pointerCoords[index].x = pointerCoords[index].x * xScale;
                    }

                    MotionEvent ev = MotionEvent.obtain(event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            event.getPointerCount(),
                            pointerProperties,
                            pointerCoords,
                            event.getMetaState(),
                            event.getButtonState(),
                            event.getXPrecision(),
                            event.getYPrecision(),
                            event.getDeviceId(),
                            event.getEdgeFlags(),
                            event.getSource(),
                            event.getFlags());
                    // Move events go through onInterceptTouchEvent first so the container can
                    // start its scroll before onTouchEvent handles the move.
                    if (event.getAction() == MotionEvent.ACTION_MOVE)
                        mAotContainer.onInterceptTouchEvent(ev);
                    mAotContainer.onTouchEvent(ev);
                }

                // Returning false leaves the rear event unconsumed for other handlers.
                return false;

            }

            // The remaining rear gestures are ignored: each returns false or does nothing.
            @Override
            public boolean onTouchDown(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchUp(MotionEvent ev) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent ev) {

            }

            @Override
            public void onLongPressWithGyroscope(MotionEvent ev) {

            }

            @Override
            public boolean onFlingLeft(MotionEvent ev1, MotionEvent ev2,
                    float vx) {
                return false;
            }

            @Override
            public boolean onFlingRight(MotionEvent ev1, MotionEvent ev2,
                    float vx) {
                return false;
            }

            @Override
            public boolean onFlingUp(MotionEvent ev1, MotionEvent ev2, float vy) {
                return false;
            }

            @Override
            public boolean onFlingDown(MotionEvent ev1, MotionEvent ev2,
                    float vy) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onScratchEvent(MotionEvent ev1, MotionEvent ev2) {
                return false;
            }
        });


    }

    /**
     * Builds the same layout with a fixed content height and keeps all three page layouts. It
     * places items only when mAotmService is already set.
     */
    private void initWindow_Old() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout mainView = (LinearLayout)inflater.inflate(R.layout.aot_menu_multi, null, true);
        mWindow = this.getWindow();

        float density = mWindow.getDecorView().getResources().getDisplayMetrics().density;
        int widthPixels = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int height = (int)(BAR_HEIGHT*density);

        int width = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mWindow.getDecorView().getResources().getDisplayMetrics().heightPixels;
        if (width > screenHeight) {
            height = (int)(LAND_BAR_HEIGHT * density);
        }

        // Unlike initView, the content height is fixed to BAR_HEIGHT or LAND_BAR_HEIGHT in pixels
        // instead of wrapping the content.
        mWindow.setContentView(mainView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        mAotContainer = (AotContainer)mainView.findViewById(R.id.aot_container_multi);
        // Uses whatever AOT_ITEM_PAGES holds, and the arrow listener below assumes three pages
        // whatever that value is.
        mAotContainer.setMaxPage(AOT_ITEM_PAGES);
        mAotContainer.setAnimationEndListener(this);
        mAotContainer.setChangedChildViewListener(new AotContainer.ChangedChildViewListener() {
            @Override
            public void onChangedChildView(int position) {

                if (position == 0) {
                    mLeftMoreImage.setVisibility(View.GONE);
                    mRightMoreImage.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    mLeftMoreImage.setVisibility(View.VISIBLE);
                    mRightMoreImage.setVisibility(View.VISIBLE);
                } else {
                    mLeftMoreImage.setVisibility(View.VISIBLE);
                    mRightMoreImage.setVisibility(View.GONE);
                }
            }
        });

        mLeftMoreImage = (ImageView)mainView.findViewById(R.id.aot_left_bitmap);
        mRightMoreImage = (ImageView)mainView.findViewById(R.id.aot_right_bitmap);

        mFirstPage = (LinearLayout)mainView.findViewById(R.id.aot_container_multi01);
        mSecondPage = (LinearLayout)mainView.findViewById(R.id.aot_container_multi02);
        mThirdPage = (LinearLayout)mainView.findViewById(R.id.aot_container_multi03);

        mFirstPage.setOnTouchListener(pageTouchListener);
        mSecondPage.setOnTouchListener(pageTouchListener);
        mThirdPage.setOnTouchListener(pageTouchListener);

        mDragController = new DragController(mContext);
        mDragLayer = (DragLayer)mainView.findViewById(R.id.aot_drag_menu);
        mDragLayer.setDragController(mDragController);
        mDragLayer.setChildLayout(mAotContainer);
        mDragLayer.setDragLayerCallback(this);
        mDragController.setScrollView(mDragLayer);
        mDragController.setDragScroller(mAotContainer);
        mDragController.setDragListener(mDragLayer);
        mDragController.setDragLayer(mDragLayer);


        mAotHash = new HashMap<String, AotItem>();
        mAotOrder = new HashMap<String, Integer>();
        mAotListFile = new AotListFile(mContext, "AotMenu");
        Slog.v(TAG, "initView(): Menu Window Init. ");

        // rearrangeAotItems reads the service and mAots, so placement waits until a service has
        // been given.
        if(mAotmService != null)
        {
            rearrangeAotItems();
        }
        RearTouch.setRearCallback(mWindow, new RearTouch.RearCallback() {
            @Override
            public boolean onRearTouchEvent(MotionEvent event) {
                if (mAotContainer != null) {
                    int xScale = 2;
                    int pointerCount = event.getPointerCount();
                    MotionEvent.PointerProperties pointerProperties[] = MotionEvent.PointerProperties.createArray(pointerCount);
                    MotionEvent.PointerCoords pointerCoords[] = MotionEvent.PointerCoords.createArray(pointerCount);

                    for(int index = 0; index<pointerCount; index++) {
                        event.getPointerProperties(index,  pointerProperties[index]);
                        event.getPointerCoords(index,  pointerCoords[index]);
                        pointerCoords[index].x = pointerCoords[index].x*xScale;
                    }

                    MotionEvent ev = MotionEvent.obtain(event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            event.getPointerCount(),
                            pointerProperties,
                            pointerCoords,
                            event.getMetaState(),
                            event.getButtonState(),
                            event.getXPrecision(),
                            event.getYPrecision(),
                            event.getDeviceId(),
                            event.getEdgeFlags(),
                            event.getSource(),
                            event.getFlags());
                    if (event.getAction() == MotionEvent.ACTION_MOVE)
                        mAotContainer.onInterceptTouchEvent(ev);
                    mAotContainer.onTouchEvent(ev);
                }
                return false;

            }

            @Override
            public boolean onTouchDown(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchUp(MotionEvent ev) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent ev) {

            }

            @Override
            public void onLongPressWithGyroscope(MotionEvent ev) {

            }

            @Override
            public boolean onFlingLeft(MotionEvent ev1, MotionEvent ev2,
                    float vx) {
                return false;
            }

            @Override
            public boolean onFlingRight(MotionEvent ev1, MotionEvent ev2,
                    float vx) {
                return false;
            }

            @Override
            public boolean onFlingUp(MotionEvent ev1, MotionEvent ev2, float vy) {
                return false;
            }

            @Override
            public boolean onFlingDown(MotionEvent ev1, MotionEvent ev2,
                    float vy) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onScratchEvent(MotionEvent ev1, MotionEvent ev2) {
                return false;
            }
        });



    }

    /**
     * Stores the service and then builds and fills the menu. It must be called after construction
     * and before the menu is shown, because initView reads the service's map.
     */
    public void setWindowService(AlwaysOnTopManagerService aotmService)
    {
        mAotmService = aotmService;
        // A null entry list means the constructor left the handler and package manager unset, so
        // no views are built.
        if(mAotList == null)
        {
            return;
        }

        initView();
        // initView has just run initDB, which assigns mAots.
        if(mAots != null)
        {
            rearrangeAotItems();
        }
        else
        {
            rearrangeAotItems_Old();
        }

    }

    public void setWindowCallback(Window.Callback call)
    {
        this.mWindowCallback = call;
    }

    @Override
    public void dismiss() {
        if (DEBUG)
            Slog.d(TAG, "AotM Window will be dismiss : "+isShowing());

        super.dismiss();
    }

    @Override
    public void show() {
        if (DEBUG)
            Slog.d(TAG, "AotM Window will be shown : "+isShowing());

        super.show();

    }

    /**
     * Clearing the hidden-package cache makes the next getAlwaysOnTopSecureMap query the provider
     * again, so changes made while the menu was hidden take effect.
     */
    @Override
    public void hide() {
        if (DEBUG)
            Slog.d(TAG, "AotM Window will be hidden : "+isShowing());
        mSecretPackageNameList.clear();
        super.hide();
    }

    /**
     * Posts the show request and returns true, or returns false without posting when the last
     * rearrange found no entries or the constructor got a null list.
     */
    public boolean showAotMenuWindow() {
        if (mIsEmptyItem == true || mHandler == null) {
            return false;
        }
        mHandler.sendEmptyMessage(MSG_SHOW_AOT_MENU_WINDOW);
        return true;
    }

    public void hideAotMenuWindow() {
        if (mHandler != null) mHandler.sendEmptyMessage(MSG_HIDE_AOT_MENU_WINDOW);
    }

    /**
     * Runs on the Looper of the thread that constructed the dialog; returns true only for the two
     * known codes, so other messages are reported as unhandled.
     */
    public boolean handleMessage(Message msg) {
        if(DEBUG)Slog.v(TAG, "handleMessage msg.what: " + msg.what);
        boolean ret = true;
        switch (msg.what) {
            case MSG_SHOW_AOT_MENU_WINDOW:
                show();
                break;
            case MSG_HIDE_AOT_MENU_WINDOW:
                hide();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Walks the view tree depth first and gives each AotItem the next index, keyed by its tag;
     * children are visited before the view itself. With A and B on page one and C on page two the
     * result is A=0, B=1, C=2. It returns the next free index, which lets the recursion continue
     * numbering across sibling groups.
     */
    public int makeAotItemOrder(View editView, int nIndex) {
        if (editView instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)editView;
            int numChild = vg.getChildCount();
            for (int i=0; i<numChild; i++) {
                View child = vg.getChildAt(i);
                nIndex = makeAotItemOrder(child, nIndex);
            }
        }

        if (editView instanceof AotItem) {
            mAotOrder.put((String)editView.getTag(), nIndex);
            Log.d(TAG, "makeAotItemOrder : " + editView.getTag() + " - "+ Integer.toString(nIndex));
            nIndex += 1;
        }
        return nIndex;
    }

    /**
     * Places items using the fixed id list order, or the saved order from the list file when one
     * loads. It builds mAots itself when it is still null.
     */
    public void rearrangeAotItems_Old() {
        int N = AlwaysOnTopIdList.length;
        boolean bInit = false;
        String[] viewTag = new String[N];

        if(mAotmService == null) {
            Slog.w(TAG, "rearrangeAotItems(): mAotmService is Not initialized !!! ");
            return;
        }

        // When no list was built, entries come from AlwaysOnTopIdList order, keeping only those
        // the service knows and whose disable resource id is 0.
        if(mAots == null)
        {
            List<AlwaysOnTopInfo> imList = new ArrayList<AlwaysOnTopInfo>();
            for (int i = 0;i < N;i++){
                AlwaysOnTopInfo property = mAotmService.mAlwaysOnTopMap.get(AlwaysOnTopIdList[i]);
                if(property == null){
                    continue;
                }
                if(property.getIsDisableListResourceId() == 0)
                    imList.add(property);

            }

            mAots = imList.toArray(new AlwaysOnTopInfo[imList.size()]);
            N = imList.size();
        }
        else
        {
            N = mAots.length;
        }

        boolean aot_folder_support = (android.os.SystemProperties.getInt("persist.launcher2.aotfolder", 0) != 0);
        // Item views are created only the first time, while mAotOrder is empty; later calls reuse
        // the views in mAotHash.
        if (mAotOrder.size() == 0) {

            // Without folder support the folder item is left out
            if (!aot_folder_support) {
                // When the folder system property is 0, the count shrinks by one if the service
                // has a folder entry, so one fewer view is created.
                if (mAotmService.mAlwaysOnTopMap.get("com.almero.app.aotfolder/.AOTFolder") != null) {
                    N = N - 1;
                }
            }

            for (int i=0; i < N; i++) {
                AotItem itemView = new AotItem(mContext);
                // Ids here start at 2, and focus-down points at N+1.
                itemView.setId(i+2);
                itemView.setNextFocusUpId(0); // focus disable of base menu
                itemView.setNextFocusDownId(N+1); // focus disable of close button
                itemView.setFocusable(true);

                // Items 0 and 4 scroll the container left on focus, and items 5 and N-1 scroll it
                // right, so keyboard focus keeps the focused icon on screen.
                if (i == 4 || i == 0) { // right screen of first page and left screen of second page
                    itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                mAotContainer.scrollLeft();
                        }
                    });
                } else if (i == 5 || i == N-1) { // right screen of second page and left screen of final page
                    itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                mAotContainer.scrollRight();
                        }
                    });
                }

                setTextAndResource(itemView, i);
                itemView.setOnClickListener(aotItemClickListener);
                itemView.setOnLongClickListener(aotItemLongClickListener);
                // The tag is the id from the fixed list; makeAotItemOrder later keys positions by
                // this tag.
                itemView.setTag(AlwaysOnTopIdList[i]);

                mAotHash.put(AlwaysOnTopIdList[i], itemView);
                mAotOrder.put(AlwaysOnTopIdList[i], i);
                Log.d(TAG, "rearrange : put Hash - " + AlwaysOnTopIdList[i]);
            }
        }

        // Fills viewTag with the saved order, and may update mAotOrder, from the list file; a
        // false result means nothing could be loaded, so the fixed list order is used.
        if (!mAotListFile.loadListIndex(viewTag, viewTag.length, mAotOrder)) {
            Log.w(TAG, "rearrangeAotItems : Maybe, it is first time !!!");
            bInit = true;
        }

        Log.d(TAG, "rearrange :: maxCursor = " + N);

        float density = mWindow.getDecorView().getResources().getDisplayMetrics().density;
        int width = (int)(ICON_WIDTH*density);
        int margin = (int)(MARGIN_SIZE*density);

        int dsp_width = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int dsp_height = mWindow.getDecorView().getResources().getDisplayMetrics().heightPixels;
        if (dsp_width > dsp_height) {
            margin = (int)(LAND_MARGIN_SIZE * density);
        }

        // curIndex counts placed items only, so it sets the page and slot independently of
        // nCursor.
        int curIndex = 0;

        for (int nCursor=0; nCursor<N; nCursor++) {

            AotItem sourceView;
            if (bInit) { // if init view position
                sourceView = mAotHash.get(AlwaysOnTopIdList[nCursor]);
            } else {
                sourceView = mAotHash.get(viewTag[curIndex]);
            }

            // A missing view is skipped without advancing curIndex, so the following items close
            // the gap.
            if(sourceView == null) {
                Log.w(TAG, "sourceView is null!!:"+curIndex);
                continue;
            }

            // For example curIndex 7 goes to the second page at slot 2; index 10 and above all go
            // to the third page.
            int nIndex = curIndex % AOT_ITEMS_PER_PAGE;
            ViewGroup vg;

            if (curIndex < AOT_ITEMS_PER_PAGE) {
                vg = mFirstPage;
            } else if (curIndex < AOT_ITEMS_PER_PAGE*2) {
                vg = mSecondPage;
            } else {
                vg = mThirdPage;
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

            // nIndex is always below AOT_ITEMS_PER_PAGE here, so every item gets the right margin.
            if (nIndex < AOT_ITEMS_PER_PAGE) {
                lp.setMargins(0, 0, margin, 0);
            }
            sourceView.setPadding(0,  0,  0,  0);

            if(vg != null) {
                vg.addView(sourceView,nIndex,lp);
            } else {
                Log.e(TAG, "vg is null!!!");
            }

            curIndex += 1;

            Log.i(TAG, "addView: " + sourceView.getTag());
        }
    }
    /**
     * Sets an item's title and icon from the lookup maps using the id of mAots[position]. If the
     * service reports the id as running, the running icon is used. Ids missing from a map fall
     * back to the default title or the music icons. The id must be non-null, and position must be
     * valid in mAots.
     */
    private void setTextAndResource(AotItem aotView, int position) {
        if(aotView != null) {
            String appID = mAots[position].getId();

            if (appID == null) {
                Log.e(TAG, "app id is null!!!");
            } else {
                Integer textID = mDockTitleMap.get(appID);
                Integer imageID;
                // The running state is read once, when the view is built, so the icon reflects it
                // at that moment.
                if (mAotmService.isAlwaysOnTopRunningID(appID) == true) {
                    imageID = mDockItemRunningMap.get(appID);
                    if (imageID == null) {
                        imageID = R.drawable.aot_icon_music_running;
                    }
                } else {
                    imageID = mDockItemMap.get(appID);
                    if (imageID == null) {
                        imageID = R.drawable.aot_icon_music;
                    }
                }
                if (textID == null) {
                    textID = R.string.aot_title_default;
                }
                aotView.setText((int)textID);
                Drawable drawable = mContext.getResources().getDrawable(imageID);
                aotView.setDrawableResource(drawable);
            }
        }
    }

    /**
     * Starts the entry matching the clicked item unless a call is active or the entry is disabled.
     * Either of those shows a toast and hides the menu instead.
     */
    private View.OnClickListener aotItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int which = -1;

            // The whole check-and-start runs while holding the service's entry map as a lock.
            synchronized(mAotmService.mAlwaysOnTopMap)
            {
                // Item ids equal mAots indices, so a view with id 3 starts mAots[3]; negative or
                // out-of-range values do nothing.
                which = v.getId() - ITEM_START_ID;

                if(which >= 0)
                {
                    if(mAots != null && mAots.length > which)
                    {
                        // During a call no entry can start; the menu hides so the toast is
                        // visible.
                        if (mIsCalling == true) {
                            Toast.makeText(mContext, R.string.alwayson_top_not_available_during_call,
                                Toast.LENGTH_LONG).show();
                            if(mAotmService != null) {
                                mAotmService.hideAlwaysOnTopMenu();
                            }
                            return;
                        }


                        AlwaysOnTopInfo origin = mAots[which];
                        // A disabled entry gets a toast formatted with the item's displayed title,
                        // and the menu hides.
                        if(origin.getEnabled() == false)
                        {
                            Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.alwayson_top_not_available_during_power_saving_mode),((AotItem) v).getText()),
                                Toast.LENGTH_LONG).show();

                            if(mAotmService != null) {
                                mAotmService.hideAlwaysOnTopMenu();
                            }
                            return;
                        }

                        if (DEBUG)
                            Slog.v(TAG, "onClick(): which = " + which +",viewID:"+ which);

                        // Starts the entry by its id with a null second argument, and the menu
                        // stays as it is.
                        AlwaysOnTopInfo aot = mAots[which];
                        if(aot != null && mAotmService != null)
                            mAotmService.startAlwaysOnTopEx(aot.getId(), null);

                    }
                }

            }

        }
    };

    /**
     * A long press starts a drag; the press counts as consumed only if startDrag succeeds.
     */
    private View.OnLongClickListener aotItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            Log.d(TAG, "Aot Item Long Click : " + view);
            return startDrag(view);
        }

    };

    /**
     * Logs and always returns true, so touches on a page's empty area stop there.
     */
    private View.OnTouchListener pageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "OnTouchListener() event : " + event.toString()
            		    + ", view : " + v.toString());
            return true;
        }
    };

    /**
     * Hands the view to the drag controller as both drag source and drag info, switches the layer
     * to edit mode, and hides the original view while its image is dragged. Any exception, such as
     * a view that is not a DragSource, makes it return false.
     */
    public boolean startDrag(View view) {
        boolean performDrag = true;
        try {
            DragSource dragSource = (DragSource)view;
            mDragController.startDrag(view, dragSource, dragSource, DragController.DRAG_ACTION_MOVE);
            mDragLayer.changeModeToEdit(mAotContainer);
            view.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            performDrag = false;
        }
        return performDrag;
    }

    /**
     * Only when the controller reports a change is the order rebuilt from the current view tree,
     * saved, and the flag cleared; it returns true either way.
     */
    public boolean endDrag() {
        if (mDragController.isDirty()) {
            makeAotItemOrder(mAotContainer, 0);
            mAotListFile.saveListIndex(mAotOrder);
            mDragController.setDirty(false);
        }
        return true;
    }

    /**
     * Runs after the container's page animation and always rebuilds and saves the order, whether
     * or not the controller is dirty.
     */
    public void endAnimation() {
        makeAotItemOrder(mAotContainer, 0);
        mAotListFile.saveListIndex(mAotOrder);
        mDragController.setDirty(false);
    }

    /**
     * Drop and cancel both finish the drag in the same way; any other state is reported as
     * unhandled.
     */
    public boolean dragHandler(int state) {
        boolean handled = false;
        switch(state) {
            case DragLayer.DRAG_STATE_DROP:
                handled = endDrag();
                break;
            case DragLayer.DRAG_STATE_CANCEL:
                handled = endDrag();
                break;
        }

        return handled;
    }

    /**
     * Adds an id to the saved order or removes it, without needing a dialog instance. With no
     * saved file, it writes the fixed id order minus a hidden id. Otherwise it rebuilds from the
     * saved order. For example, saved A,B,C and hiding B gives A=0, C=1, while showing a new D
     * gives A=0, B=1, C=2, D=3.
     */
    public static boolean setShowOnList(Context context, String id, boolean show) {
        HashMap<String, Integer> showMap = new HashMap<String, Integer>();
        int order = 0;
        int curCursor = 0;
        String[] AlwaysOnTopIdList = AlwaysOnTopMenu.getAlwaysOnTopList();
        curCursor = AlwaysOnTopIdList.length;
        String[] viewTag = new String[curCursor];

        if (context == null) {
            Log.e(TAG, "setShowOnList fail. context is null");
            return false;
        } else {
            // Default map over the fixed list: every id gets the next order number except the
            // target id when it is being hidden.
            for (int i = 0; i < curCursor; i++) {
                boolean flag = id.equals(AlwaysOnTopIdList[i]);
                if (flag == false || (flag == true && show == true)) {
                    showMap.put(AlwaysOnTopIdList[i], Integer.valueOf(order));
                    order++;
                }
            }
            AotListFile aotListFile = new AotListFile(context, "AotMenu");
            // When a saved order loads, viewTag holds it and replaces the default map built above.
            if (!aotListFile.loadListIndex(viewTag, viewTag.length, showMap)) {
                aotListFile.saveListIndex(showMap);
            } else {
                order = 0;
                showMap.clear();
                // Null and empty tags are dropped, and the remaining ids are renumbered from 0 so
                // positions stay contiguous.
                for (int i = 0; i < curCursor; i++) {
                    if (viewTag[i] != null) {
                        boolean flag = id.equals(viewTag[i]);
                        if ((flag == false || (flag == true && show == true))
                            && viewTag[i].equals("") == false) {
                            showMap.put(viewTag[i], Integer.valueOf(order));
                            order++;
                        }
                    }
                }
                // An id that is shown but was not in the saved order is appended after the last
                // position.
                if (show == true && showMap.get(id) == null) {
                    showMap.put(id, order);
                }
                aotListFile.saveListIndex(showMap);
            }
        }
        return true;
    }

    /**
     * Refills the hidden-package list from the provider's package_name column. In the mode flagged
     * by the system property being 1 the list stays empty, so nothing is hidden.
     */
    private void loadSecretAppsFromDb() {
        mSecretPackageNameList.clear();

        if (SystemProperties.getInt("persist.vega.secretmode", 0) == 1) {
            Log.d(TAG, "It is now secret mode... All AOT App is shown");
        } else {
            Cursor mSecretAppDBCursor = null;

            try {
                // A failed query leaves the cursor null; the exceptions that follow are caught
                // below and the list stays empty.
                mSecretAppDBCursor = mContext.getContentResolver().query(SECRET_CONTENT_URI, null, null, null, null);
            } catch (Exception e) {
                Log.w(TAG, "SECRET_CONTENT_URI loading cursor interrupted: " + e);
            }

            try {
                // getColumnIndexOrThrow throws when the column is missing, which the outer catch
                // turns into a log and an empty list.
                int secret_pkg_name_column = mSecretAppDBCursor.getColumnIndexOrThrow("package_name");
                Log.d(TAG, "mSecretAppDBCursor.getColumnIndexOrThrow Success package_name Column: "+ secret_pkg_name_column);

                for (mSecretAppDBCursor.moveToFirst(); !mSecretAppDBCursor.isAfterLast(); mSecretAppDBCursor.moveToNext()) {
                    try {
                        String secret_pkg_name = mSecretAppDBCursor.getString(secret_pkg_name_column);
                        if (secret_pkg_name != null) {
                            Log.d(TAG, secret_pkg_name+" add SecretDBList");
                            mSecretPackageNameList.add(secret_pkg_name);
                        }

                        Log.d(TAG, "mSecretAppDBCursor read Success secret_pkg_name_column's String");
                    } catch (Exception e) {
                            Log.e(TAG, "SECRET_CONTENT_URI loading interrupted: " + e);
                    }
                }
            } catch( Exception e ) {
                Log.e(TAG, "Read SECRET_CONTENT_URI error");
            } finally {
                // Closing is attempted even after errors, and a failure to close only logs.
                try {
                    mSecretAppDBCursor.close();
                } catch (Exception e) {
                    Log.d(TAG, "SECRET_CONTENT_URI loading cursor interrupted: " + e);
                }
            }
        }
    }

    /**
     * Exact match on the package name against the cached hidden list.
     */
    private boolean isSecureApp(String packageName) {
        return mSecretPackageNameList.contains(packageName);
    }

    /**
     * Builds a map from every known id to 1 (shown) or 0 (hidden), where an id is hidden if its
     * package part is in the hidden list. When the folder system property is 0 the folder id is
     * left out entirely.
     */
    private HashMap<String, Integer> getAlwaysOnTopSecureMap() {
        // Check Secret AOT App from DataBase
        HashMap<String, Integer> showMap;
        final int SHOW_SECRET_MENU = 1;
        final int HIDE_SECRET_MENU = 0;

        AotListFile aotListfile = new AotListFile(mContext, "AotMenuSecure");
        showMap = new HashMap<String, Integer>();

        Log.d(TAG, "getAlwaysOnTopSecureMap()");

        // The provider is queried only while the cache is empty; hide clears it to force a reload.
        if (mSecretPackageNameList.size() == 0) {
            loadSecretAppsFromDb();
        }

        String[] AlwaysOnTopIdList = getAlwaysOnTopList();
        String delimiter = "/";
        int N = AlwaysOnTopIdList.length;
        String package_name;

        for (int i=0; i<N; i++) {
            // The package is the part before the last "/", so "pkg/.Cls" gives "pkg"; every id
            // must contain "/" or substring throws.
            package_name = AlwaysOnTopIdList[i].substring(0, AlwaysOnTopIdList[i].lastIndexOf(delimiter));
            Log.d(TAG, "Package Name:" + package_name);

            if (mSecretPackageNameList.contains(package_name)) {
                showMap.put(AlwaysOnTopIdList[i], HIDE_SECRET_MENU); // Secret AOT App set value '0' force
            } else {
                showMap.put(AlwaysOnTopIdList[i], SHOW_SECRET_MENU);
            }
        }

        // remove the folder item when folder support is off
        boolean isAotFolderActive = SystemProperties.getInt("persist.launcher2.aotfolder", 0) != 0;

        // Leaving the key out, rather than storing 0, makes the folder id look unknown to
        // checkDBSync and initDB.
        if (!isAotFolderActive) {
            Log.i(TAG,"remove aotfolder item!!");
            showMap.remove("com.almero.app.aotfolder/.AOTFolder");
        }

        return showMap;
    }

    /**
     * Adds shown ids missing from the saved order to its end and saves only if something was
     * added. It returns false when no saved order loads. Hidden ids already saved are left in the
     * file, and initDB filters them out later.
     */
    private boolean checkDBSync(HashMap<String, Integer> secureAOTMap) {
        boolean retValue = false;
        HashMap<String, Integer> showMap = new HashMap<String, Integer>();

        int hashSize = secureAOTMap.size();
        Set<String> keys = secureAOTMap.keySet();
        Iterator<String> it = keys.iterator();
        String str;
        int order;
        boolean isAdd = false;

        Log.i(TAG, "checkDBSync()");

        // Loads the saved id-to-position map; with no saved file there is nothing to sync.
        if (mAotListFile.loadListIndex(showMap, true) == false) {
            retValue = false;
        } else {

            for (int i=0; i<hashSize; i++) {

                str = it.next();
                order = secureAOTMap.get(str);
                Log.i(TAG, "str:"+str+",order:"+order);

                // A value of 0 marks a hidden package, which is never re-added.
                if (order != 0) {
                    if (showMap.get(str) == null) {
                        Log.i(TAG, "readd item:"+str+",Index:"+showMap.size());
                        // The new position is the current size, so with A=0 and B=1 saved a new C
                        // becomes 2. Several new ids are appended in HashMap iteration order.
                        showMap.put(str, showMap.size());
                        isAdd = true;
                    }
                }
            }

            if (isAdd ) {
                mAotListFile.saveListIndex(showMap);
            }

            retValue = true;
        }

        return retValue;
    }

    /**
     * Builds mAots from the saved order, keeping only ids marked shown that the service knows and
     * whose disable resource id is 0, and derives the page count. It reads mAotmService's map, so
     * the service must be set first.
     */
    private void initDB() {
        HashMap<Integer, String> mAOTDBList = new HashMap<Integer, String>();
        List<AlwaysOnTopInfo> imList = new ArrayList<AlwaysOnTopInfo>();
        HashMap<String, Integer> secureAOTMap = getAlwaysOnTopSecureMap();

        // Syncing first puts newly shown entries into the saved file, so the load below sees them.
        checkDBSync(secureAOTMap);

        // Loads a position-to-id map; with no saved order the fixed list order is used instead.
        if (mAotListFile.loadListIndex(mAOTDBList) == false) {
                int N = AlwaysOnTopIdList.length;
                for (int i = 0;i < N;i++){
                    AlwaysOnTopInfo property = mAotmService.mAlwaysOnTopMap.get(AlwaysOnTopIdList[i]);
                    // Only ids whose secure value is exactly 1 are kept, so hidden ids (0) and ids
                    // missing from the map, such as the disabled folder, are skipped.
                    if(property == null || !Integer.valueOf(1).equals(secureAOTMap.get(AlwaysOnTopIdList[i]))){
                        continue;
                    }
                    if(property.getIsDisableListResourceId() == 0)
                        imList.add(property);
                }
        } else {

            int maxCount = mAOTDBList.size();
            String id;
            Integer check;

            // Positions are read as 0 to size-1, so a missing position yields a null id, which
            // fails the check below and is skipped.
            for (int i=0; i<maxCount; i++) {

                    id = mAOTDBList.get(i);
                    Log.d(TAG, "initDB id:"+id);

                    check = secureAOTMap.get(id);
                    Log.d(TAG, "initDB index:" + check);

                    if (check != null && check.intValue() != 0) {
                        AlwaysOnTopInfo property = mAotmService.mAlwaysOnTopMap.get(id);
                        if(property != null) {
                            if(property.getIsDisableListResourceId() == 0)
                                imList.add(property);
                        }
                    }

            }
        }

        mAots = imList.toArray(new AlwaysOnTopInfo[imList.size()]);

        // Rounded-up division: 11 entries give 2 + 1 = 3 pages, 10 give exactly 2, and 0 gives 0.
        AOT_ITEM_PAGES = mAots.length / AOT_ITEMS_PER_PAGE + ((mAots.length % AOT_ITEMS_PER_PAGE == 0)?0:1);
        if(DEBUG)Slog.v(TAG,"AOT_ITEM_PAGES:"+AOT_ITEM_PAGES);
    }

    /**
     * Places one item per mAots entry in mAots order, which is the saved order from initDB,
     * creating the views the first time. Positions 0 to 4 go on the first page, 5 to 9 on the
     * second, and everything from 10 on the third.
     */
    public void rearrangeAotItems() {
        int N = mAots.length;
        int curCursor;
        int curIndex = 0;
        float density;
        int width;
        int margin;
        int dsp_width;
        int dsp_height;
        AotItem itemView;
        LinearLayout.LayoutParams lp ;
        ViewGroup vg;

        if(mAotmService == null) {
            Slog.w(TAG, "rearrangeAotItems(): mAotmService is Not initialized !!! ");
            return;
        }

        // With no entries, the flag blocks showAotMenuWindow and a short toast reports the empty
        // menu.
        if(mAots != null && mAots.length == 0){
            mIsEmptyItem = true;
            Toast.makeText(mContext,R.string.aot_no_items,Toast.LENGTH_SHORT).show();
            return;
        }
        mIsEmptyItem = false;

        boolean aot_folder_support = (android.os.SystemProperties.getInt("persist.launcher2.aotfolder", 0) != 0);
        // Views are created only while mAotOrder is empty; afterwards the existing views in
        // mAotHash are placed again.
        if (mAotOrder.size() == 0) {

            for (int i=0; i < N; i++) {
                itemView = new AotItem(mContext);
                // curIndex equals i here, so each view's id is its index in mAots, which the click
                // listener uses to find the entry.
                itemView.setId(curIndex);
                itemView.setNextFocusUpId(0); // focus disable of base menu
                itemView.setNextFocusDownId(ITEM_START_ID+N-1); // focus disable of close button
                itemView.setFocusable(true);

                int moveIndex = i % AOT_ITEMS_PER_PAGE;
                Log.d(TAG, "i:"+i+",moveIndex:"+moveIndex+",page:"+i/AOT_ITEMS_PER_PAGE);
                // Slots 0, 1 and 4 of each page scroll the container to their page when focused,
                // so an item at i = 6 (slot 1) brings page 1 into view; slots 2 and 3 get no
                // listener.
                if (moveIndex == 0 || moveIndex == 1 || moveIndex == (AOT_ITEMS_PER_PAGE-1)) { // scroll to the page of the focused item
                    final int nPageIndex = i;
                    itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                mAotContainer.scrollToPage(nPageIndex / AOT_ITEMS_PER_PAGE);
                        }
                    });
                }

                setTextAndResource(itemView, i);
                itemView.setOnClickListener(aotItemClickListener);
                itemView.setOnLongClickListener(aotItemLongClickListener);
                // The tag is the entry id, which makeAotItemOrder uses as the key when saving
                // positions after a drag.
                itemView.setTag(mAots[i].getId());

                mAotHash.put(mAots[i].getId(), itemView);
                mAotOrder.put(mAots[i].getId(), curIndex);
                Log.d(TAG, "rearrange : put Hash - " + mAots[i].getId());
                curIndex += 1;
            }
        }
        curCursor = N;
        Log.d(TAG, "rearrange :: maxCursor = " + N);

        density = mWindow.getDecorView().getResources().getDisplayMetrics().density;
        width = (int)(ICON_WIDTH*density);
        margin = (int)(MARGIN_SIZE*density);

        dsp_width = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        dsp_height = mWindow.getDecorView().getResources().getDisplayMetrics().heightPixels;
        if (dsp_width > dsp_height) {
            margin = (int)(LAND_MARGIN_SIZE * density);
        }

        // curIndex restarts and counts only placed views, so a missing view does not leave an
        // empty slot.
        curIndex = 0;
        for(int i=0; i<curCursor; i++) {

            // Views are looked up by the id of mAots[i], so the on-screen order follows mAots, not
            // mAotOrder.
            itemView = mAotHash.get(mAots[i].getId());

            if(itemView == null) {
                Log.w(TAG, "sourceView is null!!:"+curIndex);
                continue;
            }

            // For example curIndex 12 lands on the third page at slot 2.
            int nIndex = curIndex % AOT_ITEMS_PER_PAGE;
            if (curIndex < AOT_ITEMS_PER_PAGE) {
                vg = mFirstPage;
            } else if (curIndex < AOT_ITEMS_PER_PAGE*2) {
                vg = mSecondPage;
            } else {
                vg = mThirdPage;
            }

            lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (nIndex < AOT_ITEMS_PER_PAGE) {
                lp.setMargins(0, 0, margin, 0);
            }

            itemView.setPadding(0,  0,  0,  0);

            if(vg != null) {
                vg.addView(itemView,nIndex,lp);
            } else {
                Log.e(TAG, "vg is null!!!");
            }

            curIndex += 1;

            Log.i(TAG, "addView: " + itemView.getTag());
        }
    }


}
