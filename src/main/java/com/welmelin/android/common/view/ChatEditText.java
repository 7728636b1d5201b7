/*
 * An EditText that changes how copying works and reports when the field becomes empty or stops
 * being empty. Copy is handled in onTextContextMenuItem: the selection, or the whole text when
 * there is none, is turned into HTML, passed through SmileyHelper.filterHtml and parsed back
 * before it goes to the clipboard. A TextWatcher is attached in each constructor, and after every
 * edit it tells each registered EmptyListener whether the text length is zero.
 */
package com.welmelin.android.common.view;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatEditText extends EditText {
    private static final String TAG = Log.getTagClient(ChatEditText.class);
    /**
     * The list is synchronized so registering and unregistering can happen while afterTextChanged
     * takes its snapshot.
     */
    private final List<EmptyListener> listeners = Collections.synchronizedList(new ArrayList<EmptyListener>());

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextChangedListener(textWatcher);
    }

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.addTextChangedListener(textWatcher);
    }

    public ChatEditText(Context context) {
        // Delegating means the watcher is attached once, by the two-argument constructor.
        this(context, null);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // Without focus, the whole text is the target; for example, an unfocused field of 12 chars
        // gives the range 0..12.
        if (!isFocused()) {
            start = 0;
            end = getText().length();
        }
        // A selection made backwards has start after end, so 7..3 becomes min 3, max 7.
        int min = Math.min(start, end),
                max = Math.max(start, end);

        // The selection getters return -1 when there is no cursor, so negatives are clamped to 0.
        if (min < 0) {
            min = 0;
        }
        if (max < 0) {
            max = 0;
        }

        boolean retValue = true;

        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        switch (id) {
            case android.R.id.copy:
                // An empty selection, such as a bare cursor at 5, copies the entire text.
                if (min == max) {
                    min = 0;
                    max = getText().length();
                }
                CharSequence textCopyed = getText().subSequence(min, max);
                String htmlCopyed = SmileyHelper.filterHtml(Html.toHtml((Spanned) textCopyed));
                Spanned filteredContent = Html.fromHtml(htmlCopyed);
                clip.setText(filteredContent);
                break;

            default:
                // Every other menu id, such as cut or paste, keeps the default behaviour and its
                // return value.
                retValue = super.onTextContextMenuItem(id);
                break;
        }
        return retValue;
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Iterating over a copy lets a listener register or unregister from inside its
            // callback without disturbing the loop.
            List<EmptyListener> tmpList = new ArrayList<EmptyListener>(listeners);
            for (EmptyListener listener : tmpList) {
                listener.emptyNotification(length() == 0);
            }
        }
    };

    /**
     * A null listener is ignored, while a duplicate is added again and notified once per entry.
     */
    public void registerListener(EmptyListener listener) {
        Log.i(TAG, "registerListener()#started listener = " + listener);
        if (listener != null) {
            listeners.add(listener);
        }
        Log.i(TAG, "registerListener()#finished");
    }

    public void unregisterListener(EmptyListener listener) {
        Log.i(TAG, "unregisterListener()#started listener = " + listener);
        if (listener != null) {
            listeners.remove(listener);
        }
        Log.i(TAG, "unregisterListener()#finished");
    }

    public interface EmptyListener {
        void emptyNotification(boolean isEmpty);
    }
}
