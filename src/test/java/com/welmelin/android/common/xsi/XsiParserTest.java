/*
 * Checks two inputs that XsiParser must handle for the settings writes, using the Robolectric
 * application as its context. An ErrorInfo body must give back its summary text and numeric code,
 * and an empty body must give null. A forwarding document whose number element is empty must read
 * as disabled, with no data rather than an empty string.
 */
package com.welmelin.android.common.xsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welmelin.android.common.ui.setting.CallSettingsData;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the XSI writes rest on: an error answer is read as its message, an empty number as none. */
@RunWith(RobolectricTestRunner.class)
public class XsiParserTest {

	private final XsiParser parser = new XsiParser(RuntimeEnvironment.getApplication());

	@Test
	public void errorAnswerIsReadAsItsMessage() {
		XsiError error = parser.parseErrorInfoXmlResponse(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ErrorInfo xmlns=\"http://schema.belrito.com/xsi\"><summary>A phone number is required</summary>"
				+ "<summaryEnglish>A phone number is required</summaryEnglish><errorCode>4410</errorCode></ErrorInfo>"));
		assertEquals("A phone number is required", error.getErrorMessage());
		assertEquals(4410, error.getErrorCode());
		// the empty body of a write that succeeded is no error
		assertNull(parser.parseErrorInfoXmlResponse(new StringReader("")));
	}

	@Test
	public void emptyForwardingNumberIsReadAsNone() {
		CallSettingsData data = parser.parseServicesXmlResponse(new StringReader("<CallForwardingBusy xmlns=\"http://schema.belrito.com/xsi\">"
				+ "<active>false</active><forwardToPhoneNumber/></CallForwardingBusy>"), 203);
		assertFalse(data.isFeatureEnabled(203));
		// Null, not an empty string: the self-closing element has empty text, and the parser must
		// read that as no number.
		assertNull(data.getFeatureData(203));
	}
}
