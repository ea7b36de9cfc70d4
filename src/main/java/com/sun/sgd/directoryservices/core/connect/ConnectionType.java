package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Bound type for patterned Connection classes. This type allows for the
 * resolution of bound classes of type Connection. It implements loose
 * binding where the attempt to load the actual class is done when a
 * Connection is requested.
 */
public class ConnectionType extends LooselyBoundType<Connection>
{
   public static final String RESOURCE_NAME = "connections";

   /**
    * A connection class must declare a public constructor taking exactly (DirectoryControls,
    * String). getConstructor sees only public constructors and otherwise throws
    * NoSuchMethodException.
    */
   private static final Class []CONSTRUCTOR_PARAMS =
      new Class[] { DirectoryControls.class, String.class };

   /**
    * Constructor
    *
    * @param resourceClass name of class providing Connection
    */
   public ConnectionType(String resourceClass)
   {
      super(resourceClass);
   }

   /**
    * Create a Connection
    *
    * @param controls configuration controls for the Connection
    * @param serverUri URI target for the Connection
    */
   public Connection createConnection(DirectoryControls controls,
         String serverUri) throws Exception
   {
      Constructor constructor =
         getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
      try
      {
         return (Connection) constructor.newInstance(controls, serverUri);
      }
      catch (InvocationTargetException ite)
      {
         // newInstance wraps whatever the constructor throws in InvocationTargetException. The
         // exception built from that failure is logged and rethrown in place of the wrapper.
         Exception e = getExceptionForFailure(ite);
         Logger.WARNING.log(this,
            "Failed to create connection for {0} : {1}",
            new Object[] { serverUri, e });
         throw e;
      }
   }

   /**
    * Static utility method for creating a Connection
    *
    * @param connClass name of class to use as Connection
    * @param serverUri server string of target host(:port)
    * @param controls configuration control values
    */
   public static Connection create(String connClass, String serverUri,
         DirectoryControls controls) throws Exception
   {
      // Each call builds a fresh ConnectionType, so the class is resolved again on every create.
      ConnectionType conType = new ConnectionType(connClass);
      return conType.createConnection(controls, serverUri);
   }

   @Override
   public String getResourceName()
   {
      return RESOURCE_NAME;
   }
}
