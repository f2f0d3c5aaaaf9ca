package databinding;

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

/**
 * Holds the views of activity_setting that SettingActivity reaches through its binding. Every
 * field is non-null once bind returns; a missing view makes bind throw.
 */
public final class ActivitySettingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CustomFontText distanceText;

  @NonNull
  public final LinearLayout emergencyLayout;

  @NonNull
  public final CustomFontButton highBtn;

  @NonNull
  public final CustomFontButton lowBtn;

  @NonNull
  public final CustomFontButton mediumBtn;

  @NonNull
  public final CustomFontButton otherBtn;

  @NonNull
  public final LinearLayout otherSettingsView;

  @NonNull
  public final CustomFontButton phoneTooltipBtn;

  @NonNull
  public final CustomFontButton privacyBtn;

  @NonNull
  public final CustomFontButton sendTextBtn;

  @NonNull
  public final CustomFontText timeText;

  @NonNull
  public final CustomFontButton trackingBtn;

  @NonNull
  public final CustomFontButton trackingFrTooltipBtn;

  @NonNull
  public final LinearLayout trackingSettingsView;

  @NonNull
  public final CustomFontButton trackingTooltipBtn;

  @NonNull
  public final CustomFontButton tripRegTooltipBtn;

  @NonNull
  public final CustomFontButton tutorialBtn;

  @NonNull
  public final CustomFontText versionText;

  private ActivitySettingBinding(@NonNull LinearLayout rootView,
      @NonNull CustomFontText distanceText, @NonNull LinearLayout emergencyLayout,
      @NonNull CustomFontButton highBtn, @NonNull CustomFontButton lowBtn,
      @NonNull CustomFontButton mediumBtn, @NonNull CustomFontButton otherBtn,
      @NonNull LinearLayout otherSettingsView, @NonNull CustomFontButton phoneTooltipBtn,
      @NonNull CustomFontButton privacyBtn, @NonNull CustomFontButton sendTextBtn,
      @NonNull CustomFontText timeText, @NonNull CustomFontButton trackingBtn,
      @NonNull CustomFontButton trackingFrTooltipBtn, @NonNull LinearLayout trackingSettingsView,
      @NonNull CustomFontButton trackingTooltipBtn, @NonNull CustomFontButton tripRegTooltipBtn,
      @NonNull CustomFontButton tutorialBtn, @NonNull CustomFontText versionText) {
    this.rootView = rootView;
    this.distanceText = distanceText;
    this.emergencyLayout = emergencyLayout;
    this.highBtn = highBtn;
    this.lowBtn = lowBtn;
    this.mediumBtn = mediumBtn;
    this.otherBtn = otherBtn;
    this.otherSettingsView = otherSettingsView;
    this.phoneTooltipBtn = phoneTooltipBtn;
    this.privacyBtn = privacyBtn;
    this.sendTextBtn = sendTextBtn;
    this.timeText = timeText;
    this.trackingBtn = trackingBtn;
    this.trackingFrTooltipBtn = trackingFrTooltipBtn;
    this.trackingSettingsView = trackingSettingsView;
    this.trackingTooltipBtn = trackingTooltipBtn;
    this.tripRegTooltipBtn = tripRegTooltipBtn;
    this.tutorialBtn = tutorialBtn;
    this.versionText = versionText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added afterwards; attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the first view not found.
    missingId: {
      id = R.id.distanceText;
      CustomFontText distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = R.id.emergencyLayout;
      LinearLayout emergencyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emergencyLayout == null) {
        break missingId;
      }

      id = R.id.highBtn;
      CustomFontButton highBtn = ViewBindings.findChildViewById(rootView, id);
      if (highBtn == null) {
        break missingId;
      }

      id = R.id.lowBtn;
      CustomFontButton lowBtn = ViewBindings.findChildViewById(rootView, id);
      if (lowBtn == null) {
        break missingId;
      }

      id = R.id.mediumBtn;
      CustomFontButton mediumBtn = ViewBindings.findChildViewById(rootView, id);
      if (mediumBtn == null) {
        break missingId;
      }

      id = R.id.otherBtn;
      CustomFontButton otherBtn = ViewBindings.findChildViewById(rootView, id);
      if (otherBtn == null) {
        break missingId;
      }

      id = R.id.otherSettingsView;
      LinearLayout otherSettingsView = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsView == null) {
        break missingId;
      }

      id = R.id.phoneTooltipBtn;
      CustomFontButton phoneTooltipBtn = ViewBindings.findChildViewById(rootView, id);
      if (phoneTooltipBtn == null) {
        break missingId;
      }

      id = R.id.privacyBtn;
      CustomFontButton privacyBtn = ViewBindings.findChildViewById(rootView, id);
      if (privacyBtn == null) {
        break missingId;
      }

      id = R.id.sendTextBtn;
      CustomFontButton sendTextBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendTextBtn == null) {
        break missingId;
      }

      id = R.id.timeText;
      CustomFontText timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.trackingBtn;
      CustomFontButton trackingBtn = ViewBindings.findChildViewById(rootView, id);
      if (trackingBtn == null) {
        break missingId;
      }

      id = R.id.trackingFrTooltipBtn;
      CustomFontButton trackingFrTooltipBtn = ViewBindings.findChildViewById(rootView, id);
      if (trackingFrTooltipBtn == null) {
        break missingId;
      }

      id = R.id.trackingSettingsView;
      LinearLayout trackingSettingsView = ViewBindings.findChildViewById(rootView, id);
      if (trackingSettingsView == null) {
        break missingId;
      }

      id = R.id.trackingTooltipBtn;
      CustomFontButton trackingTooltipBtn = ViewBindings.findChildViewById(rootView, id);
      if (trackingTooltipBtn == null) {
        break missingId;
      }

      id = R.id.tripRegTooltipBtn;
      CustomFontButton tripRegTooltipBtn = ViewBindings.findChildViewById(rootView, id);
      if (tripRegTooltipBtn == null) {
        break missingId;
      }

      id = R.id.tutorialBtn;
      CustomFontButton tutorialBtn = ViewBindings.findChildViewById(rootView, id);
      if (tutorialBtn == null) {
        break missingId;
      }

      id = R.id.versionText;
      CustomFontText versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The layout's root is a LinearLayout; any other root throws ClassCastException.
      return new ActivitySettingBinding((LinearLayout) rootView, distanceText, emergencyLayout,
          highBtn, lowBtn, mediumBtn, otherBtn, otherSettingsView, phoneTooltipBtn, privacyBtn,
          sendTextBtn, timeText, trackingBtn, trackingFrTooltipBtn, trackingSettingsView,
          trackingTooltipBtn, tripRegTooltipBtn, tutorialBtn, versionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
