/*
 * First page: it shows the dialog's device (image, manufacturer, short name, upper-cased serial)
 * and offers two choices, reset or add as configured. Either choice records the flag on the dialog
 * and advances to page 1.
 */
package com.evletia.mobius.deviceSetup.resetConfigured;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletia.mobius.R;

public class ResetConfPage0 extends ResetConfPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_reset_conf_0, container, false);

        Button resetButton = view.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(v->resetPressed());

        Button addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(v->addConfigured());

        ImageView productImage = view.findViewById(R.id.productImage);
        TextView manufacturerLabel = view.findViewById(R.id.manufacturerLabel);
        TextView serialLabel = view.findViewById(R.id.serialLabel);
        TextView productLabel = view.findViewById(R.id.productLabel);

        // The dialog adds pages only from its onResume, after its onCreateView has rebuilt the
        // device, and delegate is set in onAttach before this runs, so getDevice is available
        // here.
        delegate.getDevice().model.setImageResource(productImage);
        manufacturerLabel.setText(delegate.getDevice().model.getManufacturer());
        productLabel.setText(delegate.getDevice().model.getShortName());
        serialLabel.setText(delegate.getDevice().serialNumber.toUpperCase());

        return view;
    }

    private void resetPressed(){
        // ResetConfPage1 and ResetConfPage3 read this flag to pick status text and pass it to
        // ConfiguredDeviceProcess, and the dialog's close uses it to decide on disconnecting.
        delegate.reset = true;
        delegate.next();
    }

    private void addConfigured(){
        delegate.reset = false;
        delegate.next();
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
