/*
 * Lets the passenger photograph or pick a document image, shrink it, and upload it under a name.
 * selectImage(100) opens the camera or the gallery with request code 101, 102 or 103.
 * onActivityResult decodes the image for that code, passes it through compressBitmap, stores a
 * Base64 JPEG in imageString and shows a preview. The upload button checks the name and that
 * imageString is set before UploadDocAsyncTask sends both, and a success returns to
 * MyDocumentsActivity. imageUriProfileInternal is saved and restored across recreation so the
 * code-103 result can still find the photo.
 */
package com.elsarix.lamjingbacab.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.elsarix.lamjingbacab.R;
import com.elsarix.lamjingbacab.utilities.JsonParser;
import com.elsarix.lamjingbacab.views.Core.CoreActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDocumentActivity extends CoreActivity {

    /**
     * View components
     */
    private ImageView docPrevImage;
    /**
     * Opens the picker; its label becomes the change string once an image has loaded.
     */
    private Button docBrowseButton;
    /**
     * Target Uri of the camera capture into private files, read back when request code 103
     * returns.
     */
    Uri imageUriProfileInternal;
    /**
     * imageString holds the Base64 JPEG of the chosen image and is null until one loads;
     * documentName is read when upload is tapped. Both go into the upload request.
     */
    private String imageString, documentName;
    int currentApiVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_document);
        // The camera may outlive this screen; the photo's address is kept for its result.
        if (savedInstanceState != null)
            imageUriProfileInternal = savedInstanceState.getParcelable("imageUriProfileInternal");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        docPrevImage = findViewById(R.id.docPreviewImageView);
        docBrowseButton = findViewById(R.id.docBrowseButton);
        docBrowseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Base code 100; selectImage adds 1, 2 or 3 depending on the source.
                selectImage(100);
            }
        });

        final EditText docName = findViewById(R.id.docName);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        (findViewById(R.id.uploadButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check runs before the decision, so an empty or short name and a missing
                // image are all reported on one tap; a three-letter name, for example, fails the
                // 4-character rule.
                documentName = docName.getText().toString();
                boolean validData = true;
                if (documentName.length() == 0) {
                    docName.setError("Please enter document name.");
                    validData = false;
                } else if (documentName.length() < 4) {
                    docName.setError("Document name must contain at least 4 characters.");
                    validData = false;
                }
                if (imageString == null) {
                    Toast.makeText(UploadDocumentActivity.this, "Please select a document", Toast.LENGTH_SHORT).show();
                    validData = false;
                }
                if (validData) {
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        new UploadDocAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new UploadDocAsyncTask().execute();
                    }
                }
            }
        });
    }

    /**
     * Stores the capture Uri under the same key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUriProfileInternal", imageUriProfileInternal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back, and the up button through it, always opens MyDocumentsActivity and closes this screen
     * instead of returning to the previous one.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MyDocumentsActivity.class));
        finish();
    }

    /**
     * Offers camera, gallery or cancel. With RESULT 100 the codes are 101 for the camera on
     * external storage, 103 for the camera into private files and 102 for the gallery. The dialog
     * is not cancelable, so back does not close it; one of the choices must be picked.
     */
    private void selectImage(int RESULT) {
        final CharSequence[] options = {"Take Photo",
                "Choose from Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_photo);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals("Take Photo")) {
                    if (isExternalStorageWritable()) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to temp.jpg at the root of external storage, handed
                        // over through the file provider; the result handler for 101 searches for
                        // that file by name.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UploadDocumentActivity.this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                        startActivityForResult(intent, RESULT + 1);
                    } else {

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Used when external storage is not mounted: the photo target is temp.jpg
                        // in the app-private directory, handed to the camera through the file
                        // provider, and its Uri is kept in a field for code 103.
                        File directory = getFilesDir();

                        File file = new File(directory, "temp.jpg");
                        imageUriProfileInternal = FileProvider.getUriForFile(UploadDocumentActivity.this, getPackageName() + ".fileprovider", file);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                imageUriProfileInternal);
                        startActivityForResult(cameraIntent, RESULT + 3);
                    }
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(intent, RESULT + 2);

                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * True only when the external storage state is MEDIA_MOUNTED, which means it can be read and
     * written.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick changes nothing, and any image already chosen is kept.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            if (requestCode == 101) {
                // Falls back to the storage root itself if no temp.jpg is found, or if the root
                // cannot be listed (listFiles() gives null).
                File f = new File(Environment.getExternalStorageDirectory().toString());
                File[] files = f.listFiles();
                for (File temp1 : files != null ? files : new File[0]) {
                    if (temp1.getName().equals("temp.jpg")) {
                        f = temp1;
                        break;
                    }
                }
                bitmap = null;
                try {
                    Uri selectedImageProfile = Uri.fromFile(f);
                    try {
                        // Decoded through the content resolver from a file Uri of the located
                        // temp.jpg.
                        bitmap = BitmapFactory
                                .decodeStream(getContentResolver()
                                        .openInputStream(selectedImageProfile));
                        bitmap = compressBitmap(bitmap);


                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        File dir = new File(Environment.getExternalStorageDirectory() + File.separator
                                + "SAM" + File.separator + "profile");
                        dir.mkdirs();
                        // The temp.jpg capture is deleted once decoded; the preview and the Base64
                        // string come from the bitmap in memory.
                        f.delete();
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Re-encoded as JPEG at quality 100 after shrinking; Base64.DEFAULT
                            // inserts line breaks into the encoded string.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] imageBytes = baos.toByteArray();
                            imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                            docPrevImage.setImageBitmap(bitmap);
                            docBrowseButton.setText(getString(R.string.change));

                            baos.flush();
                            baos.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null bitmap here means the capture file could not be opened or
                        // decoded, so the gallery is suggested instead.
                        Toast.makeText(UploadDocumentActivity.this, "You cant use camera. Please select image from gallery.", Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 102) {
                // The cursor lookup of the file path is not used, and a failed one is passed
                // over; the image is decoded straight from the content Uri.
                Uri selectedImageUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                try {
                    cursor = getApplicationContext().getContentResolver()
                            .query(selectedImageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(getContentResolver()
                            .openInputStream(selectedImageUri));
                    bitmap = compressBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Null when the stream could not be opened or the image could not be decoded.
                if (bitmap == null) {

                    Toast.makeText(UploadDocumentActivity.this, "You can't select this image.Please try another.", Toast.LENGTH_SHORT).show();
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    docPrevImage.setImageBitmap(bitmap);
                    docBrowseButton.setText(getString(R.string.change));
                }

            } else if (requestCode == 103) {

                // Reads the photo the camera wrote to the saved Uri. Any failure in loading,
                // shrinking or encoding, including a null bitmap, lands in the catch and shows a
                // toast.
                ContentResolver cr = this.getContentResolver();
                cr.notifyChange(imageUriProfileInternal, null);

                ContentResolver cr_2 = getApplicationContext().getContentResolver();
                Bitmap bitmap_2;
                try {

                    bitmap_2 = android.provider.MediaStore.Images.Media
                            .getBitmap(cr_2, imageUriProfileInternal);
                    bitmap_2 = compressBitmap(bitmap_2);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap_2.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    docPrevImage.setImageBitmap(bitmap_2);
                    docBrowseButton.setText(getString(R.string.change));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Failed to load file.",
                            Toast.LENGTH_SHORT).show();


                }


            }
        }
    }

    /**
     * Shrinks each side to two thirds until getByteCount is under one million bytes; the division
     * is integer, so 999,999 bytes passes. A 2000x1500 image at 4 bytes per pixel (12,000,000
     * bytes) goes to 1333x1000, then 888x666, then 592x444, and stops at 394x296 with 466,496
     * bytes.
     */
    private Bitmap compressBitmap(Bitmap bitmap) {
        // An undecodable image gives no bitmap; leave it to the caller's null check
        if (bitmap == null) {
            return null;
        }
        while ((bitmap.getByteCount() / 1000000) >= 1) {
            Log.d("img_size", "" + (bitmap.getByteCount() / 1000000));

            // Integer math rounds each side down, and filter false scales without smoothing.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2 / 3, bitmap.getHeight() * 2 / 3, false);
            Log.d("img_size", "" + (bitmap.getByteCount() / 1000000));


        }
        return bitmap;
    }
    /**
     * Sends the name and the image. The parameters are built on the UI thread from the fields as
     * they are at the tap, and the non-cancelable dialog blocks further taps until the response
     * arrives.
     */
    private class UploadDocAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog progressDialog;
        private HashMap<String, String> params;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(UploadDocumentActivity.this);
            progressDialog.setMessage("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

            params = new HashMap<>();
            params.put("appkey", preferenceManager.getAppKey(true));
            params.put("userid", preferenceManager.getUserId());
            params.put("documentname", documentName);
            params.put("document", imageString);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JsonParser jsonParser = new JsonParser();
            return jsonParser.makeHttpRequest("https://cab-backend.example/backoffice/android/Passenger/uploadDocuments", "POST", params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // A true status opens the documents list and closes this screen. A false status or no
            // response shows only a toast, so the user can tap upload again. A response without a
            // status is logged and shows nothing.
            progressDialog.dismiss();
            if (json != null) {
                try {
                    if (json.getBoolean("status")) {
                        Toast.makeText(UploadDocumentActivity.this, "Document uploaded successfully", Toast.LENGTH_SHORT).show();
                        Intent myDocIntent = new Intent(UploadDocumentActivity.this, MyDocumentsActivity.class);
                        startActivity(myDocIntent);
                        finish();
                    } else {
                        Toast.makeText(UploadDocumentActivity.this, "Uploading failed. Please try again.", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(UploadDocumentActivity.this, "Uploading failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
