/*
 * STAND-IN of the RiskFort server, for trying and testing the SDK. The real server is a proprietary
 * risk engine; this is not it. It speaks the SDK's wire (1 byte message id, 4 byte big-endian length,
 * UTF-8 XML) on 127.0.0.1 and keeps, in memory, each user's device associations and count of
 * consecutive failed authentications, from which every answer is computed:
 * 3 or more failures: DENY; device associated with the user: ALLOW; user with other associations:
 * ALERT; user with none: INCREASEAUTH.
 *
 * Run: java stubs/com/quateren/riskfort/server/RiskFortServer.java [port [keystore password]]
 * (port 7680 by default; with a PKCS12 keystore and its password it serves TLS)
 */
package com.quateren.riskfort.server;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RiskFortServer implements AutoCloseable {

	static final String SUCCESS = "7000";
	static final String SERVER_ERROR = "7002";
	static final String NOT_FOUND = "7018";

	private final ServerSocket serverSocket;
	private final AtomicInteger acceptedConnections = new AtomicInteger();
	private final AtomicLong transactions = new AtomicLong();

	/** user -> (association name -> {device ID, date}) */
	private final Map<String, Map<String, String[]>> associations = new HashMap<>();
	/** user -> consecutive failed authentications */
	private final Map<String, Integer> failures = new HashMap<>();

	public RiskFortServer(int port) throws Exception {
		this(port, null, null);
	}

	/** Serves TLS with the key in the PKCS12 keystore, or TCP when keystore is null */
	public RiskFortServer(int port, String keystore, String password) throws Exception {
		if (keystore == null) {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} else {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keystore)) {
				keys.load(in, password.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		Thread acceptor = new Thread(this::accept, "RiskFortServer-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** @return the connections accepted so far */
	public int getAcceptedConnections() {
		return acceptedConnections.get();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				acceptedConnections.incrementAndGet();
				Thread handler = new Thread(() -> serve(socket), "RiskFortServer-connection");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("RiskFortServer: accept failed: " + e);
				}
			}
		}
	}

	/** Answers the frames of one connection in turn until the client closes it */
	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int messageId;
				try {
					messageId = in.readUnsignedByte();
				} catch (EOFException e) {
					return;
				}
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				byte[] reply = answer(messageId, new String(request, StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8);
				out.writeByte(messageId);
				out.writeInt(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("RiskFortServer: connection ended: " + e);
		}
	}

	/** @return the reply's XML to one request */
	synchronized String answer(int messageId, String xml) {
		Document request;
		try {
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return reply(SERVER_ERROR, "Unreadable request: " + e.getMessage(), null, "");
		}
		String session = text(request, "SESSIONID");
		String user = text(request, "GROUP") + "/" + text(request, "USERID");
		Map<String, String[]> userAssociations = associations.computeIfAbsent(user, u -> new LinkedHashMap<>());
		switch (messageId) {
		case 1:
			return evaluate(request, user, userAssociations);
		case 2:
			String result = text(request, "AUTHRESULT");
			if ("FAILURE".equals(result)) {
				failures.merge(user, 1, Integer::sum);
			} else if ("SUCCESS".equals(result)) {
				failures.remove(user);
			}
			return reply(SUCCESS, null, session, "");
		case 3:
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			userAssociations.put(text(request, "TAG"), new String[] { text(request, "DEVICEID"), date });
			return reply(SUCCESS, null, session, "");
		case 4:
			StringBuilder records = new StringBuilder();
			userAssociations.forEach((tag, device) -> records.append("<RECORD>").append(element("DEVICEID", device[0]))
					.append(element("TAG", tag)).append(element("DATE", device[1])).append(element("STATUS", "1"))
					.append("</RECORD>"));
			return reply(SUCCESS, null, session, records.toString());
		case 5:
			if (userAssociations.remove(text(request, "TAG")) == null) {
				return reply(NOT_FOUND, "No association named " + text(request, "TAG"), session, "");
			}
			return reply(SUCCESS, null, session, "");
		default:
			return reply(SERVER_ERROR, "Unknown message id " + messageId, session, "");
		}
	}

	private String evaluate(Document request, String user, Map<String, String[]> userAssociations) {
		String aggregator = text(request, "AGGREGATORINFO");
		String device = text(request, "DEVICEID");
		if (device.isEmpty()) {
			device = aggregator.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : aggregator;
		}
		boolean associated = false;
		for (String[] association : userAssociations.values()) {
			associated |= association[0].equals(device);
		}
		String action, rule, annotation;
		int score;
		if (failures.getOrDefault(user, 0) >= 3) {
			action = "DENY";
			rule = "FAILEDAUTHENTICATIONS";
			score = 100;
			annotation = "FAILEDAUTHENTICATIONS=" + failures.get(user) + ";";
		} else if (associated) {
			action = "ALLOW";
			rule = "KNOWNDEVICE";
			score = 0;
			annotation = "USERDEVICENOTASSOCIATED=N;UNKNOWNUSER=N;";
		} else if (!userAssociations.isEmpty()) {
			action = "ALERT";
			rule = "UNKNOWNDEVICE";
			score = 50;
			annotation = "USERDEVICENOTASSOCIATED=Y;UNKNOWNUSER=N;";
		} else {
			action = "INCREASEAUTH";
			rule = "UNKNOWNUSER";
			score = 70;
			annotation = "USERDEVICENOTASSOCIATED=Y;UNKNOWNUSER=Y;";
		}
		return reply(SUCCESS, null, null, element("DEVICEID", device)
				+ (aggregator.isEmpty() ? "" : element("AGGREGATORINFO", aggregator)) + element("RISKSCORE", "" + score)
				+ element("ACTION", action) + element("MATCHEDRULEMNEMONIC", rule) + element("RULEANNOTATION", annotation));
	}

	/** @return the reply: its header, and then the body, under the root */
	private String reply(String code, String error, String session, String body) {
		String header = element("RESPONSECODE", code) + element("REASONCODE", "0")
				+ (error == null ? "" : element("ERRORSTRING", error))
				+ element("TRANSACTIONID", "TXN" + transactions.incrementAndGet())
				+ element("SESSIONID", session == null || session.isEmpty() ? UUID.randomUUID().toString() : session);
		return "<POLICYRESP><HEADER>" + header + "</HEADER>" + body + "</POLICYRESP>";
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name
				+ ">";
	}

	/** @return the text of the request's first element of that name, "" when it has none */
	private static String text(Document request, String name) {
		NodeList nodes = request.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	public static void main(String[] args) throws Exception {
		RiskFortServer server = new RiskFortServer(args.length > 0 ? Integer.parseInt(args[0]) : 7680,
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("RiskFort server stand-in listening on 127.0.0.1:" + server.getPort()
				+ (args.length > 2 ? " (TLS)" : ""));
		Thread.currentThread().join();
	}
}
