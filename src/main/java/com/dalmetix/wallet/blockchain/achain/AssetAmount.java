/*
 * Pairs an amount with an asset id that is always 0, and renders both as bytes (the amount as a
 * long, then the asset id) and as JSON with amount and asset_id keys. ACTOperation embeds both
 * forms for cost limits, fees and transfer amounts.
 */
package com.dalmetix.wallet.blockchain.achain;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalmetix.wallet.blockchain.bitcoin.ByteOutputStream;

public class AssetAmount {
    private long amount;
    private int assetId;

    public AssetAmount(long amount) {
        this.amount = amount;
        this.assetId = 0;
    }

    public byte[] toBytes() {
        ByteOutputStream bytes = new ByteOutputStream();
        bytes.writeLong(amount);
        bytes.write(assetId);
        return bytes.toByteArray();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("amount", amount);
        json.put("asset_id", assetId);
        return json;
    }

    public long getAmount() {
        return amount;
    }

    public int getAssetId() {
        return assetId;
    }
}
