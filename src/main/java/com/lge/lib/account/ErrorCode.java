/*
 * Lists the error codes a server response can carry and pairs each code string with a readable
 * message; callers check a received code against a constant with matchesCode.
 */
package com.lge.lib.account;

public enum ErrorCode {
    /**
     * The codes are grouped by their thousands digit: 1001 to 1006, 2001 to 2005, 3001 to 3005,
     * and 4001 alone.
     */
    INTERNAL_SERVER_ERROR("LG.OAUTH.EC.1001", "Internal Server Error"),
    API_AUTHENTICATION_ERROR("LG.OAUTH.EC.1002", "API Authentication Error"),
    API_PERMISSION_DENIED("LG.OAUTH.EC.1003", "API Permission denied"),
    INVALID_REQUEST_HEADERS("LG.OAUTH.EC.1004", "Invalid request headers"),
    INVALID_REQUEST_PARAMETERS("LG.OAUTH.EC.1005", "Invalid request parameters"),
    INVALID_COUNTRY_CODE("LG.OAUTH.EC.1006", "invalid country code"),

    SSP_PROCESSING_ERROR("LG.OAUTH.EC.2001", "SSP processing error"),
    EMP_PROCESSING_ERROR("LG.OAUTH.EC.2002", "EMP processing error"),
    USER_PROCESSING_ERROR("LG.OAUTH.EC.2003", "User processing error"),
    USER_TOKEN_IS_NOT_FOUND("LG.OAUTH.EC.2004", "User token is not found"),
    LGACCOUNT_TERMS_IS_NOT_LASTEST("LG.OAUTH.EC.2005", "lgaccount terms is not lastest"),

    OAUTH1_PROCESSING_ERROR("LG.OAUTH.EC.3001", "OAuth1 processing error"),
    OAUTH1_UNAUTHORIZED("LG.OAUTH.EC.3002", "OAuth1 Unauthorized"),
    OAUTH1_REQUEST_TOKEN_IS_INVALID_STATUS("LG.OAUTH.EC.3003", "OAuth1 request token is invalid status"),
    OAUTH1_REQUEST_TOKEN_IS_NOT_FOUND("LG.OAUTH.EC.3004", "OAuth1 request token is not found"),
    OAUTH1_VERIFIER_IS_NOT_FOUND("LG.OAUTH.EC.3005", "OAuth1 Verifier is not found"),

    OAUTH2_PROCESSING_ERROR("LG.OAUTH.EC.4001", "OAuth2 processing error");

    private String code;
    private String message;

    private ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
    public String getCode() {
        return code;
    }

    /**
     * The comparison is an exact, case-sensitive String.equals, so a null argument gives false.
     * For example, OAUTH1_UNAUTHORIZED.matchesCode("LG.OAUTH.EC.3002") is true, and the same call
     * with "lg.oauth.ec.3002" is false.
     */
    public boolean matchesCode(String code) {
        return this.code.equals(code);
    }
}
