package com.belrito.android.common.calls;

import com.belrito.android.common.contacts.ContactInfo;

import java.util.Date;
import java.util.Vector;

/**
 * Represent application layer entity for a call. The class is NOT thread safe.
 */
public class Call {

	/**
	 * Sentinel for transferTalkFirstCallId meaning the call is not part of a consultative
	 * transfer. A real call id of -1 could not be told apart from it.
	 */
	public static final int NO_TRANSFER_ID = -1;

	private Date initTime;
	private Date startTime;

	private volatile Vector<ContactInfo> remoteContactInfosList = new Vector<ContactInfo>();

	private int id;
	private volatile int state = CallState.UNINITIALIZED;
	private boolean isOutgoing;
	private volatile boolean isVideo;
	private boolean isMuted;

	private volatile boolean isConference;

	// Consultative transfer related data.
	private int transferTalkFirstCallId;

	public Call(int id, ContactInfo contactInfo, int initialState, boolean isVideo) {
		this(id, contactInfo, initialState, isVideo, NO_TRANSFER_ID);
	}

	/**
	 * Create new call with given id and initial state.
	 * 
	 * @param id
	 * @param initialState
	 *            - one of {@link CallState#CALLING}, {@link CallState#RINGING},
	 *            {@link CallState#WAITING}
	 */
	public Call(int id, ContactInfo contactInfo, int initialState, boolean isVideo,
			int transferTalkFirstCallId) {
		// Validation runs before any field is set. Only CALLING, RINGING or WAITING are accepted;
		// anything else throws IllegalStateException.
		validateInitialCallState(initialState);

		this.id = id;
		addRemoteContactInfo(contactInfo);
		this.state = initialState;
		// Only CALLING counts as outgoing; RINGING and WAITING mark incoming calls.
		isOutgoing = initialState == CallState.CALLING;
		this.isVideo = isVideo;
		this.transferTalkFirstCallId = transferTalkFirstCallId;
		this.initTime = new Date();
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the live Vector, not a copy, so changes made through it affect this call.
	 */
	public Vector<ContactInfo> getRemoteContactInfosList() {
		return remoteContactInfosList;
	}

	/**
	 * In conference mode the last entry is the most recently added party. An empty list makes
	 * get(-1) throw.
	 */
	public ContactInfo getLastConferenceContact() {
		return isConference ? remoteContactInfosList.get(remoteContactInfosList.size() - 1) : null;
	}

	public void addRemoteContactInfo(ContactInfo remoteContactInfo) {
		remoteContactInfosList.add(remoteContactInfo);
	}

	public void removeRemoteContactInfo(String phoneNumber) {
		// The break right after remove stops iteration before the iterator sees the change, so
		// only the first match is removed and no ConcurrentModificationException is raised. A null
		// phoneNumber throws NullPointerException.
		for (ContactInfo contactInfo : remoteContactInfosList ) {
			if (phoneNumber.equals(contactInfo.getDefaultNumber())) {
				remoteContactInfosList.remove(contactInfo);
				break;
			}
		}
	}

	/**
	 * Method removes last conference contact.
	 */
	public void removeLastConferenceContact() {
		if (isConference && remoteContactInfosList.size() > 0) {
			remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
		}
	}

	public boolean isConference() {
		return isConference;
	}

	public Date getInitTime() {
		return initTime;
	}

	/**
	 * The call has been started. This move the call from waiting/calling state into active.
	 */
	public void startCall() {
		// startTime stays null until this is called.
		startTime = new Date();
		state = CallState.ACTIVE;
	}

	public void holdCall() {
		state = CallState.ONHOLD;
	}

	/**
	 * The call has been put on hold by the remote party.
	 */
	public void remoteHoldCall() {
		state = CallState.REMOTE_HOLD;
	}

	public void terminateCall() {
		state = CallState.TERMINATED;
	}

	public int getState() {
		return state;
	}

	public void startConference() {
		isConference = true;
	}

	public boolean isOnHold() {
		// Covers both local and remote hold.
		return state == CallState.ONHOLD || state == CallState.REMOTE_HOLD;
	}

	/**
	 * A call is hold from remote side
	 */
	public boolean isRemoteHold() {
		return state == CallState.REMOTE_HOLD;
	}

	public void resumeCall() {
		state = CallState.ACTIVE;
	}

	public void muteCall() {
		isMuted = true;
	}

	public void unmuteCall() {
		isMuted = false;
	}

	public boolean isMuted() {
		return isMuted;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public Date getStartTime() {
		return startTime;
	}

	public boolean isOutgoing() {
		return isOutgoing;
	}

	public boolean isTransferTalkFirst() {
		return transferTalkFirstCallId != NO_TRANSFER_ID;
	}

	public boolean isAccepted() {
		// Any state past the three initial ones counts, including ONHOLD and TERMINATED.
		return state != CallState.WAITING && state != CallState.CALLING
				&& state != CallState.RINGING;
	}

	public boolean isTerminated() {
		return state == CallState.TERMINATED;
	}

	private void validateInitialCallState(int initialState) {
		if (!(initialState == CallState.CALLING || initialState == CallState.RINGING || initialState == CallState.WAITING)) {
			throw new IllegalStateException();
		}
	}

	public int getTransferTalkFirstId() {
		return transferTalkFirstCallId;
	}

	/**
	 * Converts a call started with a consult into a normal call, e.g. for a blind transfer.
	 */
	public void transformToNormalCall() {
		this.transferTalkFirstCallId = NO_TRANSFER_ID;
	}
}
