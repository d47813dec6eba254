/*
 * Wraps the views of the activity_menu layout, whose root is a ScrollView, in one object with a
 * final field per child. It is built the same way as the main screen's binding: inflate builds the
 * tree, bind looks up six children by id, and only a complete set reaches the private constructor.
 */
package com.zaltanix.faz0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltanix.faz0.R;

public final class ActivityMenuBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Kept as plain View, so any view class under this id passes the lookup.
   */
  @NonNull
  public final View badgeDot;

  @NonNull
  public final TextView badgeText;

  @NonNull
  public final LinearLayout baglantiCard;

  @NonNull
  public final LinearLayout dinlemeCard;

  @NonNull
  public final LinearLayout konusmaCard;

  @NonNull
  public final LinearLayout toplamaCard;

  /**
   * Parameters must stay in field order. Four of them are LinearLayouts, so swapping two in the
   * call in bind would compile but wire the wrong views.
   */
  private ActivityMenuBinding(@NonNull ScrollView rootView, @NonNull View badgeDot,
      @NonNull TextView badgeText, @NonNull LinearLayout baglantiCard,
      @NonNull LinearLayout dinlemeCard, @NonNull LinearLayout konusmaCard,
      @NonNull LinearLayout toplamaCard) {
    this.rootView = rootView;
    this.badgeDot = badgeDot;
    this.badgeText = badgeText;
    this.baglantiCard = baglantiCard;
    this.dinlemeCard = dinlemeCard;
    this.konusmaCard = konusmaCard;
    this.toplamaCard = toplamaCard;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root rather than parent. parent
    // must be non-null when attachToParent is true, or the addView call below throws.
    View root = inflater.inflate(R.layout.activity_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMenuBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // A miss at any id jumps past the return with id holding that id, so only the first missing
    // view in this order is named.
    missingId: {
      id = R.id.badgeDot;
      View badgeDot = ViewBindings.findChildViewById(rootView, id);
      if (badgeDot == null) {
        break missingId;
      }

      id = R.id.badgeText;
      TextView badgeText = ViewBindings.findChildViewById(rootView, id);
      if (badgeText == null) {
        break missingId;
      }

      id = R.id.baglantiCard;
      LinearLayout baglantiCard = ViewBindings.findChildViewById(rootView, id);
      if (baglantiCard == null) {
        break missingId;
      }

      id = R.id.dinlemeCard;
      LinearLayout dinlemeCard = ViewBindings.findChildViewById(rootView, id);
      if (dinlemeCard == null) {
        break missingId;
      }

      id = R.id.konusmaCard;
      LinearLayout konusmaCard = ViewBindings.findChildViewById(rootView, id);
      if (konusmaCard == null) {
        break missingId;
      }

      id = R.id.toplamaCard;
      LinearLayout toplamaCard = ViewBindings.findChildViewById(rootView, id);
      if (toplamaCard == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a ScrollView, even when all six
      // children were found.
      return new ActivityMenuBinding((ScrollView) rootView, badgeDot, badgeText, baglantiCard,
          dinlemeCard, konusmaCard, toplamaCard);
    }
    // Turns the numeric id into its resource name so the exception message identifies the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
