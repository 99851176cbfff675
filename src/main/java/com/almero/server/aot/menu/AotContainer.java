/*
 * Pages horizontally through child views laid side by side, each as wide as the container, and
 * lets items be moved across those pages. A drag recognised in onInterceptTouchEvent is carried
 * out in onTouchEvent. On release, the measured velocity picks the neighbouring page or the
 * nearest one, and prepareFling starts an eased fling that dispatchDraw advances one step per
 * frame through flingPageToRight or flingPageToLeft. When no fling or drag is running,
 * dispatchDraw settles on currentPage through scrollToPage, which drives a Scroller stepped by
 * computeScroll and notifies the ChangedChildViewListener. rearrangeAotItem moves one item into
 * another item's slot, shifting items across page boundaries, and starts a translate animation
 * whose end is passed on to the AlwaysOnTopMenu.
 */
package com.almero.server.aot.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;

import com.almero.server.aot.AlwaysOnTopMenu;
import com.almero.server.aot.drag.DragScroller;

import java.util.ArrayList;

public class AotContainer extends ViewGroup implements DragScroller, AotItemSwitcher.SwitcherListener{
	private static final int INVALID_PAGE = -1;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Release speed in pixels per second, since onTouchEvent measures with
	 * computeCurrentVelocity(1000), that a drag must exceed to go to the neighbouring page rather
	 * than snap to the nearest one.
	 */
	private static final int SNAP_VELOCITY = 500;
    private static final int FLING_DIRECTION_NONE = 0;
    private static final int FLING_DIRECTION_LEFT = 1;
    private static final int FLING_DIRECTION_RIGHT = 2;
    /**
     * Set when a finger goes down during a fling: dispatchDraw stops stepping the fling, and the
     * next up or cancel restarts motion through snapToDestination.
     */
    private static final int FLING_DIRECTION_PAUSE = 3;
	/**
	 * Page that a fling or scroll is heading to. computeScroll copies it into currentPage once the
	 * Scroller is idle and resets it, and dispatchDraw's fast path needs it to be INVALID_PAGE.
	 */
	private int nextPage = INVALID_PAGE;
	// the page that an idle draw last settled on
	private int settledPage = INVALID_PAGE;
    
    private Scroller mScroller;
    private Context mContext;
    private int touchState = TOUCH_STATE_REST;
    private VelocityTracker mVelocityTracker;
    private int touchSlop;
    private float lastMotionX;
    private float lastMotionY;
    private boolean allowLongPress;
    /**
     * Index of the page shown; dispatchDraw forces it back to 0 when it is outside [0, mMaxPage).
     */
    private int currentPage;
    private ChangedChildViewListener mListener;
    private AlwaysOnTopMenu mAotMenu;
    /**
     * One of the FLING_DIRECTION_* values; LEFT and RIGHT make every dispatchDraw advance the
     * eased fling by one frame.
     */
    private int mFling;
    /**
     * Page count used to bound currentPage when drawing and to stop scrollRight; it stays 0 until
     * setMaxPage is called, which pins drawing to page 0.
     */
    private int mMaxPage;
    
    /**
     * Scroll x applied on the current fling frame; it is an int, so adding the float step
     * truncates.
     */
    int mCurrentX;
    int mTargetX;
    /**
     * Absolute distance in pixels from the fling's start scroll to mTargetX; a distance under one
     * page width selects the nearer easing target.
     */
    int mTotalOffSet;
    /**
     * Easing divisor: each fling frame covers 1/mWeight of what remains to the easing target.
     */
    float mWeight = 20.0f;
    private float mWidth;
    /**
     * mX0 is the running eased position and mX1 the step mCurrentX moves on the next frame.
     */
    private float mX0;
    private float mX1;
    /**
     * Speed of the last flinging release in pixels per second, stored as a positive number for
     * both directions.
     */
    int mVelocity = 200;
    float mAccel;
    float mVel;
    long mNow;
    
	public AotContainer(Context context) {
		super(context);
		initView(context);
	}
	
	public AotContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
        initView(context);
	}
	
	public AotContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initView(context);
	}
	
	/**
	 * Shared by all constructors; touchSlop is the scaled distance a finger must travel before a
	 * move counts as a drag.
	 */
	private void initView(Context context){
		mContext = context;
        mScroller = new Scroller(mContext);
        currentPage = 0;
        mListener = null;
        mMaxPage = 0;
        ViewConfiguration viewConfig = ViewConfiguration.get(mContext);
        touchSlop = viewConfig.getScaledTouchSlop();
	}

	public void setMaxPage(int page){
		mMaxPage = page;
	}
	
    /**
     * Jumps without animation or listener call; the page is clamped into the child range, e.g.
     * page 7 with 3 children gives page 2 and scroll x 2 * width, and with no children it gives 0.
     */
    void setCurrentPage(int page) {
    	currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
    	scrollTo(currentPage * getWidth(), 0);
        invalidate();
    }

    /**
     * One frame of a fling that increases scroll x. Once mTargetX is passed, the position is
     * clamped to it and the fling ends, but this frame still scrolls there before the next step is
     * computed and added.
     */
    private void flingPageToRight() {
    	if(mTargetX < mCurrentX) {
    		mCurrentX = mTargetX;
    		mFling = FLING_DIRECTION_NONE;
    	}

    	scrollTo(mCurrentX, 0);
        easeOutInterpolation();
        mCurrentX += mX1;
        invalidate();
    }
    
    /**
     * Mirror of flingPageToRight for a fling that decreases scroll x; the fling ends when
     * mCurrentX drops below mTargetX.
     */
    private void flingPageToLeft() {
    	if(mTargetX > mCurrentX) {
    		mCurrentX = mTargetX;
    		mFling = FLING_DIRECTION_NONE;
    	}
    	scrollTo(mCurrentX, 0);
        easeOutInterpolation();

        mCurrentX -= mX1;
        invalidate();
    }

    
    /**
     * Moves mX0 1/mWeight of the way toward the target. Example: width 480 gives mWidth 680 and,
     * with offset 300, mX0 starts at 15; x1 = (680 + 19*15)/20 = 48.25, so the step is 33.25, then
     * about 31.6, shrinking by 19/20 each frame. A step under 1 is raised to 10 so the fling still
     * reaches its target.
     */
    void easeOutInterpolation() {
    	float target;
        
        // mWidth - 200 equals the container width, so a move shorter than one page eases toward
        // mWidth and a longer one toward twice that.
        if(mTotalOffSet < (mWidth - 200))
            target = mWidth; 
        else
            target = mWidth * 2.0f;
            
    	float x1 = (target + ((mWeight-1.0f) * mX0) ) / mWeight;

        mX1 = x1 - mX0;
		mX0 = x1;        
        
        if(mX1 < 1.0f) {
            mX1 = 10.0f;
        }        
    }
    
    /**
     * Sets mWidth, which easeOutInterpolation reads from the first fling frame on, together with
     * the rest of the fling's starting state.
     */
    void prepareEaseInOut() {
        mAccel = 200;
        mVel = mVelocity/4;

        mX1   = 0;
        mNow = System.currentTimeMillis();
        mWidth = getWidth() + 200;
    }

    /**
     * Starts the eased fling toward whichPage. Unlike scrollToPage, it neither sets currentPage
     * nor calls the listener; computeScroll later commits nextPage, and dispatchDraw's settle path
     * then calls scrollToPage, which notifies.
     */
    private void prepareFling(int whichPage) {
        final boolean changingPages = (whichPage != currentPage);

        nextPage = whichPage;
        // Focus is cleared only when it sits on the page being left.
        View focusedChild = getFocusedChild();
        if (focusedChild != null && changingPages &&
                focusedChild == getChildAt(currentPage)) {
        	focusedChild.clearFocus();
        }
        
    	mTargetX = getWidth() * whichPage;
    	mTotalOffSet = mTargetX - getScrollX();
    	mCurrentX = getScrollX();
    	
    	mVel = mVelocity;
    	// A positive offset means the target lies right of the current scroll, so scroll x must
    	// grow; that direction is stepped by flingPageToRight.
    	if(mTotalOffSet > 0) {
    		mFling = FLING_DIRECTION_LEFT;
            mAccel = 2000;
    	}
    	else {
    		mFling = FLING_DIRECTION_RIGHT;
    		// The offset is kept as a positive distance in both directions.
    		mTotalOffSet = getScrollX() - mTargetX;
            mAccel = 2000;
    	}
    	// Starting eased position, e.g. a 300 px offset over weight 20 gives 15.
    	mX0 = mTotalOffSet / mWeight;
    	prepareEaseInOut();
        // The fling has no timer of its own; this invalidate makes dispatchDraw run its first
        // frame.
        invalidate();        
    }
    
    /**
     * Animates to whichPage with the Scroller, notifies the listener and commits currentPage at
     * once; dispatchDraw calls it whenever the scroll drifts from currentPage.
     */
    public void scrollToPage(int whichPage) {
        final boolean changingPages = (whichPage != currentPage);

        nextPage = whichPage;
        View focusedChild = getFocusedChild();
        if (focusedChild != null && changingPages &&
                focusedChild == getChildAt(currentPage)) {
        	focusedChild.clearFocus();
        }
        
        final int newX = whichPage * getWidth();
        final int delta = newX - getScrollX();
        // Duration is 100 ms per whole page, using integer division, so with width 480 a delta of
        // 480 takes 100 ms and a delta of 300 takes 0 ms. Math.max guards against a zero width
        // before layout.
        mScroller.startScroll(getScrollX(), 0, delta, 0, (Math.abs(delta) / Math.max(getWidth(), 1)) * 100);
        
        if(mListener != null) {
        	mListener.onChangedChildView(whichPage);
        }
        currentPage = whichPage;
        
        invalidate();
    }

    /**
     * Picks the page nearest the current scroll and flings there. Example: width 480, scroll 250
     * on page 0 gives (250 + 240) / 480 = 1.
     */
    private void snapToDestination() {//   스크롤이 종료된 시점        
        int nScrollX = getScrollX();
        
        int screenWidth = getWidth();
        // The result is capped at one page past currentPage; scroll 1100 on page 0 is treated as
        // 480 and gives page 1.
        if(nScrollX > (currentPage + 1) * screenWidth) {
        	nScrollX = (currentPage + 1) * screenWidth;
        }
        
        int whichScreen = (nScrollX + (screenWidth / 2)) / screenWidth;
        
        prepareFling(whichScreen);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
        } else if (nextPage != INVALID_PAGE) {
            currentPage = nextPage;
            nextPage = INVALID_PAGE;
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener){
    	final int count = getChildCount();
    	for(int i = 0; i < count; i++) {
    		getChildAt(i).setOnLongClickListener(listener);
    	}
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // ViewGroup.dispatchDraw() supports many features we don't need:
        // clip to padding, layout animation, animation listener, disappearing
        // children, etc. The following implementation attempts to fast-track
        // the drawing dispatch by drawing only what we know needs to be drawn.

        boolean fastDraw = touchState != TOUCH_STATE_SCROLLING && nextPage == INVALID_PAGE;
        // While flinging, advance the fling and draw every page
        if (mFling == FLING_DIRECTION_LEFT) {
        	// Each frame advances the fling and draws every page, since any pair of pages may be
        	// partly on screen.
        	flingPageToRight();
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View v = getChildAt(i);
				drawChild(canvas, v, getDrawingTime());
			}
        } else if (mFling == FLING_DIRECTION_RIGHT) {
        	flingPageToLeft();
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View v = getChildAt(i);
				drawChild(canvas, v, getDrawingTime());
			}
        }
        else if (fastDraw && mFling != FLING_DIRECTION_PAUSE) {
            // Any page, when mMaxPage is 0, falls back to page 0 here.
            if(currentPage < 0 || currentPage >= mMaxPage) {
            	currentPage = 0;
            }
            View c = getChildAt(currentPage);
            drawChild(canvas, c, getDrawingTime());
            // settledPage makes scrollToPage run once for each newly reached page even when the
            // scroll already matches, so the listener hears about pages reached by a fling;
            // afterwards only a drift in scroll restarts it.
            if (getScrollX() != currentPage * getWidth() || currentPage != settledPage) {
                settledPage = currentPage;
                scrollToPage(currentPage);
            }
        } else {
            final long drawingTime = getDrawingTime();
            // During a drag or a pending change, only the two pages involved are drawn when they
            // are direct neighbours; otherwise every page is.
            if (nextPage >= 0 && nextPage < getChildCount() && 
            		Math.abs(currentPage - nextPage) == 1) {
                drawChild(canvas, getChildAt(currentPage), drawingTime);
                drawChild(canvas, getChildAt(nextPage), drawingTime);
            } else {
            	final int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    final View v = getChildAt(i);
                    drawChild(canvas, v, drawingTime);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        
        int nWidth = MeasureSpec.getSize(widthSpec);
        int nHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each page gets the container's own specs, so every page is as wide as the container,
            // which the page * getWidth() scroll arithmetic relies on.
            getChildAt(i).measure(widthSpec, heightSpec);
            
            if(nHeight < getChildAt(i).getMeasuredHeight()) {
                nHeight = getChildAt(i).getMeasuredHeight();
            }
        }
        // Width comes from the spec and height from the tallest page.
        setMeasuredDimension(nWidth, nHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places visible children left to right from x = 0 at their measured size; GONE children
        // take no room.
        int childLeft = 0;
        final int count = getChildCount();
        
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }
    
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Focus leaving the shown page toward the left or right turns into a page scroll when a
        // page exists on that side.
        if (direction == View.FOCUS_LEFT) {
            if (currentPage > 0) {
                scrollToPage(currentPage - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (currentPage < getChildCount() - 1) {
                scrollToPage(currentPage + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onTouchEvent will be called and we do the actual
         * scrolling there.
         */        
        final int action = ev.getAction();
        boolean intercept = false;
        
        // Once a drag or scroll is under way, every move is taken without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState != TOUCH_STATE_REST)) {            
            intercept = true;
        } 
        else {
	        final float x = ev.getX();
	        final float y = ev.getY();
	        int xDiff;
	        int yDiff;
	        ViewGroup p;
	
	        switch (action) {
	            case MotionEvent.ACTION_DOWN:
	                lastMotionX = x;
	                lastMotionY = y;
	            	
	            	// A touch during a fling pauses it and disables long clicks on the items of
	            	// the shown page, so the touch only stops the motion.
	            	if(mFling != FLING_DIRECTION_NONE){
	            		Log.d("AotContainer", "ACTION_DOWN: mFling"+mFling+",currentPage:"+currentPage+",nextPage:"+nextPage);
	            		mFling = FLING_DIRECTION_PAUSE;
	            		allowLongPress = false;
	            		// Each page must be a ViewGroup; the cast fails otherwise.
	            		p = (ViewGroup)getChildAt(currentPage);
	            		final int countDown = p.getChildCount();
	            		for(int index = 0; index < countDown; index++) {
	                        final View child = p.getChildAt(index);
	                        if(child != null) {
	                        	child.setLongClickable(false);
	                        }
	                    }
	        		}
	            	else {
	            		p = (ViewGroup)getChildAt(currentPage);
	            		final int countUp = p.getChildCount();
	            		for(int index = 0; index < countUp; index++) {
	                        final View child = p.getChildAt(index);
	                        if(child != null) {
	                        	child.setLongClickable(true);
	                        }
	                    }                    
	            		allowLongPress = true;
	            	}
	                
	            	// A Scroller still running means the touch lands mid-scroll and is treated as
	            	// a drag.
	            	touchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	// Events whose source has bit 0x20 set start scrolling without a slop check.
	            	if ((ev.getSource() & 0x20) != 0) {
						touchState = TOUCH_STATE_SCROLLING;
					}
	            	else {
	                xDiff = (int) Math.abs(x - lastMotionX);
	                yDiff = (int) Math.abs(y - lastMotionY);
	
	                boolean xMoved = xDiff > touchSlop;
	                boolean yMoved = yDiff > touchSlop;
	
	                // Movement past the slop on either axis cancels a pending long press, but only
	                // a mostly horizontal movement becomes a drag.
	                if (xMoved || yMoved) {
	                    if (xMoved && !yMoved) {
	                        touchState = TOUCH_STATE_SCROLLING;
	                    }
	                    if (allowLongPress) {
	                        allowLongPress = false;
	                        View page = getChildAt(currentPage);
	                        page.cancelLongPress();
	                    }
	                }
	            	}
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                // Lifting after a paused fling releases the pressed state of the page's items
	                // and resumes motion toward the nearest page.
	                if(mFling == FLING_DIRECTION_PAUSE) {
                		mFling = FLING_DIRECTION_NONE;
                		p = (ViewGroup)getChildAt(currentPage);
                		final int countUpCancel = p.getChildCount();
                		for(int index = 0; index < countUpCancel; index++) {
	                        final View child = p.getChildAt(index);
	                        if(child != null) {
	                        	child.setPressed(false);
	                        }
	                    }
	                    snapToDestination();
	        		}
	            	touchState = TOUCH_STATE_REST;
	                break;
				default:
					break;
	        }
            // Returning true hands the rest of the gesture to onTouchEvent.
            intercept = touchState != TOUCH_STATE_REST;            
        }
	        
        return intercept;//인터셉트가 true가 되면... ontouch 실행된다.
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }        
        mVelocityTracker.addMovement(ev);
        final int action = ev.getAction();
        final float x = ev.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    int deltaX = (int) (lastMotionX - x);
                    lastMotionX = x;

                    // A finger moving right gives a negative delta; the scroll goes back no
                    // further than x = 0.
                    if (deltaX < 0) {
                        if (getScrollX() > 0) {
                            scrollBy(Math.max(-getScrollX(), deltaX), 0);
                        }
                    } else if (deltaX > 0) {
                        // The right bound is the right edge of the last child, so the last page
                        // can be reached but not overscrolled.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() -
                                getScrollX() - getWidth();
                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    mNow = System.currentTimeMillis();
                    
                    // A fast swipe to the right (positive velocity) goes to the previous page,
                    // e.g. 800 px/s on page 2 flings to page 1; releases of at most 500 px/s in
                    // either direction snap to the nearest page.
                    if (velocityX > SNAP_VELOCITY && currentPage > 0) {
                    	mVelocity = velocityX;
                    	prepareFling(currentPage - 1);
                    } else if (velocityX < -SNAP_VELOCITY && currentPage < getChildCount() - 1) {
                    	mVelocity = -velocityX;
                    	prepareFling(currentPage + 1);
                    } else {
                        snapToDestination();
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                else if(mFling == FLING_DIRECTION_PAUSE) {
                	Log.d("AotContainer", "FLING_DIRECTION_PAUSE");
            		mFling = FLING_DIRECTION_NONE;
                    snapToDestination();
        		}
                touchState = TOUCH_STATE_REST;
                break;
        }
        return true;
    }

    /**
     * Carries currentPage through a saved instance state parcel after the superclass state.
     */
    public static class SavedState extends BaseSavedState {
        int savedPage = INVALID_PAGE;
        
        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            savedPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedPage);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.savedPage = currentPage;
        return state;
    }

    /**
     * Only currentPage is restored; the scroll is corrected later by dispatchDraw's settle path
     * when the page is below mMaxPage.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        if (savedState.savedPage != INVALID_PAGE) {
        	currentPage = savedState.savedPage;
        }
    }

	@Override
	public void scrollLeft() {
		int page = currentPage;
		if (page>0) page--;
		prepareFling(page);
	}

	@Override
	public void scrollRight() {
		int page = currentPage;
		if (page < mMaxPage-1) page++;
		prepareFling(page);
	}

	public ChangedChildViewListener getChangedChildViewListener() {
		return mListener;
	}

	public void setChangedChildViewListener(
			ChangedChildViewListener listener) {
		mListener = listener;
	}
	
	/**
	 * scrollToPage calls it with the page being scrolled to, before currentPage is updated.
	 */
	public interface ChangedChildViewListener {
		public void onChangedChildView(int page);
	}
	
	/**
	 * Moves src into target's slot and shifts the items between them by one slot, across pages if
	 * needed. Nothing happens unless both views are direct children of some page.
	 */
	public void rearrangeAotItem(View src, View target) {
		final int pageCount = getChildCount();
		ViewGroup target_parent = null;
		ViewGroup source_parent = null;
		int nStart = -1;
		int nEnd = -1;
		int nSourcePage = -1;
		int nTargetPage = -1;
		
		// Each search stops at the first page where indexOfChild finds its view; a miss returns
		// -1, so the search goes on to the next page.
		for(int i = 0; i < pageCount; i++) {
			final ViewGroup page = (ViewGroup)getChildAt(i);
			
			if(nStart == -1) {
				source_parent = page;
				nStart = page.indexOfChild(src);
				nSourcePage = i;
			}
			
			if(nEnd == -1) {
				target_parent = page;
				nEnd = page.indexOfChild(target);
				nTargetPage = i;
			}
		}
		
		if(target_parent != null && source_parent != null &&
				nStart != -1 && nEnd != -1) {
			// Within one page, moving to a lower index shifts the others right; moving to a higher
			// index shifts them left.
			if(target_parent == source_parent) {				
				//원래 위치에서 Targe에 자리를 밀어 내는 Animation  인차순 번호를 구한다
				if(nStart > nEnd) {
					moveToRightWithAnimation(src, target, nStart, nEnd, source_parent);
				}
				else {
					moveToLeftWithAnimation(src, target, nStart, nEnd, source_parent);
				}
			}
			else {		
				int nNextPage = nSourcePage;
				ViewGroup nextParent = source_parent;
				ViewGroup targetParent = null;
				ViewGroup lastParent = source_parent;

				//Page가 뒤에 꺼 짜리면... 
				if(nTargetPage > nSourcePage) {
					// Forward case: at each boundary src is moved to the end of its page and
					// swapped with the first item of the next page. Example: src at index 2 of 4
					// on page 0 and target at index 3 on page 1; src goes to index 3, then becomes
					// index 0 of page 1 while page 1's old first item ends page 0.
					while(nTargetPage > nNextPage) {
						targetParent = (ViewGroup)getChildAt(nNextPage + 1);//다음페이지
						int nLastIndex = lastParent.getChildCount() - 1;//어디 자리 인지...
						View firstTarget = targetParent.getChildAt(0);
						moveToLast(src, nStart, nLastIndex, lastParent);//대상 애을 페이지에서 가장 뒤에로 위치 시킨다.
						rearrangeViews(src, firstTarget, nLastIndex, 0, lastParent, targetParent);
						nNextPage++;
						nStart = 0;
						if(nTargetPage == nNextPage) {					
							// Target's index is unchanged, because the item removed from the front
							// of its page was replaced by src.
							moveToLeftWithAnimation(src, target, nStart, nEnd, targetParent);
						}
						else {
							nextParent = (ViewGroup)getChildAt(nNextPage);
							lastParent = nextParent;
						}
					}
				}
				else if(nTargetPage < nSourcePage) {			
					// Backward case: src moves to the front of its page and swaps with the last
					// item of the previous page, landing at that page's last index.
					while(nTargetPage < nNextPage) {
						targetParent = (ViewGroup)getChildAt(nNextPage - 1);
						int nLastIndex = targetParent.getChildCount() - 1;
						View thisLastTarget = targetParent.getChildAt(nLastIndex);
						moveToFirst(src, nStart, 0, lastParent);
						rearrangeViews(src, thisLastTarget, 0, nLastIndex, lastParent, targetParent);
						nNextPage--;
						nStart = nLastIndex;
						
						if(nTargetPage == nNextPage) {
							moveToRightWithAnimation(src, target, nStart, nEnd, targetParent);
						}
						else {
							nextParent = (ViewGroup)getChildAt(nNextPage);
							lastParent = nextParent;
						}
					}
				}			
			}
		}	
	}
	
	/**
	 * Swaps src, at nStart in source, with target, at nEnd in dest.
	 */
	private void rearrangeViews(View src, View target
					, int nStart, int nEnd, ViewGroup source, ViewGroup dest) {
		//원래 위치에서 Targe에 자리를 diff 크기만틈밀어 내는 
		//겹칠수가 없으세 일단 삭제를 한다.
		dest.removeView(target);
		source.removeView(src);
		// With src last in source and nEnd 0, src goes to the front of dest and target is appended
		// to source; otherwise target takes the front of source and src is appended to dest, since
		// after removal nEnd equals dest's child count.
		if(nStart > nEnd) {
			dest.addView(src, nEnd);
			source.addView(target, nStart);//대상에 view를 source에 nStart자리에...
		}
		else {
			source.addView(target, nStart);
			dest.addView(src, nEnd);//대상에 view를 dest에 nEnd자리에...
		}	
	}

	/**
	 * Does nothing when src is already at index 0.
	 */
	private void moveToFirst(View src, int nStart, int nEnd, ViewGroup source) {
		if(nStart != nEnd) {
			source.removeView(src);
			source.addView(src, 0);
		}
	}

	/**
	 * Moves src to nEnd, its page's last index, unless it is already there.
	 */
	private void moveToLast(View src, int nStart, int nEnd, ViewGroup source) {
		if(nStart != nEnd) {
			source.removeView(src);
			source.addView(src, nEnd);
		}
	}
	
	/**
	 * Animates src leftward in place while the views from nStart - 1 down to target each shift one
	 * slot right.
	 */
	private void moveToRightWithAnimation(View src, View target
				, int nStart, int nEnd, ViewGroup source) {
		if(nStart != nEnd) {
			ArrayList<View> li = new ArrayList<View>();
			int[] originalCoord = new int[2];
			int[] finalCoord = new int[2];
			int nInterval = 0;
			View next_view = src;
			// The slot pitch is the on-screen x distance between the first two children, so the
			// page needs at least two.
			source.getChildAt(1).getLocationOnScreen(originalCoord);
			source.getChildAt(0).getLocationOnScreen(finalCoord);
			nInterval = originalCoord[0] - finalCoord[0];
			// Collects the shifting views, stopping as soon as target has been added.
			for(int j = nStart; j >= nEnd; j--) {
				next_view = source.getChildAt(j - 1);
				li.add(next_view);
				if(target == next_view) break;
			}
			
			// The switcher gets src and the views to shift, listens to the animation, and reports
			// its end to this container through onSwitchAnimationEnd.
			AotItemSwitcher switcher = new AotItemSwitcher(src, li);

			// Slide by one slot over 100 ms after a 50 ms delay, speeding up as it goes.
			Animation animation  = new TranslateAnimation(0, nInterval, 0, 0);  
			animation.setAnimationListener(switcher); 
			animation.setDuration(100);
			animation.setStartOffset(50);
			animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, 
														android.R.anim.accelerate_interpolator));				
			switcher.setAnimation(animation);
			switcher.startAnimation(animation);
			switcher.setSwitcherListener(this);
		}
	}
	
	/**
	 * Counterpart of moveToRightWithAnimation: the views from nStart + 1 up to target shift one
	 * slot left.
	 */
	private void moveToLeftWithAnimation(View src, View target
			, int nStart, int nEnd, ViewGroup source) {
		if(nStart != nEnd) {
			int[] originalCoord = new int[2];
			int[] finalCoord = new int[2];
			int nInterval = 0;
			View next_view = src;
			ArrayList<View> li = new ArrayList<View>();
			source.getChildAt(1).getLocationOnScreen(originalCoord);
			source.getChildAt(0).getLocationOnScreen(finalCoord);
			// Here the slide distance is minus src's own width.
			nInterval = 0 - src.getWidth();
			
			for(int j = nStart; j < nEnd; j++) {
				next_view = source.getChildAt(j + 1);
				li.add(next_view);
				if(target == next_view) break;
			}
			
			AotItemSwitcher switcher = new AotItemSwitcher(src, li);
			
			Animation animation  = new TranslateAnimation(0, nInterval, 0, 0);
			animation.setAnimationListener(switcher); 
			animation.setDuration(100);
			animation.setStartOffset(50);
			animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, 
					android.R.anim.accelerate_interpolator));
			
			switcher.setAnimation(animation);
			switcher.startAnimation(animation);
			switcher.setSwitcherListener(this);
		}		
	}

	@Override
	public void onSwitchAnimationEnd() {
		if(mAotMenu != null) {
			mAotMenu.endAnimation();
		}
	}
	
	/**
	 * Registers the menu that is told when a reorder animation ends.
	 */
	public void setAnimationEndListener(AlwaysOnTopMenu window) {
		mAotMenu = window;
	}	
}
