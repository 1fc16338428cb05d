/*
 * Changes the master password after checking the old one, then re-encrypts every stored button
 * password under a key derived from the new one. changemasterpassword compares the typed old
 * password with MasterKeyHasher.decode of the stored MasterPassword. It then checks the new
 * entry's length, that both copies match and that the new one differs from the old. Only when all
 * checks pass does reencryptPasswords run, followed by a toast and finish; otherwise the message
 * for the first failing check goes into the error text view.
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
import app.support.MasterKeyHasher;

import java.security.MessageDigest;
import java.util.Arrays;

public class ChangeMasterPassword extends AppCompatActivity {

    SharedPreferences preferences;
    /**
     * Reloaded from preferences on every attempt, so it holds the current stored value, or null
     * when the key is absent.
     */
    String masterpassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_master_password);
        preferences = getSharedPreferences("natsappsettings", MODE_PRIVATE);
        //initialize toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#A01928"));
    }

    public void changemasterpassword(View v) {

        EditText oldPasswordField = findViewById(R.id.oldpassword);
        EditText password1Field = findViewById(R.id.password1);
        EditText password2Field = findViewById(R.id.password2);
        String oldpassword = oldPasswordField.getText().toString();
        String password1 = password1Field.getText().toString();
        String password2 = password2Field.getText().toString();
        String errortext = "";

        TextView erroret = findViewById(R.id.errortextview);

        try {
            if (preferences.contains("MasterPassword")) {
                masterpassword = preferences.getString("MasterPassword", null);
            } else {
                masterpassword = null;
            }
            // See if old password is correct here
            if (MasterKeyHasher.decode(masterpassword).equals(oldpassword)) { //Old password matches
                //Check the new password length and that both entries match
                if (password1.length() >= 4) {
                    if (password1.equals(password2)) {
                        //Update the password
                        if (!oldpassword.equals(password1)) {

                            reencryptPasswords(oldpassword, password1);

                            Toast toast = Toast.makeText(getApplicationContext(), "Password Updated", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();

                            //Close this actyvity
                            finish();
                            return;
                        } else {
                            errortext = "New Password is the same as the old one!";
                        }

                    } else {
                        errortext = "New Passwords do not match!";
                    }
                } else {
                    errortext = "Error: Password needs to be between 4 and 16 characters!";
                }
            } else {
                errortext = "Old Password Incorrect!";
            }
            erroret.setText(errortext);
        } catch (Throwable e) {
            Toast toast = Toast.makeText(getApplicationContext(), "Error changeing password: " + e.getMessage(), Toast.LENGTH_SHORT);
            toast.show();

        }
    }

    /**
     * Stores MasterKeyHasher.encode of the new password first. Each AES key is made by taking the
     * SHA-1 digest of the password's UTF-8 bytes and keeping its first 16 of 20 bytes. The method
     * then walks the button passwords up to NumberOfButtons, which defaults to 1.
     */
    public void reencryptPasswords(String oldpassword, String newpassword) {
        //go through all passwords and re-encrypt with the new password
        SharedPreferences.Editor pinseteditor = preferences.edit();
        Integer NumberOfButtons = 1;
//Get All Buttons
        if (preferences.contains("NumberOfButtons")) {
            NumberOfButtons = preferences.getInt("NumberOfButtons", 1);
        }

        byte[] oldAesKey;
        byte[] newAesKey;
        try {
            pinseteditor.putString("MasterPassword", MasterKeyHasher.encode(newpassword));
            pinseteditor.commit();
            // One MessageDigest is reused; digest() resets it after each call, so the old and new
            // keys are computed independently.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            oldAesKey = sha.digest(oldpassword.getBytes("UTF-8"));
            oldAesKey = Arrays.copyOf(oldAesKey, 16);
            newAesKey = sha.digest(newpassword.getBytes("UTF-8"));
            newAesKey = Arrays.copyOf(newAesKey, 16);
            // Button IDs run from 1 to NumberOfButtons; with 3 buttons the keys checked are
            // PASSWORD1, PASSWORD2 and PASSWORD3, and a key that is not present is skipped.
            for (int inx = 0; inx < NumberOfButtons; inx++) {
                int bid = inx + 1; //Button IDs start at 1
                String buttonnumber = Integer.toString(bid);
                if (preferences.contains("PASSWORD" + buttonnumber)) {
                    String strToDecrypt = preferences.getString("PASSWORD" + buttonnumber, "");
                    String strDecrypted = "ErrorFailedtoDecrypt";
                    try {
                        strDecrypted = AesCipher.decrypt(strToDecrypt, oldAesKey);
                    } catch (Exception ex) {
                        continue; // keep a password that does not decrypt as it is stored
                    }
                    String reencryptedstring = "ErrorFailedtoReencrypt";
                    // If encryption throws, the placeholder text set above is what gets stored for
                    // that entry.
                    try {
                        reencryptedstring = AesCipher.encrypt(strDecrypted, newAesKey);
                    } catch (Exception ex) {
                    }
                    pinseteditor.putString("PASSWORD" + buttonnumber, reencryptedstring);
                    pinseteditor.commit();
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public void CancelChange(View v) {
        finish();
    }
}
