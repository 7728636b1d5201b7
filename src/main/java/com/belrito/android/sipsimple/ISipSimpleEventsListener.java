package com.belrito.android.sipsimple;

/**
 * Callback interface for delivery of SIP SIMPLE events.
 */
public interface ISipSimpleEventsListener {

	/**
	 * Is invoked when entries have been added to contacts list.
	 * 
	 * @param data Object, containing the contact information.
	 */
	public void entriesAdded(SipSimpleContactData data);
	
	/**
	 * Is invoked when entries have been deleted from contacts list.
	 * 
	 * @param data Object, containing the contact information.
	 */
	public void entriesDeleted(SipSimpleContactData data);
	
	/**
	 * Is invoked when entries have been updated in contacts list
	 * 
	 * @param data Object, containing the contact information.
	 */
	public void entriesUpdated(SipSimpleContactData data);
	
	/**
	 * Is invoked when contact presence have been changed (other side initiates it).
	 * 
	 * @param presence Object, containing the presence information.
	 */
	public void presenceChanged(SipSimplePresence presence);
	
	/**
	 * Is invoked when contact has set avatar.
	 * 
	 * @param userId Id of the contact.
	 * @param avatar The avatar itself.
	 */
	public void onAvatarChanged(String userId, String avatar);
	
	/**
	 * Is invoked when someone tried to subscribe ourself (willing to see our presence).
	 * 
	 * @param userId Id of the contact, who tried to subscribe.
	 */
	public void onSubscribeRequested(String userId);
	
	/**
	 * Used when IM message received.
	 * 
	 * @param messageBody Body of the message.
	 * @param from User ID of the contact that has sent this message.
	 * @param imdnDisposition IMDN disposition of the message.
	 * @param timestamp Timestamp of the message.
	 */
	public void onMessageReceived(String messageBody, String from, int imdnDisposition, long timestamp);
}
