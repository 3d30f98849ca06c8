/*
 * Binds the activity_main_test layout, which exposes no child views, so the binding only wraps the
 * root CoordinatorLayout. inflate inflates the layout, may attach it to a parent, and then
 * delegates to bind, which checks the root for null and casts it.
 */
package com.mivenex.wechat_helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.mivenex.wechat_helper.R;

public final class ActivityMainTestBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  private ActivityMainTestBinding(@NonNull CoordinatorLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching. A non-null parent only supplies the layout params, and the
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_main_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainTestBinding bind(@NonNull View rootView) {
    // Casting null does not throw, so without this check a null root would be stored, and getRoot
    // would return null despite @NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityMainTestBinding((CoordinatorLayout) rootView);
  }
}
