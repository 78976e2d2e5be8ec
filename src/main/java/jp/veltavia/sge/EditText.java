/*
 * Places a text field over the current SGE view and reports enter events back to native code.
 * Every public method does its work on the UI thread through sge.runOnUiThreadWait. show builds
 * the field and its wrapping layout; getText, hide and the keyboard methods all use that field, so
 * show must come first, and hide sets the field to null again. An IME action, a typed newline, or
 * the back key while a keyboard appears shown are all sent as OnEnter.
 */
package jp.veltavia.sge;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditText
{
	private static final int OnEnter = 0;

	/**
	 * Bits of the multiLine argument of show().
	 */
	private static final int MULTILINE = 0x01;
	private static final int NEWLINE = 0x02;
	/**
	 * When this bit is clear, a single-line field gets its text sized from the screen height, and
	 * the field sits in a padded LinearLayout. When it is set, the text size is left alone and the
	 * field sits in a ScrollView.
	 */
	private static final int AUTOADJUST = 0x10;
	/**
	 * Indexed by imeOptionsNo in the range 0..5; multiline fields always use entry 0, so for them
	 * enter arrives through the text watcher instead of editor actions.
	 */
	private static final int[] ENTERTYPE = {EditorInfo.IME_ACTION_NONE,
		EditorInfo.IME_ACTION_DONE, // 0x06
		EditorInfo.IME_ACTION_SEND, // 0x04
		EditorInfo.IME_ACTION_GO, // 0x02
		EditorInfo.IME_ACTION_NEXT, // 0x05
		EditorInfo.IME_ACTION_SEARCH, // 0x03
	};
	/**
	 * Indexed by inputTypeNo in the range 0..4, and shared with EditTextAlert.
	 */
	static final int[] INPUTTYPE = {InputType.TYPE_CLASS_TEXT,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
		InputType.TYPE_CLASS_NUMBER,
	};

	/**
	 * Written on the UI thread; getText reads it only after runOnUiThreadWait has returned.
	 */
	private String resultText;
	private int nativeClassL;
	private int nativeClassH;
	private SGE sge;
	private EditTextEx editText;
	private ViewGroup lay;
	/**
	 * Locked to the first kind of enter seen, so afterwards only that kind reports OnEnter.
	 */
	private int onEnterType;  //0: none,  1:ime-OK, 2:keyboard-Enter

	public EditText(SGE sge, long nativeClass)
	{
		this.sge = sge;
		this.nativeClassL = (int)(nativeClass & 0xffffffffL);
		this.nativeClassH = (int)((nativeClass >> 32) & 0xffffffffL);
	}

	public String getText()
	{
		resultText = null;
		sge.runOnUiThreadWait(new Runnable()
		{
			public void run()
			{
				getTextString();
			}
		});
		return resultText;
	}
	private void getTextString()
	{
		resultText = editText.getText().toString();
	}

	public void hide()
	{
		sge.runOnUiThreadWait(new Runnable()
		{
			public void run()
			{
				hide_();
			}
		});
	}
	private void hide_()
	{
		// The keyboard is hidden first because hiding needs the field's window token; once
		// editText is null, the other methods need a new show.
		hideSoftwareKeyboard_();
		sge.getCurrentView().removeView(lay);
		editText = null;
	}

	public void hideSoftwareKeyboard()
	{
		sge.runOnUiThreadWait(new Runnable()
		{
			public void run()
			{
				hideSoftwareKeyboard_();
			}
		});
	}
	private void hideSoftwareKeyboard_()
	{
		((InputMethodManager)sge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void show(final int padl,
		final int padt,
		final int padr,
		final int padb,
		final int inputTypeNo,
		final int imeOptionsNo,
		final String hint,
		final String text,
		final int maxLength,
		final int multiLine) //bit0=multiline, bit1=returnKey, bit4=autoAdjustTxtSize
	{
		sge.runOnUiThreadWait(new Runnable()
		{
			public void run()
			{
				show_(padl, padt, padr, padb, inputTypeNo, imeOptionsNo, hint, text, maxLength, multiLine);
			}
		});
	}

	private void show_(int padl,
		int padt,
		int padr,
		int padb,
		int inputTypeNo,
		int imeOptionsNo,
		String hint,
		String text,
		int maxLength,
		final int multiLine)
	{
		Context ctx = sge.getContext();

		editText = new EditTextEx(ctx);
		// An inputTypeNo outside 0..4 throws an index exception here.
		int inputType = INPUTTYPE[inputTypeNo];
		if ((multiLine & MULTILINE) != 0)
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		else
		{
			//singleline
			editText.setMaxLines(1);
			if ((multiLine & AUTOADJUST) == 0)
			{
				// adjust size
				Display disp = ((WindowManager)(ctx.getSystemService(Context.WINDOW_SERVICE)))
					.getDefaultDisplay();
				Point spt = new Point();
				disp.getSize(spt);
				// For example, a 1080-px display with padt+padb = 200 and compound padding 40
				// gives adjY = 840 and a text size of 672 px.
				int adjY = spt.y - (padt + padb)
					- (editText.getCompoundPaddingTop() + editText.getCompoundPaddingBottom());
				int sz = (int)(adjY * 0.80F);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz); //fontHeight
			}
		}
		editText.setInputType(inputType);
		final int imeOptions = ENTERTYPE[((multiLine & MULTILINE) != 0) ? 0 : imeOptionsNo];
		editText.setImeOptions(imeOptions);
		// A maxLength of zero or less leaves the length unbounded.
		if (maxLength > 0)
		{
			InputFilter[] inputFilter = new InputFilter[1];
			inputFilter[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(inputFilter);
		}
		editText.setHint(hint);
		editText.setText(text);

		// IME_ACTION_NONE gives no action key, so enter is caught as a typed newline; any other
		// option is handled through editor actions.
		boolean isIMEOK = (imeOptions == EditorInfo.IME_ACTION_NONE);
		if (isIMEOK)
		{
			editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void afterTextChanged(Editable s) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
					// Only a single inserted character that is a newline counts, so pasting
					// several characters at once does not fire OnEnter.
					if ((before == 0) && (count == 1) && (s.charAt(start) == '\n'))
					{
						// multiline without NEWLINE: drop the entered newline
						if (((multiLine & MULTILINE) != 0) && ((multiLine & NEWLINE) == 0))
						{
							// The newline stays when NEWLINE is set or when the field is
							// single-line.
							editText.getText().replace(start, start + 1, "");
						}
						JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnEnter});
					}
				}
			});
		}
		else
		{
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					int operation = 0; //1:OK imeAction, 2: Enter key
					// A null event with the configured action is the IME action key, and any
					// key-down event counts as the Enter key. Both are consumed by returning true,
					// even when onEnterType blocks the report; key-up events return false.
					if (((event == null) && (actionId == imeOptions)) ||
						((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)))
					{
						if ((event == null) && (actionId == imeOptions))
							operation = 1;
						else
							operation = 2;
						if ((onEnterType == 0) || (onEnterType == operation))
						{
							onEnterType = operation;
							JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnEnter});
						}
						return true;
					}
					return false;
				}
			});
		}

		if ( (multiLine & AUTOADJUST) == 0)
		{
			LinearLayout indent = new LinearLayout(ctx);
			indent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			indent.setOrientation(LinearLayout.VERTICAL);
			// Multiline fields get no bottom padding.
			indent.setPadding(padl, padt, padr, (multiLine & MULTILINE) != 0 ? 0 : padb);
			lay = indent;
		}
		else
		{
			ScrollView scroller = new ScrollView(ctx);
			scroller.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			scroller.setPadding(padl, padt, padr, 0);
			lay = scroller;
		}
		lay.addView(editText);

		// The layout goes on top of the current SGE view, and hide removes this same lay.
		sge.getCurrentView().addView(lay);
	}

	public void showSoftwareKeyboard()
	{
		sge.runOnUiThreadWait(new Runnable()
		{
			public void run()
			{
				showSoftwareKeyboard_();
			}
		});
	}
	private void showSoftwareKeyboard_()
	{
		// Focus comes first so the keyboard targets this field; toggleSoftInput flips the keyboard
		// state, so calling this while the keyboard is already up can close it.
		editText.requestFocus();
		((InputMethodManager)sge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
			.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private class EditTextEx extends android.widget.EditText
	{
		/**
		 * Process names of all installed input methods, gathered once when the field is built.
		 */
		private Set<String> keyboards = new HashSet<String>();

		public EditTextEx(Context ctx)
		{
			super(ctx);

			InputMethodManager imMan = (InputMethodManager)
				sge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			for (InputMethodInfo inputMethod : imMan.getInputMethodList())
				keyboards.add(inputMethod.getServiceInfo().processName);
		}

		/**
		 * Counts the keyboard as shown when a running service in one of those processes has more
		 * than one client and a nonzero clientLabel; Integer.MAX_VALUE asks for all running
		 * services.
		 */
		private boolean isKeyboardShow()
		{
			boolean isShow = false;

			ActivityManager actMan = (ActivityManager)
				sge.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = actMan.getRunningServices(Integer.MAX_VALUE);
			if (services != null)
			{
				for (ActivityManager.RunningServiceInfo service : services)
				{
					if (keyboards.contains(service.process))
					{
						if ((service.clientCount > 1) && (service.clientLabel != 0))
						{
							isShow = true;
							break;
						}
					}
				}
			}
			return isShow;
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// Only an uncanceled release of the back key counts, and the event is still passed on
			// to the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && 
				!event.isCanceled() && isKeyboardShow())
		    {
				//back key while the keyboard is shown: notify as OnEnter
				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnEnter});
		    }

		    return super.onKeyPreIme(keyCode, event);
		}
	}
}
