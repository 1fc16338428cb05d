package support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Deletes the selected buttons (view ids 1000 + button number) from natsappsettings. Like
 * ButtonSettings.deleteButton, every later button moves down one place key by key, and the keys of
 * the last place are removed.
 */
public class ButtonDeleter {

    private static final String[] BUTTON_KEYS = {"PINGIP", "PORT", "USERNAME", "PASSWORD", "USERSAKEY",
            "RSAKEYPATH", "BTNTEXT", "BTNCOLOR", "COMMANDONE", "SHOWOUTPUT", "ASKFORCONFIRMATION",
            "BUTTONIMAGESTATE", "BUTTONIMAGEPATH", "ADDASTATUSBAR", "STATUSBARLABEL", "THEBUTTONTYPE"};

    public String deleteButtons(Context context, ArrayList<Integer> selectedButtonIds, Integer numberOfButtons) {
        SharedPreferences prefs = context.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
        ArrayList<Integer> buttonNumbers = new ArrayList<>();
        for (Integer id : selectedButtonIds) {
            buttonNumbers.add(id - 1000);
        }
        // From the highest down, so the numbers still to delete keep their places.
        Collections.sort(buttonNumbers, Collections.reverseOrder());
        int count = numberOfButtons;
        for (Integer number : buttonNumbers) {
            if (count <= 1) {
                break;
            }
            Map<String, ?> all = prefs.getAll();
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = number; i <= count; i++) {
                for (String key : BUTTON_KEYS) {
                    Object value = i < count ? all.get(key + (i + 1)) : null;
                    if (value instanceof String) {
                        editor.putString(key + i, (String) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key + i, (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key + i, (Integer) value);
                    } else {
                        editor.remove(key + i);
                    }
                }
            }
            count--;
            editor.putInt("NumberOfButtons", count);
            editor.commit();
        }
        return Integer.toString(numberOfButtons - count) + " Buttons Deleted";
    }
}
