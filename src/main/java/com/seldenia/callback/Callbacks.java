/*
 * Holder class nesting a listener interface that receives one int index.
 */
package com.seldenia.callback;

public final class Callbacks {

    public interface IndexListener {
        void onIndex(int index);
    }
}
