/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by string
 * constants, plus helpers that build keys per account, device or menu. bind must run before any
 * other method, because every method reads the static field it sets. Every write goes through
 * apply, so the new value is readable at once and is saved to disk in the background.
 */
package lib.linktop.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class SPUtil {
	public static final String IS_LOGIN = "isLogin"; 
    public static final String LOGIN_TK = "login_tk";
    public static final String SOUND = "sound";
    public static final String VIBRATE = "vibrate";
    public static final String MOBILE = "mobile_";
	public static final String APP_ID = "app_id_";
	public static final String PLAT = "platform_";
    public static final String USER_NAME = "user_name_";
    public static final String PSW = "password_";
    public static final String EMAIL = "email_";
    public static final String GENDER = "gender_";
    public static final String PORTRAIT_REF = "portrait_ref_";
    public static final String COUNTRY_CODE = "country_code_";
    public static final String BIRTHDAY = "birthday_";
    public static final String USER_MODE= "userMode_";
    public static final String CURR_DEV = "current_device_id_";
    public static final String QR_CODE = "qr_code_";
    public static final String DEV_AK = "device_ak";
    public static final String DEV_SOFT_VERSION = "device_soft_version_";
    public static final String DEV_HARD_VERSION = "device_hard_version_";
    public static final String TEMP_UNIT_F = "is.temp.unit.f";


    private static final String CURR_MEMBER = "current_member_id_";
    private static final String ECG_TIME_REF = "time_ref";
    private static final String ECG_PLUS = "ecg_plus";//心电波形缩放
    private static final String FIRST_OPEN_MENU = "first_open_menu_";//首次打开菜单
	/**
	 * Set only by bind and read by every other method; it stays null until bind runs.
	 */
	private static SharedPreferences mSharedPreferences = null;
	
	public static void bind(Context context) {
		// Only the first call takes effect, so a later bind with another context keeps the
		// original preferences.
		if(null == mSharedPreferences) {
			// The application context is used instead of the one passed in, so a short-lived
			// context such as an activity is not held by this static field.
			mSharedPreferences =	PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
	}
	
	public static void removeKey(String key) {
		mSharedPreferences.edit().remove(key).apply();
    }
    
    public static void removeAll() {
    	// Clears every key in the default preferences file, not only the keys named in this class.
    	mSharedPreferences.edit().clear().apply();
    }
	
	public static void commitString(String key, String value) {
		// apply returns no result, so a failed disk write is not reported to the caller.
		mSharedPreferences.edit().putString(key, value).apply();
	}

	public static String getString(String key, String failValue) {
		return mSharedPreferences.getString(key, failValue);
	}

	public static void commitInt(String key, int value) {
		mSharedPreferences.edit().putInt(key, value).apply();
	}

	public static int getInt(String key, int failValue) {
		return mSharedPreferences.getInt(key, failValue);
	}

	public static void commitLong(String key, long value) {
		mSharedPreferences.edit().putLong(key, value).apply();
	}

	public static long getLong(String key, long failValue) {
		return mSharedPreferences.getLong(key, failValue);
	}

	public static void commitBoolean(String key, boolean value) {
		mSharedPreferences.edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean failValue) {
		return mSharedPreferences.getBoolean(key, failValue);
	}
	
	public static void commitFloat(String key, float value) {
		mSharedPreferences.edit().putFloat(key, value).apply();
	}
	
	public static float getFloat(String key, float failValue) {
		return mSharedPreferences.getFloat(key, failValue);
	}
	
	public static void commitStringSet(String key, Set<String> value) {
		mSharedPreferences.edit().putStringSet(key, value).apply();
	}
	
	public static Set<String> getStringSet(String key, Set<String> failValue){
		// Android forbids modifying the returned set, so callers should copy it before changing it
		// and storing it again.
		return mSharedPreferences.getStringSet(key, failValue);
	}
	
	/**
	 * 获取某设备_某用户-->当前所选的member.id
	 * @param accountId  账号
	 * @param devId  设备id
	 * @return  如果没有找到返回 空串""
	 */
	public static String getCurrMemberId(String accountId, String devId)
    {   
		// The key joins prefix, account and device; account "a1" with device "d2" gives
		// current_member_id_a1_d2.
		return getString(CURR_MEMBER + accountId + "_" + devId, "");
	}
	/**
	 * 设置当前用户所选的member.id
	 * @param accountId  账号
	 * @param devId  设备id
	 */
	public static void setCurrMemberId(String accountId, String devId, String memberId)
    {
		commitString(CURR_MEMBER + accountId + "_" + devId , memberId);
	}
	
	/**
	 * 心电获取秒数据参考秒数，默认 1
	 * @return  秒数
	 */
	public static int getEcgTimeReference()
	{
		// Returns 1 until setEcgTimeReference has stored a value.
		return getInt(ECG_TIME_REF, 1);
	}
	
	/**设置心电获取秒数据参考秒数*/
	public static void setEcgTimeReference(int second)
	{
		commitInt(ECG_TIME_REF, second);
	}
	
	/**设置心电波形放大倍数*/
	public static void setEcgPlus(float ecgPlus)
	{
		commitFloat(ECG_PLUS, ecgPlus);
	}
	
	/**获取心电波形放大倍数*/
	public static float getEcgPlus()
	{
		// Returns 1.0 until setEcgPlus has stored a value.
		return getFloat(ECG_PLUS, 1);
	}
	
	/** 获取某菜单是否首次打开 ，默认是true*/
	public static boolean isFirstOpenMenu(int menuId)
    {
		// The key is the prefix plus the menu id, for example first_open_menu_7. An absent key
		// reads as true until hasOpenedMenu stores false for that id.
		return getBoolean(FIRST_OPEN_MENU + menuId,true);
	}
	/** 设置 某个菜单已经打开过了 */
	public static void hasOpenedMenu(int menuId)
    {
		commitBoolean(FIRST_OPEN_MENU + menuId, false);
	}
	
}
