/*
 * Builds a pop-up menu window listing always-on-top entries and hands the chosen entry to
 * AlwaysOnTopManagerService for launch. The constructor inflates the layout and sizes the window
 * from screen density and orientation. The entry grid is built only after setWindowService
 * attaches the service, because showAotListArea reads the service's map and returns early without
 * it. Once built, mAots marks the list as done and it is not rebuilt. Show and hide requests are
 * posted as handler messages. Every click handler holds the service's map lock while it launches
 * or hides.
 */
package com.almero.server.aot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Slog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.alwaysontop.AlwaysOnTopInfo;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as its own Handler.Callback, so messages posted to mHandler come back to handleMessage
 * on the thread whose Looper the handler was created with.
 */
public class AlwaysOnTopMenuSingle extends AlwaysOnTopMenu implements Handler.Callback {

    static final String TAG = "AlwaysOnTopMenuSingle";
    static final boolean DEBUG = false;
    /**
     * Sizes below are in dp: each is multiplied by display density before use, except
     * START_MARGIN_SIZE in portrait, which is applied as it stands.
     */
    static final int BAR_HEIGHT  = 258;
    static final int LAND_BAR_HEIGHT  = 186;
    static final int ICON_WIDTH  = 59;
    static final int MARGIN_SIZE = 46;
    static final int START_MARGIN_SIZE = 91;
    static final int LAND_MARGIN_SIZE = 37;
    static final int LAND_START_MARGIN_SIZE = 29;
    /**
     * Message codes that handleMessage maps to show() and hide(); other codes are reported as
     * unhandled.
     */
    static final int MSG_SHOW_AOT_MENU_WINDOW = 1010;
    static final int MSG_HIDE_AOT_MENU_WINDOW = 1020;
    static final int TABLE_ROW_PADDING = 2;
    /**
     * View ids 0 and 1 go to the text-action and smart-voice views, so generated entries start at
     * 2, and an entry's id minus this value is its index in mAots.
     */
    static final int ITEM_START_ID = 2;

    AlwaysOnTopManagerService mAotmService  = null;
    Window.Callback mWindowCallback;
    final AlwaysOnTopMenuSingle mAotMenuWindow;
    final Handler mHandler;
    final PackageManager mPm;
    Context mContext;
    /**
     * Stays null until showAotListArea fills it, and showAotListArea returns early while it is
     * non-null, so the list is built at most once per instance.
     */
    AlwaysOnTopInfo[] mAots = null;
    /**
     * When true, a tap on an entry only shows a toast and hides the menu instead of launching
     * anything.
     */
    boolean mIsCalling = false;
    private Window mWindow;
    /**
     * Only its null check and its size are used here; the entries themselves come from the
     * service's map.
     */
    final List<AlwaysOnTopInfo> mAotList;

    /**
     * Keys looked up in the service's map. Their order sets the order of entries on screen, and
     * each position is matched to a fixed label and icon pair in showAotListArea.
     */
    static final String[] AlwaysOnTopIdList = {
            "com.almero.app.alwaysonMusic/.AlwaysOnTopMusic",
            "com.almero.app.tdmb/.DmbAotPlayer",
            "com.almero.app.movie/com.almero.app.video.aot.AOTVideoService",
            "com.almero.app.aotnotepad/.AOTSkyNotepad",
            "com.almero.app.aotdictionary/.AOTDictionary",
            "com.almero.app.minipen/.miniPen"
        };

    public AlwaysOnTopMenuSingle(Context context, int theme, List<AlwaysOnTopInfo> aotList, boolean isCalling) {
        super(context, theme);

        mAotList = aotList;
        // With a null list the handler stays null, so showAotMenuWindow returns false,
        // hideAotMenuWindow does nothing, and mContext and mWindow are never set.
        if (mAotList == null) {
            Slog.w(TAG, "AlwaysOnTopMenuSingle(): Always on top list is null");
            mAotMenuWindow = null;
            mHandler = null;
            mPm = null;
            return;
        }

        mAotMenuWindow = this;
        mContext = context;
        mPm = context.getPackageManager();
        mIsCalling = isCalling;
        // Runs before mHandler is assigned, and the service field is still null here, so the list
        // is not built on this path; setWindowService does it later.
        initWindow();
        mHandler = new Handler(this);
    }

    @Override
    public void initWindow() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.always_on_top, null, true);
        mWindow = getWindow();

        DisplayMetrics metrics = mWindow.getDecorView().getResources().getDisplayMetrics();
        // The bar is full screen width and BAR_HEIGHT dp tall; at density 2.0 that gives 258 * 2 =
        // 516 px, or 186 * 2 = 372 px when width exceeds height (landscape).
        float scale = metrics.density;
        int w = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int h = (int)(BAR_HEIGHT * scale);
        int iDW = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int iDH =  mWindow.getDecorView().getResources().getDisplayMetrics().heightPixels;
        if(iDW > iDH) {
            h = (int)(LAND_BAR_HEIGHT * scale);
        }
        mWindow.setContentView(view, new LinearLayout.LayoutParams(w, h));
        // Lets a later call with the service already set build the list right away.
        if (mAotmService != null) showAotListArea();
    }

    /**
     * Fills the menu: wires the two fixed views, filters the known ids against the service's map
     * into mAots, then adds one tappable entry per result, as a single row in landscape or a table
     * of up to three columns in portrait.
     */
    void showAotListArea() {
        if(mAots != null) {
            Slog.i(TAG, "showAotListArea(): AOT List is Already loaded !!! ");
            return;
        }
        if(mAotmService == null) {
            Slog.w(TAG, "showAotListArea(): mAotmService is Not initialized !!! ");
            return;
        }
        DisplayMetrics metrics = mWindow.getDecorView().getResources().getDisplayMetrics();
        float scale = metrics.density;
        int mIconWidth = (int)(ICON_WIDTH * scale);
        int mMarginSize = (int)(MARGIN_SIZE * scale);
        int mStartMargin = START_MARGIN_SIZE;
        // 0: portrait (table layout), 1: landscape (single row)
        int orientation = 0;
        int iDW = mWindow.getDecorView().getResources().getDisplayMetrics().widthPixels;
        int iDH =  mWindow.getDecorView().getResources().getDisplayMetrics().heightPixels;
        // Landscape is any display wider than it is tall. The margins are density-scaled here,
        // unlike the portrait start margin.
        if(iDW > iDH) {
            orientation = 1;
            mMarginSize = (int)(LAND_MARGIN_SIZE * scale);
            int mAotCount = mAotList.size();
            // Unless the list holds exactly seven entries, the row is centred using list size
            // minus one icons and minus two gaps. Example: width 1280, density 2, size 4 gives
            // icon 118 and gap 74, so (1280 - (3 * 118 + 2 * 74)) / 2 = 389 px.
            if (mAotCount != AlwaysOnTopIdList.length + 1)
                mStartMargin = (iDW - (mIconWidth * (mAotCount - 1) + mMarginSize * (mAotCount - 2)))/2;
            else
                mStartMargin = (int)(LAND_START_MARGIN_SIZE * scale);
        }

        int mCurrentAotCount = AlwaysOnTopIdList.length;
        ArrayList<AlwaysOnTopInfo> AlwaysOnTopList = new ArrayList<AlwaysOnTopInfo>();

        TextView textAction = (TextView)mWindow.getDecorView().findViewById(R.id.text_action);
        // Fires the text-action intent, logs the error if no activity handles it, and hides the
        // menu in either case.
        textAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized(mAotmService.mAlwaysOnTopMap) {
                    Intent intent = new Intent("com.almero.action.TEXT_ACTION");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Slog.e(TAG, "Text Action fail:" + e);
                    }
                    if(mAotmService != null) mAotmService.hideAlwaysOnTopMenu();
                }
            }
        });
        // Id 0 is the top of the focus graph: up and left loop back to itself, and down goes to
        // the first entry.
        textAction.setId(ITEM_START_ID - 2); // 0 item ID 지정.
        textAction.setNextFocusUpId(textAction.getId());
        textAction.setNextFocusLeftId(textAction.getId());
        textAction.setNextFocusDownId(ITEM_START_ID);
        textAction.setFocusable(true);
        textAction.requestFocus();

        TextView smartVoice = (TextView)mWindow.getDecorView().findViewById(R.id.smart_voice);
        // Launches the main activity of a fixed package. As with text action, a missing activity
        // is only logged and the menu is hidden either way.
        smartVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized(mAotmService.mAlwaysOnTopMap) {
                    Intent intent = new Intent();
                    intent.setPackage("com.vlingo.odyssey");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Slog.e(TAG, "Smart Voice fail:" + e);
                    }

                    if(mAotmService != null) mAotmService.hideAlwaysOnTopMenu();
                }
            }
        });
        // Id 1 sits beside text action: up goes to id 0, right loops to itself, and down goes to
        // the first entry.
        smartVoice.setId(ITEM_START_ID - 1); // 1 item ID 지정.
        smartVoice.setNextFocusUpId(ITEM_START_ID - 2);
        smartVoice.setNextFocusRightId(smartVoice.getId());
        smartVoice.setNextFocusDownId(ITEM_START_ID);
        smartVoice.setFocusable(true);

        // Ids absent from the map are skipped, as are entries whose disable-list resource id is
        // nonzero, so mAots may be shorter than the id list but keeps its order.
        for (int i = 0; i < mCurrentAotCount; i++) {
            AlwaysOnTopInfo activityInfo = mAotmService.mAlwaysOnTopMap.get(AlwaysOnTopIdList[i]);
            if(activityInfo != null) {
                if(activityInfo.getIsDisableListResourceId() == 0) {
                    AlwaysOnTopList.add(activityInfo);
                }
            }
        }
        mAots = AlwaysOnTopList.toArray(new AlwaysOnTopInfo[AlwaysOnTopList.size()]);

        // From here the count is the number of entries actually shown, so the id-list length no
        // longer matters.
        mCurrentAotCount = AlwaysOnTopList.size();

        LinearLayout menuView = null;
        TableLayout table_menuView = null;

        TableRow tRow1  = new TableRow(mContext);
        TableRow tRow2  = new TableRow(mContext);

        // Portrait lays entries three per row; with six known ids there are at most two rows.
        int countColumn = 3;
        if(orientation == 1) {
            menuView = (LinearLayout)mWindow.getDecorView().findViewById(R.id.aot_list);
            // Both branches look up the same view id but cast it differently, so the inflated
            // layout must hold a LinearLayout in landscape and a TableLayout in portrait.
            menuView.removeAllViews();
            menuView.setMotionEventSplittingEnabled(false);
        } else {
            table_menuView = (TableLayout)mWindow.getDecorView().findViewById(R.id.aot_list);
            table_menuView.removeAllViews();
            table_menuView.setMotionEventSplittingEnabled(false);
            tRow1.setMotionEventSplittingEnabled(false);
            tRow2.setMotionEventSplittingEnabled(false);
        }
        for (int i = 0; i < mCurrentAotCount; i++) {
            TextView item = new TextView(mContext);
            TableRow.LayoutParams table_lp = new TableRow.LayoutParams( mIconWidth, ViewGroup.LayoutParams.WRAP_CONTENT );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( mIconWidth, ViewGroup.LayoutParams.WRAP_CONTENT );
            // In landscape the first entry gets the start margin plus a gap, middle entries get
            // only the gap, and the last gets no margin.
            if(orientation == 1){
                if(i < mCurrentAotCount - 1)
                {
                    if(i == 0)
                        lp.setMargins(mStartMargin, 0, mMarginSize, 0);
                    else
                        lp.setMargins(0, 0, mMarginSize, 0);
                }
            }
            if(orientation != 1) {
                // In portrait, column is (i + 1) % 3: 1 is the first column (start margin plus
                // gap), 2 is the middle (gap only), 0 is the last column (no margin).
                if(((i+1)%countColumn) != 0) {
                    if(((i+1)%countColumn) == 1)
                        table_lp.setMargins(mStartMargin, 0, mMarginSize, 0);
                    else {
                        table_lp.setMargins(0, 0, mMarginSize, 0);
                    }
                }
            }
            item.setId(i + ITEM_START_ID);
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            item.setClickable(true);
            item.setGravity(Gravity.TOP | Gravity.LEFT);
            item.setSingleLine();
            item.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            item.setPadding((int)(5*scale), (int)(13*scale), 0, 0);
            // Focus ids: in landscape, down goes to id count + 1, which is the last entry. In
            // portrait, first-row entries go down by three ids, and second-row entries go up by
            // three and down to the last entry's id.
            if(orientation == 1){
                item.setNextFocusUpId(ITEM_START_ID-2);
                item.setNextFocusDownId(mCurrentAotCount + 1);
            } else {
                if(i+1 <= countColumn) {
                    item.setNextFocusUpId(ITEM_START_ID - 2);
                    item.setNextFocusDownId(item.getId() + countColumn);
                } else {
                    item.setNextFocusUpId(item.getId() - countColumn);
                    item.setNextFocusDownId(mCurrentAotCount + ITEM_START_ID - 1);
                }
            }

            item.setFocusable(true);
            // Label and icon come from the entry's position in AlwaysOnTopIdList. The pressed icon
            // is used while the service reports that id as running, and the normal icon otherwise.
            if (AlwaysOnTopIdList[0].equals(mAots[i].getId()))
            {
                item.setText(R.string.alwayson_top_alwayson_music);
                if (mAotmService.isAlwaysOnTopRunningID(AlwaysOnTopIdList[0]) == true)
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_music_pressed));
                }
                else
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_music_normal));
                }
            }
            else if (AlwaysOnTopIdList[1].equals(mAots[i].getId()))
            {
                item.setText(R.string.alwayson_top_dmb);
                if (mAotmService.isAlwaysOnTopRunningID(AlwaysOnTopIdList[1]) == true)
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_dmb_pressed));
                }
                else
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_dmb_normal));
                }
            }
            else if (AlwaysOnTopIdList[2].equals(mAots[i].getId()))
            {
                item.setText(R.string.alwayson_top_video);
                if (mAotmService.isAlwaysOnTopRunningID(AlwaysOnTopIdList[2]) == true)
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_video_pressed));
                }
                else
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_video_normal));
                }
            }
            else if (AlwaysOnTopIdList[3].equals(mAots[i].getId()))
            {
                item.setText(R.string.alwayson_top_memo);
                if (mAotmService.isAlwaysOnTopRunningID(AlwaysOnTopIdList[3]) == true)
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_memo_pressed));
                }
                else
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_memo_normal));
                }
            }
            else if (AlwaysOnTopIdList[4].equals(mAots[i].getId()))
            {
                item.setText(R.string.alwayson_top_dictionary);
                if (mAotmService.isAlwaysOnTopRunningID(AlwaysOnTopIdList[4]) == true)
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_dictionary_pressed));
                }
                else
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_dictionary_normal));
                }
            }
            else if (AlwaysOnTopIdList[5].equals(mAots[i].getId()))
            {
                item.setText(R.string.alwayson_top_pluspen);
                if (mAotmService.isAlwaysOnTopRunningID(AlwaysOnTopIdList[5]) == true)
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_pluspen_pressed));
                }
                else
                {
                    item.setBackgroundDrawable(mContext.getResources().
                            getDrawable(R.drawable.icon_pluspen_normal));
                }
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized(mAotmService.mAlwaysOnTopMap) {
                        // Recovers the mAots index from the view id; ids out of range do nothing.
                        int viewID = v.getId() - ITEM_START_ID;
                        if(viewID >= 0 && (mAots != null && mAots.length > viewID)) {
                            // The during-call check comes first, so nothing launches during a call
                            // even when the entry is enabled.
                            if(mIsCalling) { // 전화 통화 중일 때는 실행할 수 없다.
                                Toast.makeText(mContext, R.string.alwayson_top_not_available_during_call,
                                               Toast.LENGTH_LONG).show();
                                if(mAotmService != null) mAotmService.hideAlwaysOnTopMenu();
                            } else {
                                AlwaysOnTopInfo aotInfo = mAots[viewID];
                                TextView item = (TextView)v;
                                // A disabled entry shows a toast built from the tapped view's
                                // label and hides the menu. An enabled one is started through the
                                // service, and this branch does not hide the menu itself.
                                if(aotInfo.getEnabled() == false) { //power saving mode.
                                    Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.alwayson_top_not_available_during_power_saving_mode),item.getText()),
                                                   Toast.LENGTH_LONG).show();
                                    if(mAotmService != null) mAotmService.hideAlwaysOnTopMenu();
                                } else if(aotInfo != null && mAotmService != null) {
                                    mAotmService.startAlwaysOnTopEx(aotInfo.getId(), null);
                                }
                            }
                        }
                    }
                }
            });
            if(orientation == 1)
               menuView.addView(item, i, lp);
            else {
                // The first three entries go to row one and the rest to row two.
                if((i + 1) <= countColumn) {
                    tRow1.addView(item, table_lp);
                } else {
                    tRow2.addView(item, table_lp);
                }
                // Row one is attached, followed by a TABLE_ROW_PADDING dp spacer, once its third
                // entry is added or once the last entry is added while there are three or fewer.
                if (((i + 1) == countColumn) || (mCurrentAotCount <= countColumn && i == mCurrentAotCount -1)) {//첫 번째 row 에 들어갈 내용 다 들어가면,
                    TableLayout.LayoutParams tl_lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT  );
                    table_menuView.addView(tRow1, tl_lp);

                    View padding = new View(mContext); //하단 간격용
                    padding.setLayoutParams((new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ((int)(TABLE_ROW_PADDING * scale)))));
                    table_menuView.addView(padding);
                } else if(((i + 1) == countColumn*2) || (i == mCurrentAotCount -1)) {
                    TableLayout.LayoutParams tl_lp = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT  );
                    table_menuView.addView(tRow2, tl_lp);
                }
            }
        }
    }

    @Override
    public void setWindowService(AlwaysOnTopManagerService s) {
        mAotmService = s;
        if(mAots == null && mAotList != null) showAotListArea();
    }

    @Override
    public void setWindowCallback(Window.Callback callback) {
        mWindowCallback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public boolean showAotMenuWindow() {
        if (mHandler == null) return false;
        mHandler.sendEmptyMessage(MSG_SHOW_AOT_MENU_WINDOW);
        return true;
    }

    @Override
    public void hideAotMenuWindow() {
        // Queued like the show request, so a show followed by a hide is handled in posting order.
        if (mHandler != null) mHandler.sendEmptyMessage(MSG_HIDE_AOT_MENU_WINDOW);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case MSG_SHOW_AOT_MENU_WINDOW:
                show();
                break;
            case MSG_HIDE_AOT_MENU_WINDOW:
                hide();
                break;
            default:
                // Returning false lets Handler fall through to its own handleMessage for codes
                // this class does not use.
                ret = false;
                break;
        }
        return ret;
    }
}
