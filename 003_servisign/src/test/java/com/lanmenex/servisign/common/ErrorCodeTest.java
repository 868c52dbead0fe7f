/*
 * Checks ErrorCode's message lookup for success, for a method outside the white list and for an
 * unknown code.
 */
package com.lanmenex.servisign.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ErrorCodeTest {

    @Test
    void knownCodesHaveTheirMessageAndUnknownOnesTheDefault() {
        assertEquals("成功執行", ErrorCode.getErrorMsg(ErrorCode.ServiSign_RTN_SUCCESS));
        assertEquals("呼叫方法不在白名單中", ErrorCode.getErrorMsg(ErrorCode.ServiSign_RTN_METHOD_NOT_IN_WHITE_LIST));
        // An unlisted code such as 12345 yields the fallback message, meaning no such error code.
        assertEquals("查無此錯誤代碼", ErrorCode.getErrorMsg(12345));
    }
}
