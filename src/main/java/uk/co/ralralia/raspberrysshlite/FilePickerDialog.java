/*
 * Builds a full-screen alert dialog that lists the readable regular files of one directory by
 * name, with a Close button above the list. The constructor assembles the views and fills the list
 * through populateList, which also records the directory that resolveFile later joins a tapped
 * name onto. Tapping a name passes the resolved File to the listener set through setListener, if
 * there is one, and dismisses the dialog. Subdirectories are filtered out, so the user cannot move
 * to another directory. Callers construct the dialog, optionally call setListener, then call show.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.support.AssetCopier;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FilePickerDialog {
    /**
     * When null, every readable file is listed; otherwise a file is listed only if its lower-cased
     * name ends with this suffix.
     */
    private String extension = null;
    /**
     * Set by populateList; resolveFile relies on it being the directory whose names the list
     * currently shows.
     */
    private File currentDir;
    private final Activity activity;
    private Dialog dialog;
    private ListView listView;
    private OnFileSelectedListener listener;
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    public FilePickerDialog(final File directory, final String title, final String message, final Activity activity) {
        this.activity = activity;

        // If the directory is missing, AssetCopier is asked to create directories first;
        // populateList checks existence again and leaves the list without an adapter if the
        // directory is still absent.
        if (!directory.exists()) {
            AssetCopier.createDirectories(activity);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        listView = new ListView(activity);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                String choice = (String)listView.getItemAtPosition(index);
                File fileChosen = resolveFile(choice);
                if (listener != null) {
                    listener.onFileSelected(fileChosen);
                }
                dialog.dismiss();
            }
        });
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        Button closeButton = new Button(activity);
        closeButton.setOnClickListener(closeListener);
        closeButton.setText("Close");
        linearLayout.addView(closeButton);

        linearLayout.addView(listView);

        builder.setView(linearLayout);

        dialog = builder.create();
        // The window size is set after create so the dialog fills the screen instead of wrapping
        // its content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        populateList(directory);
    }


    private File resolveFile(String name) {
        return new File(currentDir, name);
    }

    private void populateList(File dir) {
        try {
            this.currentDir = dir;

            if (dir.exists()) {
                File[] fileList = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isDirectory()) {
                            return false;
                        }
                        if (!file.canRead()) {
                            return false;
                        } else if (extension == null) {
                            return true;
                        } else {
                            return file.getName().toLowerCase().endsWith(extension);
                        }
                    }
                });

                String[] fileNameList = new String[fileList.length];
                // File compares by pathname, and every entry shares one parent, so this orders
                // them by name; names are copied after sorting, so list positions follow the
                // sorted order.
                Arrays.sort(fileList);
                int i = 0;
                for (File file : fileList) {
                    fileNameList[i++] = file.getName();
                }

                listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fileNameList) {});
            }
        } catch (Exception e) {
            // Any exception ends up here as a toast and leaves the list without new contents, for
            // example when listFiles returns null because the directory cannot be read and the
            // length access then throws.
            Toast.makeText(activity, "There has been an error. If you are using Android 6 or above please check the app has rights to read from the filesystem.", Toast.LENGTH_LONG).show();
        }
    }

    public FilePickerDialog setListener(OnFileSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }
}
