package com.dalmetix.wallet.blockchain.achain;

import com.dalmetix.wallet.blockchain.bitcoin.Base58;
import com.dalmetix.wallet.blockchain.bitcoin.ByteOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A balance owned by one address and spent with its signature: asset 0, no slate, no memo. The
 * balance id is the SHA-512 + RIPEMD-160 hash of the serialized condition.
 */
public class WithdrawCondition {

    private static final int WITHDRAW_SIGNATURE_TYPE = 1;
    private static final int WITHDRAW_COMMON_TYPE = 0;

    private final String owner;
    private final byte[] ownerBytes;

    /**
     * The address is "ACT" followed by Base58 of the 20-byte owner hash and its 4-byte checksum.
     */
    public WithdrawCondition(String address) {
        this.owner = address;
        this.ownerBytes = new byte[20];
        // Keeps the first 20 of the decoded bytes, leaving out the 4 checksum bytes; a character
        // outside Base58 or a shorter result throws.
        System.arraycopy(Base58.decode(address.substring(ACTOperation.PREFIX.length())), 0, ownerBytes, 0, 20);
    }

    /**
     * Asset id, 8-byte slate id, condition type, balance type, then the length-prefixed data:
     * the owner and an absent memo.
     */
    public byte[] toBytes() {
        ByteOutputStream bytes = new ByteOutputStream();
        bytes.write(0);
        bytes.writeLong(0);
        bytes.write(WITHDRAW_SIGNATURE_TYPE);
        bytes.write(WITHDRAW_COMMON_TYPE);
        // 21 bytes: the 20 owner bytes plus the one byte for the absent memo.
        ACTUtils.writeVarInt(ownerBytes.length + 1, bytes);
        bytes.write(ownerBytes, 0, ownerBytes.length);
        bytes.write(0);
        return bytes.toByteArray();
    }

    public byte[] getBalanceId() {
        // Any change to the toBytes layout changes every balance id, so it must stay byte for
        // byte.
        return ACTUtils.sha512Ripemd160(toBytes());
    }

    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("owner", owner);
        data.put("memo", JSONObject.NULL);
        JSONObject json = new JSONObject();
        json.put("asset_id", 0);
        json.put("slate_id", 0);
        json.put("type", "withdraw_signature_type");
        json.put("balance_type", "withdraw_common_type");
        json.put("data", data);
        return json;
    }
}
