/*
 * Gives typed access to the setting_dialog layout: two EditTexts, a close image, two
 * LinearLayouts, two Switches, and the root RelativeLayout, exposed a second time as reBg. inflate
 * inflates the layout, may attach it, and then calls bind. bind finds the seven child IDs in
 * order, throwing a NullPointerException that names the first missing one. The root is reused as
 * reBg instead of being looked up.
 */
package com.mivenex.wechat_helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.mivenex.wechat_helper.R;

public final class SettingDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText etRecentTime;

  @NonNull
  public final EditText etTime;

  @NonNull
  public final ImageView imgClose;

  @NonNull
  public final LinearLayout linChattime;

  @NonNull
  public final LinearLayout linUse;

  @NonNull
  public final RelativeLayout reBg;

  /**
   * The switches are platform android.widget.Switch views, and bind finds them by ID like the
   * other children.
   */
  @NonNull
  public final Switch switchA2dp;

  @NonNull
  public final Switch switchAuto;

  private SettingDialogBinding(@NonNull RelativeLayout rootView, @NonNull EditText etRecentTime,
      @NonNull EditText etTime, @NonNull ImageView imgClose, @NonNull LinearLayout linChattime,
      @NonNull LinearLayout linUse, @NonNull RelativeLayout reBg, @NonNull Switch switchA2dp,
      @NonNull Switch switchAuto) {
    this.rootView = rootView;
    this.etRecentTime = etRecentTime;
    this.etTime = etTime;
    this.imgClose = imgClose;
    this.linChattime = linChattime;
    this.linUse = linUse;
    this.reBg = reBg;
    this.switchA2dp = switchA2dp;
    this.switchAuto = switchAuto;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens below through addView, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.setting_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and each one records its ID in id first. If lin_use is missing,
    // for example, the break follows id = R.id.lin_use, and the message names lin_use.
    missingId: {
      id = R.id.et_recent_time;
      EditText etRecentTime = rootView.findViewById(id);
      if (etRecentTime == null) {
        break missingId;
      }

      id = R.id.et_time;
      EditText etTime = rootView.findViewById(id);
      if (etTime == null) {
        break missingId;
      }

      id = R.id.img_close;
      ImageView imgClose = rootView.findViewById(id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.lin_chattime;
      LinearLayout linChattime = rootView.findViewById(id);
      if (linChattime == null) {
        break missingId;
      }

      id = R.id.lin_use;
      LinearLayout linUse = rootView.findViewById(id);
      if (linUse == null) {
        break missingId;
      }

      // reBg is the root itself, not a child lookup, so it never changes id and cannot trigger the
      // missing-ID path. A root that is not a RelativeLayout throws ClassCastException here,
      // before the switch lookups run.
      RelativeLayout reBg = (RelativeLayout) rootView;

      id = R.id.switch_a2dp;
      Switch switchA2dp = rootView.findViewById(id);
      if (switchA2dp == null) {
        break missingId;
      }

      id = R.id.switch_auto;
      Switch switchAuto = rootView.findViewById(id);
      if (switchAuto == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed. rootView and reBg here are the same object.
      return new SettingDialogBinding((RelativeLayout) rootView, etRecentTime, etTime, imgClose,
          linChattime, linUse, reBg, switchA2dp, switchAuto);
    }
    // Only reached through a break, so id is the first missing view's ID. Its resource name goes
    // into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
