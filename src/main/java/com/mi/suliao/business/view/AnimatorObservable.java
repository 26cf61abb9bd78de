/*
 * Relays animator and touch callbacks to any number of OnAnimatorChanged listeners through one
 * shared instance. Callers get the instance from createInstacne and register listeners. Each
 * callback this class implements then forwards the same arguments to every registered listener, in
 * registration order.
 */
package com.mi.suliao.business.view;

import android.view.View;

import com.mi.suliao.business.base.OnAnimatorChanged;

import java.util.ArrayList;
import java.util.List;

public class AnimatorObservable implements OnAnimatorChanged {

    /**
     * Lazily set by createInstacne; once set it is never replaced, so every caller shares one
     * listener list.
     */
    private static AnimatorObservable mInstance = null;
    private List<OnAnimatorChanged> mAnimatorListeners = new ArrayList<OnAnimatorChanged>();
    
    /**
     * The class lock makes concurrent first calls create only one instance.
     */
    public static AnimatorObservable createInstacne() {
         synchronized (AnimatorObservable.class)
         {
             if(mInstance == null)
             {
                 mInstance = new AnimatorObservable();
             }
             return mInstance;
         }
    }
    
    /**
     * Listeners are compared by identity, not equals, so registering the same object twice keeps
     * one entry; null is ignored.
     */
    public void registerListener(OnAnimatorChanged listener) {
        if(listener != null) {
            for(int i=0;i<mAnimatorListeners.size();i++) {
            	if(mAnimatorListeners.get(i) == listener) {
            		return;
            	}
            }
            mAnimatorListeners.add(listener);
        }
    }

    /**
     * Removes only the first identical entry; an unregistered or null listener leaves the list
     * unchanged.
     */
    public void unRegisterListener(OnAnimatorChanged listener) {
        if(listener != null) {
            for(int i=0;i<mAnimatorListeners.size();i++) {
                if(mAnimatorListeners.get(i) == listener) {
                    mAnimatorListeners.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onAnimatorPause() {
        for(int i=0;i<mAnimatorListeners.size();i++) {
            mAnimatorListeners.get(i).onAnimatorPause();
        }
    }
    
    @Override
    public void onAnimatorResume() {
        for(int i=0;i<mAnimatorListeners.size();i++) {
            mAnimatorListeners.get(i).onAnimatorResume();
        }
    }
    
    @Override
    public void onViewTouchDown(View view, boolean clickable) {
        for(int i=0;i<mAnimatorListeners.size();i++) {
            mAnimatorListeners.get(i).onViewTouchDown(view, clickable);
        }
    }

    @Override
    public void onViewTouchUp(View view) {
        for(int i=0;i<mAnimatorListeners.size();i++) {
            mAnimatorListeners.get(i).onViewTouchUp(view);
        }
    }

    @Override
    public void onViewMove(View view) {
    	for(int i=0;i<mAnimatorListeners.size();i++) {
            mAnimatorListeners.get(i).onViewMove(view);
    	}
    }
}
