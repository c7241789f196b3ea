/*
 * Sends one mail request as a JMS map message. It builds a JNDI context for a naming service on
 * the local machine, looks up a queue and a connection factory, opens a non-transacted
 * auto-acknowledged session, fills a map message with recipient, subject, body and format entries,
 * and sends it once.
 */
package com.gt.test;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class MapMsgSender {

    /**
     * Command-line arguments are ignored; every value sent is fixed below, so changing the mail
     * means editing these entries.
     */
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
	// These properties select the jnp naming factory and its URL package prefixes and aim it at
	// port 1099 on localhost; the lookups fail if no naming service listens there.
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

	MapMessage message = ses.createMapMessage();
	message.setObject("MAIL.TO", "customer1@shop.example");
	message.setObject("MAIL.CC", "customer2@shop.example");
	message.setObject("MAIL.SUBJECT", "a test message");
	message.setObject("MAIL.BODY", "a test message body");
	// The literal false is autoboxed to a Boolean, so the entry holds a boolean value rather than
	// the text "false".
	message.setObject("MAIL.SENDASHTML", false);
	System.out.println("Sending message...");
	try {
	    mp.send(message);
	} finally {
	    // Closing the connection in finally also closes the session and producer created from it,
	    // whether or not send succeeds.
	    con.close();
	}

	System.out.println("End");
    }

}
