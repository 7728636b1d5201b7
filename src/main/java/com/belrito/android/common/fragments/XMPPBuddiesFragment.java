/*
 * Lists presence contacts for choosing someone to call. They come from the SIP SIMPLE manager when
 * that mode is enabled, or otherwise from the XMPP contact manager, and the favorites group goes
 * to ContactListAdapter. A tap resolves to a number: an ExtendedContact with one number uses it
 * directly, and one with several opens a chooser dialog. Other contacts use getSipUri. The result
 * reaches the host activity through ContactChooserListener.
 */
package com.belrito.android.common.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.adapter.ContactListAdapter;

import java.util.ArrayList;
import java.util.List;

public class XMPPBuddiesFragment extends ListFragment {

    private ContactListAdapter adapter;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.nophonenumbers));
        getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(R.color.listview_background));
    
        
        List<Contact> contacts;
        // The contact source depends on this flag, but the favorites group below always comes from
        // the XMPP address book.
        if(ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
        	contacts = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContacts();
        } else {
        	contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts(); 
        }
        
        Group operator = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
        
        adapter = new ContactListAdapter(getActivity(), contacts, operator);
        setListAdapter(adapter);
    }
    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);
        Object item = adapter.getItem(position);
        
        // String items in the adapter are not contacts, so clicks on them are ignored.
        if (item instanceof String) {
        	return;
        }
        
        Contact contact = (Contact) item;
        
        String sipUri = null;
        
        if (contact instanceof ExtendedContact) {
        	ExtendedContact extContact = (ExtendedContact)contact;
        	
        	ArrayList<Communication> numbers = extContact.getAllNumbers();
        	// An extended contact with no numbers leaves sipUri null and ends in the "no number"
        	// toast.
        	if(numbers.size() == 1) {
        		sipUri = numbers.get(0).getNumber();
        	} else if (numbers.size() > 1) {
        		// Returning here leaves the choice to the dialog, so no toast or callback fires
        		// yet.
        		showNumberChooserDialog(numbers, extContact.getDisplayName());
        		return;
        	}
        } else {
            sipUri = contact.getSipUri();
        }
        
        if (!TextUtils.isEmpty(sipUri)) {
        	((ContactChooserListener)getActivity()).onContactNumberChosen(sipUri);
        	Log.d("incall", "[lookup] getActivity " + getActivity().toString());
        } else {
        	BackgroundToast.show(getActivity(), getString(R.string.nophonenumber));
        }
    }

    /**
     * Copies the numbers into a CharSequence array in their original order, so a dialog row's
     * index maps straight back to numbers. Tapping a row dismisses the dialog and passes that
     * number to the host activity.
     */
    private void showNumberChooserDialog(ArrayList<Communication> numbers, String contactName) {
    	
    	ArrayList<String> numberlist = new ArrayList<String>();
    	for(Communication numinfo: numbers) {
    		numberlist.add(numinfo.getNumber());
    	}
    	
    	final CharSequence[] numberArray = new CharSequence[numberlist.size()];
    	for (int i=0; i<numberArray.length; i++) {
    		numberArray[i] = numberlist.get(i);
    	}
    	
        ListView list = new ListView(getActivity());
        list.setDivider(getActivity().getResources().getDrawable(R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(getActivity().getResources().getColor(R.color.listview_background));
        
    	AlertDialog.Builder menuBuilder = new AlertDialog.Builder(getActivity());
    	
    	menuBuilder.setTitle(contactName)
    	.setView(list)
    	.setCancelable(true)
    	.setItems(numberArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, tapping the second row gives which = 1, which is
				// numbers.get(1).getNumber().
				String number = numberArray[which].toString();
				
				dialog.dismiss();
	        	((ContactChooserListener)getActivity()).onContactNumberChosen(number);
				
			}
		});
    	
    	AlertDialog contextMenu = menuBuilder.create();
    	contextMenu.show();

    }
    
}
