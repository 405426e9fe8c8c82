package com.lordelor.wispr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lordelor.stubs.OperatorServer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WISPrTest {

	@Test
	public void readsTheGatewayXmlOfAPage() throws Exception {
		WISPrMessage wm = WISPrMessage.initFromString("<html><!--\n<WISPAccessGatewayParam a=\"b\">\n<Redirect>\n"
				+ "<LoginURL>https://gw/login</LoginURL>\n<MessageType>100</MessageType>\n<ResponseCode>0</ResponseCode>\n"
				+ "</Redirect>\n</WISPAccessGatewayParam>\n--></html>");
		assertEquals("Redirect", wm.type);
		assertEquals("https://gw/login", wm.params.get("LoginURL"));
		assertEquals("100", wm.params.get("MessageType"));
		assertEquals("0", wm.params.get("ResponseCode"));

		wm = new WISPrMessage("<Redirect><LoginURL>https://gw/login</LoginURL><MessageType>100</MessageType></Redirect>");
		assertEquals("https://gw/login", wm.params.get("LoginURL"));
		assertEquals("100", wm.params.get("MessageType"));
		Thread parsing = new Thread(() -> new WISPrMessage("<Redirect>\n<MessageType>100</MessageType>\n<Delay/>\n</Redirect>"));
		parsing.setDaemon(true);
		parsing.start();
		parsing.join(10000);
		assertFalse("a trailing empty element ends the parsing", parsing.isAlive());

		assertNull(WISPrMessage.initFromString("<html><WISPAccessGatewayParam><Redirect></html>"));
		assertNull(WISPrMessage.initFromString("<html><title>No gateway</title></html>"));
	}

	@Test
	public void followsAMetaRefreshToTheGatewayPage() throws Exception {
		OperatorServer.start();
		WISPrMessage wm = WISPrMessage.initFromString(
				"<html><meta http-equiv=\"refresh\" content=\"0; url=http://www.google.com/\"></html>");
		assertEquals("Redirect", wm.type);
		assertEquals("https://secure.hotspot.example/wispr/login", wm.params.get("LoginURL"));
	}

	@Test
	public void automataAnswersByResponseCode() throws Exception {
		Method automata = WISPr.class.getDeclaredMethod("automata", WISPrMessage.class);
		automata.setAccessible(true);
		assertTrue((Boolean) automata.invoke(null, reply("<ResponseCode>50</ResponseCode>\n<LogoffURL>https://gw/off</LogoffURL>")));
		assertEquals("https://gw/off", WISPr.logoffUrl);
		assertFalse((Boolean) automata.invoke(null, reply("<ResponseCode>100</ResponseCode>")));
		assertTrue((Boolean) automata.invoke(null, reply("<ResponseCode>150</ResponseCode>")));
		assertFalse((Boolean) automata.invoke(null, reply("<ReplyMessage>no code</ReplyMessage>")));
		assertFalse((Boolean) automata.invoke(null, (WISPrMessage) null));
	}

	private static WISPrMessage reply(String elements) {
		return new WISPrMessage("<AuthenticationReply>\n<MessageType>120</MessageType>\n" + elements + "\n</AuthenticationReply>");
	}
}
