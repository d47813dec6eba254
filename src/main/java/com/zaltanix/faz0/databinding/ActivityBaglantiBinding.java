/*
 * Binds the views of the activity_baglanti layout to typed final fields, so callers reach each
 * control without doing their own lookups. Either inflate overload builds the view tree and passes
 * it to bind. bind searches that tree for each required id and builds one instance through the
 * private constructor. It fails as soon as an id is absent, so a binding is never returned with
 * views missing. An instance holds only these view references, each set once at construction.
 */
package com.zaltanix.faz0.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zaltanix.faz0.R;

/**
 * Instances come only from bind, so every public field is non-null once construction succeeds.
 */
public final class ActivityBaglantiBinding implements ViewBinding {
  /**
   * The layout root, exposed only through getRoot. bind casts the given view to ScrollView, so a
   * tree with any other root type fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText hostInput;

  @NonNull
  public final CheckBox mdnsCheck;

  @NonNull
  public final CheckBox mirrorCheck;

  @NonNull
  public final RadioButton oledAyni;

  @NonNull
  public final RadioButton oledAyrik;

  /**
   * Looked up on its own, apart from oledAyni, oledAyrik and oledPanel. bind only checks that each
   * of these ids exists in the tree, not that the three buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup oledGroup;

  @NonNull
  public final RadioButton oledPanel;

  @NonNull
  public final TextView qualityLabel;

  @NonNull
  public final SeekBar qualitySlider;

  @NonNull
  public final Spinner rotationSpinner;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button screenTestButton;

  @NonNull
  public final Spinner sizeSpinner;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final EditText streamPortInput;

  @NonNull
  public final Button testButton;

  @NonNull
  public final EditText wifiPasswordInput;

  @NonNull
  public final Button wifiSendButton;

  @NonNull
  public final EditText wifiSsidInput;

  /**
   * Only stores the references and checks nothing itself; bind is where every argument is
   * guaranteed non-null.
   */
  private ActivityBaglantiBinding(@NonNull ScrollView rootView, @NonNull EditText hostInput,
      @NonNull CheckBox mdnsCheck, @NonNull CheckBox mirrorCheck, @NonNull RadioButton oledAyni,
      @NonNull RadioButton oledAyrik, @NonNull RadioGroup oledGroup,
      @NonNull RadioButton oledPanel, @NonNull TextView qualityLabel,
      @NonNull SeekBar qualitySlider, @NonNull Spinner rotationSpinner, @NonNull Button saveButton,
      @NonNull Button screenTestButton, @NonNull Spinner sizeSpinner, @NonNull TextView statusText,
      @NonNull EditText streamPortInput, @NonNull Button testButton,
      @NonNull EditText wifiPasswordInput, @NonNull Button wifiSendButton,
      @NonNull EditText wifiSsidInput) {
    this.rootView = rootView;
    this.hostInput = hostInput;
    this.mdnsCheck = mdnsCheck;
    this.mirrorCheck = mirrorCheck;
    this.oledAyni = oledAyni;
    this.oledAyrik = oledAyrik;
    this.oledGroup = oledGroup;
    this.oledPanel = oledPanel;
    this.qualityLabel = qualityLabel;
    this.qualitySlider = qualitySlider;
    this.rotationSpinner = rotationSpinner;
    this.saveButton = saveButton;
    this.screenTestButton = screenTestButton;
    this.sizeSpinner = sizeSpinner;
    this.statusText = statusText;
    this.streamPortInput = streamPortInput;
    this.testButton = testButton;
    this.wifiPasswordInput = wifiPasswordInput;
    this.wifiSendButton = wifiSendButton;
    this.wifiSsidInput = wifiSsidInput;
  }

  /**
   * Returns the very view passed to bind, typed as ScrollView because of the cast made there.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the root gets no layout params from a container and is not attached, so
   * placing it is left to the caller.
   */
  @NonNull
  public static ActivityBaglantiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBaglantiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is wanted. The parent then only
    // supplies layout params, and the returned view stays the layout's own root rather than the
    // parent, which is the view bind must receive.
    View root = inflater.inflate(R.layout.activity_baglanti, parent, false);
    // Passing attachToParent as true requires a non-null parent, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already inflated view whose tree holds these ids, not only trees made by inflate.
   * Lookups run in field order, so when several views are absent only the first in that order is
   * reported.
   */
  @NonNull
  public static ActivityBaglantiBinding bind(@NonNull View rootView) {
    // The first missing view breaks out to the error below, with its id kept in `id`.
    int id;
    missingId: {
      id = R.id.hostInput;
      EditText hostInput = ViewBindings.findChildViewById(rootView, id);
      if (hostInput == null) {
        break missingId;
      }

      id = R.id.mdnsCheck;
      CheckBox mdnsCheck = ViewBindings.findChildViewById(rootView, id);
      if (mdnsCheck == null) {
        break missingId;
      }

      id = R.id.mirrorCheck;
      CheckBox mirrorCheck = ViewBindings.findChildViewById(rootView, id);
      if (mirrorCheck == null) {
        break missingId;
      }

      id = R.id.oledAyni;
      RadioButton oledAyni = ViewBindings.findChildViewById(rootView, id);
      if (oledAyni == null) {
        break missingId;
      }

      id = R.id.oledAyrik;
      RadioButton oledAyrik = ViewBindings.findChildViewById(rootView, id);
      if (oledAyrik == null) {
        break missingId;
      }

      id = R.id.oledGroup;
      RadioGroup oledGroup = ViewBindings.findChildViewById(rootView, id);
      if (oledGroup == null) {
        break missingId;
      }

      id = R.id.oledPanel;
      RadioButton oledPanel = ViewBindings.findChildViewById(rootView, id);
      if (oledPanel == null) {
        break missingId;
      }

      id = R.id.qualityLabel;
      TextView qualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (qualityLabel == null) {
        break missingId;
      }

      id = R.id.qualitySlider;
      SeekBar qualitySlider = ViewBindings.findChildViewById(rootView, id);
      if (qualitySlider == null) {
        break missingId;
      }

      id = R.id.rotationSpinner;
      Spinner rotationSpinner = ViewBindings.findChildViewById(rootView, id);
      if (rotationSpinner == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.screenTestButton;
      Button screenTestButton = ViewBindings.findChildViewById(rootView, id);
      if (screenTestButton == null) {
        break missingId;
      }

      id = R.id.sizeSpinner;
      Spinner sizeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (sizeSpinner == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.streamPortInput;
      EditText streamPortInput = ViewBindings.findChildViewById(rootView, id);
      if (streamPortInput == null) {
        break missingId;
      }

      id = R.id.testButton;
      Button testButton = ViewBindings.findChildViewById(rootView, id);
      if (testButton == null) {
        break missingId;
      }

      id = R.id.wifiPasswordInput;
      EditText wifiPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (wifiPasswordInput == null) {
        break missingId;
      }

      id = R.id.wifiSendButton;
      Button wifiSendButton = ViewBindings.findChildViewById(rootView, id);
      if (wifiSendButton == null) {
        break missingId;
      }

      id = R.id.wifiSsidInput;
      EditText wifiSsidInput = ViewBindings.findChildViewById(rootView, id);
      if (wifiSsidInput == null) {
        break missingId;
      }

      // Reached only after every lookup has found its view. The ScrollView cast is applied here,
      // after all lookups.
      return new ActivityBaglantiBinding((ScrollView) rootView, hostInput, mdnsCheck, mirrorCheck,
          oledAyni, oledAyrik, oledGroup, oledPanel, qualityLabel, qualitySlider, rotationSpinner,
          saveButton, screenTestButton, sizeSpinner, statusText, streamPortInput, testButton,
          wifiPasswordInput, wifiSendButton, wifiSsidInput);
    }
    // Turns the numeric id into its resource name. For example, a missing mdnsCheck leaves id at
    // R.id.mdnsCheck, and the message ends with id/mdnsCheck.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller can hold a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
