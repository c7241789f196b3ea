package com.gt.jmsmtpbridge.transform;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * All session beans, whether stateless or stateful, need a home
 * interface for life cycle management, and their clients need a home
 * object for discovery. Any object that wants to use the services of
 * this bean must obtain a reference to its home through resource
 * lookup (indirectly via naming lookup or dependency injection) and
 * then call the create method on the home object to obtain the
 * remote object for the bean.
 */
public interface Jms2SmtpTransformerHome extends EJBHome {
    // A home interface must declare one or more create methods. The
    // arguments of each method should be different.

    // The return type of each create method must be the session
    // bean's remote interface.
  
    public Jms2SmtpTransformer create() throws RemoteException, CreateException;
  
}
