package com.dalmetix.wallet.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmetix.wallet.bean.TransactionsBean.DataBean.TxsBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TxRecordUtilTest {

    private static TxsBean tx(String hash, String nonce, boolean success, long timestamp) {
        TxsBean bean = new TxsBean();
        bean.setHash(hash);
        bean.setFrom("0xfrom");
        bean.setTo("0xto");
        bean.setNonce(nonce);
        bean.setPending(!success);
        bean.setTimestamp(timestamp);
        return bean;
    }

    @Test
    public void pendingRecordIsMergedUntilTheServerListsIt() throws Exception {
        TxRecordUtil util = TxRecordUtil.getInstance();
        if (readHelper(util) == null) {
            util.init(RuntimeEnvironment.getApplication());
        }
        util.clear();
        long now = System.currentTimeMillis() / 1000;
        assertTrue(util.insert("ETH", "ETH", "", tx("0xpending", "5", false, now)).blockingFirst() >= 0);

        List<TxsBean> page = new ArrayList<>();
        page.add(tx("0xold", "4", true, now - 100));
        List<TxsBean> merged = util.mergeTransactions("ETH", "ETH", "", page, 1);
        assertEquals(2, merged.size());
        assertEquals("0xpending", merged.get(0).getHash());

        // the server now holds it (same sender and nonce): the local record is dropped
        List<TxsBean> next = new ArrayList<>();
        next.add(tx("0xpending", "5", false, now));
        assertEquals(1, util.mergeTransactions("ETH", "ETH", "", next, 1).size());
        assertEquals(0, util.queryTransactions("ETH", "ETH", "").size());
    }

    private static Object readHelper(TxRecordUtil util) throws Exception {
        Field field = TxRecordUtil.class.getDeclaredField("helper");
        field.setAccessible(true);
        return field.get(util);
    }
}
