/*
 * Checked exception, unlike JavaSDSException, so callers must declare or catch it. It holds only a
 * message and an optional cause.
 */
package com.esri.sds.util;

public class MTSDSEngineException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MTSDSEngineException(String string)
    {
        super(string);
    }

    public MTSDSEngineException(String string, Throwable e)
    {
        super(string, e);
    }

}
