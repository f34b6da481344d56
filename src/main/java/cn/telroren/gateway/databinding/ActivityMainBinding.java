/*
 * Gives an activity typed, non-null handles to the views of the activity_main layout, whose root
 * is a ScrollView. Either inflate overload creates the view tree and hands its root to bind, which
 * can also be called directly on a tree that already exists. bind finds every one of the
 * twenty-one child views by id and only then calls the private constructor, so a built binding
 * never holds a null field. If any view is absent, bind throws instead of returning, naming the
 * first missing id.
 */
package cn.telroren.gateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telroren.gateway.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the passed view to ScrollView, so a layout whose root
   * is another type fails there with a ClassCastException.
   */
  private final ScrollView rootView;

  /**
   * Each public field holds the view under the root whose id has the same name; fields are final
   * and set once by the constructor.
   */
  public final TextView accountStatus;

  public final Button autoStartButton;

  public final Button batteryButton;

  public final EditText deviceName;

  public final TextView editionLabel;

  public final Button grantSmsButton;

  public final Button loginButton;

  public final EditText loginPassword;

  public final EditText loginUsername;

  public final Button logoutButton;

  public final Button openStudioButton;

  public final Button pairButton;

  public final EditText pairingCode;

  public final TextView pairingStatus;

  public final TextView pairingTitle;

  public final TextView permissionStatus;

  public final Button resetButton;

  public final EditText serverUrl;

  public final TextView serviceStatus;

  public final Button startServiceButton;

  public final Button stopServiceButton;

  /**
   * Private so that bind is the only way in; it passes only references it has already checked for
   * null.
   */
  private ActivityMainBinding(ScrollView rootView, TextView accountStatus, Button autoStartButton,
      Button batteryButton, EditText deviceName, TextView editionLabel, Button grantSmsButton,
      Button loginButton, EditText loginPassword, EditText loginUsername, Button logoutButton,
      Button openStudioButton, Button pairButton, EditText pairingCode, TextView pairingStatus,
      TextView pairingTitle, TextView permissionStatus, Button resetButton, EditText serverUrl,
      TextView serviceStatus, Button startServiceButton, Button stopServiceButton) {
    this.rootView = rootView;
    this.accountStatus = accountStatus;
    this.autoStartButton = autoStartButton;
    this.batteryButton = batteryButton;
    this.deviceName = deviceName;
    this.editionLabel = editionLabel;
    this.grantSmsButton = grantSmsButton;
    this.loginButton = loginButton;
    this.loginPassword = loginPassword;
    this.loginUsername = loginUsername;
    this.logoutButton = logoutButton;
    this.openStudioButton = openStudioButton;
    this.pairButton = pairButton;
    this.pairingCode = pairingCode;
    this.pairingStatus = pairingStatus;
    this.pairingTitle = pairingTitle;
    this.permissionStatus = permissionStatus;
    this.resetButton = resetButton;
    this.serverUrl = serverUrl;
    this.serviceStatus = serviceStatus;
    this.startServiceButton = startServiceButton;
    this.stopServiceButton = stopServiceButton;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout_ attributes are not resolved against any container and
   * nothing is attached.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // false is always passed here: with true, LayoutInflater would return the parent rather than
    // the layout's own root, and bind would then search and cast the wrong view. The parent, when
    // given, still supplies layout parameters for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching is done by hand instead, so attachToParent true needs a non-null parent or this
      // call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can be used on any view tree inflated from activity_main; the root is both the search scope
   * for every lookup and the view the binding wraps.
   */
  public static ActivityMainBinding bind(View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Leaving this block is only possible through a break, because its last statement returns, so
    // reaching the code after it always means a view was missing.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so if both serverUrl and
      // pairingCode were absent, the error would name pairingCode.
      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.autoStartButton;
      Button autoStartButton = ViewBindings.findChildViewById(rootView, id);
      if (autoStartButton == null) {
        break missingId;
      }

      id = R.id.batteryButton;
      Button batteryButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryButton == null) {
        break missingId;
      }

      id = R.id.deviceName;
      EditText deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.editionLabel;
      TextView editionLabel = ViewBindings.findChildViewById(rootView, id);
      if (editionLabel == null) {
        break missingId;
      }

      id = R.id.grantSmsButton;
      Button grantSmsButton = ViewBindings.findChildViewById(rootView, id);
      if (grantSmsButton == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginPassword;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.loginUsername;
      EditText loginUsername = ViewBindings.findChildViewById(rootView, id);
      if (loginUsername == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.openStudioButton;
      Button openStudioButton = ViewBindings.findChildViewById(rootView, id);
      if (openStudioButton == null) {
        break missingId;
      }

      id = R.id.pairButton;
      Button pairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairButton == null) {
        break missingId;
      }

      id = R.id.pairingCode;
      EditText pairingCode = ViewBindings.findChildViewById(rootView, id);
      if (pairingCode == null) {
        break missingId;
      }

      id = R.id.pairingStatus;
      TextView pairingStatus = ViewBindings.findChildViewById(rootView, id);
      if (pairingStatus == null) {
        break missingId;
      }

      id = R.id.pairingTitle;
      TextView pairingTitle = ViewBindings.findChildViewById(rootView, id);
      if (pairingTitle == null) {
        break missingId;
      }

      id = R.id.permissionStatus;
      TextView permissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (permissionStatus == null) {
        break missingId;
      }

      id = R.id.resetButton;
      Button resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.serverUrl;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      id = R.id.serviceStatus;
      TextView serviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (serviceStatus == null) {
        break missingId;
      }

      id = R.id.startServiceButton;
      Button startServiceButton = ViewBindings.findChildViewById(rootView, id);
      if (startServiceButton == null) {
        break missingId;
      }

      id = R.id.stopServiceButton;
      Button stopServiceButton = ViewBindings.findChildViewById(rootView, id);
      if (stopServiceButton == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups succeeded.
      return new ActivityMainBinding((ScrollView) rootView, accountStatus, autoStartButton,
          batteryButton, deviceName, editionLabel, grantSmsButton, loginButton, loginPassword,
          loginUsername, logoutButton, openStudioButton, pairButton, pairingCode, pairingStatus,
          pairingTitle, permissionStatus, resetButton, serverUrl, serviceStatus, startServiceButton,
          stopServiceButton);
    }
    // id still holds the value set just before the failing lookup; getResourceName turns it into
    // package:type/entry form, such as cn.telroren.gateway:id/serverUrl.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers never see a partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
