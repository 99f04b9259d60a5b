/*
 * Unchecked exception whose message is either given directly or looked up by string resource id in
 * the shared app context.
 */
package com.seldenia.exception;

import com.seldenia.util.AppState;

public class AzException extends RuntimeException {

    public AzException() {
    }

    public AzException(String message) {
        super(message);
    }

    public AzException(int id) {
        super(AppState.appContext.getString(id));
    }

}
