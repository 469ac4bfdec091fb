/*
 * Gson binding for the configuration root, holding the Domestic and Foreign entry arrays.
 */
package com.talnerel.uieonm.http.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * 域名配置 JSON 的根对象。
 */
public class DomainConfigResponse {

    @SerializedName("Domestic")
    private List<DomainEntry> domestic;

    @SerializedName("Foreign")
    private List<DomainEntry> foreign;

    public List<DomainEntry> getDomestic() {
        // A missing array comes back as an empty list, so callers never receive null.
        return domestic != null ? domestic : Collections.emptyList();
    }

    public List<DomainEntry> getForeign() {
        return foreign != null ? foreign : Collections.emptyList();
    }
}
