/*
 * Sends one mail request as a JMS text message whose body is a small XML document built from the
 * command-line arguments. main repeats the localhost JNDI lookup, queue, connection and
 * auto-acknowledged session setup, then asks createTextMessage for the XML, sends it once and
 * closes the connection.
 */
package com.gt.test;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

public class XmlMsgSender {

    public static void main(String args[]) throws Exception {
	System.out.println("Start");
	MessageProducer mp = null;
	Connection con = null;
	Session ses = null;

	/*
	 * initialize JNDI context for remote invocation assuming that the client
	 * is running from localhost
	 */
	Properties props = new Properties();
	props.put("java.naming.factory.initial",
		"org.jnp.interfaces.NamingContextFactory");
	props.put("java.naming.factory.url.pkgs",
		"org.jboss.naming:org.jnp.interfaces");
	props.put("java.naming.provider.url", "jnp://localhost:1099");
	Context ctx = new InitialContext(props);

	System.out.println("Looking up for the queue...");
	/* get a connection with the queue */
	Queue destination = (Queue) ctx.lookup("queue/JmsSmtpBridge-JmsReceiver");
	ConnectionFactory fact = (ConnectionFactory) ctx
		.lookup("QueueConnectionFactory");
	con = fact.createConnection();
	ses = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
	/* create message producer */
	mp = ses.createProducer(destination);

	TextMessage message = ses.createTextMessage();
	message.setText(createTextMessage(args));
	System.out.println("Sending message...");
	try {
	    mp.send(message);
	} finally {
	    con.close();
	}

	System.out.println("End");
    }

    /**
     * Arguments are read in order and matched by prefix only; anything without a known prefix is
     * dropped, a repeated key adds its elements again, and no arguments at all give "<msg></msg>".
     */
    private static String createTextMessage(String args[]) {
	String msgtext = "<msg>";
	for (int j = 0; j < args.length; j++) {
	    if (args[j].startsWith("to=")) {
		// substring(3) strips "to="; commas split the rest into separate elements, and because
		// delimiters are not returned, empty pieces vanish, so "to=a,,b" yields exactly two to
		// elements.
		StringTokenizer tokens = new StringTokenizer(args[j]
			.substring(3), ",", false);
		while (tokens.hasMoreTokens()) {
		    msgtext += "<to>" + escape(tokens.nextToken()) + "</to>";
		}
	    } else if (args[j].startsWith("cc=")) {
		StringTokenizer tokens = new StringTokenizer(args[j]
			.substring(3), ",", false);
		while (tokens.hasMoreTokens()) {
		    msgtext += "<cc>" + escape(tokens.nextToken()) + "</cc>";
		}
	    } else if (args[j].startsWith("bcc=")) {
		// The prefix "bcc=" is four characters long, so the offset is 4 rather than 3.
		StringTokenizer tokens = new StringTokenizer(args[j]
			.substring(4), ",", false);
		while (tokens.hasMoreTokens()) {
		    msgtext += "<bcc>" + escape(tokens.nextToken()) + "</bcc>";
		}
	    } else if (args[j].startsWith("subject=")) {
		// Offset 8 is the length of "subject=", so "subject=x<y" becomes
		// "<subject>x&lt;y</subject>".
		msgtext += "<subject>" + escape(args[j].substring(8)) + "</subject>";
	    } else if (args[j].startsWith("body=")) {
		// The body is wrapped in CDATA instead of being escaped, so markup characters in it reach
		// the message unchanged.
		msgtext += "<body><![CDATA[" + args[j].substring(5)
			+ "]]></body>";
	    } else if (args[j].startsWith("sendashtml=")) {
		msgtext += "<sendashtml>" + escape(args[j].substring(11))
			+ "</sendashtml>";
	    }
	}

	msgtext += "</msg>";
	return msgtext;
    }

    /**
     * Escapes the characters that cannot stand as they are in XML text, such as the angle brackets
     * of a display-name address.
     */
    private static String escape(String text) {
	// The ampersand must be replaced first; otherwise the "&" inside an already produced "&lt;"
	// would turn into "&amp;lt;", so "x<y" would come out double-escaped.
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
