/*
 * Wraps a list of int values and returns one by index, wrapping with modulo: with the five default
 * entries, index 7 gives 7 % 5 = 2, the third entry.
 */
package com.zalbetia.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ColorPalette {
    public static ColorPalette defaultPalette = ColorPalette.of(Arrays.asList(
            -16728432,
            -1027454,
            -12483631,
            -8955469,
            -83379));

    private final List<Integer> colors;
    private final Random random;

    public static ColorPalette of(List<Integer> colors) {
        return new ColorPalette(colors);
    }

    private ColorPalette(List<Integer> colors) {
        this.colors = colors;
        this.random = new Random(System.currentTimeMillis());
    }

    public int colorAt(int index) {
        // A negative index gives a negative remainder, and an empty list divides by zero; both
        // throw.
        return colors.get(index % colors.size());
    }

}
