/*
 * Binds the activity_login layout: inflate builds the view tree and passes it to bind, which finds
 * eight required children by id and stores them, with the root, in public final fields. bind
 * throws with the resource name of the first id it cannot find in its lookup order, instead of
 * returning a partial object. The email and password inputs are exposed as the two
 * CustomFontEditText fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import binding.ViewBindings;

import com.calderel.intelyseyou.R;
import com.calderel.views.CustomFontButton;
import com.calderel.views.CustomFontEditText;
import com.calderel.views.CustomFontText;
import com.calderel.views.CustomProgressCircle;

public final class LoginBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CustomFontButton loginButton;

  @NonNull
  public final CustomFontText customFontText;

  @NonNull
  public final CustomFontEditText emailInput;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final CustomFontEditText passwordInput;

  @NonNull
  public final CustomFontText privacyButton;

  @NonNull
  public final CustomProgressCircle progressCircle;

  @NonNull
  public final CustomFontText termsButton;

  private LoginBinding(@NonNull ConstraintLayout rootView, @NonNull CustomFontButton loginButton,
      @NonNull CustomFontText customFontText, @NonNull CustomFontEditText emailInput,
      @NonNull FrameLayout frameLayout, @NonNull CustomFontEditText passwordInput,
      @NonNull CustomFontText privacyButton, @NonNull CustomProgressCircle progressCircle,
      @NonNull CustomFontText termsButton) {
    this.rootView = rootView;
    this.loginButton = loginButton;
    this.customFontText = customFontText;
    this.emailInput = emailInput;
    this.frameLayout = frameLayout;
    this.passwordInput = passwordInput;
    this.privacyButton = privacyButton;
    this.progressCircle = progressCircle;
    this.termsButton = termsButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the view is created unattached and without layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching is done after inflation, so this call returns the layout root itself, not the
    // parent; when attachToParent is true, parent must not be null because addView is called on
    // it.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so a break leaves it naming the missing view; lookups
    // stop at the first null.
    missingId: {
      id = R.id.btn_login;
      CustomFontButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.customFontText;
      CustomFontText customFontText = ViewBindings.findChildViewById(rootView, id);
      if (customFontText == null) {
        break missingId;
      }

      id = R.id.email;
      CustomFontEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.password;
      CustomFontEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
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

      // Only reached when all eight lookups returned views; the root must be a ConstraintLayout
      // for the cast to succeed.
      return new LoginBinding((ConstraintLayout) rootView, loginButton, customFontText, emailInput,
          frameLayout, passwordInput, privacyButton, progressCircle, termsButton);
    }
    // Turns the failing integer id into its resource name, so the NullPointerException message
    // names the view, such as the email or password field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
