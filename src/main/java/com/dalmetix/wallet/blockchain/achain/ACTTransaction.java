package com.dalmetix.wallet.blockchain.achain;

import android.text.TextUtils;

import com.dalmetix.wallet.blockchain.bitcoin.BitcoinCodec;
import com.dalmetix.wallet.blockchain.bitcoin.ByteOutputStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed ACT chain transaction: an expiration, the operations, and the compact signature of
 * the sender over the SHA-256 of the binary form.
 */
public class ACTTransaction {

    /**
     * 0.01 ACT in units of 1e-5.
     */
    public static final long DEFAULT_FEE = 1000;

    private static final int EXPIRATION_SECONDS = 3600;

    private final ACTAccount from;
    private final List<ACTOperation> operations = new ArrayList<>();
    /**
     * Fixed when the object is built, so a transaction serialized more than an hour later is
     * already expired.
     */
    private final long expiration = System.currentTimeMillis() / 1000 + EXPIRATION_SECONDS;

    /**
     * With no recipient: withdraw amount + fee from the sender and deposit amount to the address.
     * With a recipient (a token contract): call its transfer_to for the address and amount, the
     * fee and cost limit coming from the sender's balance.
     */
    public ACTTransaction(ACTAccount from, String to, long amount, String memo, ACTRecipient recipient) {
        this.from = from;
        if (recipient == null) {
            // Withdraw and deposit differ by the fee: 1 ACT (100000 units) withdraws 101000 and
            // deposits 100000.
            operations.add(ACTOperation.createWithdraw(from, amount + DEFAULT_FEE));
            operations.add(ACTOperation.createDeposit(to, amount));
        } else {
            operations.add(ACTOperation.createCallContract(from, recipient, ACTRecipient.TRANSFER_TO,
                    ACTRecipient.formatWithAmount(to, amount), new AssetAmount(DEFAULT_FEE)));
        }
        if (!TextUtils.isEmpty(memo)) {
            operations.add(ACTOperation.createMemo(memo));
        }
    }

    /**
     * A transfer of amount to a contract ("CON...").
     */
    public ACTTransaction(ACTAccount from, String contract, long amount, boolean toContract) {
        this.from = from;
        operations.add(ACTOperation.createTransferContract(from, contract, amount, new AssetAmount(DEFAULT_FEE)));
    }

    /**
     * Expiration (4 bytes), an empty alp account, a zero alp asset, no reserved field, then the
     * operations.
     */
    byte[] toBytes() throws IOException {
        ByteOutputStream bytes = new ByteOutputStream();
        // Little-endian, low 4 bytes only, so the expiration must fit 32 bits of seconds.
        for (int i = 0; i < 4; i++) {
            bytes.write((int) (expiration >> (8 * i)) & 0xFF);
        }
        ACTUtils.writeVarString("", bytes);
        bytes.write(new AssetAmount(0).toBytes());
        bytes.write(0);
        ACTUtils.writeVarInt(operations.size(), bytes);
        // Operation order is part of what is signed, so the JSON list must keep the same order.
        for (ACTOperation operation : operations) {
            bytes.write(operation.serialize());
        }
        return bytes.toByteArray();
    }

    /**
     * The JSON the chain takes: each operation's JSON view and the signature in hex. Null when it
     * can't be built.
     */
    public String serialize() {
        try {
            // Signs the SHA-256 of the binary form, not the JSON, so both must describe the same
            // fields.
            byte[] signature = ACTUtils.signCompact(from, HashUtils.sha256(toBytes()));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // UTC, matching the seconds written in toBytes; a local zone would shift the time in
            // the JSON.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray ops = new JSONArray();
            for (ACTOperation operation : operations) {
                ops.put(operation.getJson());
            }
            JSONObject json = new JSONObject();
            json.put("expiration", format.format(new Date(expiration * 1000)));
            json.put("alp_account", "");
            json.put("alp_inport_asset", new AssetAmount(0).toJson());
            json.put("reserved", JSONObject.NULL);
            json.put("operations", ops);
            json.put("signatures", new JSONArray().put(BitcoinCodec.encode(signature)));
            return json.toString();
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
