/*
 * Shows an EditText overlay from another thread and checks the Android field it adds at child 1 of
 * SGE's current view, its hint, text and length limit, what it reports on H, and that hide removes
 * it.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

import java.util.Arrays;

public class EditTextTest extends SgeTestBase {
	private android.widget.EditText show(final EditText field, final int imeOptionsNo, final int multiLine) throws Exception {
		// The arguments 1 to 4 and 0 are fixed, "hint" and "text" are checked below, and 8 becomes
		// the LengthFilter maximum.
		asNative(() -> field.show(1, 2, 3, 4, 0, imeOptionsNo, "hint", "text", 8, multiLine));
		return (android.widget.EditText)((ViewGroup)sge.getCurrentView().getChildAt(1)).getChildAt(0);
	}

	@Test
	public void singleLineFieldReportsEnterOnItsImeAction() throws Exception {
		final EditText field = new EditText(sge, H);
		android.widget.EditText view = show(field, 1, 0);
		assertEquals("hint", view.getHint().toString());
		assertEquals("text", view.getText().toString());
		assertEquals(8, ((InputFilter.LengthFilter)view.getFilters()[0]).getMax());

		view.setText("typed");
		final String[] text = new String[1];
		asNative(() -> text[0] = field.getText());
		assertEquals("typed", text[0]);

		view.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The IME done action sends code 0.
		assertEquals(Arrays.asList(0), codes(H));

		asNative(field::hide);
		// After hide only the GL view is left.
		assertEquals(1, sge.getCurrentView().getChildCount());
	}

	@Test
	public void multilineFieldWithoutNewlineBitDropsTheNewline() throws Exception {
		android.widget.EditText view = show(new EditText(sge, H), 0, 0x01);
		view.getText().append("\n");
		// With multiLine 0x01 the appended newline is removed from the text and reported as code
		// 0.
		assertEquals("text", view.getText().toString());
		assertEquals(Arrays.asList(0), codes(H));
	}
}
