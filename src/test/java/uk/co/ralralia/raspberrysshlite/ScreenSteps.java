package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the settings, appearance, themes and password tests share. */
class ScreenSteps {

    /** After TestSupport.firstStart: the main screen as a person opens it again. */
    static ActivityController<MainActivity2> openMain() {
        ActivityController<MainActivity2> main = Robolectric.buildActivity(MainActivity2.class).setup();
        TestSupport.idle();
        return main;
    }

    static <T extends Activity> ActivityController<T> openFromMenu(MainActivity2 main, int item, Class<T> screen) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup();
    }

    /** Long-presses button n and opens its settings screen. */
    static ButtonSettings buttonSettings(MainActivity2 main, int n) {
        main.findViewById(1000 + n).performLongClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        ButtonSettings settings = Robolectric.buildActivity(ButtonSettings.class, opened).setup().get();
        TestSupport.idle();
        return settings;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
    }
}
