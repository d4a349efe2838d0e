package com.lge.lib.google;

/**
 * GoogleClient stores one instance of this type and casts it to the sub-interface of the flow that
 * was started. Each result method is called once, just before the activity finishes.
 */
public interface GoogleCallbacks {

    interface SignInCallback extends GoogleCallbacks {
        /**
         * @implNote implementation callback method
         * @param result  성공/실패 결과
         * @param description  결과 코드
         * @param userInfo  사용자 정보
         */
        void onSignInResult(boolean result, String description, GoogleUserInfo userInfo);
    }

    interface SignOutCallback extends GoogleCallbacks {
        /**
         * @implNote implementation callback method
         * @param result  성공/실패 결과
         * @param description  결과 코드
         */
        void onSignOutResult(boolean result, String description);
    }

    interface UserInfoCallback extends GoogleCallbacks {
        /**
         * @implNote implementation callback method
         * @param result  성공/실패 결과
         * @param description  결과 코드
         * @param userInfo  사용자 정보
         */
        void onUserInfoResult(boolean result, String description, GoogleUserInfo userInfo);
    }
}
