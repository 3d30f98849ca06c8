/*
 * Gives typed access to the widgets of the activity_main layout, so callers never call
 * findViewById themselves. A caller gets an instance from inflate, which inflates the layout and
 * passes the result to bind, or by handing an already-inflated root straight to bind. bind looks
 * up every required child ID in a fixed order and builds the binding only if all of them are
 * found. The first lookup that returns null stops the search and throws a NullPointerException
 * naming that ID. The root is cast to CoordinatorLayout, and getRoot returns that same object.
 */
package com.mivenex.wechat_helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.mivenex.wechat_helper.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root view that was passed to bind. It is kept private and reached only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public field below holds a non-null view once an instance exists, because bind rejects a
   * missing view before it calls the constructor.
   */
  @NonNull
  public final CardView cardToSettting;

  @NonNull
  public final ImageView imgBt;

  @NonNull
  public final ImageView imgFir;

  @NonNull
  public final ImageView imgLeft;

  @NonNull
  public final ImageView imgRight;

  @NonNull
  public final ImageView imgSetting;

  @NonNull
  public final LinearLayout lastChat;

  @NonNull
  public final TextView lastFriend;

  @NonNull
  public final LinearLayout linServiceReady;

  @NonNull
  public final LinearLayout linServiceUnready;

  @NonNull
  public final RelativeLayout reChat;

  @NonNull
  public final RelativeLayout reRecentList;

  @NonNull
  public final RelativeLayout reRecentMsg;

  @NonNull
  public final RelativeLayout reSendVoice;

  @NonNull
  public final RelativeLayout reToText;

  @NonNull
  public final RelativeLayout speakNotification;

  @NonNull
  public final TextView tvFriend;

  @NonNull
  public final TextView tvRea;

  @NonNull
  public final TextView tvRead;

  @NonNull
  public final TextView tvSend;

  @NonNull
  public final TextView tvSend2;

  @NonNull
  public final TextView tvSend3;

  @NonNull
  public final TextView tvSend4;

  @NonNull
  public final View viewCenter;

  @NonNull
  public final View viewLeft;

  @NonNull
  public final View viewRight;

  /**
   * The constructor is private, so bind is the only way to build an instance. Its parameter order
   * must match the argument order in bind's constructor call, or views of the same type would be
   * stored in the wrong fields.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull CardView cardToSettting,
      @NonNull ImageView imgBt, @NonNull ImageView imgFir, @NonNull ImageView imgLeft,
      @NonNull ImageView imgRight, @NonNull ImageView imgSetting, @NonNull LinearLayout lastChat,
      @NonNull TextView lastFriend, @NonNull LinearLayout linServiceReady,
      @NonNull LinearLayout linServiceUnready, @NonNull RelativeLayout reChat,
      @NonNull RelativeLayout reRecentList, @NonNull RelativeLayout reRecentMsg,
      @NonNull RelativeLayout reSendVoice, @NonNull RelativeLayout reToText,
      @NonNull RelativeLayout speakNotification, @NonNull TextView tvFriend, @NonNull TextView tvRea,
      @NonNull TextView tvRead, @NonNull TextView tvSend, @NonNull TextView tvSend2,
      @NonNull TextView tvSend3, @NonNull TextView tvSend4, @NonNull View viewCenter,
      @NonNull View viewLeft, @NonNull View viewRight) {
    this.rootView = rootView;
    this.cardToSettting = cardToSettting;
    this.imgBt = imgBt;
    this.imgFir = imgFir;
    this.imgLeft = imgLeft;
    this.imgRight = imgRight;
    this.imgSetting = imgSetting;
    this.lastChat = lastChat;
    this.lastFriend = lastFriend;
    this.linServiceReady = linServiceReady;
    this.linServiceUnready = linServiceUnready;
    this.reChat = reChat;
    this.reRecentList = reRecentList;
    this.reRecentMsg = reRecentMsg;
    this.reSendVoice = reSendVoice;
    this.reToText = reToText;
    this.speakNotification = speakNotification;
    this.tvFriend = tvFriend;
    this.tvRea = tvRea;
    this.tvRead = tvRead;
    this.tvSend = tvSend;
    this.tvSend2 = tvSend2;
    this.tvSend3 = tvSend3;
    this.tvSend4 = tvSend4;
    this.viewCenter = viewCenter;
    this.viewLeft = viewLeft;
    this.viewRight = viewRight;
  }

  /**
   * Returns the same root object that bind received, which is the outermost view of the layout.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's XML layout params have no parent to be resolved against, and
    // the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. A given parent only supplies the layout params
    // here, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null despite @Nullable, or the addView call
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before calling findViewById, so a break leaves id set to the
    // ID that failed. For example, if img_bt is absent, the break happens right after id =
    // R.id.img_bt, and the message names img_bt. Lookups run in order, so only the first missing
    // ID is reported.
    missingId: {
      id = R.id.card_to_settting;
      // findViewById searches the root and all of its descendants, so these views may be nested at
      // any depth.
      CardView cardToSettting = rootView.findViewById(id);
      if (cardToSettting == null) {
        break missingId;
      }

      id = R.id.img_bt;
      ImageView imgBt = rootView.findViewById(id);
      if (imgBt == null) {
        break missingId;
      }

      id = R.id.img_fir;
      ImageView imgFir = rootView.findViewById(id);
      if (imgFir == null) {
        break missingId;
      }

      id = R.id.img_left;
      ImageView imgLeft = rootView.findViewById(id);
      if (imgLeft == null) {
        break missingId;
      }

      id = R.id.img_right;
      ImageView imgRight = rootView.findViewById(id);
      if (imgRight == null) {
        break missingId;
      }

      id = R.id.img_setting;
      ImageView imgSetting = rootView.findViewById(id);
      if (imgSetting == null) {
        break missingId;
      }

      id = R.id.last_chat;
      LinearLayout lastChat = rootView.findViewById(id);
      if (lastChat == null) {
        break missingId;
      }

      id = R.id.last_friend;
      TextView lastFriend = rootView.findViewById(id);
      if (lastFriend == null) {
        break missingId;
      }

      id = R.id.lin_service_ready;
      LinearLayout linServiceReady = rootView.findViewById(id);
      if (linServiceReady == null) {
        break missingId;
      }

      id = R.id.lin_service_unready;
      LinearLayout linServiceUnready = rootView.findViewById(id);
      if (linServiceUnready == null) {
        break missingId;
      }

      id = R.id.re_chat;
      RelativeLayout reChat = rootView.findViewById(id);
      if (reChat == null) {
        break missingId;
      }

      id = R.id.re_recent_list;
      RelativeLayout reRecentList = rootView.findViewById(id);
      if (reRecentList == null) {
        break missingId;
      }

      id = R.id.re_recent_msg;
      RelativeLayout reRecentMsg = rootView.findViewById(id);
      if (reRecentMsg == null) {
        break missingId;
      }

      id = R.id.re_send_voice;
      RelativeLayout reSendVoice = rootView.findViewById(id);
      if (reSendVoice == null) {
        break missingId;
      }

      id = R.id.re_to_text;
      RelativeLayout reToText = rootView.findViewById(id);
      if (reToText == null) {
        break missingId;
      }

      id = R.id.speak_notification;
      RelativeLayout speakNotification = rootView.findViewById(id);
      if (speakNotification == null) {
        break missingId;
      }

      id = R.id.tv_friend;
      TextView tvFriend = rootView.findViewById(id);
      if (tvFriend == null) {
        break missingId;
      }

      id = R.id.tv_rea;
      TextView tvRea = rootView.findViewById(id);
      if (tvRea == null) {
        break missingId;
      }

      id = R.id.tv_read;
      TextView tvRead = rootView.findViewById(id);
      if (tvRead == null) {
        break missingId;
      }

      id = R.id.tv_send;
      TextView tvSend = rootView.findViewById(id);
      if (tvSend == null) {
        break missingId;
      }

      id = R.id.tv_send2;
      TextView tvSend2 = rootView.findViewById(id);
      if (tvSend2 == null) {
        break missingId;
      }

      id = R.id.tv_send3;
      TextView tvSend3 = rootView.findViewById(id);
      if (tvSend3 == null) {
        break missingId;
      }

      id = R.id.tv_send4;
      TextView tvSend4 = rootView.findViewById(id);
      if (tvSend4 == null) {
        break missingId;
      }

      id = R.id.view_center;
      View viewCenter = rootView.findViewById(id);
      if (viewCenter == null) {
        break missingId;
      }

      id = R.id.view_left;
      View viewLeft = rootView.findViewById(id);
      if (viewLeft == null) {
        break missingId;
      }

      id = R.id.view_right;
      View viewRight = rootView.findViewById(id);
      if (viewRight == null) {
        break missingId;
      }

      // Reached only when all 26 lookups succeed. The cast throws ClassCastException if the
      // layout's root is not a CoordinatorLayout.
      return new ActivityMainBinding((CoordinatorLayout) rootView, cardToSettting, imgBt, imgFir,
          imgLeft, imgRight, imgSetting, lastChat, lastFriend, linServiceReady, linServiceUnready,
          reChat, reRecentList, reRecentMsg, reSendVoice, reToText, speakNotification, tvFriend,
          tvRea, tvRead, tvSend, tvSend2, tvSend3, tvSend4, viewCenter, viewLeft, viewRight);
    }
    // Turns the numeric ID into its full resource name for the message. The local String shares
    // its name with the block label, which Java allows because labels and variables are in
    // separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
