/*
 * Feeds replies, the XML and the message id as text, in the shape send returns them, to
 * ResponseMessageParser and checks the response objects it fills.
 */
package com.quateren.riskfortAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/** The server's replies as the SDK reads them */
class ResponseMessageParserTest {

	/**
	 * Response and reason codes placed ahead of the other header elements in both replies.
	 */
	private static final String HEADER = "<RESPONSECODE>7000</RESPONSECODE><REASONCODE>0</REASONCODE>";

	@Test
	void theSessionIdIsTakenWhereverItStandsInTheHeader() throws Exception {
		DeleteAssociationResponse response = new DeleteAssociationResponse();
		// SESSIONID comes after the codes and before TRANSACTIONID here.
		ResponseMessageParser.buildResponseFromXML(new String[] { "<POLICYRESP><HEADER>" + HEADER
				+ "<SESSIONID>S1</SESSIONID><TRANSACTIONID>T1</TRANSACTIONID></HEADER></POLICYRESP>", "5" }, response);
		assertEquals("S1", response.getSessionId());
		assertEquals("T1", response.getTransactionId());
	}

	@Test
	void associationDatesReadInParallelStayIntact() throws Exception {
		StringBuilder records = new StringBuilder();
		// Nineteen records with distinct dates: day 10 gives "2026-11-10 00:30:40" and day 28
		// gives "2026-05-28 18:48:58", every field within range.
		for (int day = 10; day < 29; day++) {
			records.append(String.format("<RECORD><TAG>t</TAG><DATE>2026-%02d-%02d %02d:%02d:%02d</DATE></RECORD>",
					day % 12 + 1, day, day - 10, day + 20, day + 30));
		}
		String[] reply = { "<POLICYRESP><HEADER>" + HEADER + "<TRANSACTIONID>T1</TRANSACTIONID></HEADER>" + records
				+ "</POLICYRESP>", "4" };
		// Four threads each parse the reply 300 times; each keeps its own SimpleDateFormat, which
		// is not thread safe, and formats every parsed date back to compare with its raw text, so
		// a date garbled by parsing across threads fails the test.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try {
			List<Future<?>> readers = new ArrayList<>();
			for (int t = 0; t < 4; t++) {
				readers.add(threads.submit(() -> {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					for (int i = 0; i < 300; i++) {
						ListAssociationResponse list = new ListAssociationResponse();
						ResponseMessageParser.buildResponseFromXML(reply, list);
						for (UserDeviceAssociation association : list.getAllAssociations()) {
							assertEquals(association.creationDateStr, format.format(association.getCreationDate()));
						}
					}
					return null;
				}));
			}
			// get rethrows a thread's assertion failure, so the test fails with it.
			for (Future<?> reader : readers) {
				reader.get();
			}
		} finally {
			threads.shutdown();
		}
	}
}
