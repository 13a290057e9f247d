package com.obterex.sdk.bi.events;

/**
 * The BI stream an event belongs to; its suffix is appended to the BI app tag.
 */
public enum EventTag {
    Core(".core"),
    Custom(".custom");

    /**
     * The BI table is searched by this suffix in its tag column.
     */
    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
