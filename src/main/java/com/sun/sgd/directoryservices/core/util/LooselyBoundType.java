package com.sun.sgd.directoryservices.core.util;

import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.lang.reflect.InvocationTargetException;

/**
 * This class is responsible for loosely binding two interfaces. The binding
 * is done through a properties file. No error is thrown if the bound class
 * does not exist.  The constructor falls back to the default implementation
 * if the specified implementation cannot be found.
 *
 *
 */
public abstract class LooselyBoundType<T> {
  /**
   * This is the id used to link the default bindings. Defaults are defined
   * in the LocalizedString table using this link.
   */
  protected final static String DEFAULT_NAME = "default";

  /**
   * This is the identfier of the implementation linked to by this type's
   * resource name.
   */
  private String id;

  /**
   * This is the class reference to the bound implementation.
   */
  private Class type;

  /**
   * This constructor loosely binds two classes to each other based on the
   * bind type and implementation parameters. If the implemenation passed in
   * is null or empty, or has no resource string, it uses the default
   * implementation.  If the class cannot be loaded, the failure is logged
   * and no type is bound.
   *
   * @param implementationID is the name of the implementation to use and its
   *        passed along without interpretation.
   */
  protected LooselyBoundType(final String implementationID) {
    // Use the default id if the implementationID does not exist.
    String id = implementationID;
    // A null or empty id selects the default binding.
    if ((id == null) || (id.length() == 0)) {
      id = DEFAULT_NAME;
    }

    final ResourceManager manager = ResourceManager.getManager(this);
    // This runs inside the constructor, so a subclass's getResourceName must not depend on its own
    // instance fields, which are not yet set.
    String className = manager.getString(getResourceName(), id);
    // A missing or empty mapping also falls back to the default. In that case getId reports
    // "default", not the id that was passed in.
    if ((className == null) || className.equals("")) {
      id = DEFAULT_NAME;
      className = manager.getString(getResourceName(), id);
    }

    try {
      // The id is stored before loading the class, so getId is set even when loading fails. In
      // that case the type stays null and getTypeClass returns null. A null class name ends here
      // as a NullPointerException from Class.forName.
      this.id = id;
      this.type = Class.forName(className);
    } catch (Exception e) {
      Logger.FINE.log(this, "Failed to init binding for {0}->{1} ({2})",
        new Object[] { id, className, e });
    }
  }

  /**
   * Accessor.
   *
   * @return the bound class.
   */
  public Class<? extends T> getTypeClass() {
    // The class is not checked against T when it is loaded.
    return type;
  }

  /**
   * Accessor.
   *
   * @return the type of id that was used to initialize the bind type.
   */
  public String getId() {
    return id;
  }

  /**
   * Returns the exception that should be returned given a specific
   * InvocationTargetException.  The classes called through reflection
   * aren't guaranteed to throw a DirectoryServiceException.
   *
   * @param e Error that was caught.
   * @return The cause if it is an Exception, otherwise the given exception.
   */
  public Exception getExceptionForFailure(InvocationTargetException e) {
    Throwable cause = e.getCause();
    // A cause that is an Error, or a missing cause, leaves the InvocationTargetException itself as
    // the result.
    if ((cause != null) && (cause instanceof Exception)) {
      return (Exception)cause;
    } else {
      return e;
    }
  }

  /**
   * Returns the resource name used to identify the interface to which
   * classes can be bound.
   *
   * @return name of type resource.
   */
  public abstract String getResourceName();
}
