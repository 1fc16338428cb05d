/*
 * Lists files of one kind from the app's external files directory as buttons and deletes the one
 * the user confirms. onCreate reads filetypetodelete from the launching intent (1 for config files
 * in the top folder, 2 for keyfiles, 3 for pictures) and calls populateFileList once. Each button
 * carries its file's full path as its tag, and deleteClickListener reads that tag after a Yes in
 * the confirmation dialog. After a delete it sets NAVDrawerneedsupdating in preferences and
 * restarts the activity with the same intent, so the list is rebuilt for the same file type.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

public class DeleteSettings extends AppCompatActivity {


    /**
     * Does nothing when external storage is not mounted. Otherwise it picks the folder from
     * fileTypeToDelete; any value other than 2 or 3 uses the top folder and leaves the guidance
     * text as laid out.
     */
    public void populateFileList() {
        Context context = this;
        LinearLayout fileListLayout = new LinearLayout(this);
        fileListLayout.setOrientation(LinearLayout.VERTICAL);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            String directoryPath = getExternalFilesDir(null).getPath();
            TextView tx1 = findViewById(R.id.deleteguidancetv);
            if (fileTypeToDelete == 1)
                tx1.setText("Choose a Config File to Delete");
            else if (fileTypeToDelete == 2) {
                tx1.setText("Choose a Key File to Delete");
                directoryPath += "/keyfiles";
            } else if (fileTypeToDelete == 3) {
                tx1.setText("Choose a Picture File to Delete");
                directoryPath += "/pictures";
            }
            File directory = new File(directoryPath);

            File[] files = directory.listFiles();
            // A folder that does not exist yet lists as empty.
            if (files == null) {
                files = new File[0];
            }

            String filename = "";

            // Sorting File objects orders them by path, so the buttons appear in name order within
            // the folder.
            Arrays.sort(files);

            for (File f : files) {

                // Subfolders are skipped, and known_hosts is never offered for deletion.
                if (f.isFile()) {
                    // The file name is the text after the last slash of the path.
                    int lp = f.getPath().toString().lastIndexOf("/");
                    filename = f.getPath().toString().substring(lp + 1);
                    if (!filename.equals("known_hosts")) {
                        LinearLayout ll = new LinearLayout(this);
                        LinearLayout.LayoutParams layoutParamsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(layoutParamsLL);

                        Button btn = new Button(context);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        btn.setLayoutParams(params);
                        // The label drops the extension; a name without one shows whole.
                        int dot = filename.lastIndexOf('.');
                        // For example, pi.cfg shows as pi, while .profile keeps its whole name
                        // because its only dot is at index 0.
                        btn.setText(dot > 0 ? filename.substring(0, dot) : filename);
                        btn.setTextColor(Color.BLACK);

                        // assign a drawable resource for background of button
                        btn.setBackgroundResource(R.drawable.btn_load_deletebutton);

                        // The full path is kept on the button so that the one shared listener
                        // knows which file to delete.
                        btn.setTag(f.getPath().toString());
                        btn.setOnClickListener(deleteClickListener);

                        ll.addView(btn, params);
                        fileListLayout.addView(ll);
                    }

                }
            }

            // A ScrollView holds only one direct child, so all rows go into a single LinearLayout,
            // and this method runs once, from onCreate.
            ScrollView sv = findViewById(R.id.scrollView);
            sv.addView(fileListLayout);
        }
    }


    /**
     * onClickListener for Delete buttons
     */
    final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // One listener serves every button: the view passed in is the clicked button, and its
            // tag is read only after Yes.
            new AlertDialog.Builder(DeleteSettings.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Delete Confirmation")
                    .setMessage("Are you sure you want to delete this saved config?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Delete the file
                            new File(v.getTag().toString()).delete();

                            SharedPreferences preferences = getSharedPreferences("natsappsettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // apply writes to disk in the background but updates the in-memory
                            // preferences at once, so the flag is set before finish and the
                            // restart.
                            editor.putBoolean("NAVDrawerneedsupdating", true);
                            editor.apply();

                            // restart the activity so the file list is rebuilt
                            finish();
                            startActivity(getIntent());

                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    };


    /**
     * Keeps its default of 1 when the intent has no filetypetodelete extra.
     */
    public Integer fileTypeToDelete = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_settings);
        Intent intent = getIntent();
        fileTypeToDelete = intent.getIntExtra("filetypetodelete", 1);
        populateFileList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

    }


    public void ondeletecancelbuttonclick(View v) {
        finish();
    }
}
