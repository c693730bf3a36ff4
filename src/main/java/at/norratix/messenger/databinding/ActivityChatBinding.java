/*
 * Turns the chat screen's layout into an object with typed fields for its message list, text
 * input, five buttons, two bars and a selection counter. inflate builds the view tree from the
 * activity_chat layout, and bind resolves each of the ten children by id. bind throws as soon as
 * one child is missing, so a returned binding has every field filled. Callers keep the binding and
 * reach views through its final fields, or call bind directly on a view tree that is already
 * inflated.
 */
package at.norratix.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.norratix.messenger.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAttachImage;

  @NonNull
  public final MaterialButton btnCancelSelection;

  @NonNull
  public final MaterialButton btnDestruct;

  @NonNull
  public final MaterialButton btnRecordAudio;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final TextInputEditText etMessage;

  @NonNull
  public final LinearLayout inputBar;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView tvSelectionCount;

  /**
   * The constructor is private, and bind checks every view for null before calling it, so each
   * field is non-null for the binding's whole lifetime.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAttachImage, @NonNull MaterialButton btnCancelSelection,
      @NonNull MaterialButton btnDestruct, @NonNull MaterialButton btnRecordAudio,
      @NonNull MaterialButton btnSend, @NonNull TextInputEditText etMessage,
      @NonNull LinearLayout inputBar, @NonNull RecyclerView rvMessages,
      @NonNull LinearLayout selectionBar, @NonNull TextView tvSelectionCount) {
    this.rootView = rootView;
    this.btnAttachImage = btnAttachImage;
    this.btnCancelSelection = btnCancelSelection;
    this.btnDestruct = btnDestruct;
    this.btnRecordAudio = btnRecordAudio;
    this.btnSend = btnSend;
    this.etMessage = etMessage;
    this.inputBar = inputBar;
    this.rvMessages = rvMessages;
    this.selectionBar = selectionBar;
    this.tvSelectionCount = tvSelectionCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root is created standalone. It gets no layout parameters from a
    // container and is not attached to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters, with attaching always off here. The addView
    // below does the attaching, so the root is never added twice.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this line throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in the listed order and stop at the first miss. If both etMessage and
    // rvMessages were absent, only etMessage would be reported, because it is checked first.
    missingId: {
      id = R.id.btnAttachImage;
      MaterialButton btnAttachImage = ViewBindings.findChildViewById(rootView, id);
      if (btnAttachImage == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      MaterialButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnDestruct;
      MaterialButton btnDestruct = ViewBindings.findChildViewById(rootView, id);
      if (btnDestruct == null) {
        break missingId;
      }

      id = R.id.btnRecordAudio;
      MaterialButton btnRecordAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnRecordAudio == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.etMessage;
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.inputBar;
      LinearLayout inputBar = ViewBindings.findChildViewById(rootView, id);
      if (inputBar == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.tvSelectionCount;
      TextView tvSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectionCount == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout. Any other type throws a ClassCastException here,
      // even after all ten children were found.
      return new ActivityChatBinding((LinearLayout) rootView, btnAttachImage, btnCancelSelection,
          btnDestruct, btnRecordAudio, btnSend, etMessage, inputBar, rvMessages, selectionBar,
          tvSelectionCount);
    }
    // id holds the failed lookup. A missing btnDestruct, for example, produces the message with
    // that id's resource name appended, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
