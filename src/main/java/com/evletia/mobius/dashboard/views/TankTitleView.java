/*
 * Shows the selected tank's name and image, and forwards taps on the image to the enclosing
 * TankFragment. The tank is read from TankList once, when the view is constructed. The child views
 * are looked up in onFinishInflate, so update works only after inflation has finished.
 */
package com.evletia.mobius.dashboard.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.http.TankImageDownloader;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.evletia.mobius.R;
import com.evletia.mobius.dashboard.DashboardFragment;
import com.evletia.mobius.vitals.TankFragment;

public class TankTitleView extends RelativeLayout {

    // MARK: - Properties

    final Tank tank = TankList.list(this.getContext()).getSelectedTank();
    private TextView titleView;
    private ImageView imageView;

    // MARK: - Actions

    public Fragment viewController;

    // MARK: - Constructor

    public TankTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // MARK: - Layout

    public void update() {
        titleView.setText(this.tank.getName());

        // If the tank has no stored image, the view falls back to the image TankImageDownloader
        // returns for the tank's id.
        Bitmap image = this.tank.getImage(getContext());
        if(image == null)
            image = TankImageDownloader.getImageForId(tank.getId());

        imageView.setImageBitmap(image);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(R.id.titleView);
        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(v -> imageTapped());
    }

    // MARK: - Action handlers

    private void imageTapped() {
        // Taps are ignored unless viewController is a DashboardFragment whose parent fragment is a
        // TankFragment; that TankFragment then runs its image selection.
        if(viewController instanceof DashboardFragment && viewController.getParentFragment() instanceof TankFragment) {

            TankFragment vc = (TankFragment) viewController.getParentFragment();
            vc.selectImage();
        }
    }
}
