/*
 * Runs one navigation stack: a child fragment container under a collapsing toolbar, where screens
 * are pushed with slide animations onto the child back stack and popped by the toolbar's back
 * controls. Whenever a child attaches, the back stack changes, the fragment resumes or the
 * toolbar's height changes, update reads the top BaseNavFragment's settings and restyles the
 * toolbar: back icon, menu, title, colors, collapse behavior, content margins and, when this stack
 * controls orientation, the activity's orientation. The container gets a generated view id that is
 * saved across recreation, so several instances can share one activity.
 */
package com.evletia.mobius.vitals;

import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.c2.comm.utilities.LoadingDialog;
import com.evletia.mobius.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NavigationFragment extends Fragment {
    // save/restore keys
    private static final String KEY_CONTAINER_ID = "CONTAINER_ID";
    private static final String KEY_CONTROLS_ORIENTATION = "CONTROLS_ORIENTATION";

    /**
     * Screens shown on first creation: the first is added without a back-stack entry, the rest are
     * pushed in order, so back from the last returns through the earlier ones. Read only when
     * there is no saved state.
     */
    private List<BaseNavFragment> rootFragments;
    private FrameLayout mFragmentHolder;
    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    private CollapsingToolbarLayout mToolbarLayout;
    private RelativeLayout titleView;
    private Button backButtonText;

    /**
     * One dp in pixels, set in onCreate and used to scale the transparent-toolbar offset.
     */
    private float px;

    /**
     * Replaced in onViewCreated by a generated or restored id.
     */
    public int containerId = R.id.container;
    /**
     * When false, this stack never changes the activity's orientation; MainSplitActivity passes
     * false for the table pane.
     */
    public boolean controlsOrientation = true;

    public NavigationFragment(BaseNavFragment root, boolean controlsOrientation) {
        super(R.layout.fragment_navigation);
        this.rootFragments = new ArrayList<BaseNavFragment>() {{ add(root); }};
        this.controlsOrientation = controlsOrientation;
    }

    public NavigationFragment(List<BaseNavFragment> roots, boolean controlsOrientation) {
        super(R.layout.fragment_navigation);
        this.rootFragments = roots;
        this.controlsOrientation = controlsOrientation;
    }

    /**
     * Used when the system recreates the fragment; rootFragments stays null, which onViewCreated
     * tolerates because it reads the list only without saved state.
     */
    public NavigationFragment() {
        super(R.layout.fragment_navigation);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Both listeners are needed: attaching covers the first root, which adds no back-stack
        // entry, and the back-stack listener covers every push and pop.
        getChildFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> update());

        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            update();
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            controlsOrientation = savedInstanceState.getBoolean(KEY_CONTROLS_ORIENTATION);
            containerId = savedInstanceState.getInt(KEY_CONTAINER_ID);
            // Restored child fragments are placed by the saved container id, so the view must
            // carry that id again.
            view.findViewById(R.id.container).setId(containerId);
        } else {
            // Each instance inflates the same layout with R.id.container; a fresh id keeps two
            // stacks in one activity from putting children into the wrong view.
            containerId = View.generateViewId();
            view.findViewById(R.id.container).setId(containerId);

            // The first root is not added to the back stack, so it cannot be popped and a zero
            // back-stack count means the root is showing.
            getChildFragmentManager().beginTransaction().add(containerId, rootFragments.get(0)).commit();
            for (int i = 1; i < rootFragments.size(); ++i) {
                push(rootFragments.get(i));
            }
        }

        backButtonText = view.findViewById(R.id.backButtonText);
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbarLayout = view.findViewById(R.id.collapsing_toolbar);
        mAppBarLayout = view.findViewById(R.id.app_bar_layout);
        mFragmentHolder = view.findViewById(containerId);
        titleView = view.findViewById(R.id.titleView);

        // Installs the shared behavior so that update can switch app bar scrolling and dragging on
        // and off.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        params.setBehavior(behavior);

        // The navigation icon and the text button act the same way: the top screen may veto the
        // pop.
        mToolbar.setNavigationOnClickListener(v -> {
            BaseNavFragment topFragment = getCurrentFragment();
            if (topFragment != null && topFragment.onBackPressed()) {
                pop();
            }
        });

        backButtonText.setOnClickListener(v -> {
            BaseNavFragment topFragment = getCurrentFragment();
            if (topFragment != null && topFragment.onBackPressed()) {
                pop();
            }
        });

        // Menu clicks go to the top screen when it is a MenuProvider and are always reported as
        // handled.
        mToolbar.setOnMenuItemClickListener(item -> {
            BaseNavFragment topFragment = getCurrentFragment();
            if (topFragment instanceof MenuProvider) {
                ((MenuProvider) topFragment).onMenuItemSelected(item);
            }
            return true;
        });

        // refresh when the toolbar height changes
        mToolbar.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,
                                            int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            // Compares old and new heights so plain moves are ignored; only a stack that controls
            // orientation refreshes here.
            if (Math.abs(top - bottom) != Math.abs(oldTop - oldBottom)) {
                if (controlsOrientation) {
                    update();
                }
            }
        });

        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Earlier calls find no current fragment because getCurrentFragment requires the resumed
        // state, so this call does the styling once the stack is visible.
        update();
    }

    /**
     * replace plus addToBackStack lets pop restore the previous screen; the last two animations
     * play on that pop.
     */
    public void push(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void pop() {
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_CONTROLS_ORIENTATION, controlsOrientation);
        outState.putInt(KEY_CONTAINER_ID, containerId);
    }

    /**
     * Treats the last entry of getFragments as the top screen; gives null while detached or not
     * resumed, when there are no children, or when the last one is not a BaseNavFragment.
     */
    public BaseNavFragment getCurrentFragment() {
        if (!isDetached() && isResumed()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments.size() > 0) {
                Fragment lastFragment = fragments.get(fragments.size() - 1);
                if (lastFragment instanceof BaseNavFragment) {
                    return (BaseNavFragment) lastFragment;
                }
            }
        }
        return null;
    }

    /**
     * Lets the top screen refresh its existing items without the full rebuild done in update.
     */
    public void invalidateOptionsMenu() {
        BaseNavFragment topFragment = getCurrentFragment();
        if (topFragment instanceof MenuProvider) {
            ((MenuProvider) topFragment).onPrepareMenu(mToolbar.getMenu());
        }
    }

    public void updateTitle() {
        BaseNavFragment baseFragment = getCurrentFragment();
        if (baseFragment != null) {
            mToolbarLayout.setTitle(baseFragment.getTitle(getContext()));
        }
    }

    /**
     * Posted through runOnUiThread, which runs at once when already on the UI thread. Nothing
     * changes when there is no current fragment.
     */
    private void update() {
        System.out.println("Update Nav " + controlsOrientation);
        getActivity().runOnUiThread(() -> {
            BaseNavFragment baseFragment = getCurrentFragment();
            if (baseFragment != null) {
                if (getActivity() instanceof MainSplitActivity) {
                    ((MainSplitActivity) getActivity()).updateExpandButton();
                }

                boolean isScrollEnabled = baseFragment.isScrollEnabled();
                boolean isLargeTitle = baseFragment.isLargeTitle();
                boolean isTransparentToolbar = baseFragment.isTransparentToolbar();
                int backstackCount = getChildFragmentManager().getBackStackEntryCount();

                // A back icon appears only when something can be popped, white over a transparent
                // toolbar and blue otherwise; the text back button shows only above a
                // TankFragment.
                if (backstackCount > 0) {
                    mToolbar.setNavigationIcon(R.drawable.icon_back);

                    Objects.requireNonNull(mToolbar.getNavigationIcon()).setColorFilter(
                            isTransparentToolbar ? 0xffffffff
                                    : getResources().getColor(R.color.selected_blue, null),
                            PorterDuff.Mode.SRC_ATOP
                    );

                    if (baseFragment instanceof TankFragment) {
                        backButtonText.setVisibility(View.VISIBLE);
                    } else {
                        backButtonText.setVisibility(View.GONE);
                    }
                } else {
                    mToolbar.setNavigationIcon(null);
                    backButtonText.setVisibility(View.GONE);
                }

                if (getActivity() != null && controlsOrientation) {
                    if (baseFragment.canRotate()) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

                // Cleared each time so a previous screen's title view does not remain.
                titleView.removeAllViews();
                if (baseFragment.getTitleView() != null) {
                    titleView.addView(baseFragment.getTitleView());
                }

                mToolbar.getOverflowIcon().setColorFilter(isTransparentToolbar ? 0xffffffff : getResources().getColor(R.color.selected_blue, null), PorterDuff.Mode.SRC_ATOP);

                // The menu is rebuilt on every update so items from the previous top screen
                // disappear; it is built only once the screen has its view, and icons are always
                // tinted blue.
                mToolbar.getMenu().clear();
                if (getActivity() != null && baseFragment.getView() != null) {
                    if (baseFragment instanceof MenuProvider) {
                        MenuProvider menuProvider = (MenuProvider) baseFragment;
                        menuProvider.onCreateMenu(mToolbar.getMenu(), getActivity().getMenuInflater());
                        menuProvider.onPrepareMenu(mToolbar.getMenu());
                    }

                    for (int i = 0; i < mToolbar.getMenu().size(); ++i) {
                        Drawable icon = mToolbar.getMenu().getItem(i).getIcon();
                        if (icon != null) {
                            Drawable wrappedIcon = DrawableCompat.wrap(icon);
                            DrawableCompat.setTint(wrappedIcon, ContextCompat.getColor(getContext(), R.color.selected_blue));
                            mToolbar.getMenu().getItem(i).setIcon(wrappedIcon);
                        }
                    }
                }

                // Only change the title while the fragment still has a view
                if (baseFragment.getView() != null) {
                    mToolbarLayout.setTitle(baseFragment.getTitle(getContext()));
                }
                // Jumps without animation: expanded for a large title, collapsed otherwise.
                mAppBarLayout.setExpanded(isLargeTitle, false);

                // The app bar can be scrolled or dragged only when the screen wants both a large
                // title and scrolling; otherwise it stays fixed.
                behavior.canTransition = isLargeTitle && isScrollEnabled;
                mAppBarLayout.setBackgroundColor(isTransparentToolbar ? 0x00000000
                        : getResources().getColor(R.color.colorBackground, null));

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mFragmentHolder.getLayoutParams();
                // Example: a large title without scrolling gives a bottom margin equal to the
                // toolbar's layout height. A transparent toolbar pulls content up 84 dp, so at px
                // 2.0 the top margin is -168.
                params.bottomMargin = isScrollEnabled || !isLargeTitle ? 0 : mToolbar.getLayoutParams().height;
                params.topMargin = isTransparentToolbar ? (int)(-84 * px) : 0;
                mFragmentHolder.setLayoutParams(params);

                if (isTransparentToolbar) {
                    mToolbarLayout.setExpandedTitleColor(0xffffffff);
                } else {
                    mToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.textColorPrimary, null));
                }
            }
        });
    }

    /**
     * A single instance is shared with the AppBarLayout's params; update changes its flag in
     * place.
     */
    private final StaticAppBarBehavior behavior = new StaticAppBarBehavior();
    /**
     * Returning canTransition from both the nested-scroll start and the touch handling makes the
     * app bar ignore content scrolling and direct drags while the flag is false.
     */
    public static class StaticAppBarBehavior extends AppBarLayout.Behavior {
        public boolean canTransition = false;

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
            return canTransition;
        }

        @Override
        public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull MotionEvent ev) {
            return canTransition;
        }
    }

    /**
     * Shows or removes the activity-level dialog tagged "loading_dialog". Checking for an existing
     * one first means a repeated show or hide does nothing, and the removal is guarded because
     * commit can throw once the activity's state is saved.
     */
    public void setLoading(boolean loading) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("loading_dialog");
                if (loading && prev == null) {
                    (new LoadingDialog()).show(getActivity().getSupportFragmentManager(), "loading_dialog");
                } else if (!loading && prev != null) {
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commit();
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });
        }
    }
}
