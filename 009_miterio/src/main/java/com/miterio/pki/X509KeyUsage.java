package com.miterio.pki;

/**
 * <b>簡述：</b>
 * <p> X.509凭证额外欄位KeyUsage
 * </p>

 */
public class X509KeyUsage extends X509Extension {


	/**
	 * <p> 實例化一個X509KeyUsage
	 * </p>
	 *
	 * @param keyusage KeyUsageValue
	 * @param bCritical 是否是關鍵屬性
	 */
	X509KeyUsage(byte[] keyusage,boolean bCritical) {
		super("keyUsage",keyusage,bCritical);
	}


	/**
	 * <p> 實例化一個X509KeyUsage
	 * </p>
	 *
	 * @param keyusage KeyUsageValue
	 * @param bCritical 是否是關鍵屬性
	 */
	public X509KeyUsage(int keyusage,boolean bCritical) {
		// The value stays null until setKeyUsage stores the bytes; getKeyUsage would fail before
		// then.
		super("keyUsage",null,bCritical);
		this.setKeyUsage(keyusage);
	}

	/**
	 * <p> 獲取KeyUsage的int型值
	 * </p>
	 *
	 * @return KeyUsageInt型值
	 */
	public int getKeyUsage()
	{
		int rtn=0;
		// The first byte is the low byte (the bit string's first byte), so {0x80, 0x01} gives
		// 0x0180. The stored value must be a byte array.
		byte []keyusage=(byte[])this.getValue();
		for(int i=0;i<keyusage.length;i++)
		{
			rtn|=(keyusage[i]&0xff)<<(8*i);
		}
		return rtn;
	}

	/**
	 * <p> 設置KeyUsageValue
	 * </p>
	 *
	 * @param keyusage KeyUsage的值
	 */
	public void setKeyUsage(int keyusage)
	{
		//get len in byte
		int len = 0;
		int tmp = keyusage;
		// Counts the significant bytes: 0x80 needs one, 0x8000 needs two.
		while (tmp > 0) {
			len++;
			tmp >>= 8;
		}
		byte bval[];
		if (keyusage != 0)
		{
			
			bval = new byte[len];
			// The low byte goes first, as the bit string's first byte, so 0x8000 becomes {0x00, 0x80}.
			for (int i = 0; i < len; i++)
			{
				bval[i] = (byte) (keyusage >> (8 * i));
			}
		}
		else
		{
			// Zero is stored as one zero byte rather than an empty array.
			bval = new byte[1];
			bval[0] = (byte) 0;
		}
		this.setValue(bval);
	}

	/**
	 * <p> 設置KeyUsageValue
	 * </p>
	 *@param strKeyUsage STR-KeyUsage as Fllows:
	 "digitalSignature";
	"nonRepudiation";
	"keyEncipherment";
	"dataEncipherment";
	"keyAgreement";
	"keyCertSign";
	"cRLSign";
	"encipherOnly";
	"decipherOnly";
	 */
	public void setKeyUsage(String strKeyUsage)
	{
		// Adds a bit to the current value instead of replacing it; an unknown name leaves the
		// value unchanged.
		int keyusage=this.getKeyUsage();
		if(strKeyUsage.equals("digitalSignature"))
		{
			keyusage|=0x80|0;
		}
		else if(strKeyUsage.equals("nonRepudiation"))
		{
			keyusage|=0x40|0;
		}
		else if(strKeyUsage.equals("keyEncipherment"))
		{
			keyusage|=0x20|0;
		}
		else if(strKeyUsage.equals("dataEncipherment"))
		{
			keyusage|=0x10|0;
		}
		else if(strKeyUsage.equals("keyAgreement"))
		{
			keyusage|=0x08|0;
		}
		else if(strKeyUsage.equals("keyCertSign"))
		{
			keyusage|=0x04|0;
		}
		else if(strKeyUsage.equals("cRLSign"))
		{
			keyusage|=0x02|0;
		}
		else if(strKeyUsage.equals("encipherOnly"))
		{
			keyusage|=0x01|0;
		}
		else if(strKeyUsage.equals("decipherOnly"))
		{
			// This bit sits in the second byte, so 0x80 becomes 0x8080 and the value grows to two
			// bytes.
			keyusage|=0x8000|0;
		}
		else
		{
			return;
		}
		this.setKeyUsage(keyusage);
	}
}
