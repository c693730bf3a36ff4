/*
 * Turns the conversation list screen's layout into an object with typed fields for its floating
 * action button, recycler view and swipe-refresh container. inflate builds the tree from the
 * activity_conversations layout and passes it to bind. bind finds the three children by id and
 * throws on the first one it cannot find. A returned binding therefore has all fields filled. Its
 * root is a CoordinatorLayout, not a LinearLayout like the other screens.
 */
package at.norratix.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.norratix.messenger.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityConversationsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fabNewChat;

  @NonNull
  public final RecyclerView rvConversations;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private ActivityConversationsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fabNewChat, @NonNull RecyclerView rvConversations,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.fabNewChat = fabNewChat;
    this.rvConversations = rvConversations;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConversationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConversationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false for attaching. The parent only supplies layout
    // parameters, and addView below adds the root to the parent exactly when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_conversations, parent, false);
    if (attachToParent) {
      // This line throws a NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConversationsBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so after a break it names the view that was missing. For
    // example, a missing swipeRefresh leaves id at R.id.swipeRefresh.
    missingId: {
      id = R.id.fabNewChat;
      FloatingActionButton fabNewChat = ViewBindings.findChildViewById(rootView, id);
      if (fabNewChat == null) {
        break missingId;
      }

      id = R.id.rvConversations;
      RecyclerView rvConversations = ViewBindings.findChildViewById(rootView, id);
      if (rvConversations == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // This cast requires the root to be a CoordinatorLayout. Otherwise it throws a
      // ClassCastException after all three lookups have succeeded.
      return new ActivityConversationsBinding((CoordinatorLayout) rootView, fabNewChat,
          rvConversations, swipeRefresh);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
