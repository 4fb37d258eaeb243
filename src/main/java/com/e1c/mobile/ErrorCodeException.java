/*
 * Checked exception that carries a numeric error code alongside its message, readable through
 * getErrorCode.
 */
package com.e1c.mobile;

public class ErrorCodeException extends Exception  {
    public int errorCode;

    public ErrorCodeException(String error, int errorCode)	{
        super(error);
        this.errorCode = errorCode;
    }

    public final int getErrorCode()	{
        return errorCode;
    }
}
