/*
 * Callback contract for touch down, move and up on views, plus animator pause and resume.
 */
package com.mi.suliao.business.base;

import android.view.View;

public interface OnAnimatorChanged {
  void onViewTouchDown(final View view, final boolean isDragViewImage);
  void onViewTouchUp(final View view);
  void onAnimatorPause();
  void onAnimatorResume();
  void onViewMove(View view);
}
