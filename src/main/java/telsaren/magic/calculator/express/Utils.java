/*
 * Maps keypad view ids to calculator keys and gives small lookup helpers used across the UI.
 * COMPUTE_KEYS and COMPUTE_KEYS_TO_VIEWIDS are parallel arrays, so toComputeKeyFromViewId finds an
 * id's position in one and returns the key at the same position in the other. The index overloads
 * are linear searches that callers use as membership tests against -1. checkIsInt tests whether a
 * BigInteger's magnitude fits under Integer.MAX_VALUE. isConnectedToInternet asks the system
 * connectivity service about the active network.
 */
package telsaren.magic.calculator.express;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.math.BigInteger;

import telsaren.magic.R;

public class Utils {
	public static final boolean DEBUG = true;
	
	public static void Test(Class clazz, String log) {
		Log.i(clazz.getName(), log);
	}
	
    /**
     * Must stay index-aligned with COMPUTE_KEYS_TO_VIEWIDS: entry i here is the key for view id i
     * there, and an extra view id with no matching key would make the lookup read past the end of
     * this array.
     */
    public static final ComputeKey[] COMPUTE_KEYS = {
    	ComputeKey._0, ComputeKey._1, ComputeKey._2, ComputeKey._3,
    	ComputeKey._4, ComputeKey._5, ComputeKey._6, ComputeKey._7, 
    	ComputeKey._8, ComputeKey._9, 	
    	ComputeKey.Dot, ComputeKey.Add, ComputeKey.Minus,
    	ComputeKey.Multiply, ComputeKey.Divide, ComputeKey.Factorial, 
    	ComputeKey.Fraction, ComputeKey.Extract, ComputeKey.Parentheses, ComputeKey.Absolute,
    	ComputeKey.E, ComputeKey.PI, ComputeKey.I, ComputeKey.X, ComputeKey.Y,
    	ComputeKey.Z, ComputeKey.a, ComputeKey.b, ComputeKey.c,
    	ComputeKey.Lg, ComputeKey.Ln, ComputeKey.Sin, ComputeKey.Cos, ComputeKey.Tan,
    	ComputeKey.Asin, ComputeKey.Acos, ComputeKey.Atan, ComputeKey.Log,
    	ComputeKey.Cot, ComputeKey.Sec, ComputeKey.Csc,
    	ComputeKey.Acot, ComputeKey.Asec, ComputeKey.Acsc,
    	ComputeKey.Sinh, ComputeKey.Cosh, ComputeKey.Tanh,
    	ComputeKey.A, ComputeKey.C, ComputeKey.Lim,
    	ComputeKey.Infinity, ComputeKey.Diff, ComputeKey.Integrate
    };
    
    private static final int[] COMPUTE_KEYS_TO_VIEWIDS = {
    	R.id.cell_0, R.id.cell_1, R.id.cell_2, R.id.cell_3,
    	R.id.cell_4, R.id.cell_5, R.id.cell_6, R.id.cell_7,
    	R.id.cell_8, R.id.cell_9, 
    	R.id.cell_dot, R.id.cell_add, R.id.cell_minus, 
    	R.id.cell_multiply, R.id.cell_divide, R.id.cell_factorial, R.id.cell_fraction,
    	R.id.cell_radical, R.id.cell_parentheses, R.id.cell_absolute,
    	R.id.cell_e, R.id.cell_pi, R.id.cell_i, R.id.cell_X, R.id.cell_Y, R.id.cell_Z,
    	R.id.cell_a, R.id.cell_b, R.id.cell_c, 
    	R.id.cell_lg, R.id.cell_ln,
    	R.id.cell_sin, R.id.cell_cos, R.id.cell_tan,
    	R.id.cell_asin, R.id.cell_acos, R.id.cell_atan, R.id.cell_log,
    	R.id.cell_cot, R.id.cell_sec, R.id.cell_csc,
    	R.id.cell_acot, R.id.cell_asec, R.id.cell_acsc,
    	R.id.cell_sinh, R.id.cell_cosh, R.id.cell_tanh,
    	R.id.cell_A, R.id.cell_C, R.id.cell_lim,
    	R.id.cell_infinity, R.id.cell_diff, R.id.cell_integrate
    };
    
	/**
	 * Linear scan over the view ids. It returns null for ids with no key, such as equal, delete or
	 * the cursor moves, and callers use that null to route the press elsewhere.
	 */
	public static ComputeKey toComputeKeyFromViewId(int viewId) {
    	for(int i = 0, n = COMPUTE_KEYS_TO_VIEWIDS.length; i < n; i++){
    		if(COMPUTE_KEYS_TO_VIEWIDS[i] == viewId)
    			return COMPUTE_KEYS[i];
    	}
    	return null;
    }
	
	public static final BigInteger MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
	/**
	 * max(|a|, MAX_INT) equals MAX_INT only when |a| <= MAX_INT. For example, 5 gives true, and
	 * 2147483648 gives a max of 2147483648, which is false.
	 */
	public static boolean checkIsInt(BigInteger a) {
		BigInteger max = a.abs().max(MAX_INT);
		return max.equals(MAX_INT);
	}
	
	/**
	 * Scans every ComputeKey by its Id field and returns the first match, or null when no key
	 * carries that id.
	 */
	public static ComputeKey fromId(int keyId) {
		for(ComputeKey key : ComputeKey.values()) {
			if(key.Id == keyId)
				return key;
		}
		return null;
	}
	
	/**
	 * Returns the first matching position, or -1 when the value is absent or the array is empty.
	 */
	public static int index(int[] array, int targetValue) {
		for(int i = 0, n = array.length; i < n; i++) {
			if(array[i] == targetValue)
				return i;
		}
		return -1;
	}
	
	public static int index(String[] array, String targetValue) {
		for(int i = 0, n = array.length; i < n; i++) {
			// Called on the element, so a null entry in the array throws instead of being skipped.
			if(array[i].equals(targetValue))
				return i;
		}
		return -1;
	}
	
	public static int index(ComputeKey[] array, ComputeKey targetValue){
		for(int i = 0, n = array.length; i < n; i++) {
			// Compares references, which is exact for enum constants.
			if(array[i] == targetValue)
				return i;
		}
		return -1;
	}
	
	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when there is no active network, and that case counts as not connected.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
