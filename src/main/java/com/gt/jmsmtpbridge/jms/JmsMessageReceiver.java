/*
 * Turns each incoming JMS message into an email. For every message it looks up the SMTP sender and
 * transformer session beans by JNDI name and creates them, then has the transformer turn the
 * message into a Hashtable keyed by the transformer's MAIL_ constants. It splits the
 * comma-separated recipient strings into arrays and passes every field to the sender. Nothing but
 * the logger is kept between messages, and the lifecycle callbacks do nothing.
 */
package com.gt.jmsmtpbridge.jms;

import com.gt.jmsmtpbridge.smtp.SmtpSender;
import com.gt.jmsmtpbridge.smtp.SmtpSenderHome;
import com.gt.jmsmtpbridge.transform.Jms2SmtpTransformer;
import com.gt.jmsmtpbridge.transform.Jms2SmtpTransformerHome;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

/**
 * Message-driven EJB that receives JMS messages, passes them on to a transformer component and
 * acts on the output of the transformer.
 * 
 *
 */
public class JmsMessageReceiver implements MessageDrivenBean, MessageListener
{
  private Logger m_logger = Logger.getLogger(this.getClass().getName());

  public void ejbRemove() throws EJBException {
  }
  public void setMessageDrivenContext(MessageDrivenContext context) throws EJBException {
  }
  public void ejbCreate() {
  }
  
  /**
   * Handles incoming JMS messages.
   */
  public void onMessage(Message message)
  {
    // Every failure (lookup, cast, transform or send) is logged and rethrown as an EJBException, so
    // the host does not acknowledge the message and delivers it again.
    try {
      
      m_logger.info("Inside onMessage().");
      
      // A new naming context is built, and both beans are looked up again, on every message; no
      // reference is cached in a field.
      InitialContext ctx = new InitialContext();
      m_logger.debug("Looking up JmsSmtpBridge-SmtpSender EJB...");
      Object smtpSenderRawRef = ctx.lookup("JmsSmtpBridge-SmtpSender");
      m_logger.debug("EJB found. Creating handle...");
      // The raw reference must be narrowed to the home type before the cast; a name bound to
      // another type fails here with a ClassCastException. Because the sender is created before
      // the transform runs, a missing sender binding rejects the message before it is transformed.
      SmtpSender smtpSender =
        ((SmtpSenderHome)PortableRemoteObject.narrow(smtpSenderRawRef,
            SmtpSenderHome.class)).create();
      m_logger.debug("Handle created.");
      
      m_logger.debug("Looking up JmsSmtpBridge-Jms2SmtpTransform EJB...");
      Object transformerRawRef = ctx.lookup("JmsSmtpBridge-Jms2SmtpTransform");
      m_logger.debug("EJB found. Creating handle...");
      Jms2SmtpTransformer transformer =
        ((Jms2SmtpTransformerHome)PortableRemoteObject.narrow(transformerRawRef,
            Jms2SmtpTransformerHome.class)).create();
      m_logger.debug("Handle created.");
      
      m_logger.info("Calling JmsSmtpBridge-Jms2SmtpTransform EJB's transform() method...");
      Hashtable transformedMessage = transformer.transform(message);
      
      // MAIL_TO must hold one String, or the cast fails. StringTokenizer skips empty fields and
      // does not trim tokens, so "a,,b" gives two entries and an empty string gives a zero-length
      // array rather than null.
      Object to = transformedMessage.get(Jms2SmtpTransformer.MAIL_TO);
      ArrayList toList = new ArrayList();
      // Stays null when the key is absent; the sender treats null and zero-length alike and
      // rejects a missing TO list.
      String[] toAddresses = null;
      if (to != null) {
        m_logger.debug("Found to: " + to); 
        StringTokenizer st = new StringTokenizer((String)to, ",");
        while (st.hasMoreTokens())
          toList.add(st.nextToken());
        
        toAddresses = new String[toList.size()];
        System.arraycopy(toList.toArray(), 0, toAddresses, 0, toList.size());
      }
      
      // CC and BCC are split the same way as TO; unlike TO, the sender accepts them null or empty.
      Object cc = transformedMessage.get(Jms2SmtpTransformer.MAIL_CC);
      ArrayList ccList = new ArrayList();
      String[] ccAddresses = null;
      if (cc != null) {
        m_logger.debug("Found cc: " + cc); 
        StringTokenizer st = new StringTokenizer((String)cc, ",");
        while (st.hasMoreTokens())
          ccList.add(st.nextToken());
        
        ccAddresses = new String[ccList.size()];
        System.arraycopy(ccList.toArray(), 0, ccAddresses, 0, ccList.size());
      }

      Object bcc = transformedMessage.get(Jms2SmtpTransformer.MAIL_BCC);
      ArrayList bccList = new ArrayList();
      String[] bccAddresses = null;
      if (bcc != null) {
        m_logger.debug("Found bcc: " + bcc);
        StringTokenizer st = new StringTokenizer((String)bcc, ",");
        while (st.hasMoreTokens())
          bccList.add(st.nextToken());
        
        bccAddresses = new String[bccList.size()];
        System.arraycopy(bccList.toArray(), 0, bccAddresses, 0, bccList.size());
      }
      
      // Subject and body are passed on unchecked; the sender rejects either one when it is null or
      // blank.
      String subject = (String)transformedMessage.get(Jms2SmtpTransformer.MAIL_SUBJECT);
      m_logger.debug("Found subject: " + subject);
      
      String body = (String)transformedMessage.get(Jms2SmtpTransformer.MAIL_BODY);
      m_logger.debug(body == null ? "Found body: null" :
        "Found body length: " + body.length());
      
      // If present, this value must be a Boolean. When it is absent the mail is sent as plain
      // text; any other type, such as the String "true", fails the cast and the message is
      // rejected.
      Object sendAsHtmlObj =
        transformedMessage.get(Jms2SmtpTransformer.MAIL_SENDASHTML);
      boolean sendAsHtml =
        (sendAsHtmlObj == null ? false : ((Boolean)sendAsHtmlObj).booleanValue());
      m_logger.debug("Found sendAsHtml Flag: " + (sendAsHtmlObj == null ?
          "null; defaulting to false" : Boolean.valueOf(sendAsHtml)));

      m_logger.info("Calling JmsSmtpBridge-SmtpSender EJB's sendMail() method...");
      // Recipient, subject and body checks happen inside the sender, and its RemoteException lands
      // in the catch below.
      smtpSender.sendMail(toAddresses, ccAddresses, bccAddresses, subject, body, sendAsHtml);
    }
    catch(Exception e) {
      // Only the exception's message goes to the log; the stack trace goes to standard error.
      m_logger.error(e.getMessage());
      e.printStackTrace();
      throw new EJBException(e);
    }
  }
}
