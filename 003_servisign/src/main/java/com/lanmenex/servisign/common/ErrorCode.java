package com.lanmenex.servisign.common;

/**
 * Numeric result codes with user-facing messages; 0 means success and every failure code lies in
 * the 61xxx range.
 */
public class ErrorCode {
    
    public static final int ServiSign_RTN_SUCCESS = 0;
    public static final int ServiSign_RTN_ERROR = 61001;
    public static final int ServiSign_RTN_NUMBER_PARSE_ERROR = 61003;
    public static final int ServiSign_RTN_NUMBER_PARSE_EMPTY = 61004;
    public static final int ServiSign_RTN_INVALID_PARAM = 61005;
    public static final int ServiSign_RTN_LIB_EXPIRE = 61007;
    public static final int ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST = 61102;
    public static final int ServiSign_RTN_METHOD_NOT_IN_CLASS = 61103;
    public static final int ServiSign_RTN_CLASS_NOT_IN_JAR = 61104;
    public static final int ServiSign_JS_LIB_VERSION_FORMAT_ERROR = 61201;
    public static final int ServiSign_JS_VERSION_ERROR = 61202;
    public static final int ServiSign_JS_SERVISIGN_VERSION_ERROR = 61203;
    public static final int ServiSign_JS_LIB_VERSION_ERROR = 61204;
    public static final int ServiSign_RTN_LIBFILE_NOT_FOUND = 61902;
    public static final int ServiSign_RTN_BAD_NETPATH = 61904;
    public static final int ServiSign_RTN_NOT_INITIALIZED = 61905;
    public static final int ServiSign_RTN_ACCESS_DENIED = 61906;
    public static final int ServiSign_RTN_INITCODE_NOT_AUTHORIZE = 61908;
    
    /**
     * Never returns null: any code without a case gets the default message. Cases use the literal
     * numbers, so a changed constant above must be changed here too.
     */
    public static final String getErrorMsg(int errorCode) {
        String msg = "";
        switch (errorCode) {
            case 0:
                msg = "成功執行";
                break;
            case 61001:
                msg = "一般性錯誤";
                break;
            case 61003:
                msg = "字元轉換成數字錯誤";
                break;
            case 61004:
                msg = "字元轉換成數字錯誤時 字元為空";
                break;
            case 61005:
                msg = "參數錯誤";
                break;
            case 61007:
                msg = "元件過期";
                break;
            case 61102:
                msg = "呼叫方法不在白名單中";
                break;
            case 61103:
                msg = "呼叫方法不在類別中";
                break;
            case 61104:
                msg = "呼叫類別不在元件中";
                break;
            
            // The 612xx codes are version errors, covering both the component and ServiSign
            // itself.
            case 61201:
                msg = "元件版本格式錯誤";
                break;
            case 61202:
                msg = "ServiSign版本格式錯誤";
                break;
            case 61203:
                msg = "ServiSign 版本錯誤";
                break;
            case 61204:
                msg = "元件 版本錯誤";
                break;
            
            case 61902:
                msg = "無法找到元件檔案";
                break;
            case 61904:
                msg = "來源並非Localhost";
                break;
            case 61905:
                msg = "元件無法初始化";
                break;
            case 61906:
                msg = "元件無法存取";
                break;
            default:
                msg = "查無此錯誤代碼";
        }
        return msg;
    }
    
}
