/*
 * Checks that XsiWriter sends an empty forwarding number as an xsi:nil element rather than as
 * empty text; feature 201 must come out as a CallForwardingAlways document with active set to
 * true.
 */
package com.welmelin.android.common.xsi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XsiWriterTest {

	@Test
	public void emptyForwardingNumberIsSentAsNil() {
		String xml = new XsiWriter().writeXmlServices(201, true, "");
		assertTrue(xml, xml.contains("<CallForwardingAlways"));
		assertTrue(xml, xml.contains("<active>true</active>"));
		assertTrue(xml, xml.contains("forwardToPhoneNumber xsi:nil=\"true\""));
	}
}
