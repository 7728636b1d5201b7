/*
 * Callback that receives the chat bean whose history changed, together with the stored message
 * record involved.
 */
package com.welmelin.android.common.module;

import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.bo.ChatBean;

public interface OnChatHistoryChangedEventListener {

	void onChatHistoryChanged(ChatBean changedChatBean, DBMessage dbMessage);
}
