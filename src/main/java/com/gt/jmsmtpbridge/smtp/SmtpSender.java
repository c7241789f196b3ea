package com.gt.jmsmtpbridge.smtp;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Session EJB that sends email to the given SMTP server.
 * 
 *
 */
public interface SmtpSender extends EJBObject
{
  /**
   * TO must hold at least one address. CC and BCC may be null or empty. Subject and body must not
   * be blank.
   */
  public void sendMail(String[] to, String[] cc, String[] bcc,
                       String subject, String body,
                       boolean sendAsHtml) throws RemoteException;
}
