package com.miterio.crypto;

/**
 * Pairs a TMT signature without its SignatureValue with its SignedInfo signed data.
 */
public class TMTDummyHandle {

	// TMT signature without its SignatureValue
	public String strTMTSigWithoutSignatureValue;

	// signed data of the SignedInfo
	public byte[] bytesSignedDataOfSignedInfo; 
}
