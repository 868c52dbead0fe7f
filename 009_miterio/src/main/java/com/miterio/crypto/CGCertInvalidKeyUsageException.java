/*
 * Exception for a certificate key-usage failure, constructed with fixed error code 7817.
 */
package com.miterio.crypto;

public class CGCertInvalidKeyUsageException extends CGCryptException
{
  public CGCertInvalidKeyUsageException(String strErrorMessage)
  {
    super(7817, strErrorMessage);
  }
}
