/*
 * Plain holder for one stored BI row, mirroring the bi_bean columns; ObterexDBInstance fills it on
 * read and sets its id on insert.
 */
package com.obterex.sdk.db.bean;

/**
 * A BI event kept in the database while it cannot be sent.
 */
public class BiBean {
    private long id;
    /**
     * The event serialized as JSON text.
     */
    private String bi_json;
    private long timeStamp;
    /**
     * Must be an EventTag suffix for getAllBiBeansByTag and removeTimeOutBeans to find the row.
     */
    private String tag;
    private String fpid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBi_json() {
        return bi_json;
    }

    public void setBiJson(String biJson) {
        this.bi_json = biJson;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }
}
