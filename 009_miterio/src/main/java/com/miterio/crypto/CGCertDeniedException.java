/*
 * Exception for a denied certificate, always constructed with fixed error code 7814.
 */
package com.miterio.crypto;

public class CGCertDeniedException extends CGCryptException
{
  public CGCertDeniedException(String strErrorMessage)
  {
    super(7814, strErrorMessage);
  }
}
