/*
 * Marker subtype of NoticeUiProvider that declares no members of its own.
 */
package com.lge.support.noticeui;

public interface ExtendedNoticeUiProvider extends NoticeUiProvider {

}
