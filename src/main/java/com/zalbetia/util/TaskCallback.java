package com.zalbetia.util;

/**
 * Hooks for CallbackTask: onStart first, runWork in the background, then onResult.
 */
public interface TaskCallback {

	void onStart();

	void runWork(Object... params);

	void onResult(Object[] result);

}
