/*
 * Binds the fragment_stark_config layout, whose root is a ScrollView, to seventeen typed fields:
 * seven buttons, four EditText fields, two Material sliders, three spinners and one
 * SwitchMaterial. Creating a binding goes through inflate, which builds the tree from the layout,
 * and then bind. bind finds every child by id under the root and builds the instance only when all
 * are present. The fields are final and non-null once constructed, so callers can use them without
 * null checks.
 */
package com.quasarix.location.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.quasarix.location.R;

public final class FragmentStarkConfigBinding implements ViewBinding {
  /**
   * The ScrollView at the top of the layout; getRoot returns it with that type, so callers need no
   * cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnChargerRead;

  @NonNull
  public final Button btnChargerWrite;

  @NonNull
  public final Button btnLockRead;

  @NonNull
  public final Button btnLockSave;

  @NonNull
  public final Button btnLockWrite;

  @NonNull
  public final Button btnMapRead;

  @NonNull
  public final Button btnMapWrite;

  @NonNull
  public final EditText etChargeCurrent;

  @NonNull
  public final EditText etChargeMaxSoc;

  @NonNull
  public final EditText etChargePower;

  @NonNull
  public final EditText etLockTimeout;

  @NonNull
  public final Slider sliderRegen;

  @NonNull
  public final Slider sliderTorque;

  @NonNull
  public final Spinner spinnerLockType;

  @NonNull
  public final Spinner spinnerMapCurve;

  @NonNull
  public final Spinner spinnerMapIndex;

  @NonNull
  public final SwitchMaterial switchLock;

  /**
   * Private; bind calls it only after all seventeen lookups have succeeded, so no field can be
   * null.
   */
  private FragmentStarkConfigBinding(@NonNull final ScrollView rootView,
      @NonNull final Button btnChargerRead, @NonNull final Button btnChargerWrite,
      @NonNull final Button btnLockRead, @NonNull final Button btnLockSave,
      @NonNull final Button btnLockWrite, @NonNull final Button btnMapRead,
      @NonNull final Button btnMapWrite, @NonNull final EditText etChargeCurrent,
      @NonNull final EditText etChargeMaxSoc, @NonNull final EditText etChargePower,
      @NonNull final EditText etLockTimeout, @NonNull final Slider sliderRegen,
      @NonNull final Slider sliderTorque, @NonNull final Spinner spinnerLockType,
      @NonNull final Spinner spinnerMapCurve, @NonNull final Spinner spinnerMapIndex,
      @NonNull final SwitchMaterial switchLock) {
    this.rootView = rootView;
    this.btnChargerRead = btnChargerRead;
    this.btnChargerWrite = btnChargerWrite;
    this.btnLockRead = btnLockRead;
    this.btnLockSave = btnLockSave;
    this.btnLockWrite = btnLockWrite;
    this.btnMapRead = btnMapRead;
    this.btnMapWrite = btnMapWrite;
    this.etChargeCurrent = etChargeCurrent;
    this.etChargeMaxSoc = etChargeMaxSoc;
    this.etChargePower = etChargePower;
    this.etLockTimeout = etLockTimeout;
    this.sliderRegen = sliderRegen;
    this.sliderTorque = sliderTorque;
    this.spinnerLockType = spinnerLockType;
    this.spinnerMapCurve = spinnerMapCurve;
    this.spinnerMapIndex = spinnerMapIndex;
    this.switchLock = switchLock;
  }

  /**
   * Overrides the ViewBinding method with the narrower ScrollView return type, which Java allows
   * for covariant overrides.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStarkConfigBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflates without a parent, so the caller must attach getRoot() to a hierarchy, for instance
    // by returning it as a fragment's view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStarkConfigBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The inflater never attaches here; parent supplies layout parameters, and the addView below
    // runs only when attachToParent is true, which then requires a non-null parent.
    final View root = inflater.inflate(R.layout.fragment_stark_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStarkConfigBinding bind(@NonNull final View rootView) {
    // Set before each lookup so that, after a break, it names the first view that was not found.
    int id;
    missingId: {
      id = R.id.btnChargerRead;
      final Button btnChargerRead = ViewBindings.findChildViewById(rootView, id);
      if (btnChargerRead == null) {
        break missingId;
      }

      id = R.id.btnChargerWrite;
      final Button btnChargerWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnChargerWrite == null) {
        break missingId;
      }

      id = R.id.btnLockRead;
      final Button btnLockRead = ViewBindings.findChildViewById(rootView, id);
      if (btnLockRead == null) {
        break missingId;
      }

      id = R.id.btnLockSave;
      final Button btnLockSave = ViewBindings.findChildViewById(rootView, id);
      if (btnLockSave == null) {
        break missingId;
      }

      id = R.id.btnLockWrite;
      final Button btnLockWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnLockWrite == null) {
        break missingId;
      }

      id = R.id.btnMapRead;
      final Button btnMapRead = ViewBindings.findChildViewById(rootView, id);
      if (btnMapRead == null) {
        break missingId;
      }

      id = R.id.btnMapWrite;
      final Button btnMapWrite = ViewBindings.findChildViewById(rootView, id);
      if (btnMapWrite == null) {
        break missingId;
      }

      id = R.id.etChargeCurrent;
      final EditText etChargeCurrent = ViewBindings.findChildViewById(rootView, id);
      if (etChargeCurrent == null) {
        break missingId;
      }

      id = R.id.etChargeMaxSoc;
      final EditText etChargeMaxSoc = ViewBindings.findChildViewById(rootView, id);
      if (etChargeMaxSoc == null) {
        break missingId;
      }

      id = R.id.etChargePower;
      final EditText etChargePower = ViewBindings.findChildViewById(rootView, id);
      if (etChargePower == null) {
        break missingId;
      }

      id = R.id.etLockTimeout;
      final EditText etLockTimeout = ViewBindings.findChildViewById(rootView, id);
      if (etLockTimeout == null) {
        break missingId;
      }

      id = R.id.sliderRegen;
      // The declared type of the variable sets the class expected from each lookup, so a view with
      // this id that is not a Slider fails with ClassCastException rather than taking the
      // missing-view path.
      final Slider sliderRegen = ViewBindings.findChildViewById(rootView, id);
      if (sliderRegen == null) {
        break missingId;
      }

      id = R.id.sliderTorque;
      final Slider sliderTorque = ViewBindings.findChildViewById(rootView, id);
      if (sliderTorque == null) {
        break missingId;
      }

      id = R.id.spinnerLockType;
      // The three spinners are only looked up here; any adapter or selection must be set by
      // whoever holds the binding.
      final Spinner spinnerLockType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLockType == null) {
        break missingId;
      }

      id = R.id.spinnerMapCurve;
      final Spinner spinnerMapCurve = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMapCurve == null) {
        break missingId;
      }

      id = R.id.spinnerMapIndex;
      final Spinner spinnerMapIndex = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMapIndex == null) {
        break missingId;
      }

      id = R.id.switchLock;
      final SwitchMaterial switchLock = ViewBindings.findChildViewById(rootView, id);
      if (switchLock == null) {
        break missingId;
      }

      // The cast requires the root of the layout to be a ScrollView; it runs only after every
      // child lookup has passed.
      return new FragmentStarkConfigBinding((ScrollView) rootView, btnChargerRead, btnChargerWrite,
          btnLockRead, btnLockSave, btnLockWrite, btnMapRead, btnMapWrite, etChargeCurrent,
          etChargeMaxSoc, etChargePower, etLockTimeout, sliderRegen, sliderTorque, spinnerLockType,
          spinnerMapCurve, spinnerMapIndex, switchLock);
    }
    // If switchLock, the last lookup, is missing, the sixteen earlier views were found but none is
    // kept: id is R.id.switchLock and the message ends in id/switchLock.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
