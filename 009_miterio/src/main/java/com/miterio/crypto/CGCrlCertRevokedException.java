/*
 * Revocation exception built with fixed error code 7820 that also keeps the caller's revoke
 * reason, unchecked, for getRevokeReason.
 */
package com.miterio.crypto;

public class CGCrlCertRevokedException extends CGCryptException
{
  int iRevokeReason;
  public CGCrlCertRevokedException(int iRevokeReason, String strErrorMessage)
  {
    super(7820, strErrorMessage);
    this.iRevokeReason = iRevokeReason;
  }

  public int getRevokeReason()
  {
    return iRevokeReason;
  }

}
