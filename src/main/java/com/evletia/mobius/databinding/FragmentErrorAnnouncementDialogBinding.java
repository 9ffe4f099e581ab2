/*
 * Holds the seven views of fragment_error_announcement_dialog, namely a title, three buttons and
 * three separators, under a LinearLayout root. Either inflate overload inflates the layout and
 * routes its root through bind. bind finds each view by id and throws a NullPointerException
 * naming the first one missing, so a binding exists only when all seven are present.
 */
package com.evletia.mobius.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evletia.mobius.R;

/**
 * Every field is required, and each is set once by the private constructor and never changed
 * afterwards.
 */
public final class FragmentErrorAnnouncementDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button dismissButton;

    @NonNull
    public final Button helpButton;

    @NonNull
    public final Button rebootButton;

    /**
     * The three separators have distinct ids, and bind looks each one up separately, so removing
     * any one of them from the layout makes binding fail.
     */
    @NonNull
    public final View separator;

    @NonNull
    public final View separator1;

    @NonNull
    public final View separator2;

    @NonNull
    public final TextView title;

    private FragmentErrorAnnouncementDialogBinding(@NonNull LinearLayout rootView,
            @NonNull Button dismissButton, @NonNull Button helpButton,
            @NonNull Button rebootButton, @NonNull View separator, @NonNull View separator1,
            @NonNull View separator2, @NonNull TextView title) {
        this.rootView = rootView;
        this.dismissButton = dismissButton;
        this.helpButton = helpButton;
        this.rebootButton = rebootButton;
        this.separator = separator;
        this.separator1 = separator1;
        this.separator2 = separator2;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentErrorAnnouncementDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to the three-argument form with no parent, so the root comes back detached
        // and its layout_ attributes have no container to be resolved against.
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because it is dereferenced to add the
     * root.
     */
    @NonNull
    public static FragmentErrorAnnouncementDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_error_announcement_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentErrorAnnouncementDialogBinding bind(@NonNull View rootView) {
        // A missing required view breaks out of the block with its id set.
        int id;
        // Lookups run through dismissButton, helpButton, rebootButton, the three separators and
        // then title; if title and helpButton are both absent, the exception names helpButton
        // because it is checked first.
        missingId: {
            id = R.id.dismissButton;
            Button dismissButton = ViewBindings.findChildViewById(rootView, id);
            if (dismissButton == null) {
                break missingId;
            }

            id = R.id.helpButton;
            Button helpButton = ViewBindings.findChildViewById(rootView, id);
            if (helpButton == null) {
                break missingId;
            }

            id = R.id.rebootButton;
            Button rebootButton = ViewBindings.findChildViewById(rootView, id);
            if (rebootButton == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.separator1;
            View separator1 = ViewBindings.findChildViewById(rootView, id);
            if (separator1 == null) {
                break missingId;
            }

            id = R.id.separator2;
            View separator2 = ViewBindings.findChildViewById(rootView, id);
            if (separator2 == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only after all seven lookups succeed; the cast makes a root that is not a
            // LinearLayout fail at this point.
            return new FragmentErrorAnnouncementDialogBinding((LinearLayout) rootView, dismissButton,
                    helpButton, rebootButton, separator, separator1, separator2, title);
        }
        // Converts the failing integer id back to its resource name so the message identifies the
        // view, for example with a name ending in id/title.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
