/*
 * Value object for a single communication entry, with number, type, source, sequence and two pins,
 * whose equality treats null and empty strings as the same.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

public class Communication {
    
    private String number;
    private String type;
    private String source;
    private String sequence;
    private String pinOne;
    private String pinTwo;
    
    public String getNumber() {
        return number;
    }
    
    public void setNumber(String number) {
        this.number = number;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public String getSequence() {
        return sequence;
    }
    
    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

	public String getPinOne() {
		return pinOne;
	}

	public void setPinOne(String pinOne) {
		this.pinOne = pinOne;
	}

	public String getPinTwo() {
		return pinTwo;
	}

	public void setPinTwo(String pinTwo) {
		this.pinTwo = pinTwo;
	}

	@Override
	public boolean equals(Object o) {
		
		// The same reference returns true without comparing fields.
		if (this != o) {       
            if (!(o instanceof Communication)) {
                return false;
            }
            
            Communication otherCommunication = (Communication) o;
            
            if (!isFieldEqual(this.number, otherCommunication.number) ||
            	!isFieldEqual(this.type, otherCommunication.type) ||
            	!isFieldEqual(this.source, otherCommunication.source) ||
            	!isFieldEqual(this.sequence, otherCommunication.sequence) ||
            	!isFieldEqual(this.pinOne, otherCommunication.pinOne) || 
            	!isFieldEqual(this.pinTwo, otherCommunication.pinTwo)) {
                return false;
            }
        }
		
		return true;
	}
	
	/**
	 * Two empty values, null or "", count as equal; otherwise this field must be non-empty and
	 * equal to the other. For example, null and "" give true, while "1" and null give false.
	 */
	private boolean isFieldEqual(String thisField, String otherField) {
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) || 
			   (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}
	
	@Override
	public int hashCode() {
		// Starts at 13 and multiplies by 13 before adding each field, so the field order affects
		// the result.
		int hash = 13;
		
		// null hashes like the empty string, matching equals
		hash = hash * 13 + (number == null ? 0 : number.hashCode());
		hash = hash * 13 + (type == null ? 0 : type.hashCode());
		hash = hash * 13 + (source == null ? 0 : source.hashCode());
		hash = hash * 13 + (sequence == null ? 0 : sequence.hashCode());
		hash = hash * 13 + (pinOne == null ? 0 : pinOne.hashCode());
		hash = hash * 13 + (pinTwo == null ? 0 : pinTwo.hashCode());
		
		return  hash;
	}

	/**
	 * Copies only the number and both pins; type, source and sequence keep their current values.
	 */
	public void setConferenceNumber(Communication conferenceNumber) {
		this.number = conferenceNumber.getNumber();
		this.pinOne = conferenceNumber.getPinOne();
		this.pinTwo = conferenceNumber.getPinTwo();
	}
}
