package com.gt.jmsmtpbridge.transform;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;
import javax.jms.Message;

/**
 * Transformer EJB that transforms JMS messages into a data structure that
 * can be used by any SMTP implementation.
 * 
 *
 */
public interface Jms2SmtpTransformer extends EJBObject
{
  /**
   * Keys of the hashtable that transform returns. TO, CC and BCC hold comma-separated address
   * Strings, SUBJECT and BODY hold Strings, and SENDASHTML holds a Boolean. The receiver casts
   * them to these types.
   */
  public static final String MAIL_TO = "MAIL.TO";
  public static final String MAIL_CC = "MAIL.CC";
  public static final String MAIL_BCC = "MAIL.BCC";
  public static final String MAIL_SUBJECT = "MAIL.SUBJECT";
  public static final String MAIL_BODY = "MAIL.BODY";
  public static final String MAIL_SENDASHTML = "MAIL.SENDASHTML";
  
  /**
   * Transforms given JMS message into an SMTP message hash.
   * 
   * @param message the JMS message to be sent
   * @return an SMTP message in a hashtable
   * @throws RemoteException
   */
  public Hashtable<String, Object> transform(Message message) throws RemoteException;
}
