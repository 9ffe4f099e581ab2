/*
 * Callbacks a page uses to drive its pager: navigate, close, find its index and reach the bar
 * buttons.
 */
package com.evletia.mobius.deviceSetup;

import android.widget.Button;

public interface PagerControllerDelegate {
    Button getLeftButton();
    Button getRightButton();
    void close();
    void forward(int numberOfPages);
    void backward(int numberOfPages);
    int getIndex(PageDelegate page);
}
