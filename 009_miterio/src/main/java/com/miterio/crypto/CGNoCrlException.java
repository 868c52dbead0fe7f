/*
 * Exception for a missing CRL, constructed with fixed error code 7832.
 */
package com.miterio.crypto;

public class CGNoCrlException extends CGCryptException
{
  public CGNoCrlException(String strErrorMessage)
  {
    super(7832, strErrorMessage);
  }
}
