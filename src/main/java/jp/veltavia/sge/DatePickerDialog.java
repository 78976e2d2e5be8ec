/*
 * Shows the platform date picker as a dialog fragment and reports either the chosen date or a
 * cancel to native code through JNI.onListenerResult. setParam must be called before the fragment
 * is shown, because onCreateDialog and onDismiss both read the Param stored in the arguments
 * bundle.
 */
package jp.veltavia.sge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class DatePickerDialog extends DialogFragment
{
	/**
	 * Set once a date has been delivered, so that onDismiss does not also send OnCancel.
	 */
	private boolean isOK;
	private static final int OnCancel = 0;
	private static final int OnDateSet = 1;

	private static class Param implements Serializable
	{
		public String title;
		public int year;
		public int month;
		public int day;
		public int nativeClassL;
		public int nativeClassH;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (!isOK)
		{
			Param param = (Param)getArguments().getSerializable("Param");
			JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnCancel});
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Param param = (Param)getArguments().getSerializable("Param");

		android.app.DatePickerDialog dg = new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(android.widget.DatePicker datePicker, int year, int monthOfYear, int dayOfMonth)
			{
				// Android months are zero-based, so month 3 goes into the picker as 2 and comes
				// back as monthOfYear 2, which is sent as 2 + 1 = 3.
				JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnDateSet, year, monthOfYear+1, dayOfMonth});
				isOK = true;
			}},
			param.year, param.month-1, param.day);
		if (param.title != null)
			dg.setTitle(param.title);
		dg.setCanceledOnTouchOutside(false);
		return dg;
	}

	void setParam(long nativeClass, String title, int year, int month, int day)
	{
		Param param = new Param();
		param.nativeClassL = (int)(nativeClass & 0xffffffffL);
		param.nativeClassH = (int)((nativeClass >> 32) & 0xffffffffL);
		param.title = title;
		param.year = year;
		param.month = month;
		param.day = day;

		// The Param goes into the arguments bundle instead of fields because fragments keep their
		// arguments when they are recreated.
		Bundle bundle = new Bundle();
		bundle.putSerializable("Param", param);
		setArguments(bundle);
	}
}
