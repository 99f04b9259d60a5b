package com.seldenia.util;

/**
 * Interface định nghĩa các phương thức callback cho AsyncTask
 */
public interface TaskCallback {
    /**
     * Phương thức được gọi để thực hiện công việc trong background thread
     * @param params Các tham số cho công việc
     */
    void onWork(Object... params);
    
    /**
     * Phương thức được gọi trước khi task bắt đầu thực thi
     * Được gọi trên UI thread
     */
    void onStart2();
    
    /**
     * Phương thức được gọi sau khi task hoàn thành công việc
     * Được gọi trên UI thread
     * @param results Kết quả trả về từ doInBackground()
     */
    void onFinish2(Object[] results);
}
