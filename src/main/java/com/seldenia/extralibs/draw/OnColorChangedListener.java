/*
 * Callback that reports a tapped swatch color as an int.
 */
package com.seldenia.extralibs.draw;

public interface OnColorChangedListener {
	void onColorChanged(int color);
}
