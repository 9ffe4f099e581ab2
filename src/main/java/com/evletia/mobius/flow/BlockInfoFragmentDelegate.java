/*
 * Callbacks the block info fragment sends to its parent fragment.
 */
package com.evletia.mobius.flow;

public interface BlockInfoFragmentDelegate {
    void deleteBlock();
    void selectPrev();
    void selectNext();
    void blockChanged();
    void blockChanging();
    void pickMode();
}
