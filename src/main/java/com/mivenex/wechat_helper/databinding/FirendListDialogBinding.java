/*
 * Gives typed access to the firend_list_dialog layout: an add card, a close image, a ListView, and
 * the root RelativeLayout, exposed a second time as reBg. inflate inflates the layout, may attach
 * it, and then calls bind. bind finds the three child IDs in order and throws a
 * NullPointerException naming the first one that is missing. The root must be a RelativeLayout
 * because bind casts it.
 */
package com.mivenex.wechat_helper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.mivenex.wechat_helper.R;

public final class FirendListDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardAdd;

  @NonNull
  public final ImageView imgClose;

  @NonNull
  public final ListView listview;

  @NonNull
  public final RelativeLayout reBg;

  private FirendListDialogBinding(@NonNull RelativeLayout rootView, @NonNull CardView cardAdd,
      @NonNull ImageView imgClose, @NonNull ListView listview, @NonNull RelativeLayout reBg) {
    this.rootView = rootView;
    this.cardAdd = cardAdd;
    this.imgClose = imgClose;
    this.listview = listview;
    this.reBg = reBg;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirendListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirendListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the parent only supplies layout params. When attachToParent is
    // true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.firend_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirendListDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID of the lookup that just ran, so a break reports exactly that view,
    // for example listview if the ListView is absent.
    missingId: {
      id = R.id.card_add;
      CardView cardAdd = rootView.findViewById(id);
      if (cardAdd == null) {
        break missingId;
      }

      id = R.id.img_close;
      ImageView imgClose = rootView.findViewById(id);
      if (imgClose == null) {
        break missingId;
      }

      id = R.id.listview;
      ListView listview = rootView.findViewById(id);
      if (listview == null) {
        break missingId;
      }

      // reBg is not looked up. It is the root itself, so reBg and getRoot return the same
      // RelativeLayout, and a non-RelativeLayout root fails here with ClassCastException.
      RelativeLayout reBg = (RelativeLayout) rootView;

      return new FirendListDialogBinding((RelativeLayout) rootView, cardAdd, imgClose, listview,
          reBg);
    }
    // Only reached through a break, when id is the first missing ID. getResourceName turns it into
    // a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
