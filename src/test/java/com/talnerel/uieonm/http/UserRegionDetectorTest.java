/*
 * Checks how UserRegionDetector.getRegionKey reads the JVM-wide default locale and time zone. A
 * mainland China locale or time zone gives REGION_DOMESTIC. Hong Kong, Taiwan or Macau in either
 * one gives REGION_FOREIGN, even when the other points to the mainland. The helper region sets
 * both defaults before each call, and restoreRegion puts the captured values back.
 */
package com.talnerel.uieonm.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UserRegionDetectorTest {
  /**
   * Captured when JUnit builds a fresh instance for each test, before region changes anything.
   */
  private final Locale locale = Locale.getDefault();
  private final TimeZone timeZone = TimeZone.getDefault();

  @After
  public void restoreRegion() {
    Locale.setDefault(locale);
    TimeZone.setDefault(timeZone);
  }

  @Test
  public void mainlandIsDomesticAndHongKongMacauTaiwanWin() {
    assertEquals(UserRegionDetector.REGION_DOMESTIC, region(Locale.CHINA, "Europe/Paris"));
    assertEquals(UserRegionDetector.REGION_DOMESTIC, region(Locale.US, "Asia/Urumqi"));
    assertEquals(UserRegionDetector.REGION_DOMESTIC, region(new Locale("zh"), "Europe/Paris"));
    assertEquals(UserRegionDetector.REGION_FOREIGN, region(Locale.US, "America/New_York"));
    assertEquals(UserRegionDetector.REGION_FOREIGN, region(Locale.CHINA, "Asia/Hong_Kong"));
    assertEquals(UserRegionDetector.REGION_FOREIGN, region(Locale.TAIWAN, "Asia/Shanghai"));
    assertEquals(UserRegionDetector.REGION_FOREIGN, region(new Locale("zh", "MO"), "Asia/Shanghai"));
  }

  private static String region(Locale locale, String timeZone) {
    Locale.setDefault(locale);
    TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
    return UserRegionDetector.getRegionKey();
  }
}
