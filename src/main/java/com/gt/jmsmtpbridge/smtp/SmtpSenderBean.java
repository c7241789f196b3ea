/*
 * Sends one email through an SMTP server configured in the bean's JNDI environment. sendMail first
 * loads the host, the account and the authentication and STARTTLS flags, and rejects a blank host,
 * account name or password. It then connects and builds a MIME message with the account name as
 * sender, the subject and a single body part. A second stage sets the content, adds TO, CC and BCC
 * recipients and sends. Naming and mail failures are rethrown as RemoteException carrying only the
 * cause's message, and once a connection is attempted it is closed through close on success and on
 * failure.
 */
package com.gt.jmsmtpbridge.smtp;

import com.sun.mail.smtp.SMTPTransport;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Session EJB bean implementation for sending email.
 * 
 *
 */
public class SmtpSenderBean implements SessionBean
{
  private Logger m_logger = Logger.getLogger(this.getClass().getName());

  public void ejbActivate() throws EJBException, RemoteException {
  }
  public void ejbPassivate() throws EJBException, RemoteException {
  }
  public void ejbRemove() throws EJBException, RemoteException {
  }
  public void setSessionContext(SessionContext context) throws EJBException,
      RemoteException {
  }
  public void ejbCreate() {
  }

  public void sendMail(String[] to, String[] cc, String[] bcc,
                       String subject, String body,
                       boolean sendAsHtml) throws RemoteException {
    
    m_logger.info("Inside sendMail().");
    
    String mailHost;
    String acName;
    String acPassword;
    boolean useAuthentication;
    boolean useTls;

    try {
      m_logger.info("Loading runtime parameters...");
      InitialContext ctx = new InitialContext();
      // Each value must be bound as a String; a missing name raises a NamingException, which the
      // caller receives as a RemoteException with the same message.
      mailHost = (String)ctx.lookup("java:/comp/env/mailHost");
      m_logger.debug("Loaded mailHost: " + mailHost);
      acName = (String)ctx.lookup("java:/comp/env/acName");
      m_logger.debug("Loaded account name: " + acName);
      acPassword = (String)ctx.lookup("java:/comp/env/acPassword");
      // Boolean.parseBoolean yields true only for "true" in any letter case, so a value of "yes"
      // or "1" turns the flag off.
      useAuthentication = Boolean.parseBoolean(
          (String)ctx.lookup("java:/comp/env/useAuthentication"));
      m_logger.debug("Loaded use Authentication flag: " + useAuthentication);
      useTls = Boolean.parseBoolean(
          (String)ctx.lookup("java:/comp/env/useTls"));
      m_logger.debug("Loaded useTls: " + useTls);
    }
    catch (NamingException e) {
      m_logger.error(e.getMessage());
      throw new RemoteException(e.getMessage());
    }

    m_logger.info("Connecting to SMTP Server...");
    
    Properties props = new Properties();
    // The host is checked only after every lookup succeeds; a host of "  " fails here before any
    // connection is made.
    if (mailHost == null || mailHost.trim().length() == 0)
      throw new RemoteException("mailHost is null or empty.");
    
    props.setProperty("mail.host", mailHost);
    // Both flags become the strings "true" or "false" for JavaMail to read from the session
    // properties.
    props.setProperty("mail.smtp.auth", String.valueOf(useAuthentication));
    props.setProperty("mail.smtp.starttls.enable", String.valueOf(useTls));

    // The account name and password are required even when useAuthentication is false, because
    // both are passed to connect and the name becomes the From address.
    if (acName == null || acName.trim().length() == 0)
      throw new RemoteException("Mail Account Name is null or empty.");

    if (acPassword == null || acPassword.trim().length() == 0)
      throw new RemoteException("Mail Account Password is null or empty.");

    /* Set up the authenticator. */
    Authenticator authenticator = new Authenticator() {
        // Supplies the account credentials whenever the session asks for authentication.
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(acName, acPassword);
    }};

    // getInstance builds a new session on each call instead of sharing the default one.
    Session session = Session.getInstance(props, authenticator);
    SMTPTransport transport = null;
    MimeMessage mailMessage = null;
    MimeMultipart messageMultipart = null;
    // Until the message is composed, a failure closes the connection below. After that, the
    // sending block closes it.
    boolean composed = false;

    try {
      transport = (SMTPTransport) session.getTransport("smtp");
      // The connection is made before the message is built, so a bad host or login fails before
      // the subject and body are checked.
      transport.connect(mailHost, acName, acPassword);
      m_logger.info("Connected to " + mailHost);
      mailMessage = new MimeMessage(session);

      // Set subject.
      if (subject != null && subject.trim().length() != 0)
        mailMessage.setSubject(subject);
      else
        throw new RemoteException("Mail Subject is null or empty.");
      // Set from.
      mailMessage.setFrom(new InternetAddress(acName));
      messageMultipart = new MimeMultipart();
      
      // Set body.
      MimeBodyPart bodyPart = new MimeBodyPart();
      // The body must contain some non-whitespace text. With sendAsHtml the part gets text/html
      // content; otherwise setText makes a plain-text part.
      if (body != null && body.trim().length() != 0) {
        if (sendAsHtml)
          bodyPart.setContent(body, "text/html");
        else
          bodyPart.setText(body);
      }
      else
        throw new RemoteException("Mail body is null or empty.");
      messageMultipart.addBodyPart(bodyPart);
      // Set only after the last step that can fail. The RemoteException thrown for a blank subject
      // or body is not caught by the mail-exception clauses, but it still passes through the
      // finally, which closes the connection because this flag is still false.
      composed = true;
    }
    catch (AddressException e) {
      throw new RemoteException(e.getMessage());
    }
    catch (NoSuchProviderException e) {
      throw new RemoteException(e.getMessage());
    }
    catch (MessagingException e) {
      throw new RemoteException(e.getMessage());
    }
    finally {
      if (!composed)
        close(transport);
    }

    // Reached only when composing succeeded, so mailMessage and messageMultipart are non-null
    // here.
    try {
      // Set the composed MimeMultipart to the message content.
      mailMessage.setContent(messageMultipart);

      // Add recipients (in to, cc and bcc).
      // Set to (mandatory).
      if (to != null && to.length != 0) {
        // Each entry is parsed by InternetAddress; one malformed address raises AddressException
        // and nothing is sent.
        for (int i = 0; i < to.length; i ++)
          mailMessage.addRecipient(Message.RecipientType.TO,
              new InternetAddress(to[i]));
      }
      else
        throw new RemoteException(
            "List of recipients in TO field is null or empty.");
      
      // Set cc (optional).
      if (cc != null && cc.length != 0) {
        for (int i = 0; i < cc.length; i ++)
          mailMessage.addRecipient(Message.RecipientType.CC,
              new InternetAddress(cc[i]));
      }
      // Set bcc (optional).
      if (bcc != null && bcc.length != 0) {
        for (int i = 0; i < bcc.length; i ++)
          mailMessage.addRecipient(Message.RecipientType.BCC,
              new InternetAddress(bcc[i]));
      }
      
      m_logger.info("Sending mail(s)...");
      
      // Transport.send is static: it saves the message changes and delivers to every recipient
      // added above, using the message's session settings.
      Transport.send(mailMessage);
      m_logger.info("Mail(s) sent successfully.");
      m_logger.info("Closing Connection to SMTP Server...");
      // Closing here lets a failure to close surface as a RemoteException; the close in the
      // finally covers the earlier failure paths.
      transport.close();
      m_logger.info("Mail(s) sent. Connection to SMTP Server closed.");
    }
    catch (AddressException e) {
      throw new RemoteException(e.getMessage());
    }
    catch (MessagingException e) {
      throw new RemoteException(e.getMessage());
    }
    finally {
      close(transport);
    }

  }

  /**
   * Closes the connection if it is still open. The failure that ended the send, if any, is the
   * one reported, so a failure to close is ignored.
   */
  private static void close(SMTPTransport transport) {
    try {
      // A null transport means getTransport never returned, so there is nothing to close.
      if (transport != null)
        transport.close();
    }
    catch (MessagingException e) {
    }
  }
}
