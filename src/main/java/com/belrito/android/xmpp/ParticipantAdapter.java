/*
 * List adapter that shows chat participants with avatar, presence icon and name. It runs in one of
 * two modes fixed at construction: a plain list, or a selectable list with a checkbox per row when
 * a multi-choice listener is given. Rows are recycled through a Holder stored as the view tag. The
 * positions of checked rows are kept in selections so that checkbox state is redrawn correctly on
 * recycled views.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;

import java.util.ArrayList;
import java.util.List;

public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

    private List<ParticipantData> participants;

    private DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener;

    private XmppAvatarManager xmppAvatarManager;
    
    /**
     * Positions of the rows currently checked. getView uses it to set each checkbox, because a
     * recycled row still shows the state of the row it last displayed.
     */
    final List<Integer> selections = new ArrayList<Integer>();

    public ParticipantAdapter(Context context, List<ParticipantData> participants) {
        super(context, R.layout.group_chat_participant_item, participants);
        this.participants = participants;
        
        this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
    }

    public ParticipantAdapter(Context context, List<ParticipantData> buddies,
            DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        super(context, R.layout.chat_add_participant_item, buddies);
        this.participants = buddies;
        this.onMultiChoiceClickListener = onMultiChoiceClickListener;
        
        this.xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // The checkbox is looked up only in selection mode, so holder.checkbox is null in the
            // plain layout. The listener is set only in the constructor, so the mode never
            // changes, and a recycled view always has the layout this branch expects.
            if (onMultiChoiceClickListener == null) {
                convertView = View.inflate(getContext(), R.layout.group_chat_participant_item, null);
                } else {
                convertView = View.inflate(getContext(), R.layout.chat_add_participant_item, null);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.buddy_selected);
                }
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.presence = (ImageView) convertView.findViewById(R.id.presence);
            holder.contactname = (TextView) convertView.findViewById(R.id.contactname);
            convertView.setTag(holder);
            } else {
            holder = (Holder) convertView.getTag();
        }
        final Holder holder1 = holder;
        if (onMultiChoiceClickListener != null) {
            // The click listener is set again on every bind, so a click reports the position the
            // row shows now rather than the one it was created for. The multi-choice listener
            // receives null as the dialog.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    onMultiChoiceClickListener.onClick(null, position, holder1.checkbox.isChecked());
                    if (holder1.checkbox.isChecked()) {
                        selections.add(position);
                    } else {
                        // The cast to Integer makes remove drop the matching value instead of the
                        // element at that index. For position 3 in [5, 3] it removes the 3 and
                        // leaves [5].
                        if (selections.contains(position))
                            selections.remove((Integer) position);
                    }
                }
            });
            }
        ParticipantData entity = participants.get(position);

        String uri = entity.getContactUri();

        holder.avatar.setTag(uri);
        xmppAvatarManager.displayImage(uri, holder.avatar);

        holder.presence.setImageResource(entity.getPresenceId());

        holder.contactname.setText(entity.getContactName());
        
        if (onMultiChoiceClickListener != null) {            
            holder.checkbox.setChecked(selections.contains(position));
        }

        return convertView;
    }

    private class Holder {
        public CheckBox checkbox;

        public ImageView avatar;

        public ImageView presence;

        public TextView contactname;
    }

}
