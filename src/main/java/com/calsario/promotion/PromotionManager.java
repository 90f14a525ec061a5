/*
 * Keeps promotion attribution values (promotion id, channel, promotion-package flag, advertising
 * id) in static fields backed by preferences, and drives a one-time install report.
 * readPromotionConfig reads a JSON config text and passes its "pinfo" values to the setters and to
 * updatePromotionPackage, which stores the flag and calls sendInstall when the flag is true.
 * sendInstall creates or reuses one shared ReferrerTask, starts it while the network is connected,
 * and registers networkListener so an idle task is restarted after reconnection. A 200 response
 * clears the task, marks the install as sent and unregisters the listener, after which
 * readPromotionConfig and sendInstall do nothing.
 */
package com.calsario.promotion;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.norbelor.sdk.HolaAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

public class PromotionManager {

    /**
     * These caches count as unset when null or empty, so their getters re-read preferences on
     * every call until a non-empty value is stored.
     */
    private static String promotionId;
    private static String promotionChannel;
    private static String advertisingId;
	private static boolean apkPromotion;
	
	/**
	 * Shared by sendInstall, its callback and networkListener; null means no task has been made
	 * yet or the last one got a 200 reply.
	 */
	private static ReferrerTask installTask;

	private static void setPromotionId(String id) {
		promotionId = id;
		PreferenceUtil.putString("promotion_id", id);
	}
	
	public static String getPromotionId() {
		if (!TextUtils.isEmpty(promotionId)) {
			return promotionId;
		}
		promotionId = PreferenceUtil.getString("promotion_id");
		return promotionId;
	}

	public static String getPromotionChannel() {
		if (!TextUtils.isEmpty(promotionChannel)) {
			return promotionChannel;
		}

        promotionChannel = PreferenceUtil.getString("promotion_channel");
		return promotionChannel;
	}

	private static void setPromotionChannel(String channel) {
		promotionChannel = channel;
		PreferenceUtil.putString("promotion_channel", channel);
	}

    /**
     * Returns the URL-decoded "pid_c" preference, or "unknow" when it is absent or decoding
     * throws.
     */
    private static String getPidConfig() {
        String pid_c = "unknow";
        try {
            String pc = PreferenceUtil.getString("pid_c");
            if (!TextUtils.isEmpty(pc)) {
                pid_c = URLDecoder.decode(pc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid_c;
    }

    /**
     * Throws NullPointerException on a null argument; "(not+set)" is the form-encoded spelling of
     * "(not set)", where the space became a plus.
     */
    static boolean isGooglePlay(String utm_source) {
        if (utm_source.equals("google-play")
                || utm_source.equals("(not set)")
                || utm_source.equals("(not+set)")
                )
            return true;
        else
            return false;
    }

    static boolean isOrganic(String utm_medium) {
        if (utm_medium.equals("organic")
                || utm_medium.equals("(not set)")
                || utm_medium.equals("(not+set)")
                )
            return true;
        else
            return false;
    }


	/**
	 * Re-reads the preference on every call and overwrites the field, so only a stored "1" yields
	 * true and a missing value yields false.
	 */
	public static boolean isApkPromotion() {
        String promotionPacket = PreferenceUtil.getString("is_promotion_package");
        if (promotionPacket != null && !promotionPacket.isEmpty())
            apkPromotion = promotionPacket.equals("1");
        else
            apkPromotion = false;
		return apkPromotion;
	}

	private static void updatePromotionPackage(boolean promotion) {
        if (isApkPromotion() && !promotion) {
            String subc ="";
            String pid_c = getPidConfig();
            String[] list = pid_c.split(",");
            if (list.length >= 2)
                subc = list[1];
            HolaAnalysis.log("D1", getPromotionId() + "_" + subc);
        }
		apkPromotion = promotion;
		PreferenceUtil.putString("is_promotion_package", promotion ? "1" : "0");
		
        if (apkPromotion)
            sendInstall();
	}
	
	public static void setOptOutEnabled(int enable) {
		PreferenceUtil.putInt("optoutenabled", enable);
	}
	
	/**
	 * The context argument is not used.
	 */
	public static int getOptOutEnabled(Context context) {
		return PreferenceUtil.getInt("optoutenabled");
	}
	
	public static String getAdvertisingId() {
		if (!TextUtils.isEmpty(advertisingId)) {
			return advertisingId;
		}
		advertisingId = PreferenceUtil.getString("advertising_id");
		return advertisingId;
	}

    /**
     * Only restarts an existing idle task after reconnection, and only once the app createTime is
     * known; creating the task is left to sendInstall.
     */
    private static NetworkCallback networkListener = new NetworkCallback() {
        
        @Override
        public void onNetworkChanged(boolean isConnected, boolean isWifi) {
            if (isConnected && installTask != null && !installTask.isRunning() && !TextUtils.isEmpty(AnalysisController.getInstance().getAppInfo().createTime)) {
                if (SdkConfig.verboseLogEnabled)
                    Logger.log("===> Reffer GetterTask will restart after network ok.");
                installTask.start();
            }
        }
    };

    public static void sendInstall() {

        String isSend = PreferenceUtil.getString("is_send_install");
        boolean send = isSend != null && isSend.equals("1") ? true : false;
        if (SdkConfig.logEnabled)
            Logger.log("====> will sendInstall,isSend: " + send);
        // Skips when the install was already sent, createTime is empty, or the task is running.
        // The double-checked lock below keeps a single task when callers race.
        if (!send && !TextUtils.isEmpty(AnalysisController.getInstance().getAppInfo().createTime) 
                && (installTask == null || installTask.isRunning() == false)) {

            if (installTask == null) {
                synchronized (PromotionManager.class) {
                    if (installTask == null) {
                        installTask = new ReferrerTask();
                    }
                }
            }

            // The callback is replaced on each call, so only the latest one receives the result.
            installTask.setCallback(new RequestCallback() {

                @Override
                public void onComplete(String result, int httpCode) {
                    try {
                        if (SdkConfig.logEnabled)
                            Logger.log("===> Reffer GetterTask result: " + result);

                        // Clears the task under the same lock used to create it. A non-200 code
                        // keeps the task, so networkListener can restart it.
                        synchronized(PromotionManager.class) {
                            if (httpCode == 200)
                                installTask = null;
                        }

                        if (httpCode == 200) {
                            // Setting is_send_install to "1" stops later sendInstall calls and
                            // also makes readPromotionConfig skip the config file.
                            PreferenceUtil.putString("is_new_user","0");
                            PreferenceUtil.putString("receive_reffer","0");
                            PreferenceUtil.putString("is_send_install", "1");

                            NetworkMonitor.getInstance().removeCallback(networkListener );
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            // When offline the task is not started here; the listener added next starts it once
            // the network comes back.
            if (AnalysisController.getInstance().isNetworkConnected())
                installTask.start();

            NetworkMonitor.getInstance().addCallback(networkListener);
        }
    }

	/**
	 * Returns without a context, and does nothing once the install has been reported, so the
	 * stored promotion values stay fixed from then on.
	 */
	public static void readPromotionConfig() {
		if (AnalysisController.getInstance().getContext() == null)
			return;
		
        String isSend = PreferenceUtil.getString("is_send_install");
        boolean send = isSend != null && isSend.equals("1") ? true : false;
        if (!send) {
            String result = readConfigText("hola.conf", AnalysisController.getInstance().getContext().getResources());
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    // optString gives the text of "pinfo" whether it is a JSON string or a nested
                    // object, and that text is parsed again.
                    String pinfoText = json.optString("pinfo");
                    if (!TextUtils.isEmpty(pinfoText)) {
                        JSONObject pinfo = new JSONObject(pinfoText);
                        // A missing isPromotion reads as false, which clears the flag and may log
                        // D1. Empty promotionKey or promotionSubC values leave the previously
                        // stored ones in place.
                        boolean promotion = pinfo.optBoolean("isPromotion");
                        //isPromotion
                        updatePromotionPackage(promotion);
                        //promotionKey
                        String promotionKey = pinfo.optString("promotionKey");
                        if (!TextUtils.isEmpty(promotionKey))
                            setPromotionId(promotionKey);

                        //promotionSubC
                        String promotionSubC = pinfo.optString("promotionSubC");
                        if (!TextUtils.isEmpty(promotionSubC))
                            setPromotionChannel(promotionSubC);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}

    private static String readConfigText(String fname, Resources r) {
        String s = null;
        try {
            // Names starting with a slash, a backslash or the external storage path are opened as
            // files; any other name, such as "hola.conf", is opened from the app assets. Any
            // failure returns null.
            boolean fromfile = fname.startsWith("/") || fname.startsWith("\\")
                    || fname.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            InputStream is;
            if (fromfile) is = new FileInputStream(new File(fname));
            else is = r.getAssets().open(fname);
            s = readStream(is);
        } catch (final Exception e) {
            Log.i("===>", "Configuration file does not exist.");
        }
        return s;
    }

    /**
     * Copies the stream one byte at a time, decodes the bytes as UTF-8 and turns CRLF into LF. It
     * returns null if reading fails and closes the input stream in every case.
     */
    private static String readStream(InputStream is) {
        ByteArrayOutputStream bo = null;
        String result = null;
        try {
            bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            byte[] buff = bo.toByteArray();
            result = new String(buff, "UTF-8");
            result = result.replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
