/*
 * Gives typed access to the views of the activity_account_license layout through final fields, so
 * callers need no id lookups of their own. Both inflate overloads end in bind, and bind can also
 * take a root inflated elsewhere. bind resolves five ids under the root, then hands them with the
 * root to the private constructor. If any view is absent it throws, naming the first absent id.
 */
package com.nortavia.smartkhata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nortavia.smartkhata.R;

@SuppressWarnings("ALL")
public final class ActivityAccountLicenseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountStepContent;

  @NonNull
  public final TextView btnAccountBack;

  @NonNull
  public final TextView btnRefreshLicense;

  @NonNull
  public final LinearLayout stepTabsContainer;

  @NonNull
  public final TextView tvAccountSubStatus;

  private ActivityAccountLicenseBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountStepContent, @NonNull TextView btnAccountBack,
      @NonNull TextView btnRefreshLicense, @NonNull LinearLayout stepTabsContainer,
      @NonNull TextView tvAccountSubStatus) {
    this.rootView = rootView;
    this.accountStepContent = accountStepContent;
    this.btnAccountBack = btnAccountBack;
    this.btnRefreshLicense = btnRefreshLicense;
    this.stepTabsContainer = stepTabsContainer;
    this.tvAccountSubStatus = tvAccountSubStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root comes back unattached, and its XML layout params are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than parent;
    // parent only shapes the root's layout params. When attachToParent is true the root is added
    // by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_account_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLicenseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Each step sets id before searching, so after a break id still names the failed view. For
      // example, if btnRefreshLicense is absent, id is R.id.btnRefreshLicense and the last two
      // views are never looked up.
      id = R.id.accountStepContent;
      LinearLayout accountStepContent = ViewBindings.findChildViewById(rootView, id);
      if (accountStepContent == null) {
        break missingId;
      }

      id = R.id.btnAccountBack;
      TextView btnAccountBack = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountBack == null) {
        break missingId;
      }

      id = R.id.btnRefreshLicense;
      TextView btnRefreshLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshLicense == null) {
        break missingId;
      }

      id = R.id.stepTabsContainer;
      LinearLayout stepTabsContainer = ViewBindings.findChildViewById(rootView, id);
      if (stepTabsContainer == null) {
        break missingId;
      }

      id = R.id.tvAccountSubStatus;
      TextView tvAccountSubStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountSubStatus == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view.
      return new ActivityAccountLicenseBinding((LinearLayout) rootView, accountStepContent,
          btnAccountBack, btnRefreshLicense, stepTabsContainer, tvAccountSubStatus);
    }
    // getResourceName turns the numeric id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
