/*
 * Passes only the first click in each 500 ms window to onDebouncedClick; later clicks in that
 * window are dropped, not queued. The Handler binds to the Looper of the thread that builds the
 * listener, so it must be built on a thread with a Looper. One instance shared by several views
 * debounces them all together.
 */
package com.seldenia.util;

import android.os.Handler;
import android.view.View;

/**
 * Click listener để debounce các sự kiện nhấn liên tiếp
 * Ngăn việc nhấn nút nhiều lần trong thời gian ngắn
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    /** Trạng thái cho phép click hay không */
    boolean enabled = true;
    
    /** Thời gian debounce tính bằng milliseconds */
    private final int debounceDelayMs = 500;
    
    /** Handler để thực hiện delay */
    private Handler h = new Handler();
    
    /**
     * Khởi tạo listener với thời gian debounce mặc định (500ms)
     */
    public DebouncedClickListener() {
        super();
    }

    /**
     * Phương thức được gọi khi sự kiện click xảy ra và được phê duyệt sau khi debounce
     * @param v Được truyền từ phương thức onClick gốc
     */
    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        // The flag is cleared before the subclass is called, so a click arriving during
        // onDebouncedClick is ignored too.
        if (enabled) {
            // Tắt khả năng click
            enabled = false;
            
            // Sau một khoảng thời gian, cho phép click tiếp theo
            h.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The flag is reset on the Handler's thread, which is the click thread when
                    // the listener is built on the UI thread.
                    enabled = true;
                }
            }, debounceDelayMs);
            
            // Gọi phương thức gốc của bạn
            onDebouncedClick(v);
        }
    }
}
