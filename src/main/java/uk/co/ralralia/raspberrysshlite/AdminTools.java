/*
 * Shows the date this app package was first installed, as day/month/year, in the testbuttv text
 * view whenever a view wired to firstInstallTime is clicked; onCreate only inflates the layout.
 */
package uk.co.ralralia.raspberrysshlite;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdminTools extends AppCompatActivity {

    public void firstInstallTime(View v) {
        String FIT = "";
        TextView tx1 = findViewById(R.id.testbuttv);
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // firstInstallTime is in milliseconds since the epoch, so it goes straight into a
            // Date; the pattern gives a two-digit day and month and a four-digit year, in the
            // device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            Date netDate = (new Date(firstInstallTime));
            FIT = formatter.format(netDate);
            tx1.setText(FIT);
        } catch (Exception e) {
            // leave the text unchanged if the install time is unavailable
        }
    }
    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_tools);
    }
}
