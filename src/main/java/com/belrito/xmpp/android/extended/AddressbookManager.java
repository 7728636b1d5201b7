/*
 * Batches local address-book edits and merges them into the copy held on the server. Each edit
 * call records the change, keeps the edited book and restarts a 3-second timer. When the timer
 * fires, a service command asks for the stored book to be checked, and the result returns through
 * onAddressbookLoaded. That method either reports a failure, uploads the local book when the
 * server has no contacts, accepts the server copy when nothing changed locally, or replays the
 * pending changes onto the server copy before saving, uploading and notifying listeners.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.Intent;

import com.belrito.xmpp.android.core.CoreEventsListener;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.service.XMPPCommunicationService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AddressbookManager {
    
    private ArrayList<ExtendedContact> updatedContactList;
    
    private ArrayList<ExtendedContact> removedContactList;
    
    private ArrayList<Group> updatedGroupList;
    
    private ArrayList<Group> removedGroupList;
    
    private TimerTask timerTask;
    
    private Timer timer;
    
    private Addressbook addressbook;
    
    private Context ctx;
    
    /**
     * Delay in milliseconds. Each edit restarts it, so a burst of edits triggers a single check
     * 3000 ms after the last one.
     */
    private static final int EDIT_TIMEOUT = 3000;
    
    /**
     * Also bounds every retry loop in ContactStoreDownloadThread.
     */
    public static final int MAX_RETRY_COUNT = 10;
    
    public AddressbookManager(Context context) {
        updatedContactList = new ArrayList<ExtendedContact>();
        removedContactList = new ArrayList<ExtendedContact>();
        updatedGroupList = new ArrayList<Group>();
        removedGroupList = new ArrayList<Group>();
        timer = new Timer();
        
        ctx = context;
    }
    
    public void onAddressbookLoaded(Addressbook newerAddressbook) {
    	
    	// On failure, listeners get the locally edited book if there is one, otherwise an empty
    	// book, marked FAILED so that canUploadAddressBook returns false. The pending lists are
    	// kept on this path.
    	if(newerAddressbook.getDownloadState() == Addressbook.FAILED_DOWNLOAD_STATE) {
    		
    		Addressbook addressbook = null;
    		
    		if(this.addressbook != null) {
    			addressbook = this.addressbook;
    			this.addressbook = null;
    		}
    		else  {
    			addressbook = new Addressbook();
    		}
                
			addressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);
			
			notifyAddressbookUpdated(addressbook);
			
			return;
    	}
    	
    	if(newerAddressbook.getContactList().isEmpty()) {
    		// No contacts on the server, just save and upload the local address book            
    		if(this.addressbook != null) {
    			Addressbook addressbook= this.addressbook;
    			this.addressbook = null;       
    	        
    			// Temporary contacts get permanent ids before the upload. This has to run before
    			// clearManagerMembers empties updatedContactList.
    			for (ExtendedContact contact : updatedContactList) {
    				if(contact.isTemp()) {
    					addressbook.updateTempContact(contact.getId());
    				}
    			}
    			
    			clearManagerMembers();
    			
    			addressbook.setTimestamp(ContactStoreTimestampUtils.generateTimestamp(ctx));
    	        ContactStoreWriter.saveToFile(ctx, addressbook, XMPPConnector.getInstance(ctx).getConfig().getOwnJid());
    	        
    	        updateAddressbook(addressbook);
    	        
    	        notifyAddressbookUpdated(addressbook);
    		}
    		else  {
    			  // With no local book, listeners receive the empty server copy and nothing is
    			  // uploaded.
    			  notifyAddressbookUpdated(newerAddressbook);
    		}
    	} else if (hasNoLocalChanges()) {
    		
    		// Nothing changed locally, so the server copy is saved as it is, without a new
    		// timestamp or an upload.
    		clearManagerMembers();
    		
    		ContactStoreWriter.saveToFile(ctx, newerAddressbook, XMPPConnector.getInstance(ctx).getConfig().getOwnJid());
            
            notifyAddressbookUpdated(newerAddressbook);            
    	} else {
    		
	        // Replays changes in a fixed order: updated contacts, removed contacts, updated
	        // groups, then removed groups. A contact that was both edited and removed therefore
	        // ends up removed. Each list is drained from the front.
	        while (!updatedContactList.isEmpty()) {
	            ExtendedContact contact = updatedContactList.get(0);
	            
	            newerAddressbook.updateContact(contact);
	            
	            if(contact.isTemp()) {
                    newerAddressbook.updateTempContact(contact.getId());
                }
	            
	            updatedContactList.remove(0);
	        }
	        
	        while (!removedContactList.isEmpty()) {
	            ExtendedContact contact = removedContactList.get(0);
	            
	            newerAddressbook.removeContact(contact);
	            
	            removedContactList.remove(0);
	        }
	        
	        while (!updatedGroupList.isEmpty()) {
	            Group group = updatedGroupList.get(0);
	            
	            // A group still carrying the default id is taken to be the favorites group and
	            // replaces it entirely.
	            if (group.hasDefaultId()) {
	                newerAddressbook.setFavorites(group);
	            } else {
	                newerAddressbook.updateGroup(group);
	            }
	            
	            updatedGroupList.remove(0);
	        }
	        
	        while (!removedGroupList.isEmpty()) {
	            Group group = removedGroupList.get(0);
	            
	            newerAddressbook.removeGroup(group);
	            
	            removedGroupList.remove(0);
	        }
	        
	        clearManagerMembers();
	        
	        // The timestamp is set before saving and uploading, so the file and the upload carry
	        // the same value.
	        newerAddressbook.setTimestamp(ContactStoreTimestampUtils.generateTimestamp(ctx));
	        
	        ContactStoreWriter.saveToFile(ctx, newerAddressbook, XMPPConnector.getInstance(ctx).getConfig().getOwnJid());
	        
	        updateAddressbook(newerAddressbook);
	        
	        notifyAddressbookUpdated(newerAddressbook);
    	}
    }
    
    /**
     * Drops the held book and every pending change.
     */
    private void clearManagerMembers() {
    	addressbook = null;
    	
    	updatedContactList.clear();
        removedContactList.clear();
        updatedGroupList.clear();
        removedGroupList.clear();
    }

    private boolean hasNoLocalChanges() {
		return updatedContactList.isEmpty() && removedContactList.isEmpty() && updatedGroupList.isEmpty() && removedGroupList.isEmpty();
	}

	private void notifyAddressbookUpdated(Addressbook addressbook) {
    	// The listener list is fetched from the connector on each call, so listeners added later
    	// are included.
    	ArrayList<CoreEventsListener> coreListeners = XMPPConnector.getInstance(ctx).getHolder().getCoreEventsListeners();
    	
    	for (CoreEventsListener listener : coreListeners) {
            listener.onAddressbookLoaded(addressbook);
        }
    }
    
    public void editContact(ExtendedContact editedContact, Addressbook editedAddressbook) {
    	// The latest book passed to an edit call replaces any earlier one; it is used only when
    	// the server turns out to have no contacts.
    	addressbook = editedAddressbook;
    	
        updatedContactList.add(editedContact);
        
        scheduleAddressbookCheck();
    }
    
    public void removeContact(ExtendedContact removedContact, Addressbook editedAddressbook) {        
    	addressbook = editedAddressbook;
    	
    	removedContactList.add(removedContact);
        
        scheduleAddressbookCheck();
    }
    
    public void editGroup(Group editedGroup, Addressbook editedAddressbook) {
    	addressbook = editedAddressbook;
    	
        updatedGroupList.add(editedGroup);
        
        scheduleAddressbookCheck();
    }
    
    public void removeGroup(Group removedGroup, Addressbook editedAddressbook) {
    	addressbook = editedAddressbook;
    	
        removedGroupList.add(removedGroup);
        
        scheduleAddressbookCheck();
    }
    
    /**
     * A cancelled TimerTask cannot be scheduled again, so each call creates a new task; purge
     * removes the cancelled one from the timer's queue.
     */
    private void scheduleAddressbookCheck() {
        if (timerTask != null) {
            timerTask.cancel();
            timer.purge();
        }
        
        timerTask = new CheckTimerTask();
        
        timer.schedule(timerTask, EDIT_TIMEOUT);
    }
    
    public void checkForNewerAddressbook() {
    	Intent checkAddressbookIntent = new Intent(ctx, XMPPCommunicationService.class);
    	
    	// XMPPCommunicationService reads this command code; 121 goes with the check request here
    	// and 120 with the upload in updateAddressbook.
    	checkAddressbookIntent.putExtra("xmpp_command_extra", 121);

    	ctx.startService(checkAddressbookIntent);
    }
    
    public void updateAddressbook(Addressbook newerAddressbook) {
    	Intent updateAddressbookIntent = new Intent(ctx, XMPPCommunicationService.class);
        
    	updateAddressbookIntent.putExtra("xmpp_command_extra", 120);
        // Sends the whole book as XML together with its timestamp.
        updateAddressbookIntent.putExtra("xmpp_command_addressbook_extra", newerAddressbook.toXML());
        updateAddressbookIntent.putExtra("xmpp_command_timestamp_extra", newerAddressbook.getTimestamp());
        
        ctx.startService(updateAddressbookIntent);
    }
    
    private class CheckTimerTask extends TimerTask {
        
        @Override
        public void run() {
        	// Runs on the Timer's background thread, not on the thread that made the edit.
        	checkForNewerAddressbook();
        }
    }
}
