/*
 * Decides whether the device should use the Domestic or Foreign domain list, based on its default
 * locale and time zone. getRegionKey gathers the country, language and zone ID, applies the Hong
 * Kong, Macau and Taiwan rules before the mainland rules, and logs the result; isDomesticUser only
 * compares that key.
 */
package com.talnerel.uieonm.http;

import android.util.Log;

import com.talnerel.uieonm.ConsC;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 根据设备 Locale / 时区推断用于选择「境内 / 境外」域名列表的用户区域。
 * <p>
 * 港澳台设备侧统一归为 {@link #REGION_FOREIGN}。
 */
public final class UserRegionDetector {

    /** 使用 {@code Domestic} 列表 */
    public static final String REGION_DOMESTIC = "Domestic";
    /** 使用 {@code Foreign} 列表 */
    public static final String REGION_FOREIGN = "Foreign";

    private UserRegionDetector() {
    }

    /**
     * 是否按「境内用户」处理；等价于 {@code REGION_DOMESTIC.equals(getRegionKey())}。
     */
    public static boolean isDomesticUser() {
        return REGION_DOMESTIC.equals(getRegionKey());
    }

    /**
     * @return {@link #REGION_DOMESTIC} 或 {@link #REGION_FOREIGN}
     */
    public static String getRegionKey() {
        Locale locale = Locale.getDefault();
        // Country and language are trimmed so that a padded value still matches the comparisons
        // below.
        String country = locale.getCountry() != null ? locale.getCountry().trim() : "";
        String language = locale.getLanguage() != null ? locale.getLanguage().trim() : "";
        String tzId = TimeZone.getDefault().getID();

        // 大中华区（港、台、澳）统一走 Foreign 列表；按国家代码或时区
        // （Asia/Hong_Kong、Asia/Taipei、Asia/Macau）识别
        boolean greaterChinaRegion =
                isGreaterChinaRegion(country)
                        || isGreaterChinaTimezone(tzId);

        // Any one of three signals is enough: country CN, a mainland zone ID, or language zh with
        // no country.
        boolean mainlandCn =
                "CN".equalsIgnoreCase(country)
                        || isMainlandChinaTimezone(tzId)
                        || ("zh".equalsIgnoreCase(language) && country.isEmpty());

        // The Hong Kong/Macau/Taiwan check wins over the mainland check, so locale zh_TW with zone
        // Asia/Shanghai gives Foreign, while en_US with Asia/Shanghai gives Domestic; a bare zh
        // locale with no country also gives Domestic.
        String key = greaterChinaRegion ? REGION_FOREIGN
                : (mainlandCn ? REGION_DOMESTIC : REGION_FOREIGN);

        Log.d(ConsC.LOG_TAG, "用户区域推断: " + key + " | locale=" + locale + " | timezone=" + tzId);
        return key;
    }

    /** 港澳台对应国家代码。 */
    private static boolean isGreaterChinaRegion(String country) {
        return "HK".equalsIgnoreCase(country)
                || "MO".equalsIgnoreCase(country)
                || "TW".equalsIgnoreCase(country);
    }

    /** 港澳台对应时区 ID。 */
    private static boolean isGreaterChinaTimezone(String timezoneId) {
        // A null or empty zone ID matches nothing.
        if (timezoneId == null || timezoneId.isEmpty()) {
            return false;
        }
        switch (timezoneId) {
            case "Asia/Hong_Kong":
            case "Asia/Taipei":
            case "Asia/Macau":
                return true;
            default:
                return false;
        }
    }

    /** 中国大陆常用时区（与 HK/MO/TW 分离）。 */
    private static boolean isMainlandChinaTimezone(String timezoneId) {
        if (timezoneId == null || timezoneId.isEmpty()) {
            return false;
        }
        // Zone IDs are compared exactly, so an ID that differs in case or spelling does not match.
        switch (timezoneId) {
            case "Asia/Shanghai":
            case "Asia/Urumqi":
            case "Asia/Harbin":
            case "Asia/Chongqing":
            case "Asia/Kashgar":
                return true;
            default:
                return false;
        }
    }
}
