package com.miterio.pki;

/**
 * <b>簡述：</b>
 * <p> X.509凭证中额外的欄位
 * </p>
 */
public class X509Extension {



	/**
	 *<b>簡述：</b>
	 *欄位name
	 */
	private String strExtension;

	/**
	 *<b>簡述：</b>
	 *欄位值
	 */
	private Object objValue;

	
	/**
	 *<b>簡述：</b>
	 *是否是關鍵屬性
	 */
	private boolean bCritical;

	/**
	 *<p> 實例化一個X509Extension
	 *</p>
	 *
	 * @param strName 屬性名
	 * @param objValue 屬性Value
	 * @param bCritical 是否是關鍵屬性
	 */
	public X509Extension(String strName,Object objValue,boolean bCritical)
	{
		// Name, value and criticality are stored as given; afterwards only the value can change,
		// through the package-private setValue.
		strExtension=strName;
		this.objValue=objValue;
		this.bCritical=bCritical;
	}

	/**
	 * <p>更改Value
	 * </p>
	 *
	 * @param objValue 要更改的Value
	 */
	void setValue(Object objValue)
	{
		// The value is kept by reference, not copied.
		this.objValue=objValue;
	}

	
	/**
	 *<p>獲取該extension的name
	 * </p>

	 *@return 
	 */
	public String getName() {
		return strExtension;
	}

  
	 /**
	 *<p>獲取該extension的值
	 * </p>

	 *@return 
	 */
	public Object getValue() {
		return objValue;
	}


	/**
	 *<p> 返回是否是關鍵字
	 *</p>
	 *
	 * @return 是返回true,否返回false
	 */
	public boolean isCritical() {
		return bCritical;
	}

}
