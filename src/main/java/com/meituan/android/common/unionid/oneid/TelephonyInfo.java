/*
 * Holds dual-SIM telephony details in one shared instance: device ids, SIM operators, data states
 * and SIM readiness for slots 0 and 1. loadTelephonyInfo first sets device-id and readiness
 * defaults from standard TelephonyManager calls. It then overwrites the fields through reflective
 * per-slot calls, trying the method names ending in Gemini and falling back to the plain names
 * when a call fails. It uses the context from the latest getInstance call, so getInstance must run
 * first, and the fields keep their values until the next load.
 */
package com.meituan.android.common.unionid.oneid;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class TelephonyInfo {
    private static final String TAG = TelephonyInfo.class.getSimpleName();
    private static TelephonyInfo instance = null;
    /**
     * Replaced on every getInstance call and read by loadTelephonyInfo. It is static and shared,
     * unlike the per-slot fields.
     */
    private static Context mContext = null;
    //imei号
    private String imei1;
    private String imei2;

    //sim卡运营商
    private String simOperator1;
    private String simOperator2;

    //数据网络状态
    private String dataState1 = "0";
    /**
     * These keep "0" until a load assigns them. A reflective method that returns null replaces
     * them with null.
     */
    private String dataState2 = "0";

    //sim卡状态
    private boolean simReady1;
    private boolean simReady2;

    private TelephonyInfo() {
    }

    /**
     * Creates the instance lazily under the class lock. The context is replaced even when the
     * instance already exists.
     */
    public static TelephonyInfo getInstance(Context context) {
        synchronized (TelephonyInfo.class) {
            if (instance == null) {
                instance = new TelephonyInfo();
            }
            mContext = context;
        }
        return instance;
    }

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public void loadTelephonyInfo() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // These defaults remain when both reflective batches fail on their first call: the
        // standard device id for slot 0 and null for slot 1. A null tm throws here before anything
        // is set.
        TelephonyInfo.instance.imei1 = tm.getDeviceId();
        TelephonyInfo.instance.imei2 = null;
        try {
            // Each batch runs in order. If a call fails partway, the fields already assigned in
            // this batch keep their values until the fallback batch overwrites them, and an
            // operator or data state the batch never reaches keeps its previous value.
            TelephonyInfo.instance.imei1 = TelephonyInfo.invokeSlotMethod(mContext, "getDeviceIdGemini", 0);
            TelephonyInfo.instance.imei2 = TelephonyInfo.invokeSlotMethod(mContext, "getDeviceIdGemini", 1);


            TelephonyInfo.instance.simOperator1 = invokeSlotMethod(mContext, "getSimOperatorGemini", 0);
            TelephonyInfo.instance.simOperator2 = invokeSlotMethod(mContext, "getSimOperatorGemini", 1);

            TelephonyInfo.instance.dataState1 = invokeSlotMethod(mContext, "getDataStateGemini", 0);
            TelephonyInfo.instance.dataState2 = invokeSlotMethod(mContext, "getDataStateGemini", 1);
        } catch (TelephonyInfo.SlotQueryException slotQueryException) {

            Log.e(TAG, "setCTelephoneInfo: ", slotQueryException);
            try {
                // The fallback batch uses the plain method names. Its failure is only logged.
                TelephonyInfo.instance.imei1 = TelephonyInfo.invokeSlotMethod(mContext, "getDeviceId", 0);
                TelephonyInfo.instance.imei2 = TelephonyInfo.invokeSlotMethod(mContext, "getDeviceId", 1);

                TelephonyInfo.instance.simOperator1 = invokeSlotMethod(mContext, "getSimOperator", 0);
                TelephonyInfo.instance.simOperator2 = invokeSlotMethod(mContext, "getSimOperator", 1);

                TelephonyInfo.instance.dataState1 = invokeSlotMethod(mContext, "getDataState", 0);
                TelephonyInfo.instance.dataState2 = invokeSlotMethod(mContext, "getDataState", 1);
            } catch (SlotQueryException ex) {
                Log.e(TAG, "setCTelephoneInfo: ", ex);
            }
        }


        // Readiness follows the same pattern: the standard SIM state for slot 0 and false for slot
        // 1, then the reflective per-slot variants.
        instance.simReady1 = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        instance.simReady2 = false;
        try {
            instance.simReady1 = isSimReadyInSlot(mContext, "getSimStateGemini", 0);
            instance.simReady2 = isSimReadyInSlot(mContext, "getSimStateGemini", 1);
        } catch (SlotQueryException slotQueryException) {
            Log.e(TAG, "setCTelephoneInfo: ", slotQueryException);
            //try get sim ready status
            try {
                instance.simReady1 = isSimReadyInSlot(mContext, "getSimState", 0);
                instance.simReady2 = isSimReadyInSlot(mContext, "getSimState", 1);
            } catch (SlotQueryException ex) {
                Log.e(TAG, "setCTelephoneInfo: ", ex);
            }
        }
    }


    /**
     * 通过反射的方法获取TelephonyManager定义的别的方法   双卡双待
     *
     * @param context 上下文
     * @param predictedMethodName 反射的方法名称
     * @param slotID 卡槽id
     * @return 数值
     */
    private static String invokeSlotMethod(Context context, String predictedMethodName, int slotID) throws SlotQueryException {
        String result = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Looks the method up by name, with one int parameter, on the runtime class of the
            // system TelephonyManager. A null return gives null. Any failure, including a missing
            // method or an exception from the call, is logged and rethrown as SlotQueryException.
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Method getSimID = telephonyClass.getMethod(predictedMethodName, int.class);
            Object ob_phone = getSimID.invoke(telephony, slotID);
            if (ob_phone != null) {
                result = ob_phone.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getOperatorBySlot: ", e);
            throw new SlotQueryException(predictedMethodName);
        }
        return result;
    }

    /**
     * Calls the given slot method reflectively and tells whether the SIM in that slot is ready.
     */
    private static boolean isSimReadyInSlot(Context context, String predictedMethodName, int slotID) throws SlotQueryException {
        boolean simReady;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(telephony.getClass().getName());
            Method getSimID = telephonyClass.getMethod(predictedMethodName, int.class);
            Object ob_phone = getSimID.invoke(telephony, slotID);
            // A null result counts as not ready. A non-numeric result throws
            // NumberFormatException, which becomes a SlotQueryException.
            simReady = ob_phone != null && Integer.parseInt(ob_phone.toString()) == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            Log.e(TAG, "getSIMStateBySlot: ", e);
            throw new SlotQueryException(predictedMethodName);
        }
        return simReady;
    }

    /**
     * A checked exception whose message is the name of the method that failed. Catching it lets
     * loadTelephonyInfo switch to the other naming scheme.
     */
    private static class SlotQueryException extends Exception {

        private static final long serialVersionUID = -3241033488141442594L;

        public SlotQueryException(String predictedMethod) {
            super(predictedMethod);
        }
    }
}
