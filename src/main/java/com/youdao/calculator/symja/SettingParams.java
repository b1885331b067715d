/*
 * Keeps the calculator's settings in static fields that init loads once from preferences and the
 * getters then serve from memory. Each setting has a preference key read from string resources and
 * a cached value. init must run before the other methods, since until then most keys and values
 * are null or zero. The record-id and visibility setters write through to preferences, while
 * setParams changes only the cached copy.
 */
package com.youdao.calculator.symja;

import android.content.Context;

import com.youdao.calculator.R;
import com.youdao.tools.PreferenceUtil;

public class SettingParams {
	private static Context mContext=null;
	private static String mPrefKeyFormula="formula_key";
	private static String mPrefKeyFontSize;
	private static String mFontSizeDefault;
	private static String mFontSize;
	private static String mPrefKeyDegreeUnit;
	private static String mDegreeUnitDefault;
	private static String mDegreeUnit;
	private static String mPrefKeyFraction;
	private static String mFractionDefault;
	private static int mPrecision;
	private static String mPrefKeyRecordId;
	private static int mUploadedRecordId;
	private static String mPrefKeyGameRecordId;
	private static int mUploadedGameRecordId;
	private static String mPrefKeyExampleVisibility;
	private static boolean mExampleVisibility;
	private static String mPrefKeyProcessVisibility;
	private static boolean mProcessVisibility;

	/**
	 * Reads the debug flag from resources; before init sets mContext the call throws, which is
	 * caught and reported as false.
	 */
	public static boolean isDebug(){
		try {
			return mContext.getResources().getBoolean(R.bool.isdebug);
		} catch (Throwable t) {
			return false;
		}
	}

	private static String mLastFromula="";
	public static String getNewlineStr() {
		return "\\n";
	}

	private static int newlinePatternLen = -1;

	/**
	 * Computes the length once and caches it; getNewlineStr returns the two characters backslash
	 * and n, so the cached value is 2.
	 */
	public static int getNewlinePatternLen() {
		if (newlinePatternLen <= 0) {
			newlinePatternLen = getNewlineStr().length();
		}		
		return newlinePatternLen;
	}

	/**
	 * Stores the application context rather than the one passed in. For each setting it resolves
	 * the key from resources and loads the stored value, falling back to the resource default, to
	 * -1 for both record ids, and to true for both visibility flags.
	 */
	public static void init(Context applicationContext){
		Context context =applicationContext.getApplicationContext();
		mContext=context;
		mLastFromula="";
		mPrefKeyFontSize=context.getResources().getString(R.string.pref_key_font_size);
		mFontSizeDefault=context.getResources().getString(R.string.font_size_default);
		mFontSize=PreferenceUtil.getString(mPrefKeyFontSize,mFontSizeDefault);

		mPrefKeyDegreeUnit=context.getResources().getString(R.string.pref_key_degree_unit);
		mDegreeUnitDefault=context.getResources().getString(R.string.degree_unit_default);
		mDegreeUnit=PreferenceUtil.getString(mPrefKeyDegreeUnit,mDegreeUnitDefault);

		mPrefKeyFraction=context.getResources().getString(R.string.pref_key_fraction_digits);
		mFractionDefault=context.getResources().getString(R.string.setting_fraction_default);
		// The fraction-digits preference is stored as a string, so a value that is not an integer
		// makes Integer.valueOf throw NumberFormatException and stops init here.
		mPrecision=Integer.valueOf(PreferenceUtil.getString(mPrefKeyFraction, mFractionDefault));

		mPrefKeyRecordId=context.getResources().getString(R.string.pref_key_uploaded_max_recordId);
		mUploadedRecordId=PreferenceUtil.getInt(mPrefKeyRecordId, -1);

		mPrefKeyGameRecordId=context.getResources().getString(R.string.pref_key_uploaded_max_recordGameId);
		mUploadedGameRecordId=PreferenceUtil.getInt(mPrefKeyGameRecordId, -1);

		mPrefKeyExampleVisibility=context.getResources().getString(R.string.pref_key_example_visibility);
		mExampleVisibility=PreferenceUtil.getBoolean(mPrefKeyExampleVisibility,true);

		mPrefKeyProcessVisibility=context.getResources().getString(R.string.pref_key_process_visibility);
		mProcessVisibility=PreferenceUtil.getBoolean(mPrefKeyProcessVisibility,true);
	}

	/**
	 * Matches the key against the keys loaded by init and updates only the in-memory value, so
	 * nothing reaches preferences and an unknown key is ignored. Numeric settings go through
	 * Integer.valueOf and throw on non-numeric text. Boolean.valueOf yields true only for "true",
	 * ignoring case.
	 */
	public static void setParams(String at,String value){
		if(at.equals(mPrefKeyFontSize)){
			mFontSize=value;
		}else if(at.equals(mPrefKeyDegreeUnit)){
			mDegreeUnit=value;
		}else if(at.equals(mPrefKeyFraction)){
			mPrecision=Integer.valueOf(value);
		}else if(at.equals(mPrefKeyRecordId)){
			mUploadedRecordId=Integer.valueOf(value);
		}else if(at.equals(mPrefKeyGameRecordId)){
			mUploadedGameRecordId=Integer.valueOf(value);
		}else if(at.equals(mPrefKeyExampleVisibility)){
			mExampleVisibility=Boolean.valueOf(value);
		}else if(at.equals(mPrefKeyProcessVisibility)){
			mProcessVisibility=Boolean.valueOf(value);
		}
	}


	public static void setLastFormula(String formula){
	}

	/**
	 * Takes the LaTeX form of the current formula from SymjaManager and hands it to
	 * setLastFormula(String).
	 */
	public static void setLastFormula(){
		String formula=SymjaManager.getInstance().getFormulaLaTex();
		setLastFormula(formula);
	}

	public static String getLastFormula(){
		return mLastFromula;
	}

	public static String getFontSize() {
		return mFontSize;
	}

	public static String getDegreeUnit() {
		return mDegreeUnit;
	}

	public static String getUnKnown() {
		return "x";
	}

	public static int getPrecision() {
		return mPrecision;
	}

	/**
	 * Type 1 selects the game record id; every other type returns the regular one, and either is
	 * -1 when nothing was stored.
	 */
	public static int getUploadedRecordId(int type) {
		if(type==1){
			return mUploadedGameRecordId;
		}
		return mUploadedRecordId;
	}

	/**
	 * Type 0 updates the regular record id and any other type updates the game one; both the
	 * cached field and the preference are written.
	 */
	public static void setUploadedRecordId(int id,int type) {
		if(type==0){
			mUploadedRecordId=id;
			PreferenceUtil.putInt(mPrefKeyRecordId, id);
		}else{
			mUploadedGameRecordId=id;
			PreferenceUtil.putInt(mPrefKeyGameRecordId, id);
		}
	}

	public static void reduceNIntePoints() {

	}

	public static boolean getExampleVisibility(){
		return mExampleVisibility;
	}

	/**
	 * Updates the cached flag and persists it under the key loaded by init.
	 */
	public static void setExampleVisibility(boolean b){
		mExampleVisibility=b;
		PreferenceUtil.putBoolean(mPrefKeyExampleVisibility,b);
	}

	public static boolean getProcessVisibility(){
		return mProcessVisibility;
	}

	public static void setProcessVisibility(boolean b){
		mProcessVisibility=b;
		PreferenceUtil.putBoolean(mPrefKeyProcessVisibility,b);
	}
}
