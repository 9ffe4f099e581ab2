/*
 * Base for screens shown inside a NavigationFragment: on attach it takes the hosting navigation
 * stack, and it supplies default toolbar, rotation and back answers that the host reads when
 * restyling its toolbar and deciding whether to pop.
 */
package com.evletia.mobius.vitals;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseNavFragment extends Fragment {
    public NavigationFragment navigation;

    public BaseNavFragment(int layoutResource) {
        super(layoutResource);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rotation is allowed only on large or bigger screens; NavigationFragment uses this to choose
     * sensor or portrait orientation when it controls orientation.
     */
    public boolean canRotate() { return isTablet(getContext()); }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A nested child inherits its BaseNavFragment parent's navigation, so a screen deep in the
        // tree reaches the same stack; otherwise the direct parent is cast, and no parent gives
        // null.
        if (getParentFragment() instanceof BaseNavFragment) {
            navigation = ((BaseNavFragment) getParentFragment()).navigation;
        } else {
            navigation = (NavigationFragment) getParentFragment();
        }
    }

    public static boolean isTablet(Context context) {
       // Keeps only the size bits of screenLayout, so small and normal screens return false; a
       // null context also returns false.
       return (context != null)
               && ( (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public String getTitle(Context context) {
        return " ";
    }

    public View getTitleView() {
        return null;
    }

    public boolean isLargeTitle() {
        return true;
    }

    public boolean isScrollEnabled() { return false; }

    public boolean isTransparentToolbar() { return false; }

    /**
     * True lets the host pop this screen; a subclass returns false to stay on the stack.
     */
    public boolean onBackPressed() {
        return true;
    }
}
