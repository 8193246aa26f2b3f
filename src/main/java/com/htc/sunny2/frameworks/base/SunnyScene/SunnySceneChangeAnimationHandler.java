/*
 * Runs the out and in animations of one scene change through the phases prepare, create, play,
 * start and end, always handling the out animation before the in one. The scene change type is
 * mapped to an in state and an out state that are passed to each callback. Only animations whose
 * onPrepareAnimation returns true join create, play and start; each one bumps both the listener's
 * count and mAnimationReference. After each callback except start, the matching
 * ISceneAnimationSecured flag is checked, and SunnySceneChangeAnimationHandler throws
 * SunnyExceptionSuperNotCalled if it is false. The handler set in createAnimation carries delayed
 * messages posted through IMessenger.
 */
package com.htc.sunny2.frameworks.base.SunnyScene;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.sunny2.frameworks.base.interfaces.IMessenger;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimationSecured;

public class SunnySceneChangeAnimationHandler implements IMessenger {

    private final String            LOG_TAG = SunnySceneChangeAnimationHandler.class.getSimpleName();
    /**
     * Set to -1 by reset until prepareSceneAnimation stores the new type.
     */
    private int                     mSceneChangeType = -1;
    private ISceneAnimationSecured  mSceneAnimIn = null;
    private ISceneAnimationSecured  mSceneAnimOut = null;
    private Bundle                  mBundleIn = null;
    private Bundle                  mBundleOut = null;
    private Handler                 mHandler = null;
    /**
     * Number of animations that accepted preparation, from 0 to 2; cleared by reset.
     */
    private int                     mAnimationReference = 0; 
    /**
     * Only changes the out state for change type 1.
     */
    private boolean                 mIsSceneForceClose = false;
    private boolean                 mExistsAnimIn = false;
    private boolean                 mExistsAnimOut = false;
    private SunnySceneChangeHandler.sceneAnimationListener  mAnimationListener = null;
    
    private void increment(){
        mAnimationReference++;
    }
    
    public int getReferences(){
        return mAnimationReference;
    }
    
    public int getSceneChangeType(){
        return mSceneChangeType;
    }
    /**
     * Maps type 0 or 1 to 0 and type 2 to 1; any other type yields -1.
     */
    private int getAnimationInState(int nSceneChangeType){
        int nAnimationState = -1;

        if (0 == nSceneChangeType){
            nAnimationState = 0;
        }
        else if ( 1 == nSceneChangeType){
            nAnimationState = 0;
        }
        else if ( 2 == nSceneChangeType){
            nAnimationState = 1;
        }
        return nAnimationState;
    }
    
    /**
     * Maps type 1 to 2 when force-closing and to 3 otherwise, and type 2 to 2; type 0 and unknown
     * types yield -1.
     */
    private int getAnimationOutState(int nSceneChangeType){
        int nAnimationState = -1;

        if ( 1 == nSceneChangeType){
            
            if ( mIsSceneForceClose ){
                nAnimationState = 2;
            }
            else{
                nAnimationState = 3;
            }
        }
        else if ( 2 == nSceneChangeType ){
            nAnimationState = 2;
            
        }
        return nAnimationState;
    }

    /**
     * Must be the first phase. The listener is assigned before reset because reset calls its
     * reset. Both animations must implement ISceneAnimationSecured, or the casts throw
     * ClassCastException. For example, type 1 with force close prepares out with state 2 and in
     * with state 0.
     */
    public void prepareSceneAnimation(SunnySceneChangeHandler.sceneAnimationListener aniListener, ISceneAnimation animIn, ISceneAnimation animOut, int nSceneChangeType, boolean bIsForceClose){
        mAnimationListener = aniListener;
        reset();
        mSceneAnimIn = (ISceneAnimationSecured)animIn;
        mSceneAnimOut = (ISceneAnimationSecured)animOut;
        mSceneChangeType = nSceneChangeType;
        mIsSceneForceClose = bIsForceClose; 
        
        int nAnimationInState = getAnimationInState(nSceneChangeType);
        int nAnimationOutState = getAnimationOutState(nSceneChangeType);
        
        // If the out check throws, the in animation is never prepared, though the counts already
        // reflect the out one.
        if (mSceneAnimOut != null && true == mSceneAnimOut.onPrepareAnimation(nAnimationOutState)){
            if (mSceneAnimOut.isSecureAnimationPrepare()){
                mExistsAnimOut = true;
                mAnimationListener.increment();
                increment();
            }
            else{
                throw new SunnyExceptionSuperNotCalled("onPrepareAnimation out");
            }
        }
        
        if (mSceneAnimIn != null && true == mSceneAnimIn.onPrepareAnimation(nAnimationInState)){
            if (mSceneAnimIn.isSecureAnimationPrepare()){
                mExistsAnimIn = true;
                mAnimationListener.increment();
                increment();
            }
            else {
                throw new SunnyExceptionSuperNotCalled("onPrepareAnimation in");
            }
        }
         
    }
    
    /**
     * Stores the handler first so posted messages work from this phase on; the bundles are kept
     * for playAnimation.
     */
    public void createAnimation(Handler mainHandler){
        setHandler(mainHandler);
        int nAnimationInState = getAnimationInState(mSceneChangeType);
        int nAnimationOutState = getAnimationOutState(mSceneChangeType);
        
        if (mSceneAnimOut != null && true == mExistsAnimOut){
            mBundleOut = mSceneAnimOut.onCreateAnimation(nAnimationOutState);
            if (!mSceneAnimOut.isSecureAnimationCreate()){
                throw new SunnyExceptionSuperNotCalled("onCreateAnimation out");
            }
        }
        
        if (mSceneAnimIn != null && true == mExistsAnimIn){
            mBundleIn = mSceneAnimIn.onCreateAnimation(nAnimationInState);
            if (!mSceneAnimIn.isSecureAnimationCreate()){
                throw new SunnyExceptionSuperNotCalled("onCreateAnimation in");
            }
        }
    }

    public void playAnimation (){

        if (mSceneAnimOut != null && true == mExistsAnimOut){
            // Each animation receives both bundles and the shared listener; the bundle of an
            // animation that did not take part stays null.
            mSceneAnimOut.onPlayAnimation(mBundleIn,mBundleOut,mAnimationListener);
            if (!mSceneAnimOut.isSecureAnimationPlay()){
                throw new SunnyExceptionSuperNotCalled("onPlayAnimation out");
            }
        }
        
        if (mSceneAnimIn != null && true == mExistsAnimIn){
            mSceneAnimIn.onPlayAnimation(mBundleIn, mBundleOut, mAnimationListener);
            if (!mSceneAnimIn.isSecureAnimationPlay()){
                throw new SunnyExceptionSuperNotCalled("onPlayAnimation in");
            }
        }
        
    }
    
    /**
     * Unlike the other phases, this one performs no secured-flag check.
     */
    public void startAnimation(){
        int nAnimationInState = getAnimationInState(mSceneChangeType);
        int nAnimationOutState = getAnimationOutState(mSceneChangeType);
        
        if (mSceneAnimOut != null && true == mExistsAnimOut){
            mSceneAnimOut.onStartAnimation(nAnimationOutState);
        }
        
        if (mSceneAnimIn != null && true == mExistsAnimIn){
            mSceneAnimIn.onStartAnimation(nAnimationInState);
        }
        
    }
    
    public void endAnimation(){

        int nAnimationInState = getAnimationInState(mSceneChangeType);
        int nAnimationOutState = getAnimationOutState(mSceneChangeType);
        
        // End ignores mExistsAnimOut and mExistsAnimIn, so even an animation that declined
        // preparation receives onAnimationEnd and is checked.
        if (mSceneAnimOut != null ){
            mSceneAnimOut.onAnimationEnd(nAnimationOutState);
            if (!mSceneAnimOut.isSecureAnimationEnd()){
                throw new SunnyExceptionSuperNotCalled("onAnimationEnd out");
            }
        }
        
        if (mSceneAnimIn != null){
            mSceneAnimIn.onAnimationEnd(nAnimationInState);
            if (!mSceneAnimIn.isSecureAnimationEnd()){
                throw new SunnyExceptionSuperNotCalled("onAnimationEnd in");
            }
        }
        
    }
    private void reset(){
        mSceneChangeType = -1;
        mSceneAnimIn = null;
        mSceneAnimOut = null;
        mBundleIn = null;
        mBundleOut = null;
        mHandler = null;
        setHandler(null);
        mAnimationListener.reset();
        mAnimationReference = 0;
        mIsSceneForceClose = false;
        mExistsAnimIn = false;
        mExistsAnimOut = false;
    }
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onPostMessage(int nMessageID, Object messageObj, int nDelayMilliSecond) {
        // Messages are dropped when no handler is set, for example after prepareSceneAnimation and
        // before createAnimation.
        if ( mHandler != null)
            mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, messageObj), nDelayMilliSecond);
    }
    @Override
    public boolean onMessage(Message message) {
        return false;
    }


}
