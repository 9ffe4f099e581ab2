/*
 * create stores the type in the arguments. The dialog's list launches one of two activity-result
 * launchers, and both routes end in picked, which passes a non-null bitmap to the parent fragment
 * and dismisses. The picking flag keeps the fragment alive through the list's own dismissal until
 * the result arrives.
 */
package com.evletia.mobius.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evletia.mobius.R;

import java.io.InputStream;

/**
 * Offers the camera or the picture library and hands the chosen picture to the parent fragment
 * under the type given to create.
 */
public class PictureDialog extends DialogFragment {
    /**
     * Implemented by the parent fragment; a parent that does not implement it gets nothing.
     */
    public interface Listener {
        void onImagePicked(String type, Bitmap image);
    }

    private static final String KEY_TYPE = "TYPE";
    private boolean picking = false;

    /**
     * Launchers are registered as field initialisers, before the fragment is created, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Void> camera = registerForActivityResult(new ActivityResultContracts.TakePicturePreview(), this::picked);
    /**
     * A library pick arrives as a URI and is decoded first; a cancelled pick gives null.
     */
    private final ActivityResultLauncher<String> library = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> picked(decode(uri)));

    public static PictureDialog create(String type) {
        PictureDialog dialog = new PictureDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, type);
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(new String[]{getString(R.string.take_photo), getString(R.string.choose_photo)}, (dialog, which) -> {
                    picking = true;
                    if (which == 0) {
                        // TakePicturePreview takes no input, hence null.
                        camera.launch(null);
                    } else {
                        library.launch("image/*");
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The fragment stays until the picker answers, so the result still reaches it.
        if (!picking) {
            super.onDismiss(dialog);
        }
    }

    /**
     * Returns null for a cancelled pick, an unopenable URI or undecodable data.
     */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream stream = requireContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void picked(Bitmap image) {
        // Cleared before dismissing, so the onDismiss triggered below is no longer held back.
        picking = false;
        if (image != null && getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).onImagePicked(requireArguments().getString(KEY_TYPE), image);
        }
        // The state-loss variant is used because the result may arrive after the host has saved
        // its state.
        dismissAllowingStateLoss();
    }
}
