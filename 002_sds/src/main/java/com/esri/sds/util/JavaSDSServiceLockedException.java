/*
 * Subtype of JavaSDSException that only forwards to its constructors, so callers can catch this
 * case apart from the parent type.
 */
package com.esri.sds.util;

public class JavaSDSServiceLockedException extends JavaSDSException
{

    private static final long serialVersionUID = -8461345358275149917L;

    /**
     * Only this constructor sets an error code, and the rest leave it at 0.
     */
    public JavaSDSServiceLockedException(int errorCode, String message, Throwable e)
    {
        super(errorCode, message, e);
    }

    public JavaSDSServiceLockedException(String msg)
    {
        super(msg);
    }

    public JavaSDSServiceLockedException(Throwable cause)
    {
        super(cause);
    }

    public JavaSDSServiceLockedException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
