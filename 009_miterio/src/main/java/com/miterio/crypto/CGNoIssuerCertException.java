/*
 * Exception for a missing issuer certificate, constructed with fixed error code 7815.
 */
package com.miterio.crypto;

public class CGNoIssuerCertException extends CGCryptException
{
  public CGNoIssuerCertException(String strErrorMessage)
  {
    super(7815, strErrorMessage);
  }
}
