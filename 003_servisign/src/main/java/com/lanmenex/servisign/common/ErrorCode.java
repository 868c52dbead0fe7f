/*
 * Defines integer result codes as public constants and maps a code to its Traditional Chinese
 * message through getErrorMsg. Success is 0, and every error code sits in the 61xxx range, grouped
 * by hundreds.
 */
package com.lanmenex.servisign.common;

public class ErrorCode {
    
    /**
     * Zero is the only success value here; every other constant falls between 61001 and 61908.
     */
    public static final int ServiSign_RTN_SUCCESS = 0;
    public static final int ServiSign_RTN_ERROR = 61001;
    public static final int ServiSign_RTN_NUMBER_PARSE_ERROR = 61003;
    public static final int ServiSign_RTN_NUMBER_PARSE_EMPTY = 61004;
    public static final int ServiSign_RTN_INVALID_PARAM = 61005;
    public static final int ServiSign_RTN_LIB_EXPIRE = 61007;
    /**
     * The 611xx codes cover a requested call that is rejected or not found: first the white list,
     * then the class, then the jar.
     */
    public static final int ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST = 61102;
    public static final int ServiSign_RTN_METHOD_NOT_IN_CLASS = 61103;
    public static final int ServiSign_RTN_CLASS_NOT_IN_JAR = 61104;
    /**
     * The 612xx codes cover version checks: bad version formats first, then version mismatches.
     */
    public static final int ServiSign_JS_LIB_VERSION_FORMAT_ERROR = 61201;
    public static final int ServiSign_JS_VERSION_ERROR = 61202;
    public static final int ServiSign_JS_SERVISIGN_VERSION_ERROR = 61203;
    public static final int ServiSign_JS_LIB_VERSION_ERROR = 61204;
    /**
     * The 619xx codes cover finding, reaching, initializing and accessing the component, and
     * authorizing its init code.
     */
    public static final int ServiSign_RTN_LIBFILE_NOT_FOUND = 61902;
    public static final int ServiSign_RTN_BAD_NETPATH = 61904;
    public static final int ServiSign_RTN_NOT_INITIALIZED = 61905;
    public static final int ServiSign_RTN_ACCESS_DENIED = 61906;
    /**
     * getErrorMsg has no case for 61908, so passing this code returns the default message rather
     * than a specific one.
     */
    public static final int ServiSign_RTN_INITCODE_NOT_AUTHORIZE = 61908;
    
    /**
     * Never returns null: any code without a case gets the default message.
     */
    public static final String getErrorMsg(int errorCode) {
        // The empty starting value is never returned, because every code that matches no case
        // still gets a message from the default branch.
        String msg = "";
        // Switching on these int fields works only because they are compile-time constants; an
        // unknown value such as 12345 falls through to default.
        switch (errorCode) {
            case ServiSign_RTN_SUCCESS:
                msg = "成功執行";
                break;
            case ServiSign_RTN_ERROR:
                msg = "一般性錯誤";
                break;
            case ServiSign_RTN_NUMBER_PARSE_ERROR:
                msg = "字元轉換成數字錯誤";
                break;
            case ServiSign_RTN_NUMBER_PARSE_EMPTY:
                msg = "字元轉換成數字錯誤時 字元為空";
                break;
            case ServiSign_RTN_INVALID_PARAM:
                msg = "參數錯誤";
                break;
            case ServiSign_RTN_LIB_EXPIRE:
                msg = "元件過期";
                break;
            case ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST:
                msg = "呼叫方法不在白名單中";
                break;
            case ServiSign_RTN_METHOD_NOT_IN_CLASS:
                msg = "呼叫方法不在類別中";
                break;
            case ServiSign_RTN_CLASS_NOT_IN_JAR:
                msg = "呼叫類別不在元件中";
                break;
            
            case ServiSign_JS_LIB_VERSION_FORMAT_ERROR:
                msg = "元件版本格式錯誤";
                break;
            case ServiSign_JS_VERSION_ERROR:
                msg = "ServiSign版本格式錯誤";
                break;
            case ServiSign_JS_SERVISIGN_VERSION_ERROR:
                msg = "ServiSign 版本錯誤";
                break;
            case ServiSign_JS_LIB_VERSION_ERROR:
                msg = "元件 版本錯誤";
                break;
            
            case ServiSign_RTN_LIBFILE_NOT_FOUND:
                msg = "無法找到元件檔案";
                break;
            case ServiSign_RTN_BAD_NETPATH:
                msg = "來源並非Localhost";
                break;
            case ServiSign_RTN_NOT_INITIALIZED:
                msg = "元件無法初始化";
                break;
            case ServiSign_RTN_ACCESS_DENIED:
                msg = "元件無法存取";
                break;
            // Negative numbers, 61xxx values with no case and 61908 all end up here.
            default:
                msg = "查無此錯誤代碼";
        }
        return msg;
    }
    
}
