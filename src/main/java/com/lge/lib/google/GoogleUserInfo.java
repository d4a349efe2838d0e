/*
 * Holds a Google user's profile as public strings, with a toString that prints them for logging or
 * display.
 */
package com.lge.lib.google;

public class GoogleUserInfo {

    public String userId          =  null;
    public String userNo           =  null;
    public String displayName     =  null;
    public String nickName         =  null;
    public String givenName       =  null;
    public String familyName       =  null;
    public String birthday          =  null;
    public String location          =  null;
    public String language         =  null;
    public String accessToken  = null;

    /**
     * Writes one name=value line per field in declaration order, printing null for unset fields;
     * the access token is included as it is.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("userId=" + this.userId + "\n");
        buffer.append("userNo=" + this.userNo + "\n");
        buffer.append("displayName=" + this.displayName + "\n");
        buffer.append("nickName=" + this.nickName + "\n");
        buffer.append("givenName=" + this.givenName + "\n");
        buffer.append("familyName=" + this.familyName + "\n");
        buffer.append("birthday=" + this.birthday + "\n");
        buffer.append("location=" + this.location + "\n");
        buffer.append("language=" + this.language + "\n");
        buffer.append("accessToken=" + this.accessToken + "\n");
        return buffer.toString();
    }
}
