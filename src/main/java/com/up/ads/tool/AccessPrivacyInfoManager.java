/*
 * Decides GDPR consent from two preferences: KEY_STATUS, the stored ordinal of the status enum (0
 * when absent), and KEY_IS_EU (false when absent). init starts the EU lookup only if no result is
 * stored yet, and then calls AdInitHelper.prepare.
 */
package com.up.ads.tool;

import android.content.Context;

import com.up.ads.loader.AdInitHelper;
import com.up.ads.remote.PrivacyInfoRequest;

/**
 * GDPR 授权状态
 */
public class AccessPrivacyInfoManager {

    public enum UPAccessPrivacyInfoStatusEnum {
        UPAccessPrivacyInfoStatusUnkown,
        UPAccessPrivacyInfoStatusAccepted,
        UPAccessPrivacyInfoStatusDefined;

        public static UPAccessPrivacyInfoStatusEnum valueOf(int ordinal) {
            UPAccessPrivacyInfoStatusEnum[] values = values();
            // Ordinals outside 0..2, such as 5 or -1, fall back to Unknown instead of throwing.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UPAccessPrivacyInfoStatusUnkown;
        }
    }

    public static final String KEY_STATUS = "key_gdpr_status";
    public static final String KEY_IS_EU = "key_gdpr_is_eu";

    /** 还不知道是否欧盟用户时，向服务器查询；准备向服务器说明是哪台设备的公共参数 */
    public static void init(Context context) {
        if (!SpHelper.contains(context, KEY_IS_EU)) {
            PrivacyInfoRequest.checkEuropeanUnion(context, null);
        }
        AdInitHelper.prepare(context);
    }

    private static UPAccessPrivacyInfoStatusEnum status(Context context) {
        return UPAccessPrivacyInfoStatusEnum.valueOf(SpHelper.getInt(context, KEY_STATUS));
    }

    /** 用户同意，或不是欧盟用户而无需询问 */
    public static boolean isPrivacyInfoAccepted(Context context) {
        UPAccessPrivacyInfoStatusEnum status = status(context);
        // An absent KEY_IS_EU reads as false, so until an EU lookup succeeds, an Unknown status
        // counts as accepted.
        return status == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted
                || status == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown && !SpHelper.getBoolean(context, KEY_IS_EU);
    }

    /** 欧盟用户且还没有表态 */
    public static boolean isPrivacyInfoNeedAsk(Context context) {
        // A Defined status makes both this method and isPrivacyInfoAccepted return false.
        return status(context) == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown
                && SpHelper.getBoolean(context, KEY_IS_EU);
    }
}
