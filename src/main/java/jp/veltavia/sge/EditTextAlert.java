/*
 * Shows a dialog with one text field and two buttons and reports the user's choice to native code.
 * The positive button (btn1) sends OnClick with 1 and the typed text, the negative button (btn0)
 * sends OnClick with 0, and a cancel sends OnClick with 2. Each dismissal then sends OnClose.
 * setParam must run before the fragment is shown, because every callback reads the Param from the
 * arguments bundle.
 */
package jp.veltavia.sge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class EditTextAlert extends DialogFragment
{
	private static final int OnClick = 0;
	private static final int OnClose = 1;

	private static class Param implements Serializable
	{
		public String title;
		public String message;
		public String placeholder;
		public String btn0;
		public String btn1;
		public String text;
		public int nativeClassL;
		public int nativeClassH;
		public int type;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		Param param = (Param)getArguments().getSerializable("Param");
		// Choice 2 is sent only on a cancel, never by a button.
		JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClick, 2});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Param param = (Param)getArguments().getSerializable("Param");

		final android.widget.EditText editText = new android.widget.EditText(getActivity());
		editText.setMaxLines(1);
		editText.setHint(param.placeholder);
        editText.setText(param.text);
        // type indexes EditText.INPUTTYPE, so it must be in 0..4; for example, 3 makes a password
        // field.
        editText.setInputType(EditText.INPUTTYPE[param.type]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(param.title)
		.setMessage(param.message)
		.setView(editText)
		.setPositiveButton(param.btn1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Only the positive button passes the typed text.
				JNI.onListenerResult(
					new int[]{param.nativeClassL, param.nativeClassH, OnClick, 1},
					editText.getText().toString());
			}
		})
		.setNegativeButton(param.btn0, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClick, 0});
			}
		});
		AlertDialog dg = builder.create();
		// An outside touch never closes the dialog, so it can never report choice 2.
		dg.setCanceledOnTouchOutside(false);
		return dg;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		Param param = (Param)getArguments().getSerializable("Param");
		// Sent on every dismissal, after the OnClick of whichever button or cancel caused it.
		JNI.onListenerResult(new int[]{param.nativeClassL, param.nativeClassH, OnClose});
	}

	void setParam(long nativeClass, String title, String mes, String plac, String btn0, String btn1, int type, String text)
	{
		Param param = new Param();
		param.nativeClassL = (int)(nativeClass & 0xffffffffL);
		param.nativeClassH = (int)((nativeClass >> 32) & 0xffffffffL);
		param.title = title;
		param.message = mes;
		param.placeholder = plac;
		param.btn0 = btn0;
		param.btn1 = btn1;
		param.type = type;
		param.text = text;

		Bundle bundle = new Bundle();
		bundle.putSerializable("Param", param);
		setArguments(bundle);
	}
}
