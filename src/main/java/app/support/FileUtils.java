/*
 * Copies a document chosen through a content Uri into the app's private files directory.
 * copyUriToFile gets the display name, keeps only its last path part and checks that the target
 * sits directly in that directory. It then hands the opened stream to copyStream, which writes it
 * out in 4 KB chunks.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Does not close contentStream, which belongs to the caller. Errors are logged rather than
     * thrown.
     */
    public static void copyStream(InputStream contentStream, File out_file) {
        try (OutputStream out =  new FileOutputStream(out_file))
        {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = contentStream.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
    }
    public static File copyUriToFile(Context context, Uri selectedfile) {
        File baseDir = context.getFilesDir();
        String fileName = new File(getDisplayName(context, selectedfile)).getName();
        File outFile = new File(baseDir.getPath()+File.separatorChar+fileName);
        try (InputStream contentStream = context.getContentResolver().openInputStream(selectedfile))
        {
            File parent = outFile.getCanonicalFile().getParentFile();
            // The canonical parent must be the files directory itself. The name ".." gives
            // baseDir/.., whose parent lies above baseDir and is rejected, while "notes.txt"
            // passes.
            if (parent == null || !parent.equals(baseDir.getCanonicalFile())) {
                throw new IOException("Invalid file name: " + fileName);
            }
            copyStream(contentStream, outFile);
        } catch (Exception e) {
            Log.e("Save File", e.getMessage());
            e.printStackTrace();
        }
        // The target path is returned even when the copy failed, because errors are only logged.
        return outFile;
    }

    /**
     * A file Uri, or a provider that gives no display name, falls back to the Uri's last segment.
     */
    private static String getDisplayName(Context context, Uri fileUri) {
        Cursor returnCursor = context.getContentResolver().query(fileUri, null, null, null, null);
        String name = null;
        if (returnCursor != null) {
            try {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0 && returnCursor.moveToFirst()) {
                    name = returnCursor.getString(nameIndex);
                }
            } finally {
                returnCursor.close();
            }
        }
        return name != null ? name : fileUri.getLastPathSegment();
    }
}
