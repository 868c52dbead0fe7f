/*
 * Exception for an expired CRL, always constructed with fixed error code 7830.
 */
package com.miterio.crypto;

public class CGCrlExpiredException extends CGCryptException
{
  public CGCrlExpiredException(String strErrorMessage)
  {
    super(7830, strErrorMessage);
  }
}
