package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import app.support.MasterKeyHasher;

/**
 * Asks for the master password and closes once it matches the stored one; otherwise it says so
 * and asks again.
 */
public class MasterPasswordPrompt {

    private Activity activity;

    public MasterPasswordPrompt(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity).setTitle("Enter Master Password").setView(input).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String stored = activity.getSharedPreferences("natsappsettings", Context.MODE_PRIVATE).getString("MasterPassword", "");
                    try {
                        if (MasterKeyHasher.decode(stored).equals(input.getText().toString())) {
                            return;
                        }
                    } catch (Exception e) {
                    }
                    Toast.makeText(activity, "Incorrect Master Password", Toast.LENGTH_SHORT).show();
                    show();
                }).show();
    }
}
