/*
 * Lets the signed-in user edit their display name and avatar, and closes the screen once both are
 * saved. Tapping the image checks storage permissions and then opens the camera or the gallery.
 * The returned image becomes a URI through Utils.getImageUri and is previewed with Glide. Save
 * sends a display-name update and uploads any picked image through the session's content manager,
 * then sets the uploaded content URI as the avatar. Each task sets its own flag on success, and
 * finishIfAllDone closes the activity only when both flags are set, whichever finishes last.
 */
package co.ixmelix.bigchat.bigchat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import co.ixmelix.bigchat.bigchat.ui.BigChatApiCallback;
import co.ixmelix.bigchat.bigchat.util.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.data.MyUser;
import org.matrix.androidsdk.rest.callback.SimpleApiCallback;
import org.matrix.androidsdk.rest.model.ContentResponse;
import org.matrix.androidsdk.util.ContentManager;

public class ProfileActivity extends BaseActivity {
    /**
     * Size bound passed to Utils.getImageUri for both camera and gallery images.
     */
    private static final int PROFILE_IMAGE_MAX_SIZE = 512;
    private static final String LOG_TAG = "ProfileActivity";
    /**
     * Request codes let onActivityResult tell a gallery pick from a camera capture.
     */
    private static final int SELECT_PICTURE = 100;
    private static final int TAKE_PHOTO = 200;

    private RoundedImageView imageView;
    private EditText nameEditText;

    /**
     * Set only in onActivityResult. When present, save uploads it and onResume previews it instead
     * of the server avatar.
     */
    private Uri selectedImageUri;
    private SharedPreferences preferences;
    private MXSession mSession;
    private String name;

    private final static int REQ_PERM_STORAGE = 161;

    /**
     * Neither success flag is ever cleared, so a step that already succeeded stays counted if save
     * is pressed again after the other step failed.
     */
    private boolean mUpdatedName;
    private boolean mUpdatedProfilePicture;
    /**
     * Guards the one-time fill of the name field.
     */
    private boolean mNameShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        allowActionBarBack();

        imageView = findViewById(R.id.imageView);
        assert imageView != null;
        imageView.setOnClickListener(v -> checkStoragePermissions());

        nameEditText = findViewById(R.id.editText);
        final Button saveButton = findViewById(R.id.button);

        assert saveButton != null;
        // Both steps start together and may complete in any order, because completion is gated
        // only by the two flags.
        saveButton.setOnClickListener(v -> {
            final String newName = nameEditText.getText().toString();
            // Compares against the name loaded in onResume. An unchanged name counts as success at
            // once, with no network call. If the update fails, onSuccess never runs and the
            // activity stays open.
            if (!newName.equals(name)) {
                Matrix matrix = Matrix.getInstance(this);
                MXSession session = matrix.getDefaultSession();
                MyUser user = session.getMyUser();
                user.updateDisplayName(newName, new SimpleApiCallback<Void>(this) {
                    @Override
                    public void onSuccess(Void info) {
                        onUpdateNameSuccess(newName);
                    }
                });
            } else {
                onUpdateNameSuccess(name);
            }

            if (selectedImageUri != null) {
                updateProfilePicture();
            } else {
                onUpdateProfilePictureSuccess();
            }
        });

        // Assigned before onResume runs, which reads it when the session has no user object.
        preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
    }


    @Override
    public void onResume() {
        super.onResume();

        Matrix matrix = Matrix.getInstance(this);
        // mSession is refreshed on every resume. updateProfilePicture relies on it being set,
        // which onResume does before any click can happen.
        mSession = matrix.getDefaultSession();
        MyUser user = mSession.getMyUser();
        String avatarUrl = null;

        if (user != null) {
            // If displayname is null, name is null and newName.equals(null) is false, so save
            // always sends a name update.
            name = user.displayname;
            avatarUrl = user.getAvatarUrl();
        } else {
            name = preferences.getString("name", "");
        }
        // Only the first resume fills the field, so an edit survives picking a photo.
        if (!mNameShown) {
            nameEditText.setText(name);
            mNameShown = true;
        }

        // A newly picked image wins over the server avatar, and the anonymous drawable is shown
        // when neither exists.
        if (selectedImageUri == null && !TextUtils.isEmpty(avatarUrl)) {
            // mxc content URIs are turned into a downloadable URL that Glide can fetch. Other URLs
            // are loaded as they are.
            if (avatarUrl.startsWith("mxc://")) {
                avatarUrl = mSession.getContentManager().getDownloadableUrl(avatarUrl);
            }
            Glide.with(this)
                    .load(avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.anonymous)
                    .error(R.drawable.anonymous)
                    .centerCrop()
                    .into(imageView);

        } else if (selectedImageUri != null) {
            Glide.with(this)
                    .load(selectedImageUri)
                    .centerCrop()
                    .into(imageView);
        } else {
            Glide.with(this).load(R.drawable.anonymous).into(imageView);
        }
    }

    private void updateProfilePicture() {
        // The dialog cannot be cancelled, so the user waits for the upload. It spins until the
        // first progress report arrives.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        final String userId = mSession.getMyUserId();
        // Takes the text from the third character up to the first colon. For "@xuser:host" that is
        // "user". An ID with no colon makes indexOf return -1 and substring throw.
        final String uid = userId.substring(2, userId.indexOf(':'));

        // Asks the content resolver first, then falls back to the extension of the URI string.
        // mimeType can still be null when neither yields a type.
        String mimeType = this.getContentResolver().getType(selectedImageUri);
        if (mimeType == null) {
            String filename = selectedImageUri.toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        try {
            // The stream is handed to uploadContent and is not closed here.
            InputStream stream = getContentResolver().openInputStream(selectedImageUri);
            mSession.getContentManager().uploadContent(stream,
                    uid + "-profile.jpg",
                    mimeType,
                    null,
                    new ContentManager.UploadCallback() {
                        @Override
                        public void onUploadStart(String uploadId) {
                        }

                        @Override
                        public void onUploadProgress(String uploadId, int percentageProgress) {
                            // Switches to a determinate bar once real percentages arrive.
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress(percentageProgress);
                        }

                        @Override
                        public void onUploadComplete(String uploadId, ContentResponse uploadResponse, int serverReponseCode, String serverErrorMessage) {
                            // A null response means the upload failed. The server message is
                            // shown, and the picture flag stays false, so the activity does not
                            // finish.
                            if (uploadResponse == null) {
                                progressDialog.dismiss();
                                Toast.makeText(ProfileActivity.this, serverErrorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                // Back to spinning while the avatar URL is set on the server.
                                progressDialog.setIndeterminate(true);
                                MyUser user = mSession.getMyUser();
                                user.updateAvatarUrl(uploadResponse.contentUri, new BigChatApiCallback<Void>(ProfileActivity.this) {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        progressDialog.dismiss();
                                        onUpdateProfilePictureSuccess();
                                    }

                                    @Override
                                    protected void onError(String errorMessage) {
                                        // After the callback's own error handling, the dialog is
                                        // dismissed. The picture flag stays unset, so the screen
                                        // remains open.
                                        super.onError(errorMessage);
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
        } catch (FileNotFoundException e) {
            // Reached when the picked URI cannot be opened. The upload never starts.
            progressDialog.dismiss();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The parameter shadows the field. The value is cached under "name", which onResume reads when
     * no user object is available.
     */
    private void onUpdateNameSuccess(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", name);
        editor.apply();

        mUpdatedName = true;
        finishIfAllDone();
    }

    private void onUpdateProfilePictureSuccess() {
        mUpdatedProfilePicture = true;
        finishIfAllDone();
    }

    /**
     * Called from both success paths. finish runs only on the call that finds both flags true.
     */
    private void finishIfAllDone() {
        if (mUpdatedName && mUpdatedProfilePicture) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult");
        // Cancelled results are ignored and the earlier selection is kept.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PHOTO) {
                // A camera intent without an output URI returns its thumbnail bitmap in the "data"
                // extra.
                Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                selectedImageUri = Utils.getImageUri(this, imageBitmap, PROFILE_IMAGE_MAX_SIZE);
            } else if (requestCode == SELECT_PICTURE) {
                selectedImageUri = Utils.getImageUri(this, data.getData(), PROFILE_IMAGE_MAX_SIZE);
            }
            // Previews at once. onResume also reloads selectedImageUri when the activity comes
            // back to the front.
            updateProfileImage(selectedImageUri);
        }
    }

    private void checkStoragePermissions() {
        String[] perms;

        // READ_EXTERNAL_STORAGE is requested only on Jelly Bean and later, the API level that
        // defines it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            perms = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            perms = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        // A non-null result means at least one permission is missing. The whole array is then
        // requested again.
        String pendingPermission = hasNonGrantedPermissions(perms);

        if (pendingPermission != null) {
            ActivityCompat.requestPermissions(this, perms, REQ_PERM_STORAGE);
        } else {
            hasStoragePermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERM_STORAGE: {
                // If any permission is denied nothing happens, and the user must tap the image
                // again to retry.
                if (isAllGranted(grantResults)) {
                    hasStoragePermissions();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Despite its name, this opens the picker. Devices without a camera go straight to the
     * gallery.
     */
    private void hasStoragePermissions() {
        if (Utils.hasCamera(this)) {
            String[] select_picture_array = new String[]{getString(R.string.take_photo), getString(R.string.choose_from_library)};
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_picture))
                    .setItems(select_picture_array, (DialogInterface dialog, int which) -> {
                        // Index 0 matches take_photo in select_picture_array, and every other
                        // index opens the gallery.
                        if (which == 0) {
                            startCameraIntent();
                        } else {
                            startGalleryIntent();
                        }
                    })
                    .show();
        } else {
            startGalleryIntent();
        }

    }

    private void startCameraIntent() {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, and
        // startActivityForResult would then fail.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, TAKE_PHOTO);
        } else {
            Toast.makeText(this, "Camera is not available", Toast.LENGTH_SHORT).show();
        }
    }

    private void startGalleryIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, SELECT_PICTURE);
    }

    /**
     * The parameter shadows the field, and callers pass the field itself.
     */
    private void updateProfileImage(Uri selectedImageUri) {
        Log.d(LOG_TAG, "Image Path : " + selectedImageUri);
        // Set the image in ImageView
        Glide.with(this)
                .load(selectedImageUri)
                .centerCrop()
                .into(imageView);


    }

}
