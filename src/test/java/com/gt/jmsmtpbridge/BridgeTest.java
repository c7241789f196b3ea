package com.gt.jmsmtpbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gt.jmsmtpbridge.smtp.SmtpSender;
import com.gt.jmsmtpbridge.smtp.SmtpSenderHome;
import com.gt.test.MapMsgSender;
import com.gt.test.XmlMsgSender;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.List;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jboss.naming.NonSerializableFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.AppServer;

/**
 * Both jobs end to end: a sender's message goes through the deployed beans to a mail server on
 * localhost:25.
 */
class BridgeTest
{
  private static final String TRANSFORM = "JmsSmtpBridge-Jms2SmtpTransform";
  /**
   * Two TO, one CC and one BCC address give four delivered copies; the non-ASCII subject must
   * survive encoding, and sendashtml makes the body go out as HTML.
   */
  private static final String[] XML_ARGS = {"to=a@shop.example,b@shop.example",
    "cc=c@shop.example", "bcc=d@shop.example", "subject=Gr\u00fc\u00dfe", "body=<b>Hi</b>",
    "sendashtml=true"};

  private static GreenMail s_mail;
  private static InitialContext s_ctx;

  @BeforeAll
  static void start() throws Exception {
    s_mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    s_mail.setUser("bridge@localhost", "bridge@localhost", "bridge");
    s_mail.start();
    // AppServer.start sets the JNP naming properties and starts the naming server, so the
    // InitialContext must be made after it.
    AppServer.start();
    s_ctx = new InitialContext();
  }

  @AfterAll
  static void stop() {
    s_mail.stop();
  }

  @BeforeEach
  void purge() throws Exception {
    // await compares the total received count, so mail left from an earlier test would break it.
    s_mail.purgeEmailFromAllMailboxes();
  }

  @Test
  void mapMessageArrivesAsPlainText() throws Exception {
    MapMsgSender.main(new String[0]);
    // The map sender's message has one TO and one CC address, hence two copies.
    MimeMessage mail = await(2)[0];
    assertEquals("customer1@shop.example", mail.getRecipients(RecipientType.TO)[0].toString());
    assertEquals("customer2@shop.example", mail.getRecipients(RecipientType.CC)[0].toString());
    assertEquals("a test message", mail.getSubject());
    assertTrue(body(mail).getContentType().startsWith("text/plain"));
    assertEquals("a test message body", body(mail).getContent());
  }

  @Test
  void xmlMessageReachesEveryAddressAsHtml() throws Throwable {
    for (MimeMessage mail : withXmlTransformer(4, () -> XmlMsgSender.main(XML_ARGS))) {
      // getHeader joins repeated header values with the given separator; the BCC copy carries the
      // same To and Cc, and no header shows its address.
      assertEquals("a@shop.example, b@shop.example", mail.getHeader("To", ", "));
      assertEquals("c@shop.example", mail.getHeader("Cc", ", "));
      assertEquals("Gr\u00fc\u00dfe", mail.getSubject());
      assertTrue(body(mail).getContentType().startsWith("text/html"));
      assertEquals("<b>Hi</b>", body(mail).getContent());
    }
    // Each address, the BCC one included, must hold exactly one message in its own inbox.
    for (String address : new String[] {"a", "b", "c", "d"}) {
      GreenMailUser user = s_mail.getUserManager().getUserByEmail(address + "@shop.example");
      assertEquals(1, s_mail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
    }
  }

  @Test
  void messageSentWhileMailServerIsDownArrivesOnceItIsBack() throws Exception {
    s_mail.stop();
    try {
      MapMsgSender.main(new String[0]);
      // Long enough for the first delivery to fail.
      Thread.sleep(1500);
    }
    finally {
      // Restarted in finally so a failing send still leaves the server up for later tests; the
      // account is set again after the restart.
      s_mail.start();
      s_mail.setUser("bridge@localhost", "bridge@localhost", "bridge");
    }
    // Passes only if the failed delivery is tried again after the restart, within await's 10 s
    // wait.
    await(2);
  }

  @Test
  void messagesThatCannotBeBridgedSendNothing() throws Throwable {
    // A TextMessage while the map transformer is bound, then a good MapMessage.
    XmlMsgSender.main(XML_ARGS);
    MapMsgSender.main(new String[0]);
    // The map transformer rejects the TextMessage, so only the MapMessage's two copies may arrive.
    for (MimeMessage mail : await(2))
      assertEquals("a test message", mail.getSubject());

    s_mail.purgeEmailFromAllMailboxes();
    // A message without a TO, then a good one.
    MimeMessage[] mails = withXmlTransformer(1, () -> {
      XmlMsgSender.main(new String[] {"cc=c@shop.example", "subject=No TO", "body=Hi"});
      XmlMsgSender.main(new String[] {"to=a@shop.example", "subject=Hello", "body=Hi"});
    });
    assertEquals("Hello", mails[0].getSubject());
  }

  @Test
  void smtpSenderRejectsIncompleteMailOrSettings() throws Exception {
    SmtpSender sender = ((SmtpSenderHome)s_ctx.lookup("JmsSmtpBridge-SmtpSender")).create();
    String[] to = {"a@shop.example"};
    // A subject of a single space counts as empty, as the expected message shows.
    assertRejected("Mail Subject is null or empty.",
        () -> sender.sendMail(to, null, null, " ", "Hi", false));
    assertRejected("Mail body is null or empty.",
        () -> sender.sendMail(to, null, null, "Hello", "", false));
    assertRejected("List of recipients in TO field is null or empty.",
        () -> sender.sendMail(new String[0], null, null, "Hello", "Hi", false));

    Context env = (Context)s_ctx.lookup("java:comp/env");
    // java:comp/env is one context shared by all beans, so removing useTls here hides it from the
    // sender bean, whose error must name it; finally binds it back as "false".
    env.unbind("useTls");
    try {
      RemoteException e = assertThrows(RemoteException.class,
          () -> sender.sendMail(to, null, null, "Hello", "Hi", false));
      assertTrue(e.getMessage().contains("useTls"), e.getMessage());
    }
    finally {
      env.bind("useTls", "false");
    }
    assertEquals(0, s_mail.getReceivedMessages().length);

    // Every rejected mail closed its connection to the mail server.
    Field handlers = AbstractServer.class.getDeclaredField("handlers");
    handlers.setAccessible(true);
    List<?> connections = (List<?>)handlers.get(s_mail.getSmtp());
    // GreenMail keeps open SMTP connections in the private handlers list; poll it up to 50 times
    // at 100 ms, 5 s in all, for closes still in progress.
    for (int i = 0; i < 50 && !connections.isEmpty(); i ++)
      Thread.sleep(100);
    assertEquals(0, connections.size());
  }

  private static void assertRejected(String message, Executable send) {
    assertEquals(message, assertThrows(RemoteException.class, send).getMessage());
  }

  /**
   * Binds the XML transformer where the receiver looks, as the README's swap does, while the
   * messages are sent and the expected mails arrive.
   */
  private static MimeMessage[] withXmlTransformer(int expected, Executable send) throws Throwable {
    // Kept so the finally block restores the map transformer even when sending or waiting fails.
    Object mapHome = s_ctx.lookup(TRANSFORM);
    NonSerializableFactory.rebind(s_ctx, TRANSFORM, s_ctx.lookup("JmsSmtpBridge-XmlMsgTransform"));
    try {
      send.execute();
      return await(expected);
    }
    finally {
      NonSerializableFactory.rebind(s_ctx, TRANSFORM, mapHome);
    }
  }

  /**
   * Waits for the one mail that each case expects, and returns its copies, one per recipient.
   */
  private static MimeMessage[] await(int copies) {
    // Waits up to 10 s for at least one received mail, then demands the exact total, so every copy
    // must have arrived by then.
    assertTrue(s_mail.waitForIncomingEmail(10000, 1), "no mail arrived");
    MimeMessage[] mails = s_mail.getReceivedMessages();
    assertEquals(copies, mails.length);
    return mails;
  }

  private static javax.mail.BodyPart body(MimeMessage mail) throws Exception {
    // The mail content is a multipart whose first part carries the body text.
    return ((MimeMultipart)mail.getContent()).getBodyPart(0);
  }
}
