/*
 * Immutable description of one ad: its numeric id, the HTML tag that gets rendered, a background
 * colour string and a refresh duration, all fixed at construction and read only through getters.
 */
package com.vellavex.adboost.sdk;

public class AdItem {
    private final int id;
    private final String tag;
    private final String bgColor;
    private final int refreshDuration;

    public AdItem(int id, String tag, String bgColor, int refreshDuration) {
        this.id = id;
        this.tag = tag;
        this.bgColor = bgColor;
        this.refreshDuration = refreshDuration;
    }

    public int getId() {
        return this.id;
    }

    public String getTag() {
        return this.tag;
    }

    public String getBgColor() {
        return this.bgColor;
    }

    public int getRefreshDuration() {
        return this.refreshDuration;
    }
}
