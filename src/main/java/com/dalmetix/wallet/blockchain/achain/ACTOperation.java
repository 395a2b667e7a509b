/*
 * Builds single Achain operations for a transaction. Each static factory sets the operation type,
 * writes a binary payload through ByteOutputStream and ACTUtils, and builds a matching JSON view
 * with a lowercase type name and a data object. Later, serialize frames that payload with its type
 * code. Contract calls and transfers also reserve one balance entry for the sender through
 * WithdrawCondition, using the shared writeBalances and balancesToJson helpers. A caught
 * IOException or JSONException is printed and leaves the payload or JSON null.
 */
package com.dalmetix.wallet.blockchain.achain;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dalmetix.wallet.blockchain.bitcoin.Base58;
import com.dalmetix.wallet.blockchain.bitcoin.ByteOutputStream;

public class ACTOperation {
    public static final String PREFIX = "ACT";

    /**
     * Wire codes for each operation kind; the numbers are not contiguous. The constructor narrows
     * each one to the single byte that serialize writes first, and every listed value is below
     * 128, so the cast keeps it unchanged.
     */
    public static enum OperationType {
        NULL_OP_TYPE(0),

        WITHDRAW_OP_TYPE(1),
        DEPOSIT_OP_TYPE(2),
        REGISTER_ACCOUNT_OP_TYPE(3),
        UPDATE_ACCOUNT_OP_TYPE(4),
        WITHDRAW_PAY_OP_TYPE(5),
        CREATE_ASSET_OP_TYPE(6),
        UPDATE_ASSET_OP_TYPE(7),
        ISSUE_ASSET_OP_TYPE(8),
        RESERVED_OP_2_TYPE(11),
        RESERVED_OP_3_TYPE(17),
        DEFINE_SLATE_OP_TYPE(18),
        RESERVED_OP_4_TYPE(21),
        RESERVED_OP_5_TYPE(22),
        RELEASE_ESCROW_OP_TYPE(23),
        UPDATE_SIGNING_KEY_OP_TYPE(24),
        UPDATE_BALANCE_VOTE_OP_TYPE(27),
        UPDATE_ASSET_EXT_OP_TYPE(30),
        IMESSAGE_MEMO_OP_TYPE(66),
        CONTRACT_INFO_OP_TYPE(68),
        REGISTER_CONTRACT_OP_TYPE(70),
        UPGRADE_CONTRACT_OP_TYPE(71),
        DESTROY_CONTRACT_OP_TYPE(72),
        CALL_CONTRACT_OP_TYPE(73),
        TRANSFER_CONTRACT_OP_TYPE(74),
        WITHDRAW_CONTRACT_OP_TYPE(80),
        DEPOSIT_CONTRACT_OP_TYPE(82),
        BALANCES_WITHDRAW_OP_TYPE(88),
        TRANSACTION_OP_TYPE(90),
        STORAGE_OP_TYPE(91),
        EVENT_OP_TYPE(100),
        ON_DESTROY_OP_TYPE(108),
        ON_UPGRADE_OP_TYPE(109),
        ON_CALL_SUCCESS_OP_TYPE(110),
        ;

        private byte _byte;
        OperationType (int value) {
            this._byte = (byte)value;
        }
    }

    private OperationType operationType;
    private byte[] payload;
    private JSONObject json;

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Frames the operation as its type byte, then the payload length as a varint, then the payload
     * itself; a memo operation, for example, starts with 66. The payload has to be set by a
     * factory or by setPayload before this is called.
     */
    public byte[] serialize() {
        ByteOutputStream bytes = null;
        byte[] barray = null;
        try {
            bytes = new ByteOutputStream();
            bytes.write(operationType._byte);
            ACTUtils.writeVarInt(payload.length, bytes);
            bytes.write(payload);
            barray = bytes.toByteArray();
        } catch(IOException ex) {
            // On an IOException the trace is printed and null is returned instead of a partial
            // array.
            ex.printStackTrace();
        }
        return barray;
    }

    public static ACTOperation createWithdraw(ACTAccount account, long amount) {
        ACTOperation operation = new ACTOperation();
        operation.setOperationType(OperationType.WITHDRAW_OP_TYPE);
        // The balance id comes from a WithdrawCondition on the account's own address, so the
        // withdrawal draws from the sender's balance; the JSON shows the same id again as an
        // address string through hashToAddress.
        byte[] balance = new WithdrawCondition(account.getEncodedAddress()).getBalanceId();
        byte[] result = null;
        try {
            ByteOutputStream bytes = new ByteOutputStream();
            bytes.write(balance);
            bytes.writeLong(amount);
            // empty claim input data
            bytes.write(0);
            result = bytes.toByteArray();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        operation.setPayload(result);

        try {
            JSONObject json = new JSONObject();
            json.put("type", operation.getOperationType().name().toLowerCase());
            JSONObject data = new JSONObject();
            // The JSON reports the claim data as an empty string, to match the single zero byte
            // written to the payload.
            data.put("claim_input_data", "");
            data.put("amount", amount);
            data.put("balance_id", ACTUtils.hashToAddress(balance));
            json.put("data", data);
            operation.setJson(json);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        return operation;
    }

    public static ACTOperation createDeposit(String address, long amount) {
        ACTOperation operation = new ACTOperation();
        operation.setOperationType(OperationType.DEPOSIT_OP_TYPE);
        // Unlike a withdrawal, the deposit payload puts the amount first, followed by the full
        // serialized condition for the target address rather than just its balance id; the JSON
        // nests the condition's own JSON form.
        WithdrawCondition condition = new WithdrawCondition(address);
        byte[] result = null;
        try {
            ByteOutputStream bytes = new ByteOutputStream();
            bytes.writeLong(amount);
            bytes.write(condition.toBytes());
            result = bytes.toByteArray();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        operation.setPayload(result);
        try {
            JSONObject json = new JSONObject();
            json.put("type", operation.getOperationType().name().toLowerCase());
            JSONObject data = new JSONObject();
            data.put("amount", amount);
            data.put("condition", condition.toJson());
            json.put("data", data);
            operation.setJson(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return operation;
    }

    public static ACTOperation createMemo(String remark) {
        // The 40-byte limit is checked before anything is built, on the remark encoded in the
        // platform default charset: 40 ASCII characters pass, while 14 characters of three bytes
        // each (42 bytes) throw a RuntimeException.
        if(remark.getBytes().length > 40) {
            throw new RuntimeException("remark byte length must be smaller than or equal to 40");
        }
        ACTOperation operation = new ACTOperation();
        operation.setOperationType(OperationType.IMESSAGE_MEMO_OP_TYPE);
        byte[] result = null;
        try {
            ByteOutputStream bytes = new ByteOutputStream();
            ACTUtils.writeVarString(remark, bytes);
            result = bytes.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        operation.setPayload(result);
        try {
            JSONObject json = new JSONObject();
            json.put("type", operation.getOperationType().name().toLowerCase());
            JSONObject data = new JSONObject();
            data.put("imessage", remark);
            json.put("data", data);
            operation.setJson(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return operation;
    }

    // public key bytes followed by a 4-byte checksum, Base58 encoded with the ACT prefix
    private static String encodeAddress(byte[] pubByteArray){
        byte[] addrByteArray = new byte[pubByteArray.length + 4];
        // Only the first four bytes of this digest are copied, so an n-byte public key yields an
        // array of n + 4 bytes before Base58 encoding.
        byte[] checksum = HashUtils.ripemd160(pubByteArray);
        System.arraycopy(pubByteArray, 0, addrByteArray, 0, pubByteArray.length);
        System.arraycopy(checksum, 0, addrByteArray, pubByteArray.length, 4);
        return PREFIX + Base58.encode(addrByteArray);
    }

    public static ACTOperation createCallContract(ACTAccount from, ACTRecipient transferTo, String method, String args, AssetAmount costLimit) {
        AssetAmount transactionFee = new AssetAmount(ACTTransaction.DEFAULT_FEE);
        // The single balance entry, keyed by the balance id of the sender's address, reserves the
        // cost limit plus the default fee; with a cost limit of 1000 it holds 1000 +
        // ACTTransaction.DEFAULT_FEE.
        byte[] address = new WithdrawCondition(from.getEncodedAddress()).getBalanceId();
        long total = costLimit.getAmount() + transactionFee.getAmount();
        // The map holds exactly one entry, so writeBalances writes a count of 1 and the iteration
        // order cannot vary.
        Map<byte[], Long> balances = new HashMap<>();
        balances.put(address, total);

        ACTOperation operation = new ACTOperation();
        operation.setOperationType(OperationType.CALL_CONTRACT_OP_TYPE);
        byte[] result = null;
        try {
            ByteOutputStream bytes = new ByteOutputStream();
            // Payload order is: public key, balances, the recipient's 20-byte contract address,
            // cost limit, fee, method, then args. The transfer-to-contract payload below uses a
            // different order.
            bytes.write(from.getPublicKey());
            writeBalances(balances, bytes);
            bytes.write(transferTo.getAddressBytes());
            bytes.write(costLimit.toBytes());
            bytes.write(transactionFee.toBytes());
            ACTUtils.writeVarString(method, bytes);
            ACTUtils.writeVarString(args, bytes);
            result = bytes.toByteArray();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        operation.setPayload(result);
        try {
            JSONObject json = new JSONObject();
            json.put("type", operation.getOperationType().name().toLowerCase());
            JSONObject data = new JSONObject();
            data.put("caller", encodeAddress(from.getPublicKey()));
            data.put("balances", balancesToJson(balances));
            String address_to = transferTo.getAddress();
            // The JSON contract address gains the ACT prefix when it lacks one, while the payload
            // used the recipient's decoded bytes unchanged.
            if(!address_to.startsWith(PREFIX)) {
                address_to = PREFIX + address_to;
            }
            data.put("contract", address_to);
            data.put("costlimit", costLimit.toJson());
            data.put("transaction_fee", transactionFee.toJson());
            data.put("method", method);
            data.put("args", args);
            json.put("data", data);
            operation.setJson(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return operation;
    }

    public static ACTOperation createTransferContract(ACTAccount from, String to, long transferAmount, AssetAmount costLimit) {
        AssetAmount transactionFee = new AssetAmount(ACTTransaction.DEFAULT_FEE);
        byte[] address = new WithdrawCondition(from.getEncodedAddress()).getBalanceId();
        // Here the reserved total also includes the amount being sent: a cost limit of 1000, a
        // transfer of 5000 and a fee F give one balance entry of 6000 + F.
        long total = costLimit.getAmount() + transferAmount + transactionFee.getAmount();
        Map<byte[], Long> balances = new HashMap<>();
        balances.put(address, total);

        ACTOperation operation = new ACTOperation();
        operation.setOperationType(OperationType.TRANSFER_CONTRACT_OP_TYPE);
        AssetAmount transferAmountUint = new AssetAmount(transferAmount);
        byte[] result = null;
        try {
            ByteOutputStream bytes = new ByteOutputStream();
            // Unlike a contract call, the order here is: public key, cost limit, fee, transfer
            // amount, balances, then the raw contract address.
            bytes.write(from.getPublicKey());
            bytes.write(costLimit.toBytes());
            bytes.write(transactionFee.toBytes());
            bytes.write(transferAmountUint.toBytes());
            writeBalances(balances, bytes);
            // The raw address is decoded without the "CON" prefix, which the JSON view adds when
            // it is missing.
            bytes.write(toRawAddress(to));
            result = bytes.toByteArray();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        operation.setPayload(result);
        try {
            JSONObject json = new JSONObject();
            json.put("type", operation.getOperationType().name().toLowerCase());
            JSONObject data = new JSONObject();
            data.put("from", encodeAddress(from.getPublicKey()));
            data.put("costlimit", costLimit.toJson());
            data.put("transaction_fee", transactionFee.toJson());
            data.put("transfer_amount", transferAmountUint.toJson());
            data.put("balances", balancesToJson(balances));
            // Only the JSON id gains the ACT prefix when it is missing; an id such as "CONx"
            // becomes "ACTCONx" here, while the payload decoded "x" after stripping CON.
            String to_str = to;
            if (!to.startsWith(PREFIX)) {
                to_str = PREFIX + to_str;
            }
            data.put("contract_id", to_str);
            json.put("data", data);
            operation.setJson(json);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
        return operation;
    }

    // first 20 bytes of the Base58-decoded address; a contract id loses its "CON" prefix first
    private static byte[] toRawAddress(String address) {
        if (address.startsWith("CON")) {
            address = address.substring(3);
        }
        byte[] hash = Base58.decode(address);
        byte[] rawAddr = new byte[20];
        // A decoded value shorter than 20 bytes makes System.arraycopy throw
        // IndexOutOfBoundsException; any bytes after the 20th are dropped.
        System.arraycopy(hash, 0, rawAddr, 0, 20);
        return rawAddr;
    }

    /**
     * Each balance becomes a two-element array: the id rendered by hashToAddress, and the amount
     * as a decimal string, so an entry of 1500 gives [address, "1500"].
     */
    public static JSONArray balancesToJson(Map<byte[], Long> balances) throws JSONException {
        JSONArray balancesJson = new JSONArray();
        Set<Map.Entry<byte[], Long>> entrySet = balances.entrySet();
        for(Map.Entry<byte[], Long> entry: entrySet) {
            JSONArray b = new JSONArray();
            byte[] key = entry.getKey();
            b.put(ACTUtils.hashToAddress(key));
            b.put(entry.getValue().toString());
            balancesJson.put(b);
        }
        return balancesJson;
    }

    public static void writeBalances(Map<byte[], Long> balances, ByteOutputStream bytes) throws IOException {
        // The count goes first, as a varint. Then comes each key's raw bytes with no length
        // prefix, each followed by its amount written as a long, with entries in HashMap iteration
        // order.
        ACTUtils.writeVarInt(balances.size(), bytes);
        Set<Map.Entry<byte[], Long>> entrySet = balances.entrySet();
        for(Map.Entry<byte[], Long> entry: entrySet) {
            byte[] key = entry.getKey();
            bytes.write(key);
            bytes.writeLong(entry.getValue());
        }
    }
}
