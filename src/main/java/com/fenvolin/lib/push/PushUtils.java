/*
 * Helpers shared by the push code: posting work to the main looper, checking connectivity, mapping
 * push types to numeric channel ids, blocking until KDPushManager reports init, and finding the
 * current process name. The process name comes from Application.getProcessName on API 28 and
 * later. Before that, it comes from the framework ActivityThread through reflection, trying a
 * static field, a static method and the Application's loaded-APK field in that order.
 */
package com.fenvolin.lib.push;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class PushUtils {
	private final static Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
	/**
	 * Bound to the main looper when the class loads, so posted runnables run on the UI thread
	 * whichever thread posts them.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void runOnMainThreadDelayed(Runnable runnable, long delay) {
		mainHandler.postDelayed(runnable, delay);
	}

	public static void runOnMainThread(Runnable runnable) {
		runOnMainThreadDelayed(runnable, 0L);
	}

	/**
	 * A null context or any exception returns true, so callers treat the network as usable. Only a
	 * missing active network gives false; being available or connected is enough for true.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return true;
		}
		try {
			ConnectivityManager cn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nf = cn.getActiveNetworkInfo();
			if (nf == null) {
				return false;
			}
			return nf.isAvailable() || nf.isConnected();
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Null or unlisted types fall through to the same value as GETUI.
	 */
	public static int getChannelId(PushConstants.PushType type) {
		if (type == PushConstants.PushType.GETUI) {
			return 3001;
		} else if (type == PushConstants.PushType.XIAOMI) {
			return 2001;
		} else if (type == PushConstants.PushType.XINGE) {
			return 3002;
		} else if (type == PushConstants.PushType.HW) {
			return 2002;
		} else if (type == PushConstants.PushType.MZ) {
			return 2003;
		}
		return 3001;
	}

	/**
	 * Polls hasInit every 10 ms until it is true, with no timeout. An error is logged only when
	 * the wait took over a second.
	 */
	public static void waitForPushInit(Context context) {
		long startTime = System.currentTimeMillis();
		KDPushManager kdPushManager = KDPushManager.getInstance(context);
		if (!kdPushManager.hasInit()) {
			// The thread name string serves only as the monitor that wait(10) requires the caller
			// to own. Exceptions from wait are swallowed and polling continues.
			String lock = Thread.currentThread().getName();
			synchronized (lock) {
				while (!kdPushManager.hasInit()) {
					try {
						logger.v("wait push init:" + Thread.currentThread().getName());
						lock.wait(10);
					} catch (Throwable e) {

					}
				}
			}
		}
		long duration = System.currentTimeMillis() - startTime;
		if (duration > 1000) {
			logger.e("wait push init spent too much time:" + duration);
		}
	}
	
	/**
	 * The main process is the one whose name equals the package name. A null context or an empty
	 * name gives false.
	 */
	public static boolean isMainProcess(Context context) {
		if (context == null) {
			logger.e("======> isMainProcess context == null");
			return false;
		}
		String processName = getProcessName(context);
		if (TextUtils.isEmpty(processName)) {
			return false;
		}
		return context.getPackageName().equals(processName);
	}

	public static String getProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		} else {
			return getCurrentProcessName(context);
		}
	}
	
	/**
	 * Invokes currentProcessName on the found ActivityThread. Returns "" when none is found or the
	 * call throws.
	 */
	private static String getCurrentProcessName(Context context) {
		Object activityThread = getActivityThread(context);
		if (activityThread != null) {
			try {
				Method getProcessNameMethod = activityThread.getClass().getMethod("currentProcessName");
				getProcessNameMethod.setAccessible(true);
				return (String) getProcessNameMethod.invoke(activityThread);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * Returns the first non-null result of the three lookups, or null if all fail.
	 */
	private static Object getActivityThread(Context context) {
		Object activityThread = getActivityThreadInActivityThreadStaticField();
		if (activityThread != null) {
			return activityThread;
		}
		
		activityThread = getActivityThreadInActivityThreadStaticMethod();
		if (activityThread != null) {
			return activityThread;
		}
		
		activityThread = getActivityThreadInLoadedApkField(context);
		return activityThread;
	}
	
	private static Object getActivityThreadInActivityThreadStaticField() {
		try {
			Class<?> clazz = Class.forName("android.app.ActivityThread");
			final String fieldName = "sCurrentActivityThread";
			Field sCurrentActivityThreadField = clazz.getDeclaredField(fieldName);
			
			sCurrentActivityThreadField.setAccessible(true);
			return sCurrentActivityThreadField.get(null);
		} catch (Exception e) {
			logger.e("getActivityThreadInActivityThreadStaticField: " + e.getMessage());
		}
		return null;
	}
	
	private static Object getActivityThreadInActivityThreadStaticMethod() {
		try {
			Class<?> clazz = Class.forName("android.app.ActivityThread");
			final String methodName = "currentActivityThread";
			Method sCurrentActivityThreadMethod = clazz.getMethod(methodName);
			return sCurrentActivityThreadMethod.invoke(null);
		} catch (Exception e) {
			logger.e("getActivityThreadInActivityThreadStaticMethod: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Reads mLoadedApk from the given context as an Application field. If the context is not an
	 * Application instance, Field.get throws and the logged failure returns null.
	 */
	private static Object getActivityThreadInLoadedApkField(Context context) {
		try {
			Class<?> clazz = Application.class;
			final String loadedApkfieldName = "mLoadedApk";

			Field loadedApkField = clazz.getDeclaredField(loadedApkfieldName);
			loadedApkField.setAccessible(true);
			Object mLoadedApk = loadedApkField.get(context);
			final String activityThreadfieldName = "mActivityThread";
			Field activityThreadField = mLoadedApk.getClass().getDeclaredField(activityThreadfieldName);
			activityThreadField.setAccessible(true);
			return activityThreadField.get(mLoadedApk);
		} catch (Exception e) {
			logger.e("getActivityThreadInLoadedApkField: " + e.getMessage());
		}
		return null;
	}
}
