/*
 * Binds the activity_main layout, whose root is a LinearLayout, and exposes fourteen required
 * child views as public final fields. inflate creates the tree from the layout and passes its root
 * to bind, and bind can also be called on an existing tree. bind looks up each child by id in
 * declaration order, and the constructor runs only when every lookup has succeeded, so no field of
 * a returned instance is null. The first missing id ends the search and is reported by name in a
 * NullPointerException.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import binding.ViewBindings;

import com.calderel.intelyseyou.R;
import com.calderel.views.CustomFontButton;
import com.calderel.views.CustomFontText;
import com.calderel.views.CustomProgressCircle;

public final class MainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CustomFontText accuracyText;

  @NonNull
  public final LinearLayout activityMain;

  @NonNull
  public final CustomFontButton checkInButton;

  @NonNull
  public final CustomFontText extraAccuracy;

  @NonNull
  public final CustomFontText extraGenAt;

  @NonNull
  public final CustomFontText extraPos;

  @NonNull
  public final CustomFontText genAtText;

  @NonNull
  public final CustomFontText lastSent;

  /**
   * Bound from the lastSentCh id. Several field names differ from their ids, e.g. checkInButton
   * comes from buttonChekIn and redButton from red_btn, so search the layout by id, not by field
   * name.
   */
  @NonNull
  public final CustomFontText lastSentCheckIn;

  @NonNull
  public final CustomFontText latlngText;

  @NonNull
  public final CustomFontText positionText;

  @NonNull
  public final CustomProgressCircle progressChCircle;

  @NonNull
  public final CustomFontButton redButton;

  @NonNull
  public final CustomFontText titleLast;

  private MainBinding(@NonNull LinearLayout rootView, @NonNull CustomFontText accuracyText,
      @NonNull LinearLayout activityMain, @NonNull CustomFontButton checkInButton,
      @NonNull CustomFontText extraAccuracy, @NonNull CustomFontText extraGenAt,
      @NonNull CustomFontText extraPos, @NonNull CustomFontText genAtText,
      @NonNull CustomFontText lastSent, @NonNull CustomFontText lastSentCheckIn,
      @NonNull CustomFontText latlngText, @NonNull CustomFontText positionText,
      @NonNull CustomProgressCircle progressChCircle, @NonNull CustomFontButton redButton,
      @NonNull CustomFontText titleLast) {
    this.rootView = rootView;
    this.accuracyText = accuracyText;
    this.activityMain = activityMain;
    this.checkInButton = checkInButton;
    this.extraAccuracy = extraAccuracy;
    this.extraGenAt = extraGenAt;
    this.extraPos = extraPos;
    this.genAtText = genAtText;
    this.lastSent = lastSent;
    this.lastSentCheckIn = lastSentCheckIn;
    this.latlngText = latlngText;
    this.positionText = positionText;
    this.progressChCircle = progressChCircle;
    this.redButton = redButton;
    this.titleLast = titleLast;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attachToRoot false so the call returns the layout's own root for bind;
    // attaching, when requested, is done by addView afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    // Each id is set before its lookup; on a null result the break leaves id pointing at the
    // missing view for the error message below, and later views are not searched.
    missingId: {
      id = R.id.accuracyText;
      CustomFontText accuracyText = ViewBindings.findChildViewById(rootView, id);
      if (accuracyText == null) {
        break missingId;
      }

      id = R.id.activity_main;
      LinearLayout activityMain = ViewBindings.findChildViewById(rootView, id);
      if (activityMain == null) {
        break missingId;
      }

      id = R.id.buttonChekIn;
      CustomFontButton checkInButton = ViewBindings.findChildViewById(rootView, id);
      if (checkInButton == null) {
        break missingId;
      }

      id = R.id.extraAccuracy;
      CustomFontText extraAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (extraAccuracy == null) {
        break missingId;
      }

      id = R.id.extraGenAt;
      CustomFontText extraGenAt = ViewBindings.findChildViewById(rootView, id);
      if (extraGenAt == null) {
        break missingId;
      }

      id = R.id.extraPos;
      CustomFontText extraPos = ViewBindings.findChildViewById(rootView, id);
      if (extraPos == null) {
        break missingId;
      }

      id = R.id.genAtText;
      CustomFontText genAtText = ViewBindings.findChildViewById(rootView, id);
      if (genAtText == null) {
        break missingId;
      }

      id = R.id.lastSent;
      CustomFontText lastSent = ViewBindings.findChildViewById(rootView, id);
      if (lastSent == null) {
        break missingId;
      }

      id = R.id.lastSentCh;
      CustomFontText lastSentCheckIn = ViewBindings.findChildViewById(rootView, id);
      if (lastSentCheckIn == null) {
        break missingId;
      }

      id = R.id.latlngText;
      CustomFontText latlngText = ViewBindings.findChildViewById(rootView, id);
      if (latlngText == null) {
        break missingId;
      }

      id = R.id.positionText;
      CustomFontText positionText = ViewBindings.findChildViewById(rootView, id);
      if (positionText == null) {
        break missingId;
      }

      id = R.id.progressChCircle;
      CustomProgressCircle progressChCircle = ViewBindings.findChildViewById(rootView, id);
      if (progressChCircle == null) {
        break missingId;
      }

      id = R.id.red_btn;
      CustomFontButton redButton = ViewBindings.findChildViewById(rootView, id);
      if (redButton == null) {
        break missingId;
      }

      id = R.id.titleLast;
      CustomFontText titleLast = ViewBindings.findChildViewById(rootView, id);
      if (titleLast == null) {
        break missingId;
      }

      // Built only after all fourteen lookups succeed; the cast throws ClassCastException if the
      // bound root is not a LinearLayout.
      return new MainBinding((LinearLayout) rootView, accuracyText, activityMain, checkInButton,
          extraAccuracy, extraGenAt, extraPos, genAtText, lastSent, lastSentCheckIn, latlngText,
          positionText, progressChCircle, redButton, titleLast);
    }
    // Reached only via a break, with id holding the first missing view's id; getResourceName gives
    // its name, so a missing titleLast is reported by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
