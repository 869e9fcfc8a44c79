/*
 * Converts a status code plus a list of JSON strings into the same status code plus a list of
 * typed measurement beans, as an RxJava Func1 step. The constructor fixes which measurement kind
 * is read and which bean class is created. call switches on that kind and passes each string to
 * the matching parse2 method. Each parse2 method reads its fields with the org.json opt getters,
 * so a missing key falls back to a default instead of failing, and gets its bean from newBean.
 */
package lib.linktop.common;

import java.util.ArrayList;
import java.util.List;

import lib.linktop.obj.DataFile;
import lib.linktop.obj.DataKey;
import lib.linktop.obj.LoadBean;
import lib.linktop.obj.LoadBgBean;
import lib.linktop.obj.LoadBpBean;
import lib.linktop.obj.LoadBtBean;
import lib.linktop.obj.LoadECGBean;
import lib.linktop.obj.LoadSpO2Bean;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

public class LoadBeanParseFunc1 implements Func1<ResultPair<List<String>>,ResultPair<List<LoadBean>>> {
	
	/**
	 * Selects which parse2 method call uses for every entry in the list.
	 */
	private final DataFile dataFile;
	/**
	 * Only its runtime class is used, as the template for newBean; this instance itself is never
	 * filled.
	 */
	private final LoadBean loadBean;
	/**
	 * loadBean's class must be the subclass that matches dataFile (for example LoadBpBean for
	 * DATA_BP), or the cast in the parse method throws ClassCastException. Each entry is parsed into
	 * a new bean of that class.
	 */
	public LoadBeanParseFunc1(DataFile dataFile, LoadBean loadBean) {
		this.dataFile = dataFile;
		this.loadBean = loadBean;
	}
	
	/**
	 * Builds a fresh instance of the template's class through its no-argument constructor.
	 * Reflection failures are rethrown as JSONException, so call treats them like unparseable JSON
	 * and skips that entry.
	 */
	private LoadBean newBean() throws JSONException {
		try {
			return loadBean.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new JSONException(e.toString());
		}
	}
	
	@Override
	public ResultPair<List<LoadBean>> call(ResultPair<List<String>> src) {
		final int first = src.first;
		final List<String> jsonList = src.second;
		
		// Any status other than 200, or a missing or empty list, passes the status through with a
		// null list, so callers must check the second value for null.
		if(first != 200 || jsonList == null || jsonList.isEmpty())
		{
			return ResultPair.create(first,null);
		}
		
		final List<LoadBean> list = new ArrayList<>();
		LoadBean bean;
		for(String json : jsonList)
		{
			// Reset on each pass so that a failed parse, or a dataFile outside the five cases,
			// leaves null. The entry is then dropped instead of the previous bean being added
			// again.
			bean = null;
			try {
				switch (dataFile)
				{
					case DATA_BP:
						bean = parse2LoadBPBean(json);
						break;
					case DATA_BT:
						bean = parse2LoadBTBean(json);
						break;
					case DATA_SPO2:
						bean = parse2LoadSpO2Bean(json);
						break;
					case DATA_ECG:
						bean = parse2LoadECGBean(json);
						break;
					case DATA_BG:
						bean = parse2LoadBGBean(json);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(null == bean)
				continue;
			list.add(bean);
		}
		// This list can be empty when every entry was dropped, unlike the null returned for a bad
		// status.
		return ResultPair.create(first,list);
	}
	
	private LoadBpBean parse2LoadBPBean(String json) throws JSONException {
		final JSONObject jsonObj = new JSONObject(json);
		// 时间
		final long ts = jsonObj.optLong(DataKey.TS);// utc ms
		// 高压
		final int sbp = jsonObj.optInt(DataKey.SBP); // mmhg
		// 低压
		final int dbp = jsonObj.optInt(DataKey.DBP); // mmhg
		// 心率
		final int hr = jsonObj.optInt(DataKey.HR); // 次/分
		// optLong and optInt return 0 for an absent or non-numeric key, so a missing field becomes
		// a zero reading rather than an error.
		final LoadBpBean bp = (LoadBpBean) newBean();
		bp.setTs(ts);
		bp.setSbp(sbp);
		bp.setDbp(dbp);
		bp.setHr(hr);
		return bp;
	}
	
	private LoadBtBean parse2LoadBTBean(String json) throws JSONException {
		final JSONObject jsonObj = new JSONObject(json);
		final long ts = jsonObj.optLong(DataKey.TS); // 时间
		// optDouble returns NaN, not 0, when the key is absent, so temperature and glucose values
		// can be NaN.
		final double temp = jsonObj.optDouble(DataKey.TEMP); // 体温
		final LoadBtBean bt = (LoadBtBean) newBean();
		bt.setTs(ts);
		bt.setTemp(temp);
		return bt;
	}
	
	private LoadSpO2Bean parse2LoadSpO2Bean(String json) throws JSONException{
		final JSONObject jsonObj = new JSONObject(json);
		final long ts = jsonObj.optLong(DataKey.TS); // 时间
		final int ox = jsonObj.optInt(DataKey.OX); // 血氧
		final int hr = jsonObj.optInt(DataKey.HR); // 心率
		final LoadSpO2Bean spo2h = (LoadSpO2Bean) newBean();
		spo2h.setTs(ts);
		spo2h.setValue(ox);
		spo2h.setHr(hr);
		return spo2h;
	}
	
	private LoadBgBean parse2LoadBGBean(String json) throws JSONException{
		final JSONObject jsonObj = new JSONObject(json);
		final long ts = jsonObj.optLong(DataKey.TS); // 时间
		final double val = jsonObj.optDouble(DataKey.BG); // 血糖
		final LoadBgBean bg = (LoadBgBean) newBean();
		bg.setTs(ts);
		bg.setValue(val);
		return bg;
	}
	
	private LoadECGBean parse2LoadECGBean(String json) throws JSONException {
		final JSONObject jsonObj = new JSONObject(json);
		final long ts = jsonObj.optLong(DataKey.TS); // 时间
		final long duration = jsonObj.optLong(DataKey.DURATION); //持续时长
		final int r2r = jsonObj.optInt(DataKey.R2R);
		final int hr = jsonObj.optInt(DataKey.HR); // 心率(次／分）
		final int hrv = jsonObj.optInt(DataKey.HRV); // 心率变异性
		final int mood = jsonObj.optInt(DataKey.MOOD); // 情绪
		final int rr = jsonObj.optInt(DataKey.RR); // 呼吸率（次／分钟）
		// optString returns an empty string when the wave key is absent.
		final String wave = jsonObj.optString(DataKey.WAVE);//波形
		
		final LoadECGBean ecg = (LoadECGBean) newBean();
		ecg.setTs(ts);
		ecg.setDuration(duration);
		ecg.setR2r(r2r);
		ecg.setHr(hr);
		ecg.setHrv(hrv);
		ecg.setMood(mood);
		ecg.setRr(rr);
		ecg.setWave(wave);
		return ecg;
	}
	
}
