package app.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    public static void copyExampleImages(Context context){
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("examplebuttonimages");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for(String filename : files) {
            // The pictures directory must already exist, because FileOutputStream does not
            // create parent directories. Both streams are closed whether or not the copy works.
            File outFile = new File(context.getExternalFilesDir(null)+"/pictures/", filename);
            try (InputStream in = assetManager.open("examplebuttonimages/"+filename);
                 OutputStream out = new FileOutputStream(outFile)) {
                copyStream(in, out);
                out.flush();
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
        }
    }

    /**
     * Leaves both streams open. The caller flushes and closes them.
     */
    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * mkdir creates only one level, so this relies on the external files directory already
     * existing.
     */
    public static void createDirectories(Context context) {
        //Create the key files directory.
        String directoryName = context.getExternalFilesDir(null)+"/keyfiles";
        File directory = new File(directoryName);

        if (!directory.exists()) {
            directory.mkdir();
        }

        //Create the pictures directory and copy the example button images into it.
        directoryName = context.getExternalFilesDir(null)+"/pictures";
        directory = new File(directoryName);

        if (!directory.exists()) {
            // Example images are copied only when the pictures directory is newly created. Images
            // the user deletes later are not put back on a later launch.
            if(directory.mkdir()){ //directory is created
                copyExampleImages(context);
            }
        }
    }
}
