/*
 * Runs XPath queries on DOM nodes by calling static methods of an XPath API class that is located
 * at run time, without a compile-time reference to it. Each public selector passes a method name
 * to invokeXPath, which loads the class, finds the (Node, String) method and invokes it. All
 * failures pass through handleInvocationError, which rethrows the error raised by the XPath call
 * itself when it can.
 */
package com.lanvotro.standalone.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class XPathUtils {
   private static String[] strings = new String[]{"selectSingleNode", "num", "selectNodeList", "eval", "selectNodeIterator", "org.w3c.dom.Node", "com.sun.org.apache.xpath.internal.XPathAPI", "java.lang.String", "org.apache.xpath.XPathAPI"};

   // Looks up the XPath API class reflectively and calls the named static method with (node, expression).
   private static Object invokeXPath(String methodName, Node node, String expression) throws TransformerException {
      try {
         Class apiClass = null;

         try {
            // "org.apache.xpath.XPathAPI" is tried first. The JDK-internal class is loaded only on
            // ClassNotFoundException, and if that load also fails, the exception reaches the outer
            // catch and is wrapped.
            apiClass = Class.forName(strings[8]);
         } catch (ClassNotFoundException notFound) {
            apiClass = Class.forName(strings[6]);
         }

         // Each lookup requires a declared method taking exactly (Node, String); invoke passes
         // null as the target because these methods are called statically.
         Method method = apiClass.getDeclaredMethod(methodName, Node.class, String.class);
         return method.invoke(null, node, expression);
      } catch (Exception e) {
         handleInvocationError(e);
         return null;
      }
   }

   /**
    * Always throws. A TransformerException or RuntimeException raised inside the invoked method is
    * rethrown unwrapped. Reflection failures and any other cause are wrapped in WrappedException,
    * so the return statements after calls to this method are never reached.
    */
   private static void handleInvocationError(Exception error) throws TransformerException {
      if (!(error instanceof InvocationTargetException)) {
         throw new WrappedException(error);
      } else if (error.getCause() instanceof TransformerException) {
         throw (TransformerException)error.getCause();
      } else if (error.getCause() instanceof RuntimeException) {
         throw (RuntimeException)error.getCause();
      } else {
         throw new WrappedException(error);
      }
   }

   public static NodeList selectNodeList(Node node, String expression) throws TransformerException {
      return (NodeList)invokeXPath(strings[2], node, expression);
   }

   public static Node selectNode(Node node, String expression) throws TransformerException {
      return (Node)invokeXPath(strings[0], node, expression);
   }

   public static Object evaluate(Node node, String expression) throws TransformerException {
      return invokeXPath(strings[3], node, expression);
   }

   public static NodeIterator selectNodeIterator(Node node, String expression) throws TransformerException {
      return (NodeIterator)invokeXPath(strings[4], node, expression);
   }

   /**
    * The object returned by "eval" is asked reflectively for its "num" method, and the boxed
    * Double is unboxed. A null result makes getClass throw NullPointerException, which the catch
    * wraps in WrappedException.
    */
   public static double selectNumber(Node node, String expression) throws TransformerException {
      Object result = evaluate(node, expression);

      try {
         Method method = result.getClass().getMethod(strings[1]);
         return (Double)method.invoke(result);
      } catch (Exception e) {
         handleInvocationError(e);
         return Double.NaN;
      }
   }

   private static char[] getChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 41);
      }

      return chars;
   }

   // Keyed XOR decoding of the string table entries.
   private static String getString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char ch = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 33;
            break;
         case 1:
            key = 124;
            break;
         case 2:
            key = 8;
            break;
         case 3:
            key = 92;
            break;
         default:
            key = 41;
         }

         ch ^= (char)key;
         buffer[index] = ch;
      }

      return (new String(buffer)).intern();
   }
}
