package com.zalbetia.util;

/**
 * Hooks for CallbackTask: onTaskStart first, runWork in the background, then onResult.
 */
public interface TaskCallback {

	void onTaskStart();

	void runWork(Object... params);

	void onResult(Object[] result);

}
