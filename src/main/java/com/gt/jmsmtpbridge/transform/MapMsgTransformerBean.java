package com.gt.jmsmtpbridge.transform;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * <code>Jms2SmtpTransformerBean</code> implementation for MapMessages.
 * It transforms JMS MapMessages into an SMTP message hashtable which can be used by
 * an SMTP implementation.
 * 
 *
 */
public class MapMsgTransformerBean extends Jms2SmtpTransformerBean
{
  private Logger m_logger = Logger.getLogger(this.getClass().getName());

  /**
   * Loads the JMS MapMessages into a hashtable and returns the hashtable.
   */
  @Override
  public Hashtable<String, Object> transform(Message message) throws RemoteException {

    m_logger.info("Inside transform().");

    // Only MapMessages are accepted. Any other message type is rejected before any map is read.
    if (!(message instanceof MapMessage))
      throw new RemoteException("Expected MapMessage but received " +
          message.getClass().getName());

    try {

      MapMessage mapMessage = (MapMessage)message;
      m_logger.debug("Loading message properties into hashtable...");
      // Every map entry is copied, including names that are not among the MAIL.* keys. Values keep
      // their JMS types, so MAIL.SENDASHTML must be sent as a boolean.
      Enumeration enumeration = mapMessage.getMapNames();
      Hashtable hash = new Hashtable();
      
      // Loop and load hashtable.
      while (enumeration.hasMoreElements()) {
        String key = (String)enumeration.nextElement();
        hash.put(key, mapMessage.getObject(key));
      }
      
      m_logger.debug("Returning hash...");
      return hash;

    }
    catch (JMSException e) {
      throw new RemoteException(e.getMessage());
    }
  }
}
