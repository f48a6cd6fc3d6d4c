/*
 * Maps face-authentication result codes, which arrive as strings, to constants that each carry a
 * Chinese message; callers resolve a code with load and show the text from getMessage.
 */
package com.meltera.idp4.securitymodule.face;

/**
 * 人脸认证错误码枚举类
 *
 */

public enum CloudAuthErrorEnum {
    NOT_CERTIFIED("-1", "用户在认证过程中，主动退出。"), // 用户在认证过程中，主动退出。
    NET_ERROR("-2", "网络问题，请检查您的网络环境。"), // 网络问题，请检查您的网络环境。
    TOKEN_INVALID("3001", "认证token无效或已过期。"), // 认证token无效或已过期。
    NAME_AND_ID_DO_NOT_MATCH("3101", "用户姓名身份证实名校验不匹配。"), //用户姓名身份证实名校验不匹配。
    ID_NUMBER_DOES_NOT_EXIST("3102", "实名校验身份证号不存在。"), //实名校验身份证号不存在。
    ID_NUMBER_ILLEGAL("3103", "实名校验身份证号不合法。"), //实名校验身份证号不合法。
    PASSED_AND_REPEATED("3104", "认证已通过，重复提交。"), //认证已通过，重复提交。
    /**
     * This is a different code from 3206 but has the same message.
     */
    NOT_BY_MYSELF("3204", "非本人操作。"), //非本人操作。
    NOT_BY_MYSELF2("3206", "非本人操作。"), //非本人操作。
    PUBLIC_SECURITY_HAVE_NO_BOTTOM_PHOTOS("3208", "公安网无底照。"), //公安网无底照。
    UNKNOWN("-10", "未知错误") // 未知错误
    ;

    private final String code;
    private final String message;

    CloudAuthErrorEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans the constants and compares codes by string equality. "3104" gives PASSED_AND_REPEATED,
     * while "9999" or null falls through to UNKNOWN, so this never returns null.
     */
    public static CloudAuthErrorEnum load(String code) {
        for (CloudAuthErrorEnum error : values()) {
            if (error.code.equals(code)) {
                return error;
            }
        }
        return UNKNOWN;
    }

    public String getMessage() {
        return message;
    }

}
