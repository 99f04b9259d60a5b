package com.zalbetia.cache;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class TaskCache {
    /**
     * The holder defers creating the single instance until the first getInstance call. Class
     * initialization makes this thread-safe.
     */
    private static class TaskCacheHolder {
        private static final TaskCache INSTANCE = new TaskCache();
    }

    public Map<Integer, AsyncTask<Void, Integer, String>> tasks;

    private TaskCache() {
        tasks = new HashMap<Integer, AsyncTask<Void, Integer, String>>();
    }

    public static TaskCache getInstance() {
        return TaskCacheHolder.INSTANCE;
    }

    public void clear() {
        tasks.clear();
    }
}
