// Stand-in for Google Play services base (com.google.android.gms.common.ErrorDialogFragment), which
// is not served: the plain DialogFragment that shows a Play services error.
package com.google.android.gms.common;

import android.app.DialogFragment;

/**
 * Empty here: it has no newInstance(Dialog), and shown as it is, it gives DialogFragment's default
 * empty dialog.
 */
public class ErrorDialogFragment extends DialogFragment {
}
