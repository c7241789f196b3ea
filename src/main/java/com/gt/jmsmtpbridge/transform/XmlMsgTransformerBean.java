package com.gt.jmsmtpbridge.transform;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>Jms2SmtpTransformerBean</code> implementation for XML TextMessages.
 * It transforms JMS TextMessages in XML format into an SMTP message hashtable which can be used by
 * an SMTP implementation.
 * 
 *
 */
public class XmlMsgTransformerBean extends Jms2SmtpTransformerBean
{
  private Logger m_logger = Logger.getLogger(this.getClass().getName());

  /**
   * Loads the JMS XML TextMessages into a hashtable and returns the hashtable.
   */
  @Override
  public Hashtable<String, Object> transform(Message message) throws RemoteException {

    m_logger.info("Inside transform().");

    if (!(message instanceof TextMessage))
      throw new RemoteException("Expected TextMessage but received " +
          message.getClass().getName());

    try {

      Hashtable hash = new Hashtable();
      
      // Load body to a document. The text is encoded as UTF-8, which the parser reads by default.
      ByteArrayInputStream in = new ByteArrayInputStream(
          ((TextMessage)message).getText().getBytes(StandardCharsets.UTF_8));
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Refuse DTDs so incoming messages cannot pull in external entities.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      Document doc =
        factory.newDocumentBuilder().parse(in);
      
      // Load hashtable from xml.
      m_logger.debug("Loading message into hashtable...");
      // Traversal starts at the document's first child. DOCTYPEs are refused, so that child is the
      // root element unless a comment or processing instruction comes before it.
      loadHash(hash, doc.getFirstChild());
      
      m_logger.debug("Returning hash...");
      return hash;

    }
    catch (Exception e) {
      // Parse errors and any other failure become a RemoteException that carries only the message.
      throw new RemoteException(e.getMessage());
    }
  }
  
  /**
   * Recursively loads the XML document into a hashtable.
   * 
   * @param hash the hash to be loaded
   * @param node the node to traverse
   */
  private void loadHash(Hashtable<String, Object> hash, Node node) {
    // Element names are matched exactly and case-sensitively. A matched element's children are
    // never traversed, and only its first child node's value is read. An empty matched element has
    // no child, and the resulting NullPointerException is reported by transform as a
    // RemoteException.
    m_logger.debug("parsing node: " + node.getNodeName() + " ...");
    
    if (node.getNodeName().equals("to")) {
      // we found 'to'
      m_logger.debug("Found to: " + node.getFirstChild().getNodeValue());
      if (hash.get(Jms2SmtpTransformer.MAIL_TO) == null)
        hash.put(Jms2SmtpTransformer.MAIL_TO, node.getFirstChild().getNodeValue());
      else {
        hash.put(Jms2SmtpTransformer.MAIL_TO, hash.get(Jms2SmtpTransformer.MAIL_TO) +
            "," + node.getFirstChild().getNodeValue());
      }
    }
    else if (node.getNodeName().equals("cc")) {
      // we found 'cc'
      m_logger.debug("Found cc: " + node.getFirstChild().getNodeValue());
      if (hash.get(Jms2SmtpTransformer.MAIL_CC) == null)
        hash.put(Jms2SmtpTransformer.MAIL_CC, node.getFirstChild().getNodeValue());
      else {
        hash.put(Jms2SmtpTransformer.MAIL_CC, hash.get(Jms2SmtpTransformer.MAIL_CC) +
            "," + node.getFirstChild().getNodeValue());
      }
    }
    else if (node.getNodeName().equals("bcc")) {
      // we found 'bcc'
      m_logger.debug("Found bcc: " + node.getFirstChild().getNodeValue());
      if (hash.get(Jms2SmtpTransformer.MAIL_BCC) == null)
        hash.put(Jms2SmtpTransformer.MAIL_BCC, node.getFirstChild().getNodeValue());
      else {
        hash.put(Jms2SmtpTransformer.MAIL_BCC, hash.get(Jms2SmtpTransformer.MAIL_BCC) +
            "," + node.getFirstChild().getNodeValue());
      }
    }
    else if (node.getNodeName().equals("subject")) {
      // we found 'subject'
      m_logger.debug("Found subject: " + node.getFirstChild().getNodeValue());
      // Subject and body are overwritten, so the last occurrence wins.
      hash.put(Jms2SmtpTransformer.MAIL_SUBJECT, node.getFirstChild().getNodeValue());
    }
    else if (node.getNodeName().equals("body")) {
      // we found 'body'
      m_logger.debug("Found body length: " + node.getFirstChild().getNodeValue().length());
      hash.put(Jms2SmtpTransformer.MAIL_BODY, node.getFirstChild().getNodeValue());
    }
    else if (node.getNodeName().equals("sendashtml")) {
      // we found 'sendashtml'
      m_logger.debug("Found sendAsHtml flag: " + node.getFirstChild().getNodeValue());
      // Boolean.valueOf gives true only for "true", ignoring case. Any other text gives false.
      hash.put(Jms2SmtpTransformer.MAIL_SENDASHTML,
          Boolean.valueOf(node.getFirstChild().getNodeValue()));
    }
    else {
      // traverse the child nodes.
      NodeList children = node.getChildNodes();
      // Unrecognised elements are descended into, so the mail fields may be nested at any depth
      // under the root.
      for (int i = 0; i < children.getLength(); i ++)
        loadHash(hash, children.item(i));
    }
  }
}
