/*
 * Mirrors a local EditText onto a remote TV text field through a TextInputControl. Each text
 * change sends the field's whole current text, the delete key sends a delete, and the editor
 * action sends enter. In the other direction, status updates from the TV show or hide the field
 * and the soft keyboard, and set the field's input type to match the remote field. Construction
 * wires the listeners at once. release detaches them and drops the activity and field, after which
 * hideKeyboard does nothing.
 */
package com.jallaza.ssremotec.service;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.concurrent.atomic.AtomicBoolean;

public class SamsungVirtualKeyboard {

    private Activity activity;

    private VirtualTextWatcher textWatcher;
    private VirtualEditorActionListener editorActionListener;
    private VirtualKeyListener keyListener;

    private TextInputControl textInputControl;
    EditText editText;
    /**
     * While false, updateStatus adds TYPE_TEXT_FLAG_NO_SUGGESTIONS to text input types.
     */
    private boolean keyboardShown = false;
    /**
     * Read and written through setActive and isActive; AtomicBoolean lets callers on different
     * threads see each other's updates.
     */
    private AtomicBoolean active = new AtomicBoolean();


    public SamsungVirtualKeyboard(Activity activity, EditText editText, TextInputControl textInputControl) {
        this.activity = activity;
        this.editText = editText;
        this.textInputControl = textInputControl;
        setupListeners();
    }

    /**
     * Starts with the field unfocused and set as plain text without suggestions; TV status updates
     * may change the input type later. The status subscription is made only when a
     * TextInputControl was given.
     */
    private void setupListeners() {
        clearEditFocus();

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        textWatcher = new VirtualTextWatcher(this);
        editorActionListener = new VirtualEditorActionListener();
        keyListener = new VirtualKeyListener();

        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setOnKeyListener(keyListener);
        if (textInputControl != null) {
            textInputControl.subscribeTextInputStatus(new VirtualTextInputStatusListener());
        }
    }

    private void clearEditFocus() {
        if (editText != null)
            editText.clearFocus();
    }

    /**
     * Receives the whole current text, not a delta, on every change.
     */
    private void sendText(String text) {
        Log.d("RT.SSVirtualKeyboard", "textadd : " + text + " Main thread : " + (Looper.myLooper() == Looper.getMainLooper()));
        this.textInputControl.sendText(text);
    }

    /**
     * Detaches the field's listeners and drops the field and activity. Status callbacks that still
     * arrive skip their view work, because updateStatus checks both for null.
     */
    public void release() {
        editText.removeTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(null);
        editText.setOnKeyListener(null);
        editText = null;
        activity = null;
    }

    /**
     * Does nothing once release has run, since activity is then null.
     */
    public void hideKeyboard() {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboardShown = false;
            if (editText != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            if (editText != null) {
                editText.setVisibility(View.INVISIBLE);
            }
            clearEditFocus();
        }
    }

    public void setActive(boolean active) {
        this.active.set(active);
    }

    public boolean isActive() {
        return this.active.get();
    }

    private class VirtualKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // onKey fires for the key's down and its up: only the down sends a delete.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.d("RT.SSVirtualKeyboard", "onKey : " + keyCode);
                textInputControl.sendDelete();
            }
            // Returning false lets the field still apply the deletion locally, which also fires
            // the text watcher.
            return false;
        }
    }

    private class VirtualEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Sends enter for any action id or enter key event, not only IME_ACTION_DONE.
            boolean isHandled = false;
            // Sending is network work, so it must leave the main thread.
            final boolean isRunOnMain = Looper.myLooper() == Looper.getMainLooper();
            if (isRunOnMain) {
                Util.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (textInputControl != null) {
                            textInputControl.sendEnter();
                        }
                    }
                });
            } else {
                if (textInputControl != null) {
                    textInputControl.sendEnter();
                }
            }
            // Returning false leaves the TextView's default handling of the action in place.
            return isHandled;
        }
    }

    private class VirtualTextWatcher implements TextWatcher {
        String text = "";
        int start = 0;
        int beforeLength = 0;
        int changedCount = 0;

        VirtualTextWatcher(SamsungVirtualKeyboard samsungVirtualKeyboard) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The field never stays empty: once cleared it holds a single U+200B. Appending here
            // re-enters the watcher, so onTextChanged sends again, this time the empty text.
            if (editable.length() == 0) {
                editable.append("\u200B");
            }
            // Holds the text with the placeholder stripped, as onTextChanged sends it.
            text = editable.toString().replace("\u200B", "");

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sends the text without the U+200B placeholder.
            sendText(s.toString().replace("\u200B", ""));
        }
    }

    private class VirtualTextInputStatusListener implements TextInputControl.TextInputStatusListener {

        @Override
        public void onSuccess(Object object) {
            // Each status push from the TV arrives here and is cast to TextInputStatusInfo.
            updateStatus((TextInputStatusInfo) object);
        }

        @Override
        public void onError(ServiceCommandError error) {
        }

        /**
         * Applies one status update. The field is visible only while the TV field is focused, its
         * input type follows the remote field, and the soft keyboard is shown or hidden to match.
         */
        public void updateStatus(TextInputStatusInfo keyboard) {
            boolean focused = keyboard.isFocused();
            TextInputStatusInfo.TextInputType type = keyboard.getTextInputType();
            boolean predictionEnabled = keyboard.isPredictionEnabled();
            boolean correctionEnabled = keyboard.isCorrectionEnabled();
            boolean showAutoCapitalization = keyboard.isAutoCapitalization();
            boolean showHiddenText = keyboard.isHiddenText();
            boolean isFocusChanged = keyboard.isFocusChanged();

            if (editText != null) {
                editText.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);
            }

            int inputType = 0;
            // DEFAULT leaves the field's current input type untouched. NUMBER and PHONE_NUMBER map
            // to bare classes and ignore the other flags. Every other type becomes text plus
            // flags; for example, EMAIL with prediction on gives TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_AUTO_COMPLETE, plus
            // NO_SUGGESTIONS while keyboardShown is false.
            if (type != TextInputStatusInfo.TextInputType.DEFAULT) {

                if (type == TextInputStatusInfo.TextInputType.NUMBER) {
                    inputType = InputType.TYPE_CLASS_NUMBER;
                } else if (type == TextInputStatusInfo.TextInputType.PHONE_NUMBER) {
                    inputType = InputType.TYPE_CLASS_PHONE;
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT;

                    if (type == TextInputStatusInfo.TextInputType.URL) {
                        inputType = inputType | InputType.TYPE_TEXT_VARIATION_URI;
                    } else if (type == TextInputStatusInfo.TextInputType.EMAIL) {
                        inputType = inputType | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    }

                    if (predictionEnabled) {
                        inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                    }

                    if (correctionEnabled) {
                        inputType = inputType | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                    }

                    if (showAutoCapitalization) {
                        inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    }

                    if (showHiddenText) {
                        inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    }

                    if (!keyboardShown) {
                        inputType = inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    }
                }
                // Skips the setInputType call when a repeated update asks for the type the field
                // already has.
                if (editText != null && editText.getInputType() != inputType) {
                    editText.setInputType(inputType);
                }
            }

            if (activity != null) {
                // Reads the outer activity once, so the calls below all use one reference.
                final Activity activity = SamsungVirtualKeyboard.this.activity;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    applyFocus(focused, isFocusChanged, activity, imm);
                }
            }
        }

        private void applyFocus(boolean focused, boolean isFocusChanged, Activity activity, InputMethodManager imm) {
            Log.d("RT.SSVirtualKeyboard", String.format("inputtext focused[%b] focusChanged[%b]", focused, isFocusChanged));
            if (focused) {
                // A focus change on the TV clears local focus first, so the requestFocus below
                // starts from an unfocused field.
                if (isFocusChanged) {
                    clearEditFocus();
                }
                if (editText != null) {
                    // When the field takes focus, the keyboard is shown implicitly. If it cannot
                    // take focus, SHOW_FORCED is used so the keyboard still appears for the
                    // focused TV field.
                    if (editText.requestFocus()) {
                        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                    }
                }
            } else {
                // An unfocused TV field hides the keyboard and drops local focus; visibility was
                // already set by updateStatus.
                keyboardShown = false;
                if (editText != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                clearEditFocus();
            }
        }
    }
}
