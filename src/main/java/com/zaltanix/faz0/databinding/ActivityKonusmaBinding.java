/*
 * Binds the views of the activity_konusma layout, rooted in a ConstraintLayout, to typed final
 * fields. These include an OverlayView and a Material LinearProgressIndicator. inflate builds the
 * tree and calls bind. bind looks up each id in turn, throws with the name of the first absent
 * one, and otherwise builds the instance through the private constructor. The layout root is
 * reachable through both getRoot and the public root field, which hold the same object.
 */
package com.zaltanix.faz0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.zaltanix.faz0.OverlayView;
import com.zaltanix.faz0.R;

public final class ActivityKonusmaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearProgressIndicator confidenceBar;

  @NonNull
  public final TextView confidenceText;

  @NonNull
  public final TextView debugText;

  @NonNull
  public final ImageView glassesPreview;

  @NonNull
  public final ImageButton linkButton;

  /**
   * findChildViewById is generic, so its result is cast to OverlayView on assignment. A view of
   * another class under this id fails in bind with a ClassCastException, not with the missing-view
   * error.
   */
  @NonNull
  public final OverlayView overlayView;

  @NonNull
  public final LinearLayout resultCard;

  @NonNull
  public final TextView resultText;

  /**
   * Not looked up by id: bind sets it to rootView itself, so it is the object getRoot returns and
   * can never be reported missing.
   */
  @NonNull
  public final ConstraintLayout root;

  /**
   * Typed as a plain View, so any view class under this id is accepted; the same holds for
   * statusDot.
   */
  @NonNull
  public final View stateDot;

  @NonNull
  public final TextView stateText;

  @NonNull
  public final View statusDot;

  @NonNull
  public final LinearLayout statusPill;

  @NonNull
  public final TextView statusText;

  /**
   * Receives rootView and root as the same ConstraintLayout from bind and stores them without
   * checks.
   */
  private ActivityKonusmaBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull LinearProgressIndicator confidenceBar,
      @NonNull TextView confidenceText, @NonNull TextView debugText,
      @NonNull ImageView glassesPreview, @NonNull ImageButton linkButton,
      @NonNull OverlayView overlayView, @NonNull LinearLayout resultCard,
      @NonNull TextView resultText, @NonNull ConstraintLayout root, @NonNull View stateDot,
      @NonNull TextView stateText, @NonNull View statusDot, @NonNull LinearLayout statusPill,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.confidenceBar = confidenceBar;
    this.confidenceText = confidenceText;
    this.debugText = debugText;
    this.glassesPreview = glassesPreview;
    this.linkButton = linkButton;
    this.overlayView = overlayView;
    this.resultCard = resultCard;
    this.resultText = resultText;
    this.root = root;
    this.stateDot = stateDot;
    this.stateText = stateText;
    this.statusDot = statusDot;
    this.statusPill = statusPill;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKonusmaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKonusmaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the returned view is the layout's root and not the parent.
    // Attaching is done by hand below, so bind always receives that root.
    View root = inflater.inflate(R.layout.activity_konusma, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in field order and skips root, which needs no search.
   */
  @NonNull
  public static ActivityKonusmaBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below, with its id kept in `id`.
    int id;
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.confidenceBar;
      LinearProgressIndicator confidenceBar = ViewBindings.findChildViewById(rootView, id);
      if (confidenceBar == null) {
        break missingId;
      }

      id = R.id.confidenceText;
      TextView confidenceText = ViewBindings.findChildViewById(rootView, id);
      if (confidenceText == null) {
        break missingId;
      }

      id = R.id.debugText;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.glassesPreview;
      ImageView glassesPreview = ViewBindings.findChildViewById(rootView, id);
      if (glassesPreview == null) {
        break missingId;
      }

      id = R.id.linkButton;
      ImageButton linkButton = ViewBindings.findChildViewById(rootView, id);
      if (linkButton == null) {
        break missingId;
      }

      id = R.id.overlayView;
      OverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.resultCard;
      LinearLayout resultCard = ViewBindings.findChildViewById(rootView, id);
      if (resultCard == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      // The cast comes mid-sequence. A rootView that is not a ConstraintLayout fails here with a
      // ClassCastException, but only after the first nine lookups have succeeded. If one of those
      // views were missing, the missing-view error would be thrown first.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.stateDot;
      View stateDot = ViewBindings.findChildViewById(rootView, id);
      if (stateDot == null) {
        break missingId;
      }

      id = R.id.stateText;
      TextView stateText = ViewBindings.findChildViewById(rootView, id);
      if (stateText == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusPill;
      LinearLayout statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // rootView is cast again here and is the same object as root.
      return new ActivityKonusmaBinding((ConstraintLayout) rootView, backButton, confidenceBar,
          confidenceText, debugText, glassesPreview, linkButton, overlayView, resultCard,
          resultText, root, stateDot, stateText, statusDot, statusPill, statusText);
    }
    // For example, a missing statusPill leaves id at R.id.statusPill, and the message ends with
    // id/statusPill.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
