/*
 * Fixes the rules DomainConfigParser.parseForRegion applies when turning a region list into line
 * URLs.
 */
package com.talnerel.uieonm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DomainConfigParserTest {

  @Test
  public void parsesTheRegionListWithItsRules() {
    String config = "{\"Domestic\": [{\"Schme\": \"http://\", \"Host\": \"//a.test\"},"
        + " {\"Scheme\": \"https\", \"Host\": \"http://b.test\"}, {\"Host\": \"\"}, {\"scheme\": \"\", \"Host\": \"c.test\"},],"
        + " \"Foreign\": [],}";
    List<String> domestic = Arrays.asList("http://a.test", "http://b.test", "https://c.test");
    assertEquals(domestic, DomainConfigParser.parseForRegion(config, UserRegionDetector.REGION_DOMESTIC));
    // An empty Foreign list falls back to the Domestic entries.
    assertEquals(domestic, DomainConfigParser.parseForRegion(config, UserRegionDetector.REGION_FOREIGN));
    // A null Domestic list falls back to Foreign, and a bare host gets https.
    assertEquals(Arrays.asList("https://f.test"), DomainConfigParser.parseForRegion(
        "{\"Domestic\": null, \"Foreign\": [{\"Host\": \"f.test\"}]}", UserRegionDetector.REGION_DOMESTIC));

    // Truncated or empty input gives an empty list instead of throwing.
    assertTrue(DomainConfigParser.parseForRegion("{\"Domestic\": [", UserRegionDetector.REGION_DOMESTIC).isEmpty());
    assertTrue(DomainConfigParser.parseForRegion("", UserRegionDetector.REGION_DOMESTIC).isEmpty());
  }
}
