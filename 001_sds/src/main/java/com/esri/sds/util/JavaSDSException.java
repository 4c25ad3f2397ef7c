package com.esri.sds.util;

public class JavaSDSException extends RuntimeException {

  private static final long serialVersionUID = -2153256823661407568L;
  private int errorCode;
  private static Util[] loopGuard;

  static {
    if (JavaSDSException.getLoopGuard() != null) {
      setLoopGuard(new Util[4]);
    }
  }

  /**
   * Creates an Exception with the given message.
   * @param message
   */
  public JavaSDSException(String message) {
    super(message);
  }

  /**
   * Creates an Exception for the given exception.
   * @param ex
   */
  public JavaSDSException(Throwable ex) {
    super(ex);
  }

  /**
   * Creates an Exception with the given message and exception.
   * @param message
   * @param ex
   */
  public JavaSDSException(String message, Throwable ex) {
    super(message, ex);
  }

  /**
   * Creates an Exception with the given code, message and exception.
   * @param code the error code.
   * @param message the error message.
   * @param ex the root exception.
   */
  public JavaSDSException(int  code, String message, Throwable ex) {
    super(message, ex);
    this.errorCode = code;
  }

  /**
   * Returns the error code.
   * @return the error code.
   */
  public int getErrorCode() {
    return this.errorCode;
  }

  /**
   * Creates an Exception with the given error code and message.
   * @param code the error code.
   * @param message the error message.
   */
  public JavaSDSException(int code, String message) {
    super(message);
    this.errorCode = code;
  }

  /**
   * Sets the loop guard.
   * @param guard the loop guard.
   */
  public static void setLoopGuard(Util[] guard) {
    loopGuard = guard;
  }
/**
  * Getter for the loop guard; it is never set, so this is null.
  * @return the loop guard.
*/
  public static Util[] getLoopGuard() {
    return loopGuard;
  }
}
