/*
 * Lets the user choose a photo, either from the camera or from the gallery, shows a scaled preview
 * and returns the file path. The take-photo listener creates a time-named output file, keeps its
 * path in `pendingPhotoFile` and starts the capture from the activity. `onTakeCameraPhotoFinished`
 * then promotes that path to `photoFile`, while `onTakeGalleryPhotoFinished` receives a path
 * directly. Both fields pass through saved instance state, and `onResume` redraws the preview.
 * Accept returns `photoFile` with `RESULT_OK`, or `RESULT_CANCELED` when no photo was chosen.
 */
package com.seldalor.fragment.medication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.seldalor.R;
import com.seldalor.activity.ExpertViewActivity;
import com.seldalor.fragment.BaseView;
import com.dormedor.aam.services.manager.LIFileManager;
import com.dormedor.aam.services.manager.LIResourceManager;
import com.dormedor.aam.util.LIUtils;
import com.ixvario.commons.image.ImageResizer;
import com.ixvario.commons.util.Utils;

import java.io.File;
import java.util.Date;

public class TakePhotoView extends BaseView {

    private static final String CLASSTAG = TakePhotoView.class.getSimpleName();

    protected ImageView photoView;
    protected String photoFile;
    /**
     * Path of a capture that has been started but not yet confirmed; it becomes `photoFile` only
     * in `onTakeCameraPhotoFinished`.
     */
    private String pendingPhotoFile;

    protected View takePhotoView;
    protected View galleryView;
    protected View acceptView;
    protected View cancelView;

    public View.OnClickListener onClickCancelButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    };

    public View.OnClickListener onClickAcceptButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a chosen photo, accept behaves like cancel.
            if (photoFile != null) {
                Intent intent = new Intent();
                intent.putExtra("photoFile", photoFile);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            else {
                getActivity().setResult(Activity.RESULT_CANCELED);
            }
            getActivity().finish();
        }
    };

    public View.OnClickListener onClickGalleryButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Started through the activity with `REQUEST_CODE_GALLERY_PHOTO`, so the result
            // arrives at the activity and not at this fragment.
            LIUtils.openGallery(getActivity(), "image/*", "android.intent.action.PICK", ExpertViewActivity.REQUEST_CODE_GALLERY_PHOTO);
        }
    };

    public View.OnClickListener onClickTakePhotoButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // name of photo file is the current time in milliseconds
            File photoFile = LIFileManager.createOutputFile(getActivity(),
                    Long.toString(new Date().getTime()), LIResourceManager.LIResourceCacheType.EXTERNAL);
            // The camera app writes the full image to this file URI given as `EXTRA_OUTPUT`.
            Uri uriSavedImage = Uri.fromFile(photoFile);
            // The pending path is stored before the camera opens, so it is known when the capture returns.
            // onSaveInstanceState keeps it if the fragment is recreated meanwhile.
            TakePhotoView.this.pendingPhotoFile = photoFile.toString();
            // call to the intent
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
            getActivity().startActivityForResult(cameraIntent, ExpertViewActivity.REQUEST_CODE_CAMERA_PHOTO);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each path is saved only when set, and `onCreate` reads a key back only when it exists,
        // so an absent key leaves the field null.
        if(photoFile != null) {
            outState.putString("photoFile", photoFile);
        }
        if(pendingPhotoFile != null) {
            outState.putString("pendingPhotoFile", pendingPhotoFile);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey("photoFile")) {
            photoFile = savedInstanceState.getString("photoFile");
        }
        if(savedInstanceState != null && savedInstanceState.containsKey("pendingPhotoFile")) {
            pendingPhotoFile = savedInstanceState.getString("pendingPhotoFile");
        }
    }

    @Override
    protected void initCommonViews(View view) {
        super.initCommonViews(view);
        if(view != null) {
            photoView = (ImageView) view.findViewById(R.id.photo);
            // Tapping the preview also starts a camera capture, just as the take-photo button
            // does.
            photoView.setOnClickListener(onClickTakePhotoButton);
            takePhotoView = view.findViewById(R.id.btn_take_photo);
            takePhotoView.setOnClickListener(onClickTakePhotoButton);
            galleryView = view.findViewById(R.id.btn_gallery);
            galleryView.setOnClickListener(onClickGalleryButton);
            acceptView = view.findViewById(R.id.btn_accept);
            acceptView.setOnClickListener(onClickAcceptButton);
            cancelView = view.findViewById(R.id.btn_cancel);
            cancelView.setOnClickListener(onClickCancelButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the path is kept across recreation, so the bitmap is decoded again from the file
        // each time the fragment resumes.
        drawPhoto(photoFile);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.take_photo_view;
    }

    public void onTakeCameraPhotoFinished() {
        // If there is no pending capture, for example on a second call, the previous `photoFile`
        // is kept and redrawn.
        if (pendingPhotoFile != null) {
            photoFile = pendingPhotoFile;
            pendingPhotoFile = null;
        }
        drawPhoto(photoFile);
    }

    public void onTakeGalleryPhotoFinished(String photoFile) {
        // The gallery path replaces any earlier photo, and a pending camera path is left
        // untouched.
        this.photoFile = photoFile;
        drawPhoto(photoFile);
    }

    public void drawPhoto(String photoFile) {
        // Null or empty paths draw nothing and keep whatever the view shows.
        if(Utils.hasValue(photoFile)) {
            Log.d(CLASSTAG, "[drawPhoto] " + photoFile);
            int maxWidth = (int) getResources().getDimension(R.dimen.form_take_photo_width);
            int maxHeight = (int) getResources().getDimension(R.dimen.form_take_photo_height);
            // Decodes a sampled bitmap limited by the form's photo dimensions, so a large camera
            // image is not loaded at full size.
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(photoFile, maxWidth, maxHeight, null);
            Log.d(CLASSTAG, "[drawPhoto] " + (bitmap != null ? "true" : "false"));
            // A failed decode, such as a missing file, leaves the current preview unchanged.
            if (bitmap != null) {
                // Removes the view's background so only the decoded bitmap shows.
                photoView.setBackgroundDrawable(null);
                photoView.setImageBitmap(bitmap);
            }
        }
    }
}
