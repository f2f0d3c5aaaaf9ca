/*
 * Checks under Robolectric that a ThemeTintCheckBox with useMaterialThemeColors set gets a button
 * tint that matches the theme's colorControlActivated when checked. It also checks that the tint
 * differs between the checked, unchecked and disabled states. The activity is created with the app
 * theme, the box becomes its content, and pending main-looper work runs before the tint is read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.os.Looper;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;

import com.calderel.intelyseyou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeTintCheckBoxTest {

  @Test
  public void materialThemeTintFollowsCheckedAndEnabledStates() {
    ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
    AppCompatActivity activity = controller.get();
    // The theme must be set before setup runs onCreate, or the activity is created with its
    // default theme.
    activity.setTheme(R.style.AppThemeNoTitle);
    controller.setup();

    ThemeTintCheckBox box = new ThemeTintCheckBox(activity,
        Robolectric.buildAttributeSet().addAttribute(R.attr.useMaterialThemeColors, "true").build());
    activity.setContentView(box);
    // Runs queued main-thread work, so the view is attached and its state is current.
    shadowOf(Looper.getMainLooper()).idle();

    TypedValue activated = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.colorControlActivated, activated, true);
    // The same tint list is queried with each new drawable state; only the state changes between
    // readings.
    ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);

    box.setChecked(true);
    int checked = tint.getColorForState(box.getDrawableState(), 0);
    box.setChecked(false);
    int unchecked = tint.getColorForState(box.getDrawableState(), 0);
    box.setEnabled(false);
    // This reading is also unchecked, as the box was unchecked just before being disabled.
    int disabled = tint.getColorForState(box.getDrawableState(), 0);

    assertEquals(activated.data, checked);
    assertNotEquals(checked, unchecked);
    assertNotEquals(unchecked, disabled);
    assertNotEquals(checked, disabled);
  }
}
