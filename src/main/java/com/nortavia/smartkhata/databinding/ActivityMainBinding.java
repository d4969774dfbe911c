/*
 * Gives typed access to the views of the activity_main layout through final fields, so callers
 * need no id lookups of their own. Both inflate overloads end in bind, and bind can also take a
 * root inflated elsewhere. bind checks 27 ids one after another in a fixed order and takes one
 * more field, rootFrame, from the root itself. It then passes all 28 views and the root to the
 * private constructor. The first id with no matching view stops the search and is reported in a
 * NullPointerException. Every field is assigned once, in the constructor.
 */
package com.nortavia.smartkhata.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.nortavia.smartkhata.R;

@SuppressWarnings("ALL")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Same object as rootFrame; getRoot returns it typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is set only in the constructor, from a view bind has already found non-null,
   * so callers need no null checks.
   */
  @NonNull
  public final TextView btnHeaderLicensePill;

  @NonNull
  public final TextView btnPartyBack;

  @NonNull
  public final TextView btnPartyDelete;

  @NonNull
  public final TextView btnPartyEdit;

  @NonNull
  public final TextView btnPartyYouGave;

  @NonNull
  public final TextView btnPartyYouGot;

  /**
   * bind's lookup is generic and takes its type from the local variable. A view with this id but a
   * class other than LinearLayout therefore fails with ClassCastException, not a missing-view
   * error; the same holds for every typed field.
   */
  @NonNull
  public final LinearLayout mainWorkspaceContainer;

  @NonNull
  public final TextView navBtnCashbook;

  @NonNull
  public final TextView navBtnHistory;

  @NonNull
  public final TextView navBtnParties;

  @NonNull
  public final TextView navBtnReports;

  @NonNull
  public final TextView navBtnSettings;

  @NonNull
  public final LinearLayout partyEntriesContainer;

  @NonNull
  public final LinearLayout partyFullPageContainer;

  /**
   * Not found by id: bind takes it from the root view itself, so it is the same object as
   * rootView.
   */
  @NonNull
  public final FrameLayout rootFrame;

  @NonNull
  public final LinearLayout tabContentContainer;

  @NonNull
  public final TextView tvHeaderBusinessName;

  @NonNull
  public final TextView tvHeaderSubtitle;

  @NonNull
  public final TextView tvPartyBalanceLabel;

  @NonNull
  public final TextView tvPartyBalanceValue;

  @NonNull
  public final TextView tvPartyDetailMeta;

  @NonNull
  public final TextView tvPartyDetailName;

  @NonNull
  public final TextView tvReadOnlyBanner;

  @NonNull
  public final TextView tvSumMtdNet;

  @NonNull
  public final TextView tvSumToPay;

  @NonNull
  public final TextView tvSumToReceive;

  @NonNull
  public final TextView tvSumTodayIn;

  @NonNull
  public final TextView tvSumTodayOut;

  /**
   * Private, so instances come only from bind, after every view has been checked.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnHeaderLicensePill, @NonNull TextView btnPartyBack,
      @NonNull TextView btnPartyDelete, @NonNull TextView btnPartyEdit,
      @NonNull TextView btnPartyYouGave, @NonNull TextView btnPartyYouGot,
      @NonNull LinearLayout mainWorkspaceContainer, @NonNull TextView navBtnCashbook,
      @NonNull TextView navBtnHistory, @NonNull TextView navBtnParties,
      @NonNull TextView navBtnReports, @NonNull TextView navBtnSettings,
      @NonNull LinearLayout partyEntriesContainer, @NonNull LinearLayout partyFullPageContainer,
      @NonNull FrameLayout rootFrame, @NonNull LinearLayout tabContentContainer,
      @NonNull TextView tvHeaderBusinessName, @NonNull TextView tvHeaderSubtitle,
      @NonNull TextView tvPartyBalanceLabel, @NonNull TextView tvPartyBalanceValue,
      @NonNull TextView tvPartyDetailMeta, @NonNull TextView tvPartyDetailName,
      @NonNull TextView tvReadOnlyBanner, @NonNull TextView tvSumMtdNet,
      @NonNull TextView tvSumToPay, @NonNull TextView tvSumToReceive,
      @NonNull TextView tvSumTodayIn, @NonNull TextView tvSumTodayOut) {
    // The references are stored as given; bind has already checked that none is null.
    this.rootView = rootView;
    this.btnHeaderLicensePill = btnHeaderLicensePill;
    this.btnPartyBack = btnPartyBack;
    this.btnPartyDelete = btnPartyDelete;
    this.btnPartyEdit = btnPartyEdit;
    this.btnPartyYouGave = btnPartyYouGave;
    this.btnPartyYouGot = btnPartyYouGot;
    this.mainWorkspaceContainer = mainWorkspaceContainer;
    this.navBtnCashbook = navBtnCashbook;
    this.navBtnHistory = navBtnHistory;
    this.navBtnParties = navBtnParties;
    this.navBtnReports = navBtnReports;
    this.navBtnSettings = navBtnSettings;
    this.partyEntriesContainer = partyEntriesContainer;
    this.partyFullPageContainer = partyFullPageContainer;
    this.rootFrame = rootFrame;
    this.tabContentContainer = tabContentContainer;
    this.tvHeaderBusinessName = tvHeaderBusinessName;
    this.tvHeaderSubtitle = tvHeaderSubtitle;
    this.tvPartyBalanceLabel = tvPartyBalanceLabel;
    this.tvPartyBalanceValue = tvPartyBalanceValue;
    this.tvPartyDetailMeta = tvPartyDetailMeta;
    this.tvPartyDetailName = tvPartyDetailName;
    this.tvReadOnlyBanner = tvReadOnlyBanner;
    this.tvSumMtdNet = tvSumMtdNet;
    this.tvSumToPay = tvSumToPay;
    this.tvSumToReceive = tvSumToReceive;
    this.tvSumTodayIn = tvSumTodayIn;
    this.tvSumTodayOut = tvSumTodayOut;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout bind was given, the same view as rootFrame.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root comes back unattached, and its XML layout params are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than parent;
    // parent only shapes the root's layout params. When attachToParent is true the root is added
    // by hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The order of these checks decides which id is reported when several views are absent. For
      // example, if both navBtnHistory and tvSumToPay are missing, the search stops at
      // navBtnHistory, the ninth check, and tvSumToPay is never looked up.
      id = R.id.btnHeaderLicensePill;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when none has the id.
      TextView btnHeaderLicensePill = ViewBindings.findChildViewById(rootView, id);
      if (btnHeaderLicensePill == null) {
        break missingId;
      }

      id = R.id.btnPartyBack;
      TextView btnPartyBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPartyBack == null) {
        break missingId;
      }

      id = R.id.btnPartyDelete;
      TextView btnPartyDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnPartyDelete == null) {
        break missingId;
      }

      id = R.id.btnPartyEdit;
      TextView btnPartyEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnPartyEdit == null) {
        break missingId;
      }

      id = R.id.btnPartyYouGave;
      TextView btnPartyYouGave = ViewBindings.findChildViewById(rootView, id);
      if (btnPartyYouGave == null) {
        break missingId;
      }

      id = R.id.btnPartyYouGot;
      TextView btnPartyYouGot = ViewBindings.findChildViewById(rootView, id);
      if (btnPartyYouGot == null) {
        break missingId;
      }

      id = R.id.mainWorkspaceContainer;
      LinearLayout mainWorkspaceContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainWorkspaceContainer == null) {
        break missingId;
      }

      id = R.id.navBtnCashbook;
      TextView navBtnCashbook = ViewBindings.findChildViewById(rootView, id);
      if (navBtnCashbook == null) {
        break missingId;
      }

      id = R.id.navBtnHistory;
      TextView navBtnHistory = ViewBindings.findChildViewById(rootView, id);
      if (navBtnHistory == null) {
        break missingId;
      }

      id = R.id.navBtnParties;
      TextView navBtnParties = ViewBindings.findChildViewById(rootView, id);
      if (navBtnParties == null) {
        break missingId;
      }

      id = R.id.navBtnReports;
      TextView navBtnReports = ViewBindings.findChildViewById(rootView, id);
      if (navBtnReports == null) {
        break missingId;
      }

      id = R.id.navBtnSettings;
      TextView navBtnSettings = ViewBindings.findChildViewById(rootView, id);
      if (navBtnSettings == null) {
        break missingId;
      }

      id = R.id.partyEntriesContainer;
      LinearLayout partyEntriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (partyEntriesContainer == null) {
        break missingId;
      }

      id = R.id.partyFullPageContainer;
      LinearLayout partyFullPageContainer = ViewBindings.findChildViewById(rootView, id);
      if (partyFullPageContainer == null) {
        break missingId;
      }

      // The root is cast here, between lookups, with no null check. A root that is not a
      // FrameLayout throws ClassCastException at this point, but only once the 14 earlier lookups
      // have succeeded, and no later missing id is then reported.
      FrameLayout rootFrame = (FrameLayout) rootView;

      id = R.id.tabContentContainer;
      LinearLayout tabContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContentContainer == null) {
        break missingId;
      }

      id = R.id.tvHeaderBusinessName;
      TextView tvHeaderBusinessName = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderBusinessName == null) {
        break missingId;
      }

      id = R.id.tvHeaderSubtitle;
      TextView tvHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.tvPartyBalanceLabel;
      TextView tvPartyBalanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPartyBalanceLabel == null) {
        break missingId;
      }

      id = R.id.tvPartyBalanceValue;
      TextView tvPartyBalanceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPartyBalanceValue == null) {
        break missingId;
      }

      id = R.id.tvPartyDetailMeta;
      TextView tvPartyDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvPartyDetailMeta == null) {
        break missingId;
      }

      id = R.id.tvPartyDetailName;
      TextView tvPartyDetailName = ViewBindings.findChildViewById(rootView, id);
      if (tvPartyDetailName == null) {
        break missingId;
      }

      id = R.id.tvReadOnlyBanner;
      TextView tvReadOnlyBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvReadOnlyBanner == null) {
        break missingId;
      }

      id = R.id.tvSumMtdNet;
      TextView tvSumMtdNet = ViewBindings.findChildViewById(rootView, id);
      if (tvSumMtdNet == null) {
        break missingId;
      }

      id = R.id.tvSumToPay;
      TextView tvSumToPay = ViewBindings.findChildViewById(rootView, id);
      if (tvSumToPay == null) {
        break missingId;
      }

      id = R.id.tvSumToReceive;
      TextView tvSumToReceive = ViewBindings.findChildViewById(rootView, id);
      if (tvSumToReceive == null) {
        break missingId;
      }

      id = R.id.tvSumTodayIn;
      TextView tvSumTodayIn = ViewBindings.findChildViewById(rootView, id);
      if (tvSumTodayIn == null) {
        break missingId;
      }

      id = R.id.tvSumTodayOut;
      TextView tvSumTodayOut = ViewBindings.findChildViewById(rootView, id);
      if (tvSumTodayOut == null) {
        break missingId;
      }

      // Reached only after all 27 lookups found views. rootView is cast again for the root field,
      // giving the same object as rootFrame.
      return new ActivityMainBinding((FrameLayout) rootView, btnHeaderLicensePill, btnPartyBack,
          btnPartyDelete, btnPartyEdit, btnPartyYouGave, btnPartyYouGot, mainWorkspaceContainer,
          navBtnCashbook, navBtnHistory, navBtnParties, navBtnReports, navBtnSettings,
          partyEntriesContainer, partyFullPageContainer, rootFrame, tabContentContainer,
          tvHeaderBusinessName, tvHeaderSubtitle, tvPartyBalanceLabel, tvPartyBalanceValue,
          tvPartyDetailMeta, tvPartyDetailName, tvReadOnlyBanner, tvSumMtdNet, tvSumToPay,
          tvSumToReceive, tvSumTodayIn, tvSumTodayOut);
    }
    // id still holds the id of the failed lookup, so the message names that view. For example, if
    // only the last check failed, the name ends in id/tvSumTodayOut.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown instead of returning null, because callers are promised a non-null
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
