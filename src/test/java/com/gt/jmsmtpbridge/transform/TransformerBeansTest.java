/*
 * Checks the transformer beans directly, without container or broker: a hand-built
 * ActiveMQTextMessage goes into a new bean's transform, and the returned table is read by the
 * Jms2SmtpTransformer MAIL.* keys.
 */
package com.gt.jmsmtpbridge.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.rmi.RemoteException;
import java.util.Hashtable;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

/**
 * The rules by which the transformers turn a JMS message into the mail fields.
 */
class TransformerBeansTest
{
  private static Hashtable<String, Object> transformXml(String xml) throws Exception {
    ActiveMQTextMessage message = new ActiveMQTextMessage();
    message.setText(xml);
    return new XmlMsgTransformerBean().transform(message);
  }

  @Test
  void xmlFieldsAreFoundAtAnyDepthAndRepeatedAddressesJoined() throws Exception {
    // TO appears at top level and inside head, and both are found; the two BCC values are joined
    // with a bare comma, the CDATA body comes back unwrapped, and sendashtml turns into a Boolean.
    Hashtable<String, Object> mail = transformXml("<msg><to>a@x</to><head><to>b@x</to>"
        + "<cc>c@x</cc><bcc>d@x</bcc><bcc>e@x</bcc></head><subject>S</subject>"
        + "<body><![CDATA[<b>B</b>]]></body><sendashtml>true</sendashtml></msg>");
    assertEquals("a@x,b@x", mail.get(Jms2SmtpTransformer.MAIL_TO));
    assertEquals("c@x", mail.get(Jms2SmtpTransformer.MAIL_CC));
    assertEquals("d@x,e@x", mail.get(Jms2SmtpTransformer.MAIL_BCC));
    assertEquals("S", mail.get(Jms2SmtpTransformer.MAIL_SUBJECT));
    assertEquals("<b>B</b>", mail.get(Jms2SmtpTransformer.MAIL_BODY));
    assertEquals(Boolean.TRUE, mail.get(Jms2SmtpTransformer.MAIL_SENDASHTML));
  }

  @Test
  void xmlTransformerRejectsUnparsableText() {
    // The to element is never closed, so the text does not parse and transform throws
    // RemoteException.
    assertThrows(RemoteException.class, () -> transformXml("<msg><to>a@x</msg>"));
  }

  @Test
  void mapTransformerRejectsOtherMessages() {
    // An empty TextMessage is not the kind the map transformer takes.
    assertThrows(RemoteException.class,
        () -> new MapMsgTransformerBean().transform(new ActiveMQTextMessage()));
  }
}
