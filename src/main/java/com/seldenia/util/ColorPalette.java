/*
 * Maps an index onto five fixed int color values, cycling through them by modulo, through one
 * instance built when the class loads.
 */
package com.seldenia.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Bảng màu
 * Class này cung cấp các màu sắc được sử dụng trong ứng dụng
 */
public final class ColorPalette {
    private final List<Integer> colors;
    private final Random random;
    public static ColorPalette instance;
    
    static {
        List<Integer> colorList = Arrays.asList(-16728432, -1027454, -12483631, -8955469, -83379);
        instance = new ColorPalette(colorList);
    }

    private ColorPalette(List<Integer> colors) {
        this.colors = colors;
        this.random = new Random(System.currentTimeMillis());
    }
    
    public final int getColor(int index) {
        // The index wraps by list size, so index 7 gives the entry at position 2. A negative index
        // leaves a negative remainder, and get throws IndexOutOfBoundsException.
        return colors.get(index % colors.size());
    }
}
