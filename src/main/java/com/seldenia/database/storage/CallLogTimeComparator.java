/*
 * Orders CallLog objects by ascending time through Long.compare, so equal times compare as 0; an
 * argument that is not a CallLog throws ClassCastException.
 */
package com.seldenia.database.storage;

import com.seldenia.database.model.CallLog;

import java.util.Comparator;

public final class CallLogTimeComparator implements Comparator {
    final MessageDatabase database;

    public CallLogTimeComparator(MessageDatabase paramMessageDatabase) {
        database = paramMessageDatabase;
    }

    @Override
    public final int compare(Object paramObject1, Object paramObject2) {
        return Long.compare(((CallLog) paramObject1).time, ((CallLog) paramObject2).time);
    }
}
