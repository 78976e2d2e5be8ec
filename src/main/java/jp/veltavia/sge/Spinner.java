/*
 * Shows a non-cancelable spinner dialog with a message over the SGE's FragmentActivity and
 * dismisses it later from the UI thread. show builds a DialogFragment whose message travels in its
 * arguments Bundle, and onCreateDialog reads it back to build a ProgressDialog.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class Spinner {
	private SGE sge;
	private SpinnerDialog dialog;

	public Spinner(SGE sge) {
		this.sge = sge;
	}

	public void show(String title) {
		// Each show creates a new fragment and overwrites the field, so hide dismisses only the
		// most recent one.
		dialog = new SpinnerDialog();
		dialog.setParam(title);
		dialog.show(sge.getFragmentActivity().getSupportFragmentManager(), "SpinnerDialog");
	}

	public void hide() {
		// Copied to a final local so the posted Runnable keeps the dialog current at call time,
		// even if show replaces the field before it runs.
		final SpinnerDialog shown = dialog;
		if (shown == null) {
			return;
		}
		// Posted after show's fragment transaction, so the dialog exists by the time it runs.
		sge.runOnUiThread(new Runnable() {
			public void run() {
				shown.getDialog().dismiss();
			}
		});
	}

	public static class SpinnerDialog extends DialogFragment {

		/**
		 * Wraps the message so it can be stored in the arguments Bundle as a Serializable.
		 */
		private static class Param implements Serializable {
			String message;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Param param = (Param) getArguments().getSerializable("Param");
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(param.message);
			// Set on the fragment, so back presses and outside touches do not close it; only hide
			// does.
			setCancelable(false);
			return dialog;
		}

		void setParam(String message) {
			Param param = new Param();
			param.message = message;

			Bundle bundle = new Bundle();
			// The key must match the one read in onCreateDialog.
			bundle.putSerializable("Param", param);
			this.setArguments(bundle);
		}
	}
}
