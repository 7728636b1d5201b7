/*
 * Dialer screen. DialpadEx key presses insert characters at the cursor of a text field that
 * ignores the soft keyboard. The delete button removes text, and the dial button hands the typed
 * string to the host activity's ContactChooserListener. The video, call-pull and separator views
 * from the shared layout are hidden.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrito.android.common.R;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.Dialpad;
import com.welmelin.android.common.widget.DialpadEx;

public class DialpadFragment extends Fragment implements Dialpad.OnDialKeyListener {

    private static final String TAG = Log.getTagUI(DialpadFragment.class);
    
    private EditText digitsText;
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialer_activity, container, false);

        digitsText = (EditText) v.findViewById(R.id.digitsText);
        // TYPE_NULL stops the soft keyboard from editing the field, so input comes only from the
        // dialpad. The cursor stays visible to show where keys will be inserted.
        digitsText.setInputType(InputType.TYPE_NULL);
        digitsText.setCursorVisible(true);

        ImageButton dialButton = (ImageButton)v.findViewById(R.id.voice_button);

        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    String sipUri = digitsText.getText().toString();
                    
                    // An empty field shows a prompt toast instead of dialing.
                    if (!TextUtils.isEmpty(sipUri)) {
                    	((ContactChooserListener)getActivity()).onContactNumberChosen(sipUri);
                    } else {
                    	BackgroundToast.show(getActivity(), getString(R.string.please_enter_number));
                    }
            }
        });

        ImageButton videoCallButton = (ImageButton)v.findViewById(R.id.video_button);
        videoCallButton.setVisibility(View.GONE);

        ImageButton delButton = (ImageButton)v.findViewById(R.id.deleteButton);
        ImageButton callPullButton = (ImageButton)v.findViewById(R.id.call_pull_button);
        callPullButton.setVisibility(View.GONE);
        View sep1 = v.findViewById(R.id.separator1);
        sep1.setVisibility(View.GONE);
        View sep2 = v.findViewById(R.id.separator2);
        sep2.setVisibility(View.GONE);

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( digitsText != null ){
                    // Deletes from one character before the selection start up to the selection
                    // end. For "123" with the cursor at 3, this deletes 2..3 and removes "3". With
                    // the selection 1..3, it deletes 0..3 and removes all three characters.
                    int cursorPos = digitsText.getSelectionStart();
                    int selectionEnd = digitsText.getSelectionEnd();
                    cursorPos -= 1;
                    // A cursor at position 0 becomes -1, so nothing is deleted.
                    if( cursorPos > -1 )
                        digitsText.getText().delete(cursorPos, selectionEnd);
                }
            }
        });
        delButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press clears the whole field, but only when the cursor is not at the start.
                // Returning true consumes the event so the single-character delete does not also
                // run.
                if( digitsText != null ){
                    int cursorPos = digitsText.getSelectionStart();
                    cursorPos -= 1;
                    if( cursorPos > -1 )
                        digitsText.getText().clear();
                }
                return true;
            }
        });

        DialpadEx dialPad = (DialpadEx) v.findViewById(R.id.dialPad);
        if( dialPad != null ){
            dialPad.setOnDialKeyListener(this);
            // Long presses on dialpad keys get no handler.
            dialPad.setOnDialKeyLongListener(null);
        }        
        return v;
    }    
    
    @Override
    public void onTrigger(int keyIndex, int keyCode) {
        Log.i(TAG, "dialPad.OnDialKeyListener()#started" + "   digitsText=" + digitsText);
        if( digitsText != null ){
            int cursorPos = digitsText.getSelectionStart();
            if( keyCode == 10){
                digitsText.getText().insert(cursorPos, "*");
            }else if( keyCode == 11 ){
                digitsText.getText().insert(cursorPos, "#");
            }else {
                digitsText.getText().insert(cursorPos, String.valueOf(keyCode));
            }
        }
        Log.i(TAG, "dialPad.OnDialKeyListener()#finished");
    }
}
