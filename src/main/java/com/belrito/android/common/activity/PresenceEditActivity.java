/*
 * Lets the user edit their own presence status, personal message and avatar. onCreate fills the
 * views from OwnPresenceManager and OwnAvatarManager and registers the activity as an avatar
 * listener, which onDestroy removes again. Tapping the avatar opens a chooser that offers gallery
 * pick and camera capture; onActivityResult sends the chosen image to CropImageActivity, and the
 * cropped bitmap is then applied on a background thread. The camera target Uri lives in a field
 * and is saved with instance state, because a camera capture may come back with no data. Done
 * passes the checked status and the message to changePresence and closes the screen.
 */
package com.belrito.android.common.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.welmelin.android.common.ActivityBase;
import com.welmelin.android.common.util.ContextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PresenceEditActivity extends ActivityBase implements View.OnClickListener, OwnAvatarChangedListener
{
    private static final String TAG = Log.getTagClient(PresenceEditActivity.class);
    public static final String EXTRA_AVATAR = "extra_avatar";

    private static final String CAMERA_AVATAR_DIRECTORY = "Pictures";
    /**
     * Bundle key for cameraAvatarFileUri. If the activity is recreated while the camera app is in
     * front, this key is the only way onActivityResult can still find the file the camera wrote.
     */
    private static final String STATE_CAMERA_AVATAR_FILE_URI = "state_camera_avatar_file_uri";
    /**
     * The two request codes tell the picker result apart from the crop result in onActivityResult.
     */
    private static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 18171;    
    private static final int CROP_REQUEST_CODE = 18173;    

    /**
     * Both managers are taken from the application singleton when the activity is constructed, so
     * every screen works on the same presence and avatar state.
     */
    private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
    private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();
    private ImageView avatar;
    private EditText message;
    private CheckedTextView online;
    private CheckedTextView away;
    private CheckedTextView busy;
    private CheckedTextView offline;
    private Button done;
    private Button cancel;
    /**
     * Set only by openImageIntent, and only when a camera is offered; it names the file the camera
     * is asked to write.
     */
    private Uri cameraAvatarFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_edit);
        // Restored before anything else runs, so a camera result delivered after recreation still
        // has its target file.
        if (savedInstanceState != null)
            cameraAvatarFileUri = savedInstanceState.getParcelable(STATE_CAMERA_AVATAR_FILE_URI);

        // Registered before the first setOwnAvatar call and removed in onDestroy, so avatar
        // changes made elsewhere refresh this view while the screen exists.
        ownAvatarManager.addOwnAvatarChangedListener(this);
        avatar = (ImageView) findViewById(R.id.avatar);
        ownAvatarManager.setOwnAvatar(avatar);
        avatar.setOnClickListener(this);

        message = (EditText) findViewById(R.id.message);
        message.setText(ownPresenceManager.getMessage());

        online = (CheckedTextView) findViewById(R.id.online);
        online.setOnClickListener(this);

        away = (CheckedTextView) findViewById(R.id.away);
        away.setOnClickListener(this);

        busy = (CheckedTextView) findViewById(R.id.busy);
        busy.setOnClickListener(this);

        offline = (CheckedTextView) findViewById(R.id.offline);
        offline.setOnClickListener(this);

        // The checks run in this order and the first match wins. If none is true, no status is
        // checked, and Done falls back to its default value.
        if (ownPresenceManager.isOnline())
            checkStatus(online);
        else if (ownPresenceManager.isAway())
            checkStatus(away);
        else if (ownPresenceManager.isBusy())
            checkStatus(busy);
        else if (ownPresenceManager.isOffline())
            checkStatus(offline);

        done = (Button) findViewById(R.id.done);
        done.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
    }

    @Override
    protected void onPause()
    {
        // Hides the keyboard for the message field before the screen leaves the foreground.
        ContextUtils.hideSoftInput(this, message);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        ownAvatarManager.removeOwnAvatarChangedListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_AVATAR_FILE_URI, cameraAvatarFileUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData)
    {
        if (resultCode == RESULT_OK)
        {
            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE)
            {
                Uri selectedImageUri;
                // A gallery pick returns a content Uri in getData. A camera capture may return
                // null data or data with the capture action, so the saved file Uri is used
                // instead.
                if (intentData != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(intentData.getAction()))
                    selectedImageUri = intentData.getData();
                else
                    selectedImageUri = cameraAvatarFileUri;

                Intent intent = new Intent(this, CropImageActivity.class);
                intent.setType("image/*");
                intent.setData(selectedImageUri);
                startActivityForResult(intent, CROP_REQUEST_CODE);
            }
            else if (requestCode == CROP_REQUEST_CODE)
            {
                // The crop screen returns the bitmap in the "cropped_bitmap" extra. Applying it on
                // a separate thread keeps that work off the UI thread.
                Bitmap cropped = (Bitmap) intentData.getParcelableExtra("cropped_bitmap");
                (new ChangeAvatarThread(cropped)).start();
            }
        }
        else if (resultCode == -7)
        {
            BackgroundToast.show(this, getString(R.string.avatar_update_failed));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.equals(avatar))
        {
            openImageIntent();
        }
        else if (v.equals(done))
        {
            // Defaults to the same value as online, so a Done with nothing checked still sends a
            // status.
            int presence = 100;
            String messageText = message.getText().toString();

            if (online.isChecked())
            {
                presence = 100;
            }
            else if (away.isChecked())
            {
                presence = 3;
            }
            else if (busy.isChecked())
            {
                presence = 5;
            }
            else if (offline.isChecked())
            {
                // Going offline discards any edit to the message. For example, with "At lunch"
                // stored and "Home" typed, the field is reset to "At lunch", and that is the text
                // the getText call below sends.
                presence = 0;
                String personalMessage = ownPresenceManager.getMessage();
                if (!personalMessage.equals(messageText))
                    message.setText(personalMessage);
            }

            ownPresenceManager.changePresence(presence, message.getText().toString());
            finish();
        }
        else if (v.equals(cancel))
        {
            finish();
        }
        else if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(offline))
        {
            // The four status views act like radio buttons: the tapped one becomes the only
            // checked one.
            checkStatus((CheckedTextView) v);
        }
    }

    @Override
    public void onAvatarChanged()
    {
        // The listener may be called from a background thread, so the view update is posted to the
        // UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ownAvatarManager.setOwnAvatar(avatar);
            }
        });
    }

    /**
     * Carries the cropped bitmap to the avatar manager off the UI thread, with toasts shown before
     * and after the update.
     */
    private class ChangeAvatarThread extends Thread
    {
        private Bitmap avatar;

        public ChangeAvatarThread(Bitmap avatar)
        {
            this.avatar = avatar;
        }

        @Override
        public void run()
        {
            BackgroundToast.show(PresenceEditActivity.this, PresenceEditActivity.this.getString(R.string.updating_avatar));
            ownAvatarManager.setOwnAvatar(avatar);
            BackgroundToast.show(PresenceEditActivity.this, PresenceEditActivity.this.getString(R.string.avatar_updated));
        }
    }

    /**
     * Clears all four views before checking the given one, so exactly one status is checked
     * afterwards.
     */
    private void checkStatus(CheckedTextView button)
    {
        online.setChecked(false);
        away.setChecked(false);
        busy.setChecked(false);
        offline.setChecked(false);
        button.setChecked(true);
    }

    /**
     * Create an intent to allow picture selection from 2 sources: camera or file picker
     */
    private void openImageIntent()
    {
        // The gallery GET_CONTENT intent is the base of the chooser. Camera apps are added later
        // as initial intents, so both sources appear in one list.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_avatar_source));

        boolean isCameraIntentAvailable = false;
        PackageManager packageManager = getPackageManager();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The camera is offered only if the device has the camera feature and at least one
        // activity handles the capture action.
        if (listCam.size() > 0)
            isCameraIntentAvailable = true;
          
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && isCameraIntentAvailable)
        {
            // Determine Uri of camera image to save.
            File root =
                new File(Environment.getExternalStorageDirectory() + File.separator + CAMERA_AVATAR_DIRECTORY + File.separator);
            // The result of mkdirs is ignored, and the Uri is built whether or not the directory
            // exists.
            root.mkdirs();
            final String fname = getUniqueImageFilename();
            final File sdImageMainDirectory = new File(root, fname);
            cameraAvatarFileUri = Uri.fromFile(sdImageMainDirectory);

            List<Intent> cameraIntents = new ArrayList<Intent>();
            // One explicit intent is built for each camera activity found. Each carries
            // EXTRA_OUTPUT with the same file Uri, so the full image is written to that file
            // instead of being returned in the result.
            for (final ResolveInfo res : listCam)
            {
                final String packageName = res.activityInfo.packageName;
                Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraAvatarFileUri);
                cameraIntents.add(intent);
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        }
        startActivityForResult(chooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
    }

    /**
     * Returns a unique avatar filename based on the current date and time.
     */
    private String getUniqueImageFilename()
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "Avatar_" + timeStamp + ".png";
        return imageFileName;
    }

}
