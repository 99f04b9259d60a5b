/*
 * Callback reporting a SeldeNiaSdk added, added along with an AzException, or removed.
 */
package com.seldenia.callback;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.exception.AzException;

public interface ItemCallback {
	void onItemAdded(SeldeNiaSdk sdk);
	void onItemAddedWith(SeldeNiaSdk sdk, AzException e);
	void onItemRemoved(SeldeNiaSdk sdk);
}
