/*
 * Base checked exception carrying a numeric error code and message in public, mutable fields.
 */
package com.miterio.crypto;

public class CGCryptException extends java.lang.Exception
{
  public int iErrorCode;
  public String strErrorMessage;

  public CGCryptException(int iErrorCode, String strErrorMessage)
  {
    this.iErrorCode = iErrorCode;
    this.strErrorMessage = strErrorMessage;
  }

  public String toString()
  {
    return strErrorMessage + ", errno: " + iErrorCode;
  }

  public int getErrorCode()
  {
    return iErrorCode;
  }

  /**
   * Overridden because the constructor never hands the message to Exception.
   */
  public String getMessage()
  {
    return strErrorMessage;
  }
}
