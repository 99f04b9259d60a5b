/*
 * Keeps download AsyncTasks in one shared map keyed by an integer index so that other code can
 * look a task up later. putTask replaces any task already stored under the same index, and getTask
 * returns null for an index never stored.
 */
package com.seldenia.cache;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public final class DownloadTaskRegistry {
    public Map<Integer, AsyncTask<Void, Integer, String>> tasks = new HashMap<>();

    public final void putTask(int index, AsyncTask<Void, Integer, String> task) {
        tasks.put(index, task);
    }

    public final AsyncTask<Void, Integer, String> getTask(int index) {
        return tasks.get(index);
    }

    public static final class DownloadTaskRegistryHolder {
        private static final DownloadTaskRegistry INSTANCE = new DownloadTaskRegistry();

        public static DownloadTaskRegistry getInstance() {
            return INSTANCE;
        }
    }

    private DownloadTaskRegistry() {
    }
}
