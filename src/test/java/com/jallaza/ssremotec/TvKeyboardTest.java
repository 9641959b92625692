/*
 * Checks how the remote screen follows the FakeTv's keyboard. A dialog fragment opens and closes
 * with the TV's keyboard and sends the typed text, then enter. Nothing opens without the paid flag
 * or free use time. On a 2013 model an inline field shows instead and sends its text as it
 * changes.
 */
package com.jallaza.ssremotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jallaza.ssremotec.service.VirtualKeyboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvKeyboardTest extends RemoteScreen {

    /**
     * Null while no fragment with this tag is added.
     */
    Fragment keyboard() {
        return a.getSupportFragmentManager().findFragmentByTag("virtualKeyboardFragment");
    }

    VirtualKeyboardFragment awaitKeyboard() {
        // Requires the dialog to be showing as well as the fragment to exist.
        TvFixture.waitFor("the keyboard dialog", () -> keyboard() != null && ((VirtualKeyboardFragment) keyboard()).getDialog().isShowing(), 5000);
        return (VirtualKeyboardFragment) keyboard();
    }

    @Test
    public void keyboardDialogSendsTypedTextAndEnterAndClosesWithTheTvs() throws Exception {
        open("UE55KS7000", true);
        f.tv.showKeyboard();
        awaitKeyboard();
        f.tv.hideKeyboard();
        TvFixture.waitFor("the keyboard dialog to close", () -> keyboard() == null, 5000);

        f.tv.showKeyboard();
        EditText text = awaitKeyboard().getDialog().findViewById(R.id.virtual_input_edittext);
        text.setText("hello");
        int n = f.tv.getLog().size();
        expect("enter", () -> {
            text.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idleFor(300);
        });
        // Comparing the whole tail of the log requires exactly these two entries, text first, and
        // nothing else during the done action.
        assertEquals("[text hello, enter]", since(n).toString());
        TvFixture.waitFor("the keyboard dialog to close", () -> keyboard() == null, 5000);
    }

    @Test
    public void withoutProOrFreeTimeTheTvKeyboardOpensNothing() throws Exception {
        open("UE40J6200", false);
        nothingReachesTv(f.tv::showKeyboard);
        assertNull(keyboard());
        ((IBillingManager) a.getApplication()).addFreeUseTime(60000);
        f.tv.showKeyboard();
        awaitKeyboard();
    }

    @Test
    public void inlineFieldOf2013SendsTypedTextAndEnterAndHidesWithTheTvs() throws Exception {
        open("UE40F6400", true);
        EditText inline = a.findViewById(R.id.virtual_edittext);
        f.tv.showKeyboard();
        TvFixture.waitFor("the inline field", () -> inline.getVisibility() == View.VISIBLE, 5000);
        expect("text hello", () -> inline.setText("hello"));
        inline.setText("");
        // The entry matched by the prefix text h must read text hi, the field's full text after
        // both letters, rather than the first letter alone.
        assertEquals("text hi", expect("text h", () -> inline.append("hi")));
        expect("enter", () -> inline.onEditorAction(EditorInfo.IME_ACTION_DONE));
        f.tv.hideKeyboard();
        TvFixture.waitFor("the inline field to hide", () -> inline.getVisibility() != View.VISIBLE, 5000);
    }
}
