/*
 * Shows a dialog holding one text field with the soft keyboard open, so text can be typed locally
 * and handed over in one piece. Pressing Done passes the text to the host activity if it
 * implements OnInputTextListener, then dismisses the dialog. IME back events go to the host if it
 * implements EditTextBackEvent.EditTextImeBackListener. setText lets the host prefill the field
 * from any thread, and onDetach drops these references.
 */
package com.jallaza.ssremotec.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jallaza.ssremotec.R;
import com.jallaza.ssremotec.customwidget.EditTextBackEvent;

public class VirtualKeyboardFragment extends DialogFragment {

    private OnInputTextListener inputTextListener;

    public VirtualKeyboardFragment() {
    }

    /**
     * Takes no arguments and sets none on the fragment.
     */
    public static VirtualKeyboardFragment newInstance() {
        VirtualKeyboardFragment fragment = new VirtualKeyboardFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    EditTextBackEvent editText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates with AppTheme applied over the activity context, whatever theme the dialog
        // itself uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_virtual_keyboard, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        editText = (EditTextBackEvent)view.findViewById(R.id.virtual_input_edittext);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only IME_ACTION_DONE is consumed. Without a host listener, Done is consumed but
                // the dialog stays open and keeps its text.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                    if (inputTextListener != null) {
                        if (editText != null) {
                            inputTextListener.onInputText(editText.getText().toString());
                            VirtualKeyboardFragment.this.dismiss();
                        }
                    }
                }
                return handled;
            }
        });

        // The host is checked for both interfaces only here, so it must implement them when the
        // view is created; a host implementing neither gets no callbacks.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof EditTextBackEvent.EditTextImeBackListener) {
                editText.setOnEditTextImeBackListener((EditTextBackEvent.EditTextImeBackListener)activity);
            }
            if (activity instanceof VirtualKeyboardFragment.OnInputTextListener) {
                inputTextListener = (VirtualKeyboardFragment.OnInputTextListener)activity;
            }
        }
        return view;
    }

    /**
     * Does nothing until the view exists and after onDetach. The update is posted to the UI
     * thread, and editText is checked again there because it may be cleared first. Text "abc"
     * leaves the cursor at position 3.
     */
    public void setText(final String text) {
        if (editText != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        editText.setText(text);
                        editText.setSelection(editText.getText().length());
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, getActivity().getApplicationInfo().theme);
        // Asks for the soft keyboard whenever the dialog window gains focus; the showSoftInput
        // call below also requests it right away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        FragmentActivity activity = getActivity();
        if (activity != null && editText != null) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        // Back presses and outside touches do not dismiss the dialog, so Done or the host must
        // close it.
        setCancelable(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("VirtualKeyboardFragment", "onDismiss");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clears the listener references and the field, so a late setText or editor action does
        // nothing once the fragment has left its activity.
        super.onDetach();
        inputTextListener = null;
        editText.setOnEditTextImeBackListener(null);
        editText.setFocusable(false);
        editText = null;
    }

    /**
     * Implemented by the host activity to receive the typed text when Done is pressed.
     */
    public interface OnInputTextListener {
        void onInputText(String text);
    }
}
