/*
 * Unchecked exception for this code that can carry an integer error code alongside the usual
 * message and cause. Only the two constructors that take an errorCode set it, and the others leave
 * it at 0. A static defaultMessage, shared by the whole class, is kept apart from any instance and
 * is read or replaced through the static accessors.
 */
package com.esri.sds.util;

public class JavaSDSException extends RuntimeException
{

    private static final long serialVersionUID = -2153256823661407568L;

    private static String defaultMessage = null;

    /**
     * Runs once at class load. defaultMessage starts null, so this gives getDefaultMessage a
     * non-null value until setDefaultMessage is passed null.
     */
    static
    {
        if (getDefaultMessage() == null)
        {
            setDefaultMessage("");
        }
    }

    private int errorCode;

    public JavaSDSException(String msg)
    {
        super(msg);
    }

    public JavaSDSException(Throwable cause)
    {
        super(cause);
    }

    public JavaSDSException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public JavaSDSException(int errorCode, String message, Throwable e)
    {
        super(message, e);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public JavaSDSException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;

    }

    /**
     * Not synchronized, and it changes the value for every caller in the JVM.
     */
    public static void setDefaultMessage(String defaultMessage)
    {
        JavaSDSException.defaultMessage = defaultMessage;
    }

    public static String getDefaultMessage()
    {
        return defaultMessage;
    }

}
