/*
 * Exception for a CRL not yet valid, constructed with fixed error code 7831.
 */
package com.miterio.crypto;

public class CGCrlNotYetValidException extends CGCryptException
{
  public CGCrlNotYetValidException(String strErrorMessage)
  {
    super(7831, strErrorMessage);
  }
}
