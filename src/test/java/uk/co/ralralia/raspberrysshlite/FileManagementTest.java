/*
 * Exercises File Management on MainActivity2: importing config, key and picture documents through
 * a faked picker result, exporting a saved config through LoadSettings into a created document,
 * and deleting each kind of file through DeleteSettings. DocProvider serves documents the way a
 * picker's provider would: add writes the bytes to a temp file and returns a content Uri whose
 * last segment indexes the document's name and file, and the app then queries and opens that Uri.
 * setUp registers the provider under AUTHORITY before the main screen opens. pick chains the menu
 * item, the Continue prompt and the picker result, while buttons, names and button read the file
 * list that each screen shows in its scrollView.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File Management (import, export and delete of config, key and picture files). */
@RunWith(RobolectricTestRunner.class)
public class FileManagementTest {

    /** A document provider as the system picker's: each document has a display name and a backing file. */
    public static class DocProvider extends ContentProvider {
        /**
         * names and files are parallel lists, and a document's index in both is the last path
         * segment of its Uri.
         */
        final List<String> names = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        Uri add(String displayName, byte[] bytes) throws Exception {
            // The backing file lives in the JVM temp directory, so a display name can contain
            // slashes, such as sub/dir/home.txt, without touching the filesystem.
            File file = File.createTempFile("doc", null);
            Files.write(file.toPath(), bytes);
            names.add(displayName);
            files.add(file);
            return Uri.parse("content://" + AUTHORITY + "/" + (files.size() - 1));
        }

        File file(Uri uri) {
            // Throws for any Uri not made by add, either on parsing its segment or on the index.
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores projection, selection and sort and always returns one row holding the
            // display name and the file's current length.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{names.get(Integer.parseInt(uri.getLastPathSegment())), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed into open flags, so an export writes straight into the
            // backing file that file(uri) later reads.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Must match the authority the provider is created under, so that content Uris built by add
     * resolve to it.
     */
    static final String AUTHORITY = "uk.co.ralralia.raspberrysshlite.testdocs";
    DocProvider docs;
    ActivityController<MainActivity2> controller;
    MainActivity2 main;
    File folder;

    @Before
    public void setUp() {
        docs = Robolectric.buildContentProvider(DocProvider.class).create(AUTHORITY).get();
        // The controller is kept so that tests can pause and resume the main screen later.
        controller = SaveConfigTest.openMain();
        main = controller.get();
        // App-specific external directory; every import, export and delete is checked under it.
        folder = main.getExternalFilesDir(null);
    }

    /**
     * option is the item's position in the File Management list; the tests use 0 for import
     * config, 1 for export, 2 for delete config, 3 for import key, 4 for delete key, 5 for import
     * picture and 6 for delete picture.
     */
    void fileManagement(int option) {
        SaveConfigTest.menu(main, R.id.action_filemanagement);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        TestSupport.idle();
    }

    /** File Management, the import option, Continue, and the picker hands back this document. */
    Intent pick(int option, int result, Uri uri) {
        // The toast is cleared first so that a cancelled pick can be shown to produce none.
        ShadowToast.reset();
        fileManagement(option);
        assertTrue(TestSupport.clickIfShowing("Continue"));
        // The app's picker intent is answered directly, with the document Uri carried as the
        // result's data.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, result, new Intent().setData(uri));
        TestSupport.idle();
        return picker;
    }

    /**
     * Collects Buttons depth-first in child order; a Button's own children are not searched.
     */
    static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Button b : buttons(activity.findViewById(R.id.scrollView))) {
            names.add(b.getText().toString());
        }
        return names;
    }

    static Button button(Activity activity, String text) {
        // Both lists walk the views in the same order, so the index in names picks the matching
        // Button; text that is not shown gives -1 and throws.
        return buttons(activity.findViewById(R.id.scrollView)).get(names(activity).indexOf(text));
    }

    @Test
    public void importsEachKindIntoItsFolder() throws Exception {
        byte[] config = "Ver4-6+\n".getBytes(StandardCharsets.UTF_8);
        Intent picker = pick(0, Activity.RESULT_OK, docs.add("imported.txt", config));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("File Imported", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(config, Files.readAllBytes(new File(folder, "imported.txt").toPath()));
        // The drawer lists configs by name without the .txt.
        assertEquals(Arrays.asList("imported"), SaveConfigTest.drawer(main));

        byte[] key = "-----BEGIN KEY-----".getBytes(StandardCharsets.UTF_8);
        pick(3, Activity.RESULT_OK, docs.add("mykey.pem", key));
        assertEquals("File Imported", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(key, Files.readAllBytes(new File(folder, "keyfiles/mykey.pem").toPath()));

        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        pick(5, Activity.RESULT_OK, docs.add("lamp.png", picture));
        assertEquals("File Imported", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(picture, Files.readAllBytes(new File(folder, "pictures/lamp.png").toPath()));

        // The picture lands only in the external pictures folder, not in the internal files
        // directory.
        assertFalse(new File(main.getFilesDir(), "lamp.png").exists());

        pick(0, Activity.RESULT_OK, docs.add("ab", config));
        // The new config appears in the drawer alongside the earlier one, in the order ab,
        // imported.
        assertEquals(Arrays.asList("ab", "imported"), SaveConfigTest.drawer(main));

        File picked = new File(Files.createTempDirectory("picked").toFile(), "id_rsa");
        Files.write(picked.toPath(), key);
        pick(3, Activity.RESULT_OK, Uri.fromFile(picked));
        assertEquals("File Imported", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(key, Files.readAllBytes(new File(folder, "keyfiles/id_rsa").toPath()));
    }

    @Test
    public void importOverwritesSameNameDropsFolderPartAndIgnoresCancel() throws Exception {
        SaveConfigTest.saveConfig(main, "home");
        byte[] bytes = "new".getBytes(StandardCharsets.UTF_8);
        // The folder part of the display name is dropped, so home.txt overwrites the saved config
        // of the same name and no sub folder is made.
        pick(0, Activity.RESULT_OK, docs.add("sub/dir/home.txt", bytes));
        assertEquals("File Imported", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "home.txt").toPath()));
        assertFalse(new File(folder, "sub").exists());
        // Overwriting leaves a single drawer entry, with no duplicate.
        assertEquals(Arrays.asList("home"), SaveConfigTest.drawer(main));

        // A cancelled result shows no toast and writes no file.
        pick(0, Activity.RESULT_CANCELED, docs.add("other.txt", bytes));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "other.txt").exists());
    }

    @Test
    public void exportWritesTheChosenConfigToTheCreatedDocument() throws Exception {
        SaveConfigTest.saveConfig(main, "alpha");
        SaveConfigTest.menu(main, R.id.action_addbutton);
        // beta is saved after a button has been added, so the two configs are saved from different
        // states.
        SaveConfigTest.saveConfig(main, "beta");

        fileManagement(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadSettings.class.getName(), intent.getComponent().getClassName());
        LoadSettings export = Robolectric.buildActivity(LoadSettings.class, intent).setup().get();
        assertEquals("Choose a Config File to Export", ((TextView) export.findViewById(R.id.exportguidancetv)).getText().toString());
        assertEquals(Arrays.asList("alpha", "beta"), names(export));

        button(export, "beta").performClick();
        Intent create = shadowOf(export).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested document title is the config name plus .txt.
        assertEquals("beta.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // The target is made before the cancel, so the same Uri serves the real export that
        // follows.
        Uri target = docs.add("beta.txt", new byte[0]);
        shadowOf(export).receiveResult(create, Activity.RESULT_CANCELED, null);
        // Cancelling leaves the export screen open for another choice.
        assertFalse(export.isFinishing());

        button(export, "beta").performClick();
        create = shadowOf(export).getNextStartedActivityForResult().intent;
        shadowOf(export).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        TestSupport.idle();
        assertEquals("File Exported", ShadowToast.getTextOfLatestToast());
        // The exported bytes must equal the stored beta.txt byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(folder, "beta.txt").toPath()), Files.readAllBytes(docs.file(target).toPath()));
        assertTrue(export.isFinishing());
    }

    @Test
    public void deleteListsEachFolderAndDeletesTheConfirmedFile() throws Exception {
        SaveConfigTest.saveConfig(main, "home");
        SaveConfigTest.saveConfig(main, "spare");
        // A key is imported so the key folder has a file to delete.
        pick(3, Activity.RESULT_OK, docs.add("mykey.pem", new byte[]{1}));
        String[] pictures = new File(folder, "pictures").list();
        // Sorting makes the choice of picture the same on every run.
        Arrays.sort(pictures);

        // Each row gives the menu option, the expected filetypetodelete extra, the guidance text
        // and the file path under the folder.
        Object[][] kinds = {{2, 1, "Choose a Config File to Delete", "home.txt"},
                {4, 2, "Choose a Key File to Delete", "keyfiles/mykey.pem"},
                {6, 3, "Choose a Picture File to Delete", "pictures/" + pictures[0]}};
        for (Object[] kind : kinds) {
            fileManagement((Integer) kind[0]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(DeleteSettings.class.getName(), intent.getComponent().getClassName());
            assertEquals(kind[1], intent.getIntExtra("filetypetodelete", 0));
            DeleteSettings delete = Robolectric.buildActivity(DeleteSettings.class, intent).setup().get();
            assertEquals(kind[2], ((TextView) delete.findViewById(R.id.deleteguidancetv)).getText().toString());
            File file = new File(folder, (String) kind[3]);
            // The list shows names with their last four characters cut, so mykey.pem shows as
            // mykey.
            String shown = file.getName().substring(0, file.getName().length() - 4);
            assertTrue(names(delete).contains(shown));

            button(delete, shown).performClick();
            // Cancel keeps the file; Yes deletes it, finishes the screen and starts DeleteSettings
            // again, and the reopened list no longer shows the file.
            assertTrue(TestSupport.clickIfShowing("Cancel"));
            assertTrue(file.exists());
            button(delete, shown).performClick();
            assertTrue(TestSupport.clickIfShowing("Yes"));
            assertFalse(file.exists());
            assertTrue(delete.isFinishing());
            Intent again = shadowOf(delete).getNextStartedActivity();
            DeleteSettings reopened = Robolectric.buildActivity(DeleteSettings.class, again).setup().get();
            assertFalse(names(reopened).contains(shown));
        }
        // Of the two configs, only spare is left after home was deleted.
        assertEquals(Collections.singletonList("spare"),
                names(Robolectric.buildActivity(DeleteSettings.class, new Intent().putExtra("filetypetodelete", 1)).setup().get()));
        // After a pause and resume, the drawer also shows only spare.
        controller.pause().resume();
        assertEquals(Collections.singletonList("spare"), SaveConfigTest.drawer(main));

        // File.delete only removes an empty directory, so this also shows the key folder was
        // emptied; with it gone, the key list opens empty instead of failing.
        assertTrue(new File(folder, "keyfiles").delete());
        assertTrue(names(Robolectric.buildActivity(DeleteSettings.class, new Intent().putExtra("filetypetodelete", 2)).setup().get()).isEmpty());
    }
}
