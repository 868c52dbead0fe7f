/*
 * Package-visible holder of five raw maps and two strings; only mapCertStatus is synchronized,
 * while the other four HashMaps have no locking.
 */
package com.miterio.crypto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CGStoreHandleJ
{
  Map mapCertBySKI = new HashMap();
  Map mapCertBySubject = new HashMap();
  Map mapCertStatus = Collections.synchronizedMap(new HashMap());
  Map mapCrlByAKI = new HashMap();
  Map mapCrlByIssuer = new HashMap();
  String strCerts;
  String strCRLs;
}
