/*
 * A single static method with no shared state, so it can be called from any thread.
 */
package com.seldenia.text;

import java.text.Normalizer;

/**
 * Folds text to plain ASCII letters for searching: accents are dropped (for example "Đức" gives
 * "Duc"). The result is what the text_ascii and name_ascii columns hold.
 */
public final class MessageTextFormatter {

    private MessageTextFormatter() {
    }

    /**
     * Returns null for null, otherwise the text without its combining marks.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits a letter from its accents, for example "ứ" into "u" plus two combining marks,
        // which the loop then drops.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder builder = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            // đ and Đ do not decompose under NFD, so they are mapped by hand; other letters
            // without a decomposition pass through unchanged.
            if (c == '\u0111') {
                c = 'd';
            } else if (c == '\u0110') {
                c = 'D';
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
