/*
 * Callback interface that receives a chat bean after its data changes.
 */
package com.welmelin.android.common.chat;

import com.welmelin.android.common.bo.ChatBean;

public interface OnChatBeanDataChangedEventListener {

	void onChatBeanDataChanged(ChatBean chatBean);
}
