/*
 * Wraps the view tree of the activity_info layout and exposes its eleven required child views as
 * public final fields, with the root available through getRoot. Callers either call inflate, which
 * builds the tree from the layout and hands its root to bind, or call bind directly on a tree they
 * already hold. bind looks up every child by id in a fixed order and constructs an instance only
 * after all of them are found. Otherwise it throws, so a returned instance never has a null view
 * field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import binding.ViewBindings;

import com.calderel.intelyseyou.R;
import com.calderel.views.CustomFontButton;
import com.calderel.views.CustomFontText;
import com.calderel.views.CustomProgressCircle;

public final class InfoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CustomFontButton agreeButton;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final CustomFontText infoTextFour;

  @NonNull
  public final CustomFontText infoTextOne;

  @NonNull
  public final CustomFontText infoTextThree;

  @NonNull
  public final CustomFontText infoTextTwo;

  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final CustomFontText privacyButton;

  @NonNull
  public final CustomProgressCircle progressCircle;

  @NonNull
  public final CustomFontText termsButton;

  private InfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomFontButton agreeButton, @NonNull ConstraintLayout container,
      @NonNull FrameLayout frameLayout, @NonNull CustomFontText infoTextFour,
      @NonNull CustomFontText infoTextOne, @NonNull CustomFontText infoTextThree,
      @NonNull CustomFontText infoTextTwo, @NonNull RelativeLayout layout,
      @NonNull CustomFontText privacyButton, @NonNull CustomProgressCircle progressCircle,
      @NonNull CustomFontText termsButton) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.container = container;
    this.frameLayout = frameLayout;
    this.infoTextFour = infoTextFour;
    this.infoTextOne = infoTextOne;
    this.infoTextThree = infoTextThree;
    this.infoTextTwo = infoTextTwo;
    this.layout = layout;
    this.privacyButton = privacyButton;
    this.progressCircle = progressCircle;
    this.termsButton = termsButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no ViewGroup to build layout params from, and the new tree
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false is always passed here and attaching is done by hand below, so the call returns the
    // inflated root itself rather than the parent, which is what bind needs; parent still supplies
    // layout params, and must be non-null when attachToParent is true because addView is called on
    // it.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so when a lookup yields null and breaks out of
    // the labeled block, id still names the missing view; the first missing id in this order is
    // the one reported, and views after it are not looked up.
    missingId: {
      id = R.id.agreeBtn;
      CustomFontButton agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      // This id comes from com.stfalcon.chatkit.R rather than the app's R, so the container view
      // in the layout must carry that library-defined id.
      id = com.stfalcon.chatkit.R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.info_text_four;
      CustomFontText infoTextFour = ViewBindings.findChildViewById(rootView, id);
      if (infoTextFour == null) {
        break missingId;
      }

      id = R.id.info_text_one;
      CustomFontText infoTextOne = ViewBindings.findChildViewById(rootView, id);
      if (infoTextOne == null) {
        break missingId;
      }

      id = R.id.info_text_three;
      CustomFontText infoTextThree = ViewBindings.findChildViewById(rootView, id);
      if (infoTextThree == null) {
        break missingId;
      }

      id = R.id.info_text_two;
      CustomFontText infoTextTwo = ViewBindings.findChildViewById(rootView, id);
      if (infoTextTwo == null) {
        break missingId;
      }

      id = R.id.layout;
      RelativeLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.privacyBtn;
      CustomFontText privacyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyButton == null) {
        break missingId;
      }

      id = R.id.progressCircle;
      CustomProgressCircle progressCircle = ViewBindings.findChildViewById(rootView, id);
      if (progressCircle == null) {
        break missingId;
      }

      id = R.id.termsBtn;
      CustomFontText termsButton = ViewBindings.findChildViewById(rootView, id);
      if (termsButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; a tree with another root type
      // throws ClassCastException here, after all lookups have passed.
      return new InfoBinding((ConstraintLayout) rootView, agreeButton, container, frameLayout,
          infoTextFour, infoTextOne, infoTextThree, infoTextTwo, layout, privacyButton,
          progressCircle, termsButton);
    }
    // Reached only by a break; getResourceName turns the failing integer id into its resource name
    // for the message, so a missing termsBtn is reported by name rather than as a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
