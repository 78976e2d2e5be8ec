/*
 * Opens SGE's dialogs and a Spinner from another thread through asNative, presses their buttons
 * and checks what they send. dialog finds a DialogFragment by the tag it was shown under. tail
 * drops the two handle ints from a result, so the assertions compare only the code and the values
 * after it.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

public class DialogsTest extends SgeTestBase {
	private Dialog dialog(String tag) {
		return ((DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private int[] tail(int index) {
		int[] ints = results(H).get(index).ints;
		return Arrays.copyOfRange(ints, 2, ints.length);
	}

	@Test
	public void editTextAlertReportsItsButtonThenClose() throws Exception {
		asNative(() -> sge.showEditTextAlert(H, "Title", "Message", "name", "No", "Yes", 0, "text"));
		AlertDialog alert = (AlertDialog)dialog("EditTextAlert");
		((android.widget.EditText)shadowOf(alert).getView()).setText("typed");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button sends {0, 1} with the typed text, then a separate {1} on close. The
		// negative button sends {0, 0} then {1}, for four results in all.
		assertArrayEquals(new int[]{0, 1}, tail(0));
		assertEquals("typed", results(H).get(0).extra);
		assertArrayEquals(new int[]{1}, tail(1));

		asNative(() -> sge.showEditTextAlert(H, "Title", "Message", "name", "No", "Yes", 0, "text"));
		((AlertDialog)dialog("EditTextAlert")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertArrayEquals(new int[]{0, 0}, tail(2));
		assertArrayEquals(new int[]{1}, tail(3));
		assertEquals(4, results(H).size());
	}

	@Test
	public void datePickerReportsTheChosenDateOrCancel() throws Exception {
		asNative(() -> sge.showDatePickerDialog(H, "Birthday", 2024, 3, 15));
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog)dialog("DatePickerDialog");
		// Month 3 is shown as DatePicker month 2, so the dialog takes 1-based months.
		assertEquals(2, picker.getDatePicker().getMonth());
		picker.updateDate(2025, 0, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(1), codes(H));
		// updateDate(2025, 0, 2) comes back as {1, 2025, 1, 2}, with the month 1-based again.
		assertArrayEquals(new int[]{1, 2025, 1, 2}, tail(0));

		// A null title is accepted, and dismissing without choosing sends code 0.
		asNative(() -> sge.showDatePickerDialog(H, null, 2024, 3, 15));
		dialog("DatePickerDialog").dismiss();
		idle();
		assertEquals(Arrays.asList(1, 0), codes(H));
	}

	@Test
	public void spinnerIgnoresBackUntilHidden() throws Exception {
		final Spinner spinner = new Spinner(sge);
		asNative(() -> spinner.show("Loading"));
		ProgressDialog progress = (ProgressDialog)dialog("SpinnerDialog");
		assertEquals("Loading", shadowOf(progress).getMessage().toString());
		// Back does not dismiss the spinner; only hide does.
		progress.onBackPressed();
		idle();
		assertTrue(progress.isShowing());
		asNative(spinner::hide);
		assertFalse(progress.isShowing());
	}

	@Test
	public void spinnerHidesRightAfterShowAndWithoutShow() throws Exception {
		final Spinner spinner = new Spinner(sge);
		// Both calls are made before the UI thread has run show's fragment transaction.
		FutureTask<Void> task = new FutureTask<>(() -> {
			// hide on a spinner never shown does nothing. show followed at once by hide must leave
			// no fragment once the UI thread has caught up.
			new Spinner(sge).hide();
			spinner.show("Loading");
			spinner.hide();
		}, null);
		new Thread(task).start();
		task.get();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SpinnerDialog"));
	}
}
