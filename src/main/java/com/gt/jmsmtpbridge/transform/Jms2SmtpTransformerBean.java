/*
 * Gives the transformer session beans empty container callbacks, so each subclass only implements
 * transform, which turns one JMS message into a table of mail fields.
 */
package com.gt.jmsmtpbridge.transform;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.Message;

/**
 * Session EJB bean base class for the transformers. Each subclass transforms one kind of JMS
 * message into an SMTP message hashtable keyed by the <code>Jms2SmtpTransformer</code> MAIL.*
 * constants.
 * 
 *
 */
public abstract class Jms2SmtpTransformerBean implements SessionBean
{
  public void ejbActivate() throws EJBException, RemoteException {
  }
  public void ejbPassivate() throws EJBException, RemoteException {
  }
  public void ejbRemove() throws EJBException, RemoteException {
  }
  /**
   * The context is not kept, so subclasses have no SessionContext to reach.
   */
  public void setSessionContext(SessionContext context) throws EJBException,
      RemoteException {
  }
  /**
   * ejbCreate does nothing, so a bean is ready as soon as it is constructed.
   */
  public void ejbCreate() {
  }

  /**
   * Transforms given JMS message into an SMTP message hash.
   * 
   * @param message the JMS message to be sent
   * @return an SMTP message in a hashtable
   * @throws RemoteException
   */
  public abstract Hashtable<String, Object> transform(Message message) throws RemoteException;
}
