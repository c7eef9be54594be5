package com.seldetra.synchronizeultimate.datatree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonParserTest {

	// Shapes as the backends read them: an Atom feed with a prefixed child (GoogleSites) and a SOAP
	// envelope (FilesAnywhere); value = tag without prefix, name = text.
	@Test
	public void readsAtomAndSoapAnswersAsTheBackendsDo() throws Exception {
		DataNode feed = JsonParser.parse(" <feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:sites=\"http://schemas.google.com/sites/2008\">"
				+ "<title>s</title><entry><category label=\"attachment\"/><sites:pageName>a.txt</sites:pageName></entry>"
				+ "<entry><sites:pageName>b</sites:pageName></entry></feed>");
		assertEquals(3, feed.getChildNodes().size());
		DataNode entry = feed.getChildNodes().get(1);
		assertEquals("entry", entry.getValue());
		assertEquals("a.txt", entry.getChildren().get("pageName").getName());
		assertEquals("attachment", entry.getChildNodes().get(0).getAttributes().get("label"));

		DataNode soap = JsonParser.parse("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
				+ "<R xmlns=\"http://api.filesanywhere.com/\"><Token>t1</Token></R></soap:Body></soap:Envelope>");
		assertEquals("t1", soap.getChildren().get("Body").getChildren().get("R").getChildren().get("Token").getName());
	}

	@Test(expected = Exception.class)
	public void malformedAnswerThrows() throws Exception {
		JsonParser.parse("<tree><tree></trees>");
	}
}
