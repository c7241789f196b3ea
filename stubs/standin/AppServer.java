/*
 * Stand-in for the JBoss AS 4 host, not the application server: only the host's part that the
 * bridge needs. It starts JBoss's own JNP naming server on localhost:1099 and an embedded ActiveMQ
 * broker on tcp://localhost:61616, then deploys what META-INF/ejb-jar.xml and META-INF/jboss.xml
 * describe: a home for each session bean at its jndi-name, the env-entries under java:comp/env
 * (one context for all beans), and each message-driven bean as the listener of a consumer on its
 * destination, in a transacted session as under container-managed transactions. No other
 * transactions, security, pooling or remote EJB calls.
 */
package standin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.naming.NonSerializableFactory;
import org.jboss.util.naming.Util;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppServer
{
  private static final Logger m_logger = Logger.getLogger(AppServer.class.getName());

  /**
   * Starts the host and runs until the process is stopped.
   */
  public static void main(String[] args) throws Exception {
    start();
    Thread.currentThread().join();
  }

  /**
   * Starts naming and messaging, deploys the beans and returns.
   */
  public static void start() throws Exception {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);

    // As JBoss does, so that a plain new InitialContext() in the beans reaches this naming server.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
    System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
    NamingBeanImpl naming = new NamingBeanImpl();
    naming.start();
    Main jnp = new Main();
    jnp.setNamingInfo(naming);
    jnp.setBindAddress("localhost");
    jnp.setPort(1099);
    jnp.setRmiPort(0);
    jnp.start();

    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://localhost:61616");
    broker.start();

    InitialContext ctx = new InitialContext();
    // daemon=true lets a client that never closes its connection exit.
    ConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:61616?daemon=true");
    ctx.bind("QueueConnectionFactory", factory);

    Element ejbJar = read("META-INF/ejb-jar.xml");
    Element jboss = read("META-INF/jboss.xml");
    // java:comp belongs to this thread's context class loader, which the beans' threads inherit.
    Context env = ((Context)ctx.lookup("java:comp")).createSubcontext("env");

    for (Element session : elements(ejbJar, "session")) {
      for (Element entry : elements(session, "env-entry"))
        env.bind(text(entry, "env-entry-name"), text(entry, "env-entry-value"));
      String jndiName = jbossValue(jboss, "session", text(session, "ejb-name"), "jndi-name");
      Home home = new Home(load(text(session, "remote")), load(text(session, "ejb-class")));
      NonSerializableFactory.rebind(ctx, jndiName,
          delegate(load(text(session, "home")), home));
      m_logger.info("Bound " + text(session, "ejb-class") + " home at " + jndiName);
    }

    for (Element mdb : elements(ejbJar, "message-driven")) {
      String destination =
        jbossValue(jboss, "message-driven", text(mdb, "ejb-name"), "destination-jndi-name");
      Destination queue = new ActiveMQQueue(destination.substring(destination.indexOf('/') + 1));
      Util.bind(ctx, destination, queue);
      Connection connection = factory.createConnection();
      Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
      MessageListener bean = (MessageListener)newBean(load(text(mdb, "ejb-class")));
      session.createConsumer(queue)
        .setMessageListener(message -> deliver(bean, session, message));
      connection.start();
      m_logger.info("Started " + text(mdb, "ejb-class") + " on " + destination);
    }
  }

  /**
   * A session bean's home: create() makes the bean and hands out its remote interface over it.
   */
  public static class Home
  {
    private final Class<?> m_remote;
    private final Class<?> m_beanClass;

    Home(Class<?> remote, Class<?> beanClass) {
      m_remote = remote;
      m_beanClass = beanClass;
    }

    public Object create() throws Exception {
      return delegate(m_remote, newBean(m_beanClass));
    }
  }

  /**
   * Hands a message to a message-driven bean. It is consumed when onMessage returns; when onMessage
   * throws, the session rolls back and the broker delivers the message again, up to its redelivery
   * limit, as JBoss does.
   */
  private static void deliver(MessageListener bean, Session session, Message message) {
    try {
      try {
        bean.onMessage(message);
      }
      catch (RuntimeException e) {
        // This stub only rolls back and keeps the same bean instance for later messages, whereas
        // an EJB container discards a message-driven bean instance after a system exception.
        session.rollback();
        return;
      }
      session.commit();
    }
    catch (JMSException e) {
      m_logger.error("Could not end the delivery of a message", e);
    }
  }

  private static Object newBean(Class<?> beanClass) throws Exception {
    Object bean = beanClass.getDeclaredConstructor().newInstance();
    // Only ejbCreate is called: unlike an EJB container, this stub never calls setSessionContext
    // or setMessageDrivenContext before it, and never calls ejbRemove.
    beanClass.getMethod("ejbCreate").invoke(bean);
    return bean;
  }

  /**
   * An implementation of the given interface that calls the target's public method of the same
   * name and parameters.
   */
  private static Object delegate(Class<?> type, Object target) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          try {
            // Arguments and results pass by reference here, while remote EJB calls pass them by
            // value.
            return target.getClass().getMethod(method.getName(), method.getParameterTypes())
              .invoke(target, args);
          }
          catch (InvocationTargetException e) {
            // The bean's exception reaches the caller unchanged, while an EJB container gives a
            // remote client a RemoteException for a RuntimeException thrown by a bean.
            throw e.getCause();
          }
        });
  }

  private static Class<?> load(String className) throws ClassNotFoundException {
    return Class.forName(className, true, AppServer.class.getClassLoader());
  }

  private static Element read(String resource) throws Exception {
    try (InputStream in = AppServer.class.getClassLoader().getResourceAsStream(resource)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
        .getDocumentElement();
    }
  }

  private static List<Element> elements(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    List<Element> list = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i ++)
      list.add((Element)nodes.item(i));
    return list;
  }

  private static String text(Element parent, String tag) {
    return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  /**
   * The value of the given jboss.xml element for the bean of that ejb-name.
   */
  private static String jbossValue(Element jboss, String kind, String ejbName, String tag) {
    for (Element bean : elements(jboss, kind))
      if (text(bean, "ejb-name").equals(ejbName))
        return text(bean, tag);
    throw new IllegalStateException("jboss.xml gives no " + tag + " for " + ejbName);
  }
}
