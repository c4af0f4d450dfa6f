/*
 * Plain holder for one language pack offered online, keyed by its language code.
 */
package com.ralnelia.gkbd.languagepack;

public class TSOnlineLanguagePackInfo {
    public String mLanguageCode;
    public String mPackage;
    public String mVersion;
    public String mDownloadURL;
}
