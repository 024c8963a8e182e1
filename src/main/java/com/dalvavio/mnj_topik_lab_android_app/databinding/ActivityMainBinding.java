/*
 * Binds the activity_main layout's views to typed final fields, so callers get each child without
 * looking it up again. Control runs from either inflate overload to bind and then to the private
 * constructor. inflate builds the layout detached, optionally adds it to a parent, and hands the
 * root to bind. bind resolves all 28 required children by ID. If any is absent it throws a
 * NullPointerException naming that ID rather than returning a partly filled binding.
 */
package com.dalvavio.mnj_topik_lab_android_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.dalvavio.mnj_topik_lab_android_app.R;

/**
 * Instances only hold references to views owned by the inflated hierarchy. The class keeps no
 * other state, and nothing here changes a field after construction.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout. getRoot exposes it, and bind casts the passed root to
   * this type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancelCountdown;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnFullscreen;

  @NonNull
  public final MaterialButton btnReconnect;

  @NonNull
  public final MaterialButton btnShutdownCancel;

  @NonNull
  public final MaterialButton btnShutdownConfirm;

  @NonNull
  public final MaterialButton btnSignIn;

  @NonNull
  public final MaterialButton btnStop;

  /**
   * Each field's declared type must match the class the layout gives that ID. findChildViewById is
   * generic, so a mismatch surfaces as a ClassCastException at the assignment in bind, not as a
   * missing view.
   */
  @NonNull
  public final ScrollView controlPanel;

  @NonNull
  public final MaterialCardView countdownCard;

  @NonNull
  public final TextInputEditText editDelay;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editUrl;

  @NonNull
  public final TextInputEditText editUsername;

  @NonNull
  public final FloatingActionButton fabToggle;

  @NonNull
  public final ScrollView logScrollView;

  @NonNull
  public final TextView notifBar;

  @NonNull
  public final ProgressBar progressCountdown;

  @NonNull
  public final FrameLayout shutdownOverlay;

  @NonNull
  public final ProgressBar shutdownProgress;

  @NonNull
  public final Spinner spinnerEnv;

  @NonNull
  public final Spinner spinnerMode;

  @NonNull
  public final TextView tvCountdown;

  @NonNull
  public final TextView tvCountdownBig;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvShutdownTimer;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final WebView webView;

  /**
   * Private, and reached only from bind after every lookup has returned non-null. Every public
   * field of a constructed binding is therefore non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCancelCountdown, @NonNull MaterialButton btnClearLog,
      @NonNull MaterialButton btnFullscreen, @NonNull MaterialButton btnReconnect,
      @NonNull MaterialButton btnShutdownCancel, @NonNull MaterialButton btnShutdownConfirm,
      @NonNull MaterialButton btnSignIn, @NonNull MaterialButton btnStop,
      @NonNull ScrollView controlPanel, @NonNull MaterialCardView countdownCard,
      @NonNull TextInputEditText editDelay, @NonNull TextInputEditText editPassword,
      @NonNull TextInputEditText editUrl, @NonNull TextInputEditText editUsername,
      @NonNull FloatingActionButton fabToggle, @NonNull ScrollView logScrollView,
      @NonNull TextView notifBar, @NonNull ProgressBar progressCountdown,
      @NonNull FrameLayout shutdownOverlay, @NonNull ProgressBar shutdownProgress,
      @NonNull Spinner spinnerEnv, @NonNull Spinner spinnerMode, @NonNull TextView tvCountdown,
      @NonNull TextView tvCountdownBig, @NonNull TextView tvLog, @NonNull TextView tvShutdownTimer,
      @NonNull TextView tvStatus, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnCancelCountdown = btnCancelCountdown;
    this.btnClearLog = btnClearLog;
    this.btnFullscreen = btnFullscreen;
    this.btnReconnect = btnReconnect;
    this.btnShutdownCancel = btnShutdownCancel;
    this.btnShutdownConfirm = btnShutdownConfirm;
    this.btnSignIn = btnSignIn;
    this.btnStop = btnStop;
    this.controlPanel = controlPanel;
    this.countdownCard = countdownCard;
    this.editDelay = editDelay;
    this.editPassword = editPassword;
    this.editUrl = editUrl;
    this.editUsername = editUsername;
    this.fabToggle = fabToggle;
    this.logScrollView = logScrollView;
    this.notifBar = notifBar;
    this.progressCountdown = progressCountdown;
    this.shutdownOverlay = shutdownOverlay;
    this.shutdownProgress = shutdownProgress;
    this.spinnerEnv = spinnerEnv;
    this.spinnerMode = spinnerMode;
    this.tvCountdown = tvCountdown;
    this.tvCountdownBig = tvCountdownBig;
    this.tvLog = tvLog;
    this.tvShutdownTimer = tvShutdownTimer;
    this.tvStatus = tvStatus;
    this.webView = webView;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers can use frame-specific
   * methods without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means LayoutInflater has no parent to build LayoutParams from, so the
   * root's own layout attributes are not applied here. The caller decides where and how the
   * returned root is placed.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. With true, LayoutInflater would return the parent instead of
    // the layout root, and bind needs the layout root itself.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A caller passing true must also pass a non-null parent. With a null parent, addView is
    // called on null and throws a NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView is a FrameLayout whose subtree contains all 28 IDs with the expected
   * view classes. No binding is returned unless every lookup succeeds.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Any break leaves this block with id still set to the ID that just failed, so control falls
    // through to the throw below. Example: if btnCancelCountdown is found but btnClearLog is not,
    // id equals R.id.btnClearLog when the block exits. The btnClearLog lookup is the second one,
    // so no later IDs are tried.
    missingId: {
      id = R.id.btnCancelCountdown;
      // The search looks beneath rootView for the ID. A null result means the ID is absent from
      // this hierarchy, and it ends binding immediately.
      MaterialButton btnCancelCountdown = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelCountdown == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnFullscreen;
      MaterialButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnReconnect;
      MaterialButton btnReconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnect == null) {
        break missingId;
      }

      id = R.id.btnShutdownCancel;
      MaterialButton btnShutdownCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnShutdownCancel == null) {
        break missingId;
      }

      id = R.id.btnShutdownConfirm;
      MaterialButton btnShutdownConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnShutdownConfirm == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      MaterialButton btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      // The two ScrollView lookups, controlPanel here and logScrollView further down, are separate
      // IDs. A layout that drops either one fails at its own step.
      id = R.id.controlPanel;
      ScrollView controlPanel = ViewBindings.findChildViewById(rootView, id);
      if (controlPanel == null) {
        break missingId;
      }

      id = R.id.countdownCard;
      MaterialCardView countdownCard = ViewBindings.findChildViewById(rootView, id);
      if (countdownCard == null) {
        break missingId;
      }

      id = R.id.editDelay;
      TextInputEditText editDelay = ViewBindings.findChildViewById(rootView, id);
      if (editDelay == null) {
        break missingId;
      }

      id = R.id.editPassword;
      TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editUrl;
      TextInputEditText editUrl = ViewBindings.findChildViewById(rootView, id);
      if (editUrl == null) {
        break missingId;
      }

      id = R.id.editUsername;
      TextInputEditText editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      id = R.id.fabToggle;
      FloatingActionButton fabToggle = ViewBindings.findChildViewById(rootView, id);
      if (fabToggle == null) {
        break missingId;
      }

      id = R.id.logScrollView;
      ScrollView logScrollView = ViewBindings.findChildViewById(rootView, id);
      if (logScrollView == null) {
        break missingId;
      }

      id = R.id.notifBar;
      TextView notifBar = ViewBindings.findChildViewById(rootView, id);
      if (notifBar == null) {
        break missingId;
      }

      id = R.id.progressCountdown;
      ProgressBar progressCountdown = ViewBindings.findChildViewById(rootView, id);
      if (progressCountdown == null) {
        break missingId;
      }

      // shutdownOverlay is looked up as a FrameLayout, distinct from the root FrameLayout. It must
      // exist as its own descendant with this ID.
      id = R.id.shutdownOverlay;
      FrameLayout shutdownOverlay = ViewBindings.findChildViewById(rootView, id);
      if (shutdownOverlay == null) {
        break missingId;
      }

      id = R.id.shutdownProgress;
      ProgressBar shutdownProgress = ViewBindings.findChildViewById(rootView, id);
      if (shutdownProgress == null) {
        break missingId;
      }

      id = R.id.spinnerEnv;
      Spinner spinnerEnv = ViewBindings.findChildViewById(rootView, id);
      if (spinnerEnv == null) {
        break missingId;
      }

      id = R.id.spinnerMode;
      Spinner spinnerMode = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMode == null) {
        break missingId;
      }

      id = R.id.tvCountdown;
      TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.tvCountdownBig;
      TextView tvCountdownBig = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdownBig == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvShutdownTimer;
      TextView tvShutdownTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvShutdownTimer == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // This is the last of the 28 lookups. Getting past this check means every required view was
      // found.
      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all lookups succeed. A wrong root type therefore
      // raises a ClassCastException only when no view is missing, and a missing view is always
      // reported first.
      return new ActivityMainBinding((FrameLayout) rootView, btnCancelCountdown, btnClearLog,
          btnFullscreen, btnReconnect, btnShutdownCancel, btnShutdownConfirm, btnSignIn, btnStop,
          controlPanel, countdownCard, editDelay, editPassword, editUrl, editUsername, fabToggle,
          logScrollView, notifBar, progressCountdown, shutdownOverlay, shutdownProgress, spinnerEnv,
          spinnerMode, tvCountdown, tvCountdownBig, tvLog, tvShutdownTimer, tvStatus, webView);
    }
    // getResourceName gives the full "package:type/entry" form. For example, a missing webView is
    // reported as "com.dalvavio.mnj_topik_lab_android_app:id/webView", which makes the message readable
    // without looking up the numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException even though nothing was dereferenced. Code
    // catching failures from bind must expect this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
