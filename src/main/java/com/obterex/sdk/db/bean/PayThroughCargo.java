package com.obterex.sdk.db.bean;

/**
 * The game's cargo for a purchase, kept until the payment server has taken the purchase.
 * An id of 0 means the row is not stored yet.
 */
public class PayThroughCargo {
    /**
     * A positive id makes addPayThroughCargo update instead of insert; insert writes the new id
     * back.
     */
    private long id;
    private String sku_id;
    private String through_cargo;
    /**
     * May be null before the purchase has a token; deleting by an empty token removes such rows.
     */
    private String purchase_token;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String skuId) {
        this.sku_id = skuId;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public void setThrough_cargo(String throughCargo) {
        this.through_cargo = throughCargo;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public void setPurchase_token(String purchaseToken) {
        this.purchase_token = purchaseToken;
    }
}
