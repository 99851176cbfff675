/*
 * Swaps a source view with one target view, or with each view of a target list in turn, by
 * exchanging their positions in their parent view groups after an animation on the target ends.
 * startAnimation runs the animation on the current target. onAnimationEnd posts the inner
 * SwapViews runnable, whose run swaps the pair, starts the next target's animation, and calls the
 * SwitcherListener once no target remains.
 */
package com.almero.server.aot.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.ArrayList;

public class AotItemSwitcher implements Animation.AnimationListener{
    
    View mSource;
    View mTarget;
    ArrayList<View> mTargetList;
    Animation mAni;
    int mIndex;
  
    SwitcherListener mSwitcherListener;
    
    interface SwitcherListener {
        void onSwitchAnimationEnd();
    }   
  
    public AotItemSwitcher( View source, View target ) {
        mSource = source;
        mTarget = target;
        mTargetList = null;
        mSwap = new SwapViews( source, target );
    }
    
    public AotItemSwitcher( View source, ArrayList<View> target ) {
        mIndex = 0;
        mSource = source;
        // Takes the list's first view as the outer target, so an empty list throws here; this
        // mIndex is separate from the runnable's own index.
        mTarget = target.get( mIndex++ );
        mTargetList = target;
        
        mSwap = new SwapViews( source, mTargetList );
    }
    
    void setViews( View src, View target ) {
        mSource = src;
        mTarget = target;
    }
    
    void setAnimation( Animation ani ) {
        mAni = ani;
        mSwap.setAnimation( mAni );
    }
    
    void startAnimation( Animation ani ) {
        mAni = ani;
        if( mSwap != null ) {
            mSwap.setAnimation( mAni );
            mSwap.startAnimation();
        }
        
    }
    
    void setSwitcherListener( SwitcherListener l ) {
        mSwitcherListener = l;
    }
    
    void removeSwitcherListener() {
        mSwitcherListener = null;
    }
    
    SwapViews mSwap;
    
    private final class SwapViews implements Runnable {
        View mSource;
        View mTarget;
        ArrayList<View> mTargetList;
        int mIndex;
        Animation mAni;
        
        public SwapViews( View src, View target ) {
            mSource = src;
            mTarget = target;
        }
        
        /**
         * With a list, each call animates the next unused target and advances the index; past the
         * end it does nothing. mSwap is the outer field, which holds this same runnable.
         */
        public void startAnimation() {
            if( mTargetList != null && mIndex < mTargetList.size() ) {
                mTarget = mTargetList.get( mIndex++ );
                mTarget.startAnimation(mAni);
                mSwap.setViews( mSource, mTarget );
            } else if( mTargetList == null ) {
                mTarget.startAnimation(mAni);
            }
        }
        
        public SwapViews( View src, ArrayList<View> target ) {
            mIndex = 0;
            mSource = src;
            mTargetList = target;
            mTarget = mTargetList.get(mIndex);
        }
        
        void setViews( View src, View target ) {
            mSource = src;
            mTarget = target;
        }
        
        void setAnimation( Animation ani ) {
            mAni = ani;
        }
        
        /**
         * Both indices are read before either view is removed, so the views can trade places even
         * when they share one parent.
         */
        public void run() {              
            if( mSource != null || mTarget != null ) {
                ViewGroup sourceParent = (ViewGroup)mSource.getParent();
                ViewGroup targetParent = (ViewGroup)mTarget.getParent();
                
                int sourceIndex = sourceParent.indexOfChild( mSource );
                int targetIndex = targetParent.indexOfChild( mTarget );
                targetParent.removeView( mTarget );
                sourceParent.removeView( mSource );
                // The view going to the lower index is added first, so the higher index is still
                // valid. Example with one parent [A,S,B,T,C]: the indices are 1 and 3, removals
                // leave [A,B,C], T at 1 gives [A,T,B,C], and S at 3 gives [A,T,B,S,C].
                if( sourceIndex > targetIndex ) {
                    targetParent.addView( mSource, targetIndex );
                    sourceParent.addView( mTarget, sourceIndex );
                } else {
                    sourceParent.addView( mTarget, sourceIndex );
                    targetParent.addView( mSource, targetIndex );
                }
                
                // The source now sits where the last target was and is swapped with the next
                // target once that target's animation ends.
                if( mTargetList != null && mIndex < mTargetList.size() ) {
                    mTarget = mTargetList.get( mIndex++ );
                    mTarget.startAnimation(mAni);
                } else if( mTargetList == null || mIndex >= mTargetList.size() ) {
                    if( mSwitcherListener != null ){
                        mSwitcherListener.onSwitchAnimationEnd();
                    } 
                }
            }
        }        
    }

    /**
     * Posting with a 5 ms delay runs the swap from the view's message queue rather than inside the
     * animation callback.
     */
    public void onAnimationEnd(Animation animation) {
        mTarget.postDelayed( mSwap,  5 );
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
