/*
 * Shows one FlowDemoFragment page per supported pump mode of a primitive type in a ViewPager2,
 * skipping slave modes and Transition. An optional starting primitive fills the page of its own
 * mode, and the pager opens on that page. The other pages start from a fresh primitive for their
 * mode. The selected page index is tracked so primitive() can return the primitive being edited on
 * the visible page.
 */
package com.evletia.mobius.liveDemo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;
import com.evletia.mobius.R;
import com.google.gson.Gson;

public class FlowDemoPagerFragment extends PrimitiveFragment {

    private ViewPager2 pager;

    private M.PrimitiveType primitiveType;

    private PumpPrimitive startingPrimitive;

    /**
     * This is an index into pages for the page on screen. It is set while the pages are built and
     * updated on each page selection.
     */
    private int currentIndex = 0;

    private final List<FlowDemoFragment> pages = new List<>();

    /*
        Adapter to render pages for the Demo
     */
    private class DemoAdapter extends FragmentStateAdapter {

        public DemoAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the instances prebuilt in onCreateView rather than new ones, so pages and
            // the adapter hold the same fragment objects.
            return pages.get(position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            Gson gson = TankList.getGson();
            // The type is read only from the arguments. KEY_PRIMITIVE is optional and is absent
            // when createInstance received null.
            primitiveType = gson.fromJson(args.getString(KEY_PRIMITIVE_TYPE), M.PrimitiveType.class);
            if (args.containsKey(KEY_PRIMITIVE)) {
                startingPrimitive = gson.fromJson(args.getString(KEY_PRIMITIVE), PumpPrimitive.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_flow_demo_pager, container, false);

        pager = root.findViewById(R.id.pager);

        //Make new flow fragments
        pages.clear();
        // Pages are rebuilt on every view creation, and the list is cleared first so that indices
        // line up with the adapter.
        var modes = M.PumpMode.supportedModes(primitiveType);
        for (int i = 0; i < modes.size(); i++) {
            var mode = modes.get(i);
            if (mode.isSlaveMode() || mode == M.PumpMode.Transition) {
                continue;
            }
            if (startingPrimitive != null && mode == startingPrimitive.getMode()) {
                // pages.size() before the add is the new page's index. With modes A, a slave mode,
                // B and C, and a starting mode of C, the pages are A, B and C, and currentIndex is
                // 2. If the starting mode is skipped, no page matches and currentIndex keeps its
                // previous value.
                currentIndex = pages.size();
                pages.add(FlowDemoFragment.createInstance(startingPrimitive));
            } else {
                pages.add(FlowDemoFragment.createInstance(primitiveType, mode));
            }
        }

        //Setup the pages
        pager.setAdapter(new DemoAdapter(getChildFragmentManager(), getLifecycle()));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // Opens on currentIndex, which the loop set to the starting primitive's page when one
        // matched.
        pager.setCurrentItem(currentIndex);

        return root;
    }

    @Override
    public Primitive primitive() {
        // FragmentStateAdapter tags its fragments "f" plus the item id, which by default equals
        // the position. The fragment found that way is preferred, with the prebuilt page as a
        // fallback.
        Fragment shown = getChildFragmentManager().findFragmentByTag("f" + currentIndex);
        if (shown instanceof FlowDemoFragment) {
            return ((FlowDemoFragment) shown).pumpPrimitive;
        }
        return pages.get(currentIndex).pumpPrimitive;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the type is saved, not the starting primitive. On restore onCreate reads the
        // starting primitive from the arguments.
        outState.putString(KEY_PRIMITIVE_TYPE, TankList.getGson().toJson(primitiveType));
    }

    //MARK: Static methods
    private static final String KEY_PRIMITIVE = "PRIMITIVE";
    private static final String KEY_PRIMITIVE_TYPE = "PRIMITIVE_TYPE";

    /**
     * primitive may be null, in which case every page starts from its mode's defaults and the
     * pager opens on the first page.
     */
    public static FlowDemoPagerFragment createInstance(M.PrimitiveType t, @Nullable PumpPrimitive primitive) {
        Bundle args = new Bundle();
        var gson = TankList.getGson();
        if (primitive != null) {
            args.putString(KEY_PRIMITIVE, gson.toJson(primitive));
        }
        args.putString(KEY_PRIMITIVE_TYPE, gson.toJson(t));

        FlowDemoPagerFragment fragment = new FlowDemoPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
