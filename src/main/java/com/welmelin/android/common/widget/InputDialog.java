/*
 * Wraps a ThemedAlertDialog that holds a single EditText, built once by create from either
 * constructor. The OK button passes the field's current text to the listener. Both the Cancel
 * button and a dialog cancel call onInputCancel, so a listener can receive that call from either
 * source. The search key is swallowed. A tag field lets callers attach their own object and read
 * it back in the callbacks.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belrito.android.common.R;

public class InputDialog {
    private ThemedAlertDialog dialog;
    private EditText editText;
    private OnInputOKEventListener listener;
    private Object tag;

    public InputDialog(Context context, String title, String message) {
        // With zero ids, create takes the string path; for example, InputDialog(ctx, "Rename",
        // null) sets the title from "Rename".
        create(context, title, message, 0, 0);
    }

    public InputDialog(Context context, int titleId, int messageId) {
        // A zero id here falls back to a null string title or message, because create treats 0 as
        // "no resource".
        create(context, null, null, titleId, messageId);
    }

    public void setOnInputOKEventListener(OnInputOKEventListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        // editText is created in create during construction, so this works before show.
        editText.setText(text);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The edit field's window token is used, so the keyboard hidden is the one opened for this
     * dialog's window.
     */
    public void dissmissKeyboard() {
        Context ctx = dialog.getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private Dialog create(Context context, String title, String message, int titleId, int messageId) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        // A zero id selects the string overload; any other value is used as a resource id.
        if (titleId == 0) {
            builder.setTitle(title);
        } else {
            builder.setTitle(titleId);
        }

        if (messageId == 0) {
            builder.setMessage(message);
        } else {
            builder.setMessage(messageId);
        }
        builder.setCancelable(true);
        editText = new EditText(context);
        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout layout = new LinearLayout(context);
        // The layout params make the field fill the dialog's width and only be as tall as its
        // content.
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(editText);
        builder.setContentView(layout);
        builder.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read at click time, so both a preset setText value and the user's
                // edits are sent, and an empty field sends "".
                String input = editText.getText().toString();
                if (listener != null) {
                    listener.onInputOK(InputDialog.this, input);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInputCancel(InputDialog.this);
                }
            }
        });

        dialog = builder.build();
        // setCancelable(true) lets the back key cancel the dialog, and this listener reports that
        // cancel the same way as the Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onInputCancel(InputDialog.this);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key, while every other key, back included,
                // returns false and keeps its default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    public interface OnInputOKEventListener {
        void onInputOK(InputDialog dialog, String data);

        void onInputCancel(InputDialog dialog);
    }
}
