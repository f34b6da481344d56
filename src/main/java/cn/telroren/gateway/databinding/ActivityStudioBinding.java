/*
 * Gives an activity typed handles to the four views of the activity_studio layout, whose root is a
 * LinearLayout. The inflate overloads build the tree and pass its root to bind, which resolves
 * backButton, connectionLabel, progressBar and webView by id before constructing the binding, and
 * throws naming the first id it cannot find.
 */
package cn.telroren.gateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telroren.gateway.R;

public final class ActivityStudioBinding implements ViewBinding {
  /**
   * bind casts the passed root to LinearLayout, so a differently typed root fails with a
   * ClassCastException.
   */
  private final LinearLayout rootView;

  public final ImageButton backButton;

  public final TextView connectionLabel;

  public final ProgressBar progressBar;

  public final WebView webView;

  private ActivityStudioBinding(LinearLayout rootView, ImageButton backButton,
      TextView connectionLabel, ProgressBar progressBar, WebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.connectionLabel = connectionLabel;
    this.progressBar = progressBar;
    this.webView = webView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityStudioBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityStudioBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout root, not the parent;
    // attachToParent true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_studio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityStudioBinding bind(View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Execution only leaves this block through a break, so the lines after it run only when a
    // lookup returned null.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.connectionLabel;
      TextView connectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (connectionLabel == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityStudioBinding((LinearLayout) rootView, backButton, connectionLabel,
          progressBar, webView);
    }
    // If only webView were missing, id would hold R.id.webView and the message would end with
    // cn.telroren.gateway:id/webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
