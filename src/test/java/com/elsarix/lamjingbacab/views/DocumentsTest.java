/*
 * Drives the document screens end to end under Robolectric. The passenger drawer opens the
 * documents list, the list hands off to the upload form, and a finished upload opens a fresh list
 * that shows the new row. Camera and gallery answers are faked by registering JPEG bytes for the
 * content addresses the form hands out or receives, so the form reads real image data. Because
 * FileProvider keeps its roots in a static map, forgetFileProviderRoots is called before each
 * camera pick so the folders set up at that moment are read anew.
 */
package com.elsarix.lamjingbacab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.elsarix.lamjingbacab.AppTestCase;
import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.views.MainActivity.PassengerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;

/** My documents and uploading one. */
public class DocumentsTest extends AppTestCase {

    @Test
    public void uploadsAPhotoAndTheListShowsIt() throws Exception {
        signIn("asha", "asha123");
        // setup() takes the screen through create, start, resume and visible, so the drawer rows
        // exist before they are read.
        PassengerActivity main = Robolectric.buildActivity(PassengerActivity.class).setup().get();
        // My documents is the drawer's fourth row.
        View row = drawerRow(main, 3);
        assertEquals("My documents", ((TextView) row.findViewById(R.id.tvNavTitle)).getText().toString());
        // The click goes to the row's container, not its title.
        row.findViewById(R.id.clNavRow).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call
        // returns the next one.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDocumentsActivity.class.getName(), opened.getComponent().getClassName());
        // Building the list from the captured intent gives it the same extras the drawer set.
        MyDocumentsActivity documents = Robolectric.buildActivity(MyDocumentsActivity.class, opened).setup().get();
        documents.findViewById(R.id.uploadDocumentButton).performClick();
        assertEquals(UploadDocumentActivity.class.getName(),
                shadowOf(documents).getNextStartedActivity().getComponent().getClassName());
        // The list screen finishes itself after opening the form, which is why a new list screen
        // is built at the end rather than reusing this one.
        assertTrue(documents.isFinishing());

        // The controller is kept so the screen can be destroyed and rebuilt below, as happens when
        // the camera app covers it.
        ActivityController<UploadDocumentActivity> screen = Robolectric.buildActivity(UploadDocumentActivity.class).setup();
        UploadDocumentActivity upload = screen.get();
        // Clearing the cache here makes FileProvider build the photo's content address from this
        // run's folders.
        forgetFileProviderRoots();
        upload.findViewById(R.id.docBrowseButton).performClick();
        // Item 0 of the source chooser is the camera; the other test uses item 1 for the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The host's camera may write only through a content address the app grants it; it saves
        // the photo there and answers OK, to the screen made anew while the camera was open.
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // These bytes are what the form reads back through the photo's address once the camera
        // answers.
        shadowOf(context.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg()));
        // recreate() destroys the form and builds a new one. The result below goes to the new
        // instance, so the form must still know the photo's address after a rebuild.
        upload = screen.recreate().get();
        // The camera answer carries no data intent, so the form can find the photo only through
        // the address it handed out before the rebuild.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);
        // The browse button reads "Change" once the form holds an image.
        assertEquals("Change", ((Button) upload.findViewById(R.id.docBrowseButton)).getText().toString());

        ((EditText) upload.findViewById(R.id.docName)).setText("Driving licence");
        upload.findViewById(R.id.uploadButton).performClick();
        // Intents queued so far are dropped, so the check after the wait reads only what the
        // finished upload started.
        shadowOf(upload).clearNextStartedActivities();
        // The upload completes asynchronously, so the test polls until the form finishes.
        waitFor(upload::isFinishing);
        assertEquals(MyDocumentsActivity.class.getName(),
                shadowOf(upload).getNextStartedActivity().getComponent().getClassName());

        // The new list is built without an intent, as a plain launch would build it.
        MyDocumentsActivity again = Robolectric.buildActivity(MyDocumentsActivity.class).setup().get();
        RecyclerView list = again.findViewById(R.id.documentsRecyclerView);
        // Rows appear only after the list loads, so the test polls for the single row before
        // reading its name.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Driving licence", ((TextView) list.getChildAt(0).findViewById(R.id.docName)).getText().toString());
    }

    @Test
    public void formNeedsANameOfFourAndAnImageThatTheGalleryCanGive() throws Exception {
        signIn("asha", "asha123");
        UploadDocumentActivity upload = Robolectric.buildActivity(UploadDocumentActivity.class).setup().get();
        EditText name = upload.findViewById(R.id.docName);
        // An empty form raises both complaints at once: a field error for the name and a toast for
        // the missing image.
        upload.findViewById(R.id.uploadButton).performClick();
        assertEquals("Please enter document name.", String.valueOf(name.getError()));
        assertEquals("Please select a document", ShadowToast.getTextOfLatestToast());
        // "Lic" has 3 characters, one short of the 4 the form requires.
        name.setText("Lic");
        upload.findViewById(R.id.uploadButton).performClick();
        assertEquals("Document name must contain at least 4 characters.", String.valueOf(name.getError()));

        // The host's gallery answers with an image's content address.
        Uri image = Uri.parse("content://gallery.example/images/7");
        // The fake cursor gives column index 0 for any column and the same file path for any
        // string, so a path lookup through this address yields that path. Only these four methods
        // are given answers.
        shadowOf(context.getContentResolver()).setCursor(image, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return "/sdcard/DCIM/licence.jpg"; }
            public void close() { }
        });
        // The same address also yields an image stream, so the form can read the picture either
        // way.
        shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg()));
        upload.findViewById(R.id.docBrowseButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery's answer carries the image address as the result intent's data.
        shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("Change", ((Button) upload.findViewById(R.id.docBrowseButton)).getText().toString());

        // Back from the form opens the documents list rather than only closing the form.
        upload.onBackPressed();
        assertEquals(MyDocumentsActivity.class.getName(),
                shadowOf(upload).getNextStartedActivity().getComponent().getClassName());

        // A gallery whose provider gives no path row still gives the image.
        Uri other = Uri.parse("content://gallery.example/images/8");
        // No cursor is set for this address, only a stream, so a path lookup finds nothing while
        // the image bytes can still be read.
        shadowOf(context.getContentResolver()).registerInputStream(other, new ByteArrayInputStream(jpeg()));
        UploadDocumentActivity again = Robolectric.buildActivity(UploadDocumentActivity.class).setup().get();
        again.findViewById(R.id.docBrowseButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(other));
        assertEquals("Change", ((Button) again.findViewById(R.id.docBrowseButton)).getText().toString());

        // Where the storage root cannot be listed, a camera photo is refused with a message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage reads as mounted, but its root is a path under the cache folder that this test
        // creates nothing in.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(context.getCacheDir().getPath(), "unlisted"));
        // The roots are forgotten again so FileProvider reads the new storage root.
        forgetFileProviderRoots();
        again.findViewById(R.id.docBrowseButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The camera answers OK, yet the form refuses the photo with the toast checked next.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("You cant use camera. Please select image from gallery.", ShadowToast.getTextOfLatestToast());
    }

    /** FileProvider keeps the roots of the first app of the run; this test's folders are read anew. */
    private static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field of FileProvider; setAccessible lets the test reach it,
        // and clearing the map makes the next address lookup read the path settings again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed at quality 90 gives a small but real JPEG that image
        // decoders accept.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
