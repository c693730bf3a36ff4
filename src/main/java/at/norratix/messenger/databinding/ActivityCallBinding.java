/*
 * Turns the call screen's layout into an object with typed fields for its two text views and three
 * buttons. inflate builds the view tree from the activity_call layout and passes it to bind. bind
 * looks up each child by id, and throws if any of them is absent, so a returned binding never has
 * a null field. bind can also be called on its own for a view tree that already exists.
 */
package at.norratix.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.norratix.messenger.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnEnd;

  @NonNull
  public final MaterialButton btnMute;

  @NonNull
  public final MaterialButton btnSpeaker;

  @NonNull
  public final TextView tvPeerName;

  @NonNull
  public final TextView tvStatus;

  /**
   * Only bind calls this private constructor, and bind checks every argument for null first, so
   * all public fields are set and never change.
   */
  private ActivityCallBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnEnd,
      @NonNull MaterialButton btnMute, @NonNull MaterialButton btnSpeaker,
      @NonNull TextView tvPeerName, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnEnd = btnEnd;
    this.btnMute = btnMute;
    this.btnSpeaker = btnSpeaker;
    this.tvPeerName = tvPeerName;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view at this point. The parent only lets the inflater build
    // layout parameters for the root, and the explicit addView below does the attaching, so it
    // happens at most once.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block and skips the constructor. id is
    // reassigned before every lookup, so after a break it holds the id that was not found.
    missingId: {
      id = R.id.btnEnd;
      MaterialButton btnEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnEnd == null) {
        break missingId;
      }

      id = R.id.btnMute;
      MaterialButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      MaterialButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.tvPeerName;
      TextView tvPeerName = ViewBindings.findChildViewById(rootView, id);
      if (tvPeerName == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityCallBinding((LinearLayout) rootView, btnEnd, btnMute, btnSpeaker,
          tvPeerName, tvStatus);
    }
    // If btnMute were absent, id would still be R.id.btnMute, and the message would end with its
    // full resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
