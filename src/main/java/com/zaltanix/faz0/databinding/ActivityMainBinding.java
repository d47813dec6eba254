/*
 * Wraps the views of the activity_main layout in one object, so callers reach each view through a
 * typed final field instead of repeated lookups. Control enters through either inflate overload or
 * through bind on an already inflated view, and inflate always builds the tree and then hands its
 * root to bind. bind finds each of the twenty-eight required children by id in a fixed order. Only
 * when all of them are present does it call the private constructor, so a returned binding never
 * holds a null field. If any child is absent, the lookup stops at that id and an exception naming
 * it is thrown instead.
 */
package com.zaltanix.faz0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltanix.faz0.OverlayView;
import com.zaltanix.faz0.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root is private and reachable only through getRoot, as the ViewBinding interface requires.
   * The child fields are public and final, so callers read them directly but can never reassign
   * them.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomStack;

  @NonNull
  public final LinearLayout captureBar;

  @NonNull
  public final TextView countsDetailText;

  @NonNull
  public final ScrollView countsScroll;

  @NonNull
  public final TextView countsText;

  @NonNull
  public final TextView debugDetailText;

  @NonNull
  public final LinearLayout debugPanel;

  @NonNull
  public final TextView debugText;

  @NonNull
  public final Button debugToggleButton;

  @NonNull
  public final ImageView glassesPreview;

  @NonNull
  public final Button glassesSettingsButton;

  @NonNull
  public final Spinner labelSpinner;

  @NonNull
  public final SwitchCompat modeSwitch;

  @NonNull
  public final OverlayView overlayView;

  @NonNull
  public final Button permissionButton;

  @NonNull
  public final LinearLayout permissionPanel;

  @NonNull
  public final TextView permissionText;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final Button recordButton;

  /**
   * Declared as plain View, so any view class placed under this id satisfies the lookup, and only
   * the View API is available through the field.
   */
  @NonNull
  public final View recordingBorder;

  @NonNull
  public final TextView rejectLabel;

  @NonNull
  public final SeekBar rejectSlider;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final Button singleFrameButton;

  @NonNull
  public final Button sourceButton;

  @NonNull
  public final Button switchCameraButton;

  @NonNull
  public final LinearLayout topButtons;

  /**
   * Private, so the only way to get an instance is through bind, which passes only non-null views.
   * Arguments follow the order in which the fields are declared, and the call in bind must list
   * them in the same order: several share a type, so a swap would still compile but wire the wrong
   * view to a field.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomStack,
      @NonNull LinearLayout captureBar, @NonNull TextView countsDetailText,
      @NonNull ScrollView countsScroll, @NonNull TextView countsText,
      @NonNull TextView debugDetailText, @NonNull LinearLayout debugPanel,
      @NonNull TextView debugText, @NonNull Button debugToggleButton, @NonNull ImageView glassesPreview,
      @NonNull Button glassesSettingsButton, @NonNull Spinner labelSpinner,
      @NonNull SwitchCompat modeSwitch, @NonNull OverlayView overlayView,
      @NonNull Button permissionButton, @NonNull LinearLayout permissionPanel,
      @NonNull TextView permissionText, @NonNull PreviewView previewView,
      @NonNull Button recordButton, @NonNull View recordingBorder, @NonNull TextView rejectLabel,
      @NonNull SeekBar rejectSlider, @NonNull TextView resultText, @NonNull Button shareButton,
      @NonNull Button singleFrameButton, @NonNull Button sourceButton,
      @NonNull Button switchCameraButton, @NonNull LinearLayout topButtons) {
    this.rootView = rootView;
    this.bottomStack = bottomStack;
    this.captureBar = captureBar;
    this.countsDetailText = countsDetailText;
    this.countsScroll = countsScroll;
    this.countsText = countsText;
    this.debugDetailText = debugDetailText;
    this.debugPanel = debugPanel;
    this.debugText = debugText;
    this.debugToggleButton = debugToggleButton;
    this.glassesPreview = glassesPreview;
    this.glassesSettingsButton = glassesSettingsButton;
    this.labelSpinner = labelSpinner;
    this.modeSwitch = modeSwitch;
    this.overlayView = overlayView;
    this.permissionButton = permissionButton;
    this.permissionPanel = permissionPanel;
    this.permissionText = permissionText;
    this.previewView = previewView;
    this.recordButton = recordButton;
    this.recordingBorder = recordingBorder;
    this.rejectLabel = rejectLabel;
    this.rejectSlider = rejectSlider;
    this.resultText = resultText;
    this.shareButton = shareButton;
    this.singleFrameButton = singleFrameButton;
    this.sourceButton = sourceButton;
    this.switchCameraButton = switchCameraButton;
    this.topButtons = topButtons;
  }

  /**
   * Returns the same ConstraintLayout that bind received; this is the view to hand to
   * setContentView or to add to a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so LayoutInflater does not turn the root element's layout attributes into
   * layout parameters.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching, because with true inflate would
    // return parent rather than the layout's own root, and bind needs that root. parent is still
    // passed so the root gets layout parameters that suit it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true; inflate(inflater, null, true) fails
      // here with a NullPointerException.
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws only after root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The labeled block lets each failed lookup jump straight past the constructor call while id
    // still holds the id that was not found. Falling out of the block is the only way to reach the
    // throw.
    missingId: {
      // Lookups run in alphabetical order of id name and stop at the first miss. For example, if
      // bottomStack and captureBar are both absent, only bottomStack is reported.
      id = R.id.bottomStack;
      // Searches the children of rootView for this id; a null result means the layout has no such
      // view.
      LinearLayout bottomStack = ViewBindings.findChildViewById(rootView, id);
      if (bottomStack == null) {
        break missingId;
      }

      id = R.id.captureBar;
      LinearLayout captureBar = ViewBindings.findChildViewById(rootView, id);
      if (captureBar == null) {
        break missingId;
      }

      id = R.id.countsDetailText;
      TextView countsDetailText = ViewBindings.findChildViewById(rootView, id);
      if (countsDetailText == null) {
        break missingId;
      }

      id = R.id.countsScroll;
      ScrollView countsScroll = ViewBindings.findChildViewById(rootView, id);
      if (countsScroll == null) {
        break missingId;
      }

      id = R.id.countsText;
      TextView countsText = ViewBindings.findChildViewById(rootView, id);
      if (countsText == null) {
        break missingId;
      }

      id = R.id.debugDetailText;
      TextView debugDetailText = ViewBindings.findChildViewById(rootView, id);
      if (debugDetailText == null) {
        break missingId;
      }

      id = R.id.debugPanel;
      LinearLayout debugPanel = ViewBindings.findChildViewById(rootView, id);
      if (debugPanel == null) {
        break missingId;
      }

      id = R.id.debugText;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.debugToggleButton;
      Button debugToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (debugToggleButton == null) {
        break missingId;
      }

      id = R.id.glassesPreview;
      ImageView glassesPreview = ViewBindings.findChildViewById(rootView, id);
      if (glassesPreview == null) {
        break missingId;
      }

      id = R.id.glassesSettingsButton;
      Button glassesSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (glassesSettingsButton == null) {
        break missingId;
      }

      id = R.id.labelSpinner;
      Spinner labelSpinner = ViewBindings.findChildViewById(rootView, id);
      if (labelSpinner == null) {
        break missingId;
      }

      id = R.id.modeSwitch;
      SwitchCompat modeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (modeSwitch == null) {
        break missingId;
      }

      id = R.id.overlayView;
      // The lookup's return type follows the variable it is assigned to. A view of another class
      // under this id therefore throws ClassCastException here instead of reaching the
      // missing-view error.
      OverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.permissionButton;
      Button permissionButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionButton == null) {
        break missingId;
      }

      id = R.id.permissionPanel;
      LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
      if (permissionPanel == null) {
        break missingId;
      }

      id = R.id.permissionText;
      TextView permissionText = ViewBindings.findChildViewById(rootView, id);
      if (permissionText == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recordButton;
      Button recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.recordingBorder;
      View recordingBorder = ViewBindings.findChildViewById(rootView, id);
      if (recordingBorder == null) {
        break missingId;
      }

      id = R.id.rejectLabel;
      TextView rejectLabel = ViewBindings.findChildViewById(rootView, id);
      if (rejectLabel == null) {
        break missingId;
      }

      id = R.id.rejectSlider;
      SeekBar rejectSlider = ViewBindings.findChildViewById(rootView, id);
      if (rejectSlider == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.singleFrameButton;
      Button singleFrameButton = ViewBindings.findChildViewById(rootView, id);
      if (singleFrameButton == null) {
        break missingId;
      }

      id = R.id.sourceButton;
      Button sourceButton = ViewBindings.findChildViewById(rootView, id);
      if (sourceButton == null) {
        break missingId;
      }

      id = R.id.switchCameraButton;
      Button switchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButton == null) {
        break missingId;
      }

      id = R.id.topButtons;
      LinearLayout topButtons = ViewBindings.findChildViewById(rootView, id);
      if (topButtons == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ConstraintLayout. bind on any other root
      // throws ClassCastException here, even after every child was found.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomStack, captureBar,
          countsDetailText, countsScroll, countsText, debugDetailText, debugPanel, debugText,
          debugToggleButton, glassesPreview, glassesSettingsButton, labelSpinner, modeSwitch,
          overlayView, permissionButton, permissionPanel, permissionText, previewView, recordButton,
          recordingBorder, rejectLabel, rejectSlider, resultText, shareButton, singleFrameButton,
          sourceButton, switchCameraButton, topButtons);
    }
    // Converts the numeric id into its full resource name, of the form package:id/name, so the
    // message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the NonNull contract on bind and on both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
