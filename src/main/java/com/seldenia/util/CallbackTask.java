/*
 * Runs a TaskCallback's three steps on AsyncTask's threads: onStart2 before the work, onWork in
 * the background with the execute arguments, and onFinish2 afterwards with the same params array.
 * Nothing else carries a result, so onWork hands data to onFinish2 by filling slots of the array
 * it received.
 */
package com.seldenia.util;

import android.os.AsyncTask;

/**
 * Task background tối giản
 * Cho phép xử lý các tác vụ dài hạn và phản hồi kết quả qua callback
 */
public final class CallbackTask extends AsyncTask<Object, Object[], Object[]> {
    
    /** Callback nhận kết quả sau khi hoàn thành */
    private TaskCallback callback;

    @Override
    protected final Object[] doInBackground(Object[] params) {
        // Thực hiện công việc trong background thread
        callback.onWork(params);
        return params;
    }
    
    @Override
    protected final void onPostExecute(Object[] result) {
        // Gọi callback khi hoàn thành
        super.onPostExecute(result);
        callback.onFinish2(result);
    }

    /**
     * Khởi tạo task với callback tùy chỉnh
     *
     * @param callback Callback để nhận kết quả
     */
    public CallbackTask(TaskCallback callback) {
        this.callback = callback;
    }
    
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Thông báo tác vụ sắp bắt đầu
        callback.onStart2();
    }
}
