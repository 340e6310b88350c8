/*
 * Builds an ad container that stacks an ObderenWebView under a dimmed overlay with a centered
 * spinner. Each constructor calls init, which builds the overlay, gets the web view from
 * createWebView, links it back to this container, and adds both children. showProgress and
 * hideProgress toggle the overlay. onMeasure keeps the overlay matched to the web view's reported
 * size.
 */
package com.obderen.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ObderenAdView extends RelativeLayout {
  @SuppressWarnings("unused")
  private static final String TAG = "ObderenAdView";
  
  protected ObderenWebView mObderenWebView;
  protected Context mContext;
  public boolean mForceExactWidth = true;
  public boolean mForceExactHeight = false;
  private int mScaleSize = 0;
  
  public ObderenAdView(Context context){
    super(context);
    init(context);
  }
  
  public ObderenAdView(Context context, AttributeSet attrs){
    super(context, attrs);
    init(context);
  }
  
  public ObderenAdView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    init(context);
  }
  
  /**
   * Assigned only in init, so showProgress and hideProgress must not run before init.
   */
  private LinearLayout mProgressLayout;
  public void showProgress(){
    mProgressLayout.setVisibility(VISIBLE);
  }
  public void hideProgress(){
    mProgressLayout.setVisibility(GONE);
  }
  
  public ObderenWebView getWebView(){
    return mObderenWebView;
  }
  
  /**
   * Called from init before the web view is linked and added, so a subclass can override it to
   * supply its own web view.
   */
  protected void createWebView(){
    mObderenWebView = new ObderenWebView(mContext, this);
  }
  

  public void init(Context context) {
    mContext = context;
    setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    RelativeLayout.LayoutParams wvLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

    RelativeLayout.LayoutParams progressLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The overlay starts at 0 by 0 and gets a real size only when onMeasure copies the web view's
    // actual dimensions.
    progressLayoutParams.width = 0;
    progressLayoutParams.height = 0;

    mProgressLayout = new LinearLayout(mContext);
    // Alpha 192 of 255 gives black at about 75% opacity.
    mProgressLayout.setBackgroundColor(Color.argb(192, 0, 0, 0));
    mProgressLayout.setGravity(Gravity.CENTER);
    ProgressBar spinner = new ProgressBar(mContext);
    spinner.setIndeterminate(true);
    // LinearLayout params take pixels, so the spinner is 50 by 50 pixels at any screen density.
    LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(50, 50);
    spinnerLayoutParams.gravity = Gravity.CENTER;
    spinner.setLayoutParams(spinnerLayoutParams);
    mProgressLayout.addView(spinner);

    createWebView();
    mObderenWebView.setAdViewContainer(this);
    hideProgress();
    addView(mObderenWebView, wvLayoutParams);
    // Added after the web view, so the overlay draws on top of it.
    addView(mProgressLayout, progressLayoutParams);
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
    // Setting the overlay size before super.onMeasure lets this measure pass use the new size.
    if (mProgressLayout != null){
      mProgressLayout.getLayoutParams().height = mObderenWebView.actualHeight;
      mProgressLayout.getLayoutParams().width = mObderenWebView.actualWidth;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  public void willRotateToInterfaceOrientation(int toInterfaceOrientation, double duration){
    // Empty by default; subclasses may override it to handle orientation changes.
}
  
  public int getScaleSize() {
    return mScaleSize;
  }

  public void setScaleSize(int mScaleSize) {
    this.mScaleSize = mScaleSize;
  }
}
