/*
 * The page keeps the name in its view binding, and the activity reads it through tankName. While
 * this page is the current one it takes over the pager's two buttons. A text watcher keeps Next
 * enabled only while the trimmed name is not empty.
 */
package com.evletia.mobius.deviceSetup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletia.mobius.R;
import com.evletia.mobius.databinding.FragmentAddTankBinding;

/**
 * First page of setup for a new tank: its name.
 */
public class AddTankFragment extends PageBaseFragment {
    private FragmentAddTankBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAddTankBinding.inflate(inflater, container, false);
        // The default name is set only on first creation, so a restored field keeps what the user
        // typed.
        if (savedInstanceState == null) {
            binding.tankName.setText(R.string.my_tank);
        }
        binding.tankName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The buttons belong to whichever page is shown, so a page that is not current
                // must not toggle them.
                if (current && delegate != null) {
                    delegate.getRightButton().setEnabled(isValid());
                }
            }
        });
        return binding.getRoot();
    }

    public String tankName() {
        // Before the view exists the name is empty, which makes isValid false.
        return binding == null ? "" : binding.tankName.getText().toString().trim();
    }

    @Override
    public boolean isValid() {
        return !tankName().isEmpty();
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);

        if (delegate != null && current) {
            delegate.getLeftButton().setText(R.string.cancel);
            // The listeners and texts are set again each time the page becomes current, since
            // another page may have set its own on the same buttons.
            delegate.getLeftButton().setOnClickListener(v -> delegate.close());
            delegate.getRightButton().setText(R.string.next);
            delegate.getRightButton().setOnClickListener(v -> delegate.forward(1));
            delegate.getRightButton().setEnabled(isValid());
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getTitleId() {
        return R.string.tank;
    }

    @Override
    public int getSubtitleId() {
        return R.string.enter_a_name_for_your_tank;
    }
}
