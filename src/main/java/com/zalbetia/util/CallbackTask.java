/*
 * Runs a TaskCallback through the AsyncTask lifecycle: onTaskStart before the work, runWork on the
 * background thread, then onResult afterwards. runTask hands back the same params array, so
 * onResult receives exactly what was passed to execute.
 */
package com.zalbetia.util;

import android.content.Context;
import android.os.AsyncTask;

public class CallbackTask extends AsyncTask<Object, Object[], Object[]> {
	private TaskCallback callback;

	@Override
	protected Object[] doInBackground(Object... params) {
		return runTask(params);
	}

	@Override
	protected void onPostExecute(Object[] result) {
		publishResult(result);
	}

	public CallbackTask(Context contex, TaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		callback.onTaskStart();
	}

	protected Object[] runTask(Object... params) {
		callback.runWork(params);
		return params;
	}

	protected void publishResult(Object[] result) {
		super.onPostExecute(result);
		callback.onResult(result);
	}

}
