/*
 * Activity for setting the master password the first time. setmasterpasswordfirsttime, wired as a
 * view click handler, checks the two entries and stores MasterKeyHasher's encoding of the password
 * as MasterPassword. Unless the launching intent reported a restore, it then re-encrypts each
 * stored button password under a key derived from the new master password. The BLURB and
 * RestoreDetected extras are read in onResume, so the click handler relies on onResume having run
 * first.
 */
package uk.co.ralralia.raspberrysshlite;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.support.AesCipher;
import app.support.EulaDialog;
import app.support.MasterKeyHasher;
import app.support.TextEncryptor;

import java.security.MessageDigest;
import java.util.Arrays;

public class Security extends AppCompatActivity {

    SharedPreferences prefs;

    /**
     * Set from the RestoreDetected extra in onResume; when true, stored button passwords are left
     * unchanged.
     */
    Boolean restoreDetected = false;

    /**
     * Walks PASSWORD1 to PASSWORD<buttonCount> and skips missing keys; it uses the prefs field,
     * which the caller must assign first.
     */
    public void reencryptPasswords(String newPassword, Integer buttonCount) {
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        try {
            for (int i = 0; i < buttonCount; i++) {
                Integer buttonNumber = i + 1;
                String passwordKey = "PASSWORD" + buttonNumber.toString();
                if (prefs.contains(passwordKey)) {
                    String passwordhash = prefs.getString("PASSWORD" + buttonNumber.toString(), "");
                    try {
                        // Decrypt with the built-in key, then encrypt again under a key derived from the new master password
                        String plainPassword = new TextEncryptor().decrypt("LEGACY_PASSWORD_KEY_PLACEHOLDER", passwordhash);
                        MessageDigest digest = MessageDigest.getInstance("SHA-1");
                        // The new key is the first 16 bytes of the SHA-1 digest of the master
                        // password's UTF-8 bytes; SHA-1 yields 20 bytes, so the last 4 are
                        // dropped.
                        byte[] key = Arrays.copyOf(digest.digest(newPassword.getBytes("UTF-8")), 16);
                        String message;
                        try {
                            message = AesCipher.encrypt(plainPassword, key);
                        } catch (Exception e) {
                            // When encryption throws, this marker string is stored instead, so the
                            // previous value is overwritten either way.
                            message = "ErrorFailedtoencrypt";
                        }
                        editor.putString("PASSWORD" + buttonNumber.toString(), message);
                        // Commits synchronously once per button; buttons already rewritten stay
                        // rewritten if a later one fails, because the inner catch moves on to the
                        // next key.
                        editor.commit();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    public void encryptPasswordsIfNeeded(String newPassword) {
        try {
            Integer buttonCount;
            prefs = getSharedPreferences("natsappsettings", MODE_PRIVATE);
            // A missing count is treated as a single button.
            if (prefs.contains("NumberOfButtons")) {
                buttonCount = prefs.getInt("NumberOfButtons", 1);
            } else {
                buttonCount = 1;
            }
            // PASSWORD0 is tested only for existence; its value is never read here.
            Boolean passwordCheckStringExists = prefs.contains("PASSWORD0");
            Boolean checkTrialVersion = buttonCount == 1;
            // Passwords are re-encrypted unless PASSWORD0 is absent and only one button exists;
            // e.g. one button without PASSWORD0 skips, while one button with PASSWORD0, or two or
            // more buttons, re-encrypts.
            if (!(!passwordCheckStringExists & checkTrialVersion)) {
                reencryptPasswords(newPassword, buttonCount);
            }

        } catch (Exception e) {
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#A01928"));
    }

    @Override
    public void onResume() {
        super.onResume();

        EulaDialog ed = new EulaDialog(Security.this);
        // The EULA dialog is built on every resume, not only at first creation.
        ed.showEula();

        String blurb = getIntent().getStringExtra("BLURB");
        TextView errtview;
        errtview = findViewById(R.id.textView21);
        errtview.setText(blurb);

        // The activity must be started with intent extras; a missing RestoreDetected key reads as
        // false.
        restoreDetected = getIntent().getExtras().getBoolean("RestoreDetected");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setmasterpasswordfirsttime(View V) {
        final EditText startup_et1 = findViewById(R.id.password1);
        final EditText startup_et2 = findViewById(R.id.password2);
        String startup_StringPassword1;
        String startup_StringPassword2;
        String passwordhash;
        startup_StringPassword1 = startup_et1.getText().toString();
        startup_StringPassword2 = startup_et2.getText().toString();

        // Entries shorter than 4 characters stop here, before any comparison or hashing.
        if (startup_StringPassword1.length() < 4) {
            TextView errtview;
            errtview = findViewById(R.id.errortextview);
            errtview.setText("Error: Password needs to be between 4 and 16 characters!");
        } else {
            if (startup_StringPassword1.equals(startup_StringPassword2)) {
                TextView errtview;
                errtview = findViewById(R.id.errortextview);
                errtview.setText("Saving and encrypting your data... Please wait...");
                try {
                    MasterKeyHasher.initialize();
                    passwordhash = MasterKeyHasher.encode(startup_StringPassword1);

                    prefs = getSharedPreferences("natsappsettings", MODE_PRIVATE);
                    SharedPreferences.Editor editor;
                    editor = prefs.edit();
                    editor.putString("MasterPassword", passwordhash);
                    // The hash is committed before button passwords are rewritten, so it is stored
                    // even if re-encryption fails without notice.
                    editor.commit();
                    if (!restoreDetected) {
                        // The plain master password, not its hash, feeds the key derivation in
                        // reencryptPasswords.
                        encryptPasswordsIfNeeded(startup_StringPassword1);
                    }
                    Toast mainactivetoast = Toast.makeText(getApplicationContext(), "Master Password Set!", Toast.LENGTH_SHORT);
                    mainactivetoast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                    mainactivetoast.show();
                    // The activity closes only on success; any Throwable keeps the user here and
                    // shows its message in a toast.
                    finish();
                    return;
                } catch (Throwable err) {
                    Toast.makeText(this.getApplicationContext(), err.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                TextView errtview;
                errtview = findViewById(R.id.errortextview);
                errtview.setText("Error: Passwords do not match!");
            }
        }
    }

}
