/*
 * Holds the plain response objects of an account service: a common base with status and error
 * fields, and subclasses that add user profile, session, OAuth token and service list fields.
 * Every field is public and starts out null, or -1 for status, so a value that was never filled
 * can be told apart from a filled one. Each class's dump writes its fields through Logger.debug.
 * Subclass dumps call the base dump first, so the shared status and error fields print before the
 * subclass fields.
 */
package com.lge.lib.account;

import com.lge.lib.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class Responses {

    /**
     * Base for every response. isSuccess and dump are its only behavior; subclasses add fields and
     * extend dump.
     */
    public static abstract class BaseResponse {
        /**
         * -1 marks a status that was never set, and isSuccess treats it as a failure, so an
         * unfilled response never reads as a success.
         */
        public int status = -1;
        public String message = null;
        public String lgcErrorCode = null;
        public String lgOAuthErrorCode = null;
        public String type = null;
        public String value = null;

        /**
         * Only status 1 counts as success; the default -1, or 0, or 2 all return false.
         */
        public boolean isSuccess() {
            return (status == 1);
        }

        /**
         * Status is always logged, the other fields only when non-null. Output goes through
         * Logger.debug, so nothing appears unless the DEBUG bit is in the logger mask, and the
         * logger's static setup leaves that bit off.
         */
        public void dump() {
            Logger.debug("status=" + status);
            if (message != null) Logger.debug("message=" + message);
            if (lgcErrorCode != null) Logger.debug("lgcErrorCode=" + lgcErrorCode);
            if (lgOAuthErrorCode != null) Logger.debug("lgOAuthErrorCode=" + lgOAuthErrorCode);
            if (type != null) Logger.debug("type=" + type);
            if (value != null) Logger.debug("value=" + value);
        }
    }

    /**
     * Carries only the base fields, for replies that hold nothing beyond status and error details.
     */
    public static class EmptyResponse extends BaseResponse {
    }

    public static class UserInfo extends BaseResponse {

        public String userId = null;
        public String userIdType = null;
        public String userNo = null;
        public String displayUserId = null;
        public String country = null;
        public String lgAccount = null;
        public String authUser = null;
        public String blacklist = null;
        public String isSubscribe = null;
        public String isReceiveSms = null;
        public String countryName = null;
        public String firstName = null;
        public String lastName = null;
        public String gender = null;
        public String dateOfBirth = null;
        public String subEmailAddr = null;
        public String age = null;
        public String addr = null;
        public String roadAddr = null;
        public String city = null;
        public String usState = null;
        public String postal = null;
        public String mblPhnNo = null;
        public String changePw = null;
        public String toEmailId = null;
        public String periodPw = null;
        /**
         * Stays null when absent; dump checks for null before iterating.
         */
        public List<SubscriptionId> subscriptionIds = null;

        public static class SubscriptionId {
            public String userId = null;
            public String idType = null;
        }

        /**
         * Unlike the base dump, this logs every profile field even when null, printing the text
         * null. Each subscription element is dereferenced, so the list must not hold null entries.
         */
        @Override
        public void dump() {
            super.dump();
            Logger.debug("userID = " + userId);
            Logger.debug("userIDType = " + userIdType);
            Logger.debug("userNo = " + userNo);
            Logger.debug("displayUserID = " + displayUserId);
            Logger.debug("country = " + country);
            Logger.debug("lgAccount = " + lgAccount);
            Logger.debug("authUser = " + authUser);
            Logger.debug("blacklist = " + blacklist);
            Logger.debug("isSubscribe = " + isSubscribe);
            Logger.debug("isReceiveSms = " + isReceiveSms);
            Logger.debug("countryName = " + countryName);
            Logger.debug("firstName = " + firstName);
            Logger.debug("lastName = " + lastName);

            Logger.debug("gender = " + gender);
            Logger.debug("dateOfBirth = " + dateOfBirth);
            Logger.debug("subEmailAddr = " + subEmailAddr);
            Logger.debug("age = " + age);
            Logger.debug("addr = " + addr);
            Logger.debug("roadAddr = " + roadAddr);
            Logger.debug("city = " + city);
            Logger.debug("usState = " + usState);
            Logger.debug("postal = " + postal);
            Logger.debug("mblPhnNo = " + mblPhnNo);
            Logger.debug("changePw = " + changePw);
            Logger.debug("toEmailId = " + toEmailId);
            Logger.debug("periodPw = " + periodPw);

            // A null list is skipped; an empty list logs nothing.
            if (subscriptionIds != null) {
                for (SubscriptionId subId : subscriptionIds) {
                    Logger.debug("subId.userId = " + subId.userId);
                    Logger.debug("subId.idType = " + subId.idType);
                }
            }
        }
    }

    /**
     * Adds one session string to the base fields; its dump logs it even when null.
     */
    public static class EmpSession extends BaseResponse {

        public String empSession = null;

        @Override
        public void dump() {
            super.dump();
            Logger.debug("empSession = " + empSession);
        }
    }

    /**
     * Holds a token and its secret. These fields have no explicit initializer, but as object
     * fields they still default to null.
     */
    public static class OAuthToken extends BaseResponse {

        public String token;
        public String tokenSecret;

        @Override
        public void dump() {
            super.dump();
            // Credentials are masked so they never reach the log
            Logger.debug("name = %s,  value = %s", "oauth_token", token != null ? "***" : null);
            // A null secret logs as null rather than the mask, so the log still shows whether each
            // credential was present.
            Logger.debug("name = %s,  value = %s", "oauth_token_secret", tokenSecret != null ? "***" : null);
        }
    }

    /**
     * Adds the authorize URL and the callback flag to the token pair.
     */
    public static class OAuthRequestToken extends BaseResponse {
        public String token;
        public String tokenSecret;
        public String authorizeUrl;
        public boolean callbackConfirmed;

        @Override
        public void dump() {
            super.dump();
            // Credentials are masked so they never reach the log
            Logger.debug("name = %s,  value = %s", "oauth_token", token != null ? "***" : null);
            Logger.debug("name = %s,  value = %s", "oauth_token_secret", tokenSecret != null ? "***" : null);
            // The authorize URL and the callback flag are logged unmasked; %s formats the boolean
            // as true or false.
            Logger.debug("name = %s,  value = %s", "authorize_url", authorizeUrl);
            Logger.debug("name = %s,  value = %s", "oauth_callback_confirmed", callbackConfirmed);
        }
    }

    /**
     * A list element only, not a response: it has no status of its own and is read through
     * ServiceList.
     */
    public static class ServiceItem {
        public String isService = null;
        public String svcCode = null;
        public String svcName = null;
        public String joinDate = null;
    }

    public static class ServiceList extends BaseResponse {

        public ArrayList<ServiceItem> serviceList = null;

        @Override
        public void dump() {
            super.dump();
            // A null list logs a notice line, while an empty list logs nothing beyond the base
            // fields.
            if (serviceList != null) {
                for (ServiceItem item : serviceList) {
                    Logger.debug("isService = " + item.isService);
                    Logger.debug("svcCode = " + item.svcCode);
                    Logger.debug("svcName = " + item.svcName);
                    Logger.debug("joinDate = " + item.joinDate);
                }

            } else {
                Logger.debug("there is not serviceList");
            }

        }

    }
}
