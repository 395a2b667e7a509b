/*
 * Produces slow, normal and fast fee rates for BTC or ETH, from the remote fee service or from
 * values kept in the "forever_spfile" preferences, with hard-coded fallbacks. fetchFeeRates
 * requests the rates and passes the bean to toFeeEstimate, which checks each rate in chooseFee
 * against a per-coin ceiling from getFeeLimit. Any positive rate below its ceiling is written back
 * by storeFee together with an update timestamp, which isFeeFresh compares against a 30-minute
 * window. If the response is incomplete or the request fails, storedFeeEstimate rebuilds the
 * result through readStoredFee. The caller receives results only through FeeCallback.
 */
package com.dalmetix.wallet.blockchain;

import com.dalmetix.wallet.api.ApiClient;
import com.dalmetix.wallet.api.BaseObserver;
import com.dalmetix.wallet.api.RequestHelper;
import com.dalmetix.wallet.bean.FeeBean;
import com.dalmetix.wallet.util.SpUtils;

public class FeeManager {
	
	// BTC 从 API 没拉到的情况下的默认值
	public static final float DEFAULT_BTC_FEE_LOW = 160f;
	public static final float DEFAULT_BTC_FEE_AVERAGE = 260f;
	public static final float DEFAULT_BTC_FEE_FAST = 270f;
	/**
	 * The slow ceiling equals the slow default, 160, so an API slow rate of exactly 160 is not
	 * accepted and the stored or default value is used instead.
	 */
	public static final float BTC_FEE_LOW_LIMIT = DEFAULT_BTC_FEE_LOW;
	public static final float BTC_FEE_NORMAL_LIMIT = 600f;
	public static final float BTC_FEE_FAST_LIMIT = 900f;

	// ETH 从 API 没拉到的情况下, 默认的 feerate
	public static final float DEFAULT_ETH_GAS_LOW = 0.1f;
	public static final float DEFAULT_ETH_GAS_AVERAGE = 1f;
	public static final float DEFAULT_ETH_GAS_FAST = 15f;
	public static final float ETH_GAS_LOW_LIMIT = 30F;
	public static final float ETH_GAS_NORMAL_LIMIT = 100f;
	public static final float ETH_GAS_FAST_LIMIT = 200f;

	// 慢
	public static final int SPEED_SLOWEST = 1;

	// 正常
	public static final int SPEED_NORMAL = 2;

	// 快
	public static final int SPEED_FASTEST = 3;

	public static final String COIN_BTC = "BTC";

	public static final String COIN_ETH = "ETH";
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which fits in an int before it is widened to long.
	 */
	public static final long CACHE_TTL_MS = 1000 * 60 * 30; // 30分钟


	/**
	 * 判断缓存时间是否小于 30 分钟
	 *
	 * @param coin BTC 或 ETH
	 * @return true 小于
	 */
	public static boolean isFeeFresh(String coin) {
		// A timestamp that was never stored reads as 0, so the elapsed time is the whole span
		// since the epoch and the cache counts as stale. An unknown coin also yields false.
		if (COIN_BTC.equals(coin)) {
			long updateTime = SpUtils.get("btc_fee_update_time", 0L, "forever_spfile");
			return System.currentTimeMillis() - updateTime < CACHE_TTL_MS;
		}
		if (COIN_ETH.equals(coin)) {
			long updateTime = SpUtils.get("eth_gasprice_update_time", 0L, "forever_spfile");
			return System.currentTimeMillis() - updateTime < CACHE_TTL_MS;
		}
		return false;
	}

	/**
	 * 从 api 拉取 feerate
	 */
	public static void fetchFeeRates(String coin, final FeeCallback callback) {

		// Accepted rates are stored inside toFeeEstimate before the callback null check, so the
		// request still updates the cache even when callback is null.
		ApiClient.getApiService2().getFee(coin)
				.compose(RequestHelper.<FeeBean>applySchedulers())
				.subscribe(new BaseObserver<FeeBean>() {
					@Override
					public void handleSuccess(FeeBean data) {
						handleFees(data);
					}

					@Override
					protected void handleFailure(FeeBean data) throws Exception {
						onFeeBean(data);
					}

					// onNext is overridden without calling the base class, so every emitted bean
					// goes straight to handleFees.
					@Override
					public void onNext(FeeBean o) {
						handleFees(o);
					}

					public void handleFees(FeeBean data) {
						FeeEstimate result = toFeeEstimate(data, coin);
						if (null != callback) {
							callback.onFeesLoaded(result);
						}
					}

					// On a request error the caller gets the last stored rates, or the hard-coded
					// defaults if none were ever stored. Nothing is written on this path.
					@Override
					public void onError(Throwable e) {
						if (null != callback) {
							FeeEstimate result = storedFeeEstimate(coin);
							callback.onFeesLoaded(result);
						}
					}

					protected void onFeeBean(FeeBean data) throws Exception {
					}
				});

	}

	/**
	 * The API rates are used only if the data and all three speed entries are present. If any of
	 * them is null, the whole result comes from stored values, never a mix of the two.
	 */
	private static FeeEstimate toFeeEstimate(FeeBean feeBean, String coin) {
		FeeEstimate result = null;
		if (null != feeBean && null != feeBean.getData()
				&& null != feeBean.getData().getSlowest()
				&& null != feeBean.getData().getNormal()
				&& null != feeBean.getData().getFastest()) {
			float slowestFee = (float) feeBean.getData().getSlowest().getRate();
			float normalFee = (float) feeBean.getData().getNormal().getRate();
			float fastestFee = (float) feeBean.getData().getFastest().getRate();
			// Each speed is checked on its own, so one rate can be clamped while another is stored
			// or replaced by its stored value.
			slowestFee = chooseFee(coin, SPEED_SLOWEST, slowestFee);
			normalFee = chooseFee(coin, SPEED_NORMAL, normalFee);
			fastestFee = chooseFee(coin, SPEED_FASTEST, fastestFee);
			result = new FeeEstimate();
			result.setSlowRate(slowestFee);
			result.setNormalRate(normalFee);
			result.setFastRate(fastestFee);
		} else {
			result = storedFeeEstimate(coin);
		}
		return result;
	}

	private static FeeEstimate storedFeeEstimate(String coin) {
		FeeEstimate result = new FeeEstimate();
		float slowFee = readStoredFee(coin, SPEED_SLOWEST);
		float normalRate = readStoredFee(coin, SPEED_NORMAL);
		float fastRate = readStoredFee(coin, SPEED_FASTEST);
		result.setSlowRate(slowFee);
		result.setNormalRate(normalRate);
		result.setFastRate(fastRate);
		return result;
	}

	/**
	 * Returns 0 for an unknown coin or speed, because no branch assigns result.
	 */
	private static float readStoredFee(String coin, int speed) {
		float result = 0;
		if (COIN_BTC.equals(coin)) {
			switch (speed) {
				case SPEED_SLOWEST:
					result = SpUtils.get("btc_fee_low", DEFAULT_BTC_FEE_LOW, "forever_spfile");
					break;
				case SPEED_NORMAL:
					result = SpUtils.get("btc_fee_average", DEFAULT_BTC_FEE_AVERAGE, "forever_spfile");
					break;
				case SPEED_FASTEST:
					result = SpUtils.get("btc_fee_fast", DEFAULT_BTC_FEE_FAST, "forever_spfile");
					break;
			}
		} else if (COIN_ETH.equals(coin)) {
			switch (speed) {
				case SPEED_SLOWEST:
					result = SpUtils.get("eth_gasprice_low", DEFAULT_ETH_GAS_LOW, "forever_spfile");
					break;
				case SPEED_NORMAL:
					result = SpUtils.get("eth_gasprice_average", DEFAULT_ETH_GAS_AVERAGE, "forever_spfile");
					break;
				case SPEED_FASTEST:
					result = SpUtils.get("eth_gasprice_fast", DEFAULT_ETH_GAS_FAST, "forever_spfile");
					break;
			}
		}
		return result;
	}

	/**
	 * 传进来的 fee 小于设定值的正数，才算数
	 */
	private static float chooseFee(String coin, int speed, float fee) {

		// Traced for BTC normal (limit 600): 700 is clamped to 600 and not stored; 300 is stored
		// and returned; 0, a negative value or exactly 600 falls back to the stored rate, or to
		// 260 if none was stored. An unsupported coin throws here before anything is read.
		float limit = getFeeLimit(coin, speed);
		float defaultRate = readStoredFee(coin, speed);

		if (fee > limit) {
			fee = limit;
		} else if (fee < limit && fee > 0) {
			// 从接口上拿的而且小于限制值，那么用来作为新的默认值
			storeFee(coin, speed, fee);
		} else {
			fee = defaultRate;
		}
		return fee;
	}

	/**
	 * 获取 fee 限制值
	 */
	public static float getFeeLimit(String coin, int speed) {
		// A supported coin with an unknown speed returns -1. Only an unsupported coin throws.
		float limit = -1;
		if (COIN_BTC.equals(coin)) {
			switch (speed) {
				case SPEED_SLOWEST:
					limit = BTC_FEE_LOW_LIMIT;
					break;

				case SPEED_NORMAL:
					limit = BTC_FEE_NORMAL_LIMIT;
					break;

				case SPEED_FASTEST:
					limit = BTC_FEE_FAST_LIMIT;
					break;
			}

		} else if (COIN_ETH.equals(coin)) {
			switch (speed) {
				case SPEED_SLOWEST:
					limit = ETH_GAS_LOW_LIMIT;
					break;

				case SPEED_NORMAL:
					limit = ETH_GAS_NORMAL_LIMIT;
					break;

				case SPEED_FASTEST:
					limit = ETH_GAS_FAST_LIMIT;
					break;
			}

		} else {
			throw new RuntimeException("不支持的币种");
		}
		return limit;
	}


	private static void storeFee(String coin, int speed, float fee) {
		if (COIN_BTC.equals(coin)) {
			// The coin's timestamp is refreshed on every call, so storing any one of the three
			// speeds marks the whole set as fresh for isFeeFresh.
			SpUtils.put("btc_fee_update_time", System.currentTimeMillis(), "forever_spfile");
			switch (speed) {
				case SPEED_SLOWEST:
					SpUtils.put("btc_fee_low", fee, "forever_spfile");
					break;
				case SPEED_NORMAL:
					SpUtils.put("btc_fee_average", fee, "forever_spfile");
					break;
				case SPEED_FASTEST:
					SpUtils.put("btc_fee_fast", fee, "forever_spfile");
					break;
			}
		} else if (COIN_ETH.equals(coin)) {

			SpUtils.put("eth_gasprice_update_time", System.currentTimeMillis(), "forever_spfile");
			switch (speed) {
				case SPEED_SLOWEST:
					SpUtils.put("eth_gasprice_low", fee, "forever_spfile");
					break;
				case SPEED_NORMAL:
					SpUtils.put("eth_gasprice_average", fee, "forever_spfile");
					break;
				case SPEED_FASTEST:
					SpUtils.put("eth_gasprice_fast", fee, "forever_spfile");
					break;
			}
		}
	}

	/**
	 * 结果
	 */
	public static class FeeEstimate {
		/**
		 * Holds the rates exactly as chooseFee or readStoredFee produced them; no checking happens
		 * here.
		 */
		private float slowRate;
		private float normalRate;
		private float fastRate;

		public float getSlowRate() {
			return slowRate;
		}

		public void setSlowRate(float slowRate) {
			this.slowRate = slowRate;
		}

		public float getNormalRate() {
			return normalRate;
		}

		public void setNormalRate(float normalRate) {
			this.normalRate = normalRate;
		}

		public float getFastRate() {
			return fastRate;
		}

		public void setFastRate(float fastRate) {
			this.fastRate = fastRate;
		}
	}

	/**
	 * 结果回调
	 */
	public interface FeeCallback {
		void onFeesLoaded(FeeEstimate result);
	}

}
