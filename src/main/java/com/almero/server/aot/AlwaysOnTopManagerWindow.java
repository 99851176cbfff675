/*
 * Shows a small, mostly transparent, non-focusable dialog window at the bottom-left of the screen;
 * releasing a touch on its entry view asks an AlwaysOnTopManagerService to open the picker. The
 * constructor inflates and sizes the window. The service is attached later through
 * setWindowService. showAotmWindow and hideAotmWindow only post messages, so the actual show and
 * hide run in handleMessage on the handler's thread.
 */
package com.almero.server.aot;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;


public class AlwaysOnTopManagerWindow extends Dialog implements android.os.Handler.Callback {

	static final String            TAG = "AlwaysOnTopManagerService";
	static final boolean        DEBUG = false;

	static final int MSG_SHOW_ENTRY_WINDOW = 1010;
	static final int MSG_HIDE_ENTRY_WINDOW = 1020;

	/**
	 * Stays null until setWindowService is called; until then, a release on the entry view opens
	 * nothing.
	 */
	AlwaysOnTopManagerService mAotmService = null;

	final Handler mHandler;
	Window.Callback mWindowCallback;

	public AlwaysOnTopManagerWindow(Context context, int theme) {

		super(context, theme);
		// initWindow runs before mHandler is assigned, so it must not post messages. The handler
		// is bound to the looper of the thread running this constructor, and every later show and
		// hide request runs on that thread.
		initWindow();

		mHandler = new Handler(this);
	}

	public int getWidthSize() {

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return lp.width;
	}

	public int getHeightSize() {

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		return lp.height;
	}

	public void setSize(int sizeWidth, int sizeHeight) {

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = sizeWidth;
		lp.height = sizeHeight;
		getWindow().setAttributes(lp);
	}

	public void setGravity(int gravity) {

        boolean oldIsVertical;
		WindowManager.LayoutParams lp = getWindow().getAttributes();

		// Only a gravity exactly equal to TOP or BOTTOM counts as vertical, so the initial
		// BOTTOM|LEFT counts as horizontal.
		oldIsVertical = ((lp.gravity == Gravity.TOP) || (lp.gravity == Gravity.BOTTOM));

		lp.gravity = gravity;

		/*
		 * when changing gravity, check whether it is vertical or horizontal,
		 * and if vertical <-> horizontal, change height, width values
		 */
		if (oldIsVertical != ((lp.gravity == Gravity.TOP) || (lp.gravity == Gravity.BOTTOM))) {
			int tmp;
			// Example: starting from BOTTOM|LEFT at 134x40 px, setGravity(Gravity.TOP) turns the
			// window vertical, so width and height swap to 40x134. A change between two horizontal
			// values, or between two vertical ones, leaves the size as it is.
			tmp = lp.width;
			lp.width = lp.height;
			lp.height = tmp;
		}
		getWindow().setAttributes(lp);
	}

	private void initWindow () {

		/************************************************************************
		 * Initial definition
		 ***********************************************************************/
		float density;
		int width, height;

		/************************************************************************
		 * Layout setting & inflate
		 ***********************************************************************/
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View entryView = inflater.inflate(R.layout.aot_entry, null, true);

		Window mWindow = getWindow();
		mWindow.setContentView(entryView);

		/************************************************************************
		 * Overall window
		 * caution> window flag should be carefully edited.
		 ***********************************************************************/
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.type = 2018;
		lp.setTitle ("AlwaysOnTopManagerWindow");
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		// An alpha of 0.1 draws the whole window at one tenth opacity.
		lp.alpha = 0.1f;

		/**
		 * calculate width/height
		 */
		density = mWindow.getDecorView().getResources().getDisplayMetrics().density;
		// Sizes are 67 by 20 density-independent units, converted to pixels and truncated by the
		// int cast; for example, density 1.5 gives 100 by 30 px.
		width = (int)(67 * density);
		height = (int)(20 * density);
		lp.width = width;
		lp.height = height;
		mWindow.setAttributes(lp);

		// setFlags applies the first value under the second as a mask. Layout-in-screen and
		// not-focusable are set, and dim-behind, which appears only in the mask, is cleared.
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

						 WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						 WindowManager.LayoutParams.FLAG_DIM_BEHIND);

	}

	public void setWindowService (AlwaysOnTopManagerService aotmService) {

		mAotmService = aotmService;
	}

	public void setWindowCallback (Window.Callback callback) {

		mWindowCallback = callback;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		int action = ev.getAction();
		WindowManager.LayoutParams params = getWindow().getAttributes();

		switch(action) {
			case MotionEvent.ACTION_UP:
				Rect mRect = new Rect();
				View entry = findViewById(R.id.entry);
				entry.getGlobalVisibleRect(mRect);
				// Extends the hit area 10 px below the entry view's visible bounds before the
				// release point is tested.
				mRect.bottom += 10;
				int x = (int)ev.getX();
				int y = (int)ev.getY();
				if (mRect.contains(x, y)) {
					/**
					 * pop up AOT Picker
					 */
					if (mAotmService != null) {
						mAotmService.showAlwaysOnTopPicker();
					}
				}
				break;
		}
		
		// The event is always passed on to the dialog after the check, so a picker request does
		// not consume it.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void show() {

		super.show();
	}

	@Override
	public void hide() {

		super.hide();
	}

	/**
	 * This method and hideAotmWindow only post a message. show() or hide() runs later on the
	 * handler's thread, in posting order, whatever thread the caller is on.
	 */
	public void showAotmWindow() {

		mHandler.sendEmptyMessage(MSG_SHOW_ENTRY_WINDOW);
	}

	public void hideAotmWindow() {

		mHandler.sendEmptyMessage(MSG_HIDE_ENTRY_WINDOW);
	}

	@Override
	public boolean handleMessage(Message msg) {

		boolean ret = true;
		switch(msg.what) {
			case MSG_SHOW_ENTRY_WINDOW:
				show();
				break;
			
			case MSG_HIDE_ENTRY_WINDOW:
				hide();
				break;
			
			default:
				// Returning false for any other message code lets the Handler fall back to its own
				// handleMessage.
				ret = false;
				break;
		}
		
		return ret;
	}
}
