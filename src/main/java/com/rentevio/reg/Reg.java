/*
 * Gates the app behind a registration code and an optional trial period. init keeps the
 * application context and runs checkEnvironment, which asks the native checkEnv for a state and,
 * for an authorized trial, works out the expiry from CREATE_TIME plus S3 days or TRIAL_PERIOD
 * months, then starts a CalTrialPeriod thread. runRegister passes a code to the native register
 * and runs the same expiry check synchronously. It also checks a marker file in public DCIM
 * storage, which refuses a different code on a device that already held a trial. Trial time comes
 * from a server clock, or falls back to the device clock guarded by a timestamp cached in ul.dat,
 * and TIME_LEFT holds the result for getTimeLeft. When a trial ends or online verification fails,
 * clearCache wipes the reg directory and disconnects active sessions on the main thread.
 */
package com.rentevio.reg;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册类
 */
public final class Reg {

    /**
     * 授权成功
     */
    public static final int STATE_AUTHORIZED = 0;
    /**
     * 未经授权
     */
    public static final int STATE_UNAUTHORIZED = -1;
    /**
     * 无效的注册码
     */
    public static final int STATE_INVALID_ID = -2;
    /**
     * 当前设备已经试用过了
     */
    public static final int STATE_HAVE_TRIED = -10;
    /**
     * 试用期已过
     */
    public static final int STATE_TRIAL_PERIOD_END = -11;
    /**
     * 验证失败
     */
    public static final int STATE_VERIFY_FAIL = -12;
    /**
     * 系统异常
     */
    public static final int STATE_ERROR = -1000;

    private static final String TAG = "Reg";
    /**
     * Holds the application context softly. Every public entry point reads it through getContext
     * and gives up with STATE_ERROR or an early return when it is null, either because init was
     * never called or because the reference was cleared.
     */
    private static SoftReference<Context> sContext;
    //native method

    private static synchronized native int checkEnv(Context context);

    /**
     * The four native calls are static synchronized, so they lock Reg.class and never run at the
     * same time as each other. register reports whether the code was accepted, and runRegister
     * goes on to the trial checks only when it is true.
     */
    private static synchronized native boolean register(Context context, String regID);

    private static synchronized native boolean unregister(Context context, String regID);

    private static synchronized native int onlineVerify(Context context);

    static {
        // Runs once when the class is initialized; if the reg native library cannot be found, the
        // first use of Reg fails with UnsatisfiedLinkError.
        System.loadLibrary("reg");
    }

    /**
     * Returns null before init, or after the soft context reference has been cleared.
     */
    private static String getCacheDir() {
        Context context = getContext();
        if (context != null) {
            return getCacheDir(context);
        }
        return null;
    }

    /**
     * Builds the app-private directory from the package name, e.g. package a.b gives
     * /data/data/a.b/reg. It holds ac.dat and the trial timestamp file ul.dat, and clearCache
     * empties it.
     */
    private static String getCacheDir(Context context) {
        return String.format("/data/data/%s/reg", context.getApplicationContext().getPackageName());
    }

    public static File getAuthCodeFile(Context context) {
        return new File(getCacheDir(context), "ac.dat");
    }

    /**
     * Must be called before any other public method. It keeps only the application context, so an
     * Activity passed in is not retained, records the product model and runs checkEnvironment,
     * whose state code is discarded here.
     */
    public static void init(Context context, String productModel) {
        sContext = new SoftReference<>(context.getApplicationContext());
        PRODUCT_MODEL = productModel;
        checkEnvironment();
    }

    private static Context getContext() {
        return sContext != null ? sContext.get() : null;
    }

    /**
     * Deletes the plain files directly inside the reg directory; delete fails on a non-empty
     * nested directory, so such a directory is left in place. It then resets TRIAL_PERIOD and
     * TIME_LEFT, so isTrialVersion reports false and getTimeLeft reports zeros. Nothing happens
     * when there is no context.
     */
    private static void clearCache(boolean stopService) {
        Context context = getContext();
        if (context != null) {
            File cacheDir = new File(getCacheDir(context));
            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
            TRIAL_PERIOD = null;
            TIME_LEFT = 0;
            // Disconnection is posted to the main looper because clearCache is reached from
            // background threads, namely CalTrialPeriod and the online-verify thread. With
            // stopService false, as in runRegister, open sessions are left alone.
            if (stopService) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        IConnection conn = YK.getConnection();
                        if (conn != null) {
                            conn.disconnectFromUser();
                        }
                        IRemoteControl remote = Config.getRemoteControl();
                        if (remote != null) {
                            remote.disconnect();
                        }
                    }
                });
            }
        }
    }

    /**
     * 验证注册信息
     * @return 状态码
     */
    public static int checkEnvironment() {
        // Maps the native state: STATE_INVALID_ID and STATE_UNAUTHORIZED pass through unchanged,
        // and STATE_AUTHORIZED triggers the trial check. Any other code, including
        // STATE_HAVE_TRIED or STATE_TRIAL_PERIOD_END, becomes STATE_ERROR.
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "没有初始化");
            return STATE_ERROR;
        }
        // 获取验证码进行验证
        int state = checkEnv(context);
        switch (state) {
            case STATE_INVALID_ID:
                break;
            case STATE_UNAUTHORIZED:
                break;
            case STATE_AUTHORIZED:
                //验证试用期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                Calendar calendar = Calendar.getInstance();
                try {
                    // Some values land in the catch below and turn the result into STATE_ERROR: a
                    // CREATE_TIME that is null or not in the yyyy-MM-dd HH:mm:ss pattern, or a
                    // TRIAL_PERIOD that is not an integer.
                    calendar.setTime(sdf.parse(CREATE_TIME));
                    long createTime = calendar.getTimeInMillis();
                    int trialMonth = Integer.valueOf(TRIAL_PERIOD);
                    // A TRIAL_PERIOD of zero or less means a full license, so no expiry thread is
                    // started.
                    if (trialMonth > 0) {
                        try {
                            // S3 takes precedence as a day count. Only when it does not parse
                            // (null or non-numeric) are trialMonth months added instead. For
                            // example, with a positive TRIAL_PERIOD, S3 = "30" adds 30 days, while
                            // S3 = null with TRIAL_PERIOD = "3" adds three months.
                            calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(S3));
                        } catch (Exception e) {
                            calendar.add(Calendar.MONTH, trialMonth);
                        }
                        long expire = calendar.getTimeInMillis();
                        CalTrialPeriod calTrialPeriod = new CalTrialPeriod(createTime, expire, getCacheDir(context));
                        // The check runs on its own thread because it makes a network request.
                        // This method still returns STATE_AUTHORIZED, and an expired trial is
                        // acted on later, when the thread calls clearCache(true).
                        calTrialPeriod.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    state = STATE_ERROR;
                }
                break;
            default:
                state = STATE_ERROR;
                break;
        }
        return state;
    }

    /**
     * 在线验证授权信息
     */
    public static void checkEnvironmentOnline() {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "没有初始化");
            return;
        }
        // onlineVerify runs on a new thread so the caller is not blocked. Only STATE_VERIFY_FAIL
        // has an effect: it wipes the cache and disconnects sessions, and every other result is
        // ignored.
        new Thread() {

            @Override
            public void run() {
                int state = onlineVerify(context);
                if (state == STATE_VERIFY_FAIL) {
                    Log.e(TAG, "注册码已注销");
                    clearCache(true);
                }
            }
        }.start();
    }

    /**
     * 执行注册<br>
     * 当前只允许一个设备试用，如果已有更多设备使用，将报错
     * @param signData 注册码（激活码）
     * @return 执行结果状态码
     */
    public static int runRegister(String signData) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "没有初始化");
            return STATE_ERROR;
        }

        // Stays STATE_ERROR when the native register rejects the code. Once the code is accepted,
        // the result is STATE_AUTHORIZED unless a trial check below returns early. Exceptions
        // inside the trial block, such as an unparsable CREATE_TIME or TRIAL_PERIOD, are only
        // printed and still yield STATE_AUTHORIZED.
        int state = STATE_ERROR;
        boolean reg = register(context, signData);
        if (reg) {
            // The package-name hash names the marker file, e.g. .android_12345 for a hash of
            // 12345. The marker is therefore per app, but it lives in shared DCIM storage and
            // clearCache does not touch it.
            int hash = context.getPackageName().hashCode();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(sdf.parse(CREATE_TIME));
                long createTime = calendar.getTimeInMillis();
                int trialMonth = Integer.valueOf(TRIAL_PERIOD);
                if (trialMonth > 0) {//试用
                    try {
                        //按天数计算
                        calendar.add(Calendar.DAY_OF_MONTH, Integer.valueOf(S3));
                        Log.i(TAG, "试用时间：" + S3 + "天");
                    } catch (Exception e) {
                        calendar.add(Calendar.MONTH, trialMonth);
                        Log.i(TAG, "试用时间：" + TRIAL_PERIOD + "个月");
                    }
                    long expire = calendar.getTimeInMillis();
                    CalTrialPeriod calTrialPeriod = new CalTrialPeriod(createTime, expire, getCacheDir(context));
                    // Unlike checkEnvironment, this evaluates the trial on the caller's thread,
                    // including the server-time request, so the call can block for up to its
                    // five-second connect and read timeouts.
                    boolean result = calTrialPeriod.isInTrial();
                    if (!result) {
                        // An expired trial wipes the cache without touching sessions, and the
                        // method returns before the marker file is consulted.
                        clearCache(false);
                        return STATE_TRIAL_PERIOD_END;//试用期已到
                    } else {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            byte[] originCode = file2Bytes(new File(file, ".android_" + hash));
                            // A marker left by an earlier registration with a different code means
                            // this device has already used a trial, so the native registration is
                            // undone and the cache wiped. A missing, empty or unreadable marker,
                            // or unmounted storage, lets registration continue.
                            if (originCode != null && originCode.length > 0) {
                                String originCodeString = new String(originCode);
                                if (!signData.equals(originCodeString)) {//查看该设备是否试用过了（试用码是否一致）
                                    Log.e(TAG, "此设备已经试用过了");
                                    unregister(context, signData);
                                    clearCache(false);
                                    return STATE_HAVE_TRIED;//err
                                }
                            }
                        }
                        //保存试用码
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // The marker is rewritten with the current code on each successful
                            // trial registration, so registering again with the same code keeps
                            // passing the comparison above; a failed write is only logged.
                            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            boolean removeOk = bytes2File(new File(file, ".android_" + hash), signData.getBytes());
                            if (!removeOk) {
                                Log.w(TAG, "保存试用信息失败");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            state = STATE_AUTHORIZED;
        }
        return state;
    }

    /**
     * Shared registration state: CREATE_TIME is parsed with the pattern yyyy-MM-dd HH:mm:ss,
     * TRIAL_PERIOD is read as a month count whose positive value marks a trial, and S3 as an
     * optional day count that takes precedence over it.
     */
    private static String CREATE_TIME, PRODUCT_MODEL;
    private static String S1, S2, S3, TRIAL_PERIOD;
    /**
     * Milliseconds left in the trial, written by isInTrial and reset by clearCache. It is a plain
     * static field shared between the checking thread and the callers of getTimeLeft.
     */
    private static long TIME_LEFT;

    /**
     * 返回固定的androidId
     */
    private static String getAndroidId(Context context) {
        return "00000000";
    }

    /**
     * Before API 23 the MAC address comes from WifiManager; from API 23 on it is read from the
     * wlan0 interface. An empty or missing address is logged and returned as null; any other
     * address is lowercased.
     */
    private static String getMacAddress() {
        String address = null;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                address = getMacAddressOnAndroid6Above();
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else {
            Context context = getContext();
            if (context != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        address = wifiInfo.getMacAddress();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(address)) {
            Log.w(TAG, "获取mac地址失败");
            return null;
        }
        return address.toLowerCase();
    }

    /**
     * Walks every network interface but returns only the one named wlan0, formatting each byte as
     * two upper-case hex digits joined by colons. For example, bytes 0x0A and 0xFF become
     * "0A:FF:", then "0A:FF" once the trailing colon is dropped. If no wlan0 has a hardware
     * address, the empty string is returned, which getMacAddress turns into null.
     */
    private static String getMacAddressOnAndroid6Above() throws SocketException {
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
            NetworkInterface netWork = enumeration.nextElement();
            byte[] by = netWork.getHardwareAddress();
            if (by == null || by.length == 0) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            for (byte aBy : by) {
                builder.append(String.format("%02X:", aBy));
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String mac = builder.toString();
            if (netWork.getName().equals("wlan0")) {
                return mac;
            }
        }
        return "";
    }

    /**
     * Decides whether the trial window, from createTime up to expire in epoch milliseconds, is
     * still open. run() performs the check on its own thread and, on expiry, clears the cache and
     * disconnects sessions, while runRegister calls isInTrial directly.
     */
    private static class CalTrialPeriod extends Thread {

        private final long createTime, expire;
        private final String cacheDir;

        CalTrialPeriod(long createTime, long expire, String cacheDir) {
            this.cacheDir = cacheDir;
            this.createTime = createTime;
            this.expire = expire;
        }

        @Override
        public void run() {
            if (!isInTrial()) {
                Log.d(TAG, "试用期限已过");
                clearCache(true);
            }
        }

        /**
         * Prefers server time: on success it is stored in ul.dat as the last known time, and
         * TIME_LEFT becomes expire minus server time. Without server time it falls back to the
         * device clock, checked against ul.dat, and a missing ul.dat forces TIME_LEFT to zero. The
         * trial stays open only while TIME_LEFT is positive.
         */
        private boolean isInTrial() {
            Log.i(TAG, "激活时间：" + CREATE_TIME);
            boolean result = true;
            File cacheFile = new File(cacheDir, "ul.dat");
            long timeout = getCurTime();
            if (timeout != -1) {// 网络连接成功
                try {
                    // Write failures are swallowed; the server time is still used for this check.
                    FileOutputStream fos = new FileOutputStream(cacheFile);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeLong(timeout);
                    oos.close();
                    fos.close();
                } catch (Exception e) {
                }
                TIME_LEFT = expire - timeout;
                int[] values = getTimeLeft();
                if (values.length == 3) {
                    Log.d(TAG, String.format(Locale.US, "%d天%d小时%d分钟后试用到期", values[0], values[1], values[2]));
                }
            } else {// 网络连接失败
                if (cacheFile.exists()) {
                    long tmp = Calendar.getInstance().getTimeInMillis();
                    // An empty ul.dat makes the creation time the last known time. A read failure
                    // leaves cache at zero, so the device clock is accepted.
                    long cache = 0;
                    try {
                        if (cacheFile.length() > 0) {
                            FileInputStream fis = new FileInputStream(cacheFile);
                            ObjectInputStream ois = new ObjectInputStream(fis);
                            cache = ois.readLong();
                            ois.close();
                            fis.close();
                        } else {
                            cache = createTime;
                        }
                    } catch (Exception e) {
                    }
                    // The device clock is rejected when it is more than ten minutes (600000 ms)
                    // behind the last recorded time. With cache = 1,000,000,000, a clock of
                    // 999,000,000 gives 999,600,000 < cache, so TIME_LEFT is zeroed; a clock of
                    // 999,500,000 gives 1,000,100,000, which is accepted.
                    if (tmp + 600000 < cache) {// 10分钟误差，防止用户手动调整时间
                        if (tmp - 600000 < cache) {
                            // 查看本地缓存时间是否大于当前时间，解决手动修改时间问题
                            TIME_LEFT = 0;
                            Log.e(TAG, "---error---");
                        }
                    } else {
                        try {
                            // An accepted device time becomes the new last known time, so between
                            // checks the clock can move back by no more than ten minutes without
                            // ending the trial.
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            oos.writeLong(tmp);
                            oos.close();
                            fos.close();
                        } catch (Exception e) {
                        }
                        Log.d(TAG, "获取本地缓存数据");
                        TIME_LEFT = expire - tmp;
                        int[] values = getTimeLeft();
                        if (values.length == 3) {
                            Log.d(TAG, String.format(Locale.US,
                                    "%d天%d小时%d分钟后试用到期",
                                    values[0], values[1], values[2]));
                        }
                    }
                } else {
                    Log.e(TAG, "---internal error---");
                    TIME_LEFT = 0;
                }
            }
            // Zero or negative remaining time ends the trial; an expire already in the past gives
            // a negative TIME_LEFT.
            if (TIME_LEFT <= 0) {
                result = false;
            }
            return result;
        }

    }

    /**
     * True only when TRIAL_PERIOD parses to a positive integer. A null value, as after clearCache,
     * or non-numeric text gives false.
     */
    public static boolean isTrialVersion() {
        boolean result = false;
        try {
            if (TRIAL_PERIOD != null && Integer.valueOf(TRIAL_PERIOD) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 返回剩余试用时间
     * @return [天,小时,分钟]
     */
    public static int[] getTimeLeft() {
        // Splits TIME_LEFT in milliseconds into whole days, hours and minutes, dropping seconds.
        // For example, 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, giving [1, 1, 1].
        // A negative TIME_LEFT yields parts that are negative or zero.
        long time = TIME_LEFT;
        int day = (int) (time / (1000 * 60 * 60 * 24));
        int lastTime = (int) (time % (1000 * 60 * 60 * 24));
        int hour = (int) (lastTime / (1000 * 60 * 60));
        lastTime %= (1000 * 60 * 60);
        int minute = lastTime / (1000 * 60);
        return new int[]{day, hour, minute};
    }

    /**
     * 获取当前时间
     * @return 服务器时间（毫秒），失败返回-1
     */
    private static long getCurTime() {
        // Asks the time server for the current epoch milliseconds as plain text, parsing only one
        // read of up to 1024 bytes. Any failure, such as a non-200 status, a timeout, an empty
        // body or text that is not a long, yields -1, which isInTrial treats as offline.
        long timeout = -1;
        HttpURLConnection uc = null;
        try {
            URL url = new URL("http://license-server.example/get-current-millis");
            uc = (HttpURLConnection) url.openConnection();
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(5000);
            uc.connect();// 进行连接
            if (uc.getResponseCode() != 200) {
                return -1;
            }
            //将返回的输入流转换成字符串
            InputStream inputStream = uc.getInputStream();
            byte[] data = new byte[1024];
            int length = inputStream.read(data);
            String temp;
            temp = new String(data, 0, length, "utf-8");
            timeout = Long.valueOf(temp);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "get-current-millis：" + e.getCause());
        } finally {
            if (uc != null) {
                try {
                    uc.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        return timeout;
    }

    /**
     * 发送注册请求
     * @param authCode 验证码
     * @param code 授权码
     * @param register true为注册，false为注销
     * @return 返回注册码
     */
    private static String postRegistRequest(String authCode, String code, boolean register) {
        // Posts the two values as the form fields productCode and encryptData, each URL-encoded as
        // UTF-8, to the register or unregister endpoint. It returns the data string from a JSON
        // reply whose code is 0, and null for any other status, code, malformed JSON or I/O
        // failure. Only the bytes from a single read of up to 64 KB are parsed.
        HttpURLConnection const_urlcon = null;
        String result = null;
        try {
            URL url = new URL(register
                    ? "http://license-server.example/license/register"
                    : "http://license-server.example/license/unregister");
            const_urlcon = (HttpURLConnection) url.openConnection();
            const_urlcon.setReadTimeout(5 * 1000); //设置超时时间
            const_urlcon.setConnectTimeout(5 * 1000);
            const_urlcon.setDoOutput(true);
            const_urlcon.setDoInput(true);
            const_urlcon.setRequestMethod("POST");
            const_urlcon.setUseCaches(false);
            const_urlcon.setInstanceFollowRedirects(true);
            const_urlcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //配置本次连接的Content-type，配置为application/x-www-form-urlencoded的

            const_urlcon.connect();
            //DataOutputStream流
            DataOutputStream out = new DataOutputStream(const_urlcon.getOutputStream()); //得到输出流对象（POST方式获取输入流），默认GET方式

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("productCode=");
            stringBuilder.append(URLEncoder.encode(authCode, "UTF-8"));
            stringBuilder.append('&');
            stringBuilder.append("encryptData=");
            stringBuilder.append(URLEncoder.encode(code, "UTF-8"));

            out.writeBytes(
                    stringBuilder.toString()); //将要传递的数据写入数据输出流,根据上面的“Content-type”来发送对应格式的数据到服务器
            out.flush();//输出缓存
            out.close();//关闭数据输出流


            if (const_urlcon.getResponseCode() == 200) {
                //将返回的输入流转换成字符串
                InputStream inputStream = const_urlcon.getInputStream();
                byte[] data = new byte[64 * 1024];
                int len = inputStream.read(data);
                if (len > 0) {
                    String temp = new String(data, 0, len, "utf-8");
                    // 解析认证码
                    try {
                        JSONObject obj = new JSONObject(temp);
                        int code1 = obj.getInt("code");
                        if (code1 == 0) {
                            result = obj.getString("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (const_urlcon != null) {
                try {
                    const_urlcon.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        return result;
    }

    private static String postVerifyRequest(String code, String encData) {
        // Sends the same form fields to the verify endpoint and returns "1" for a JSON reply with
        // code 0. A non-200 status, an empty body, another code or malformed JSON returns null.
        // JSONException is caught inside, so a bad reply never reaches the outer catch.
        HttpURLConnection const_urlcon = null;
        boolean verify = false;
        try {
            URL url = new URL("http://license-server.example/license/verify");
            const_urlcon = (HttpURLConnection) url.openConnection();
            const_urlcon.setReadTimeout(5 * 1000); //设置超时时间
            const_urlcon.setConnectTimeout(5 * 1000);
            const_urlcon.setDoOutput(true);
            const_urlcon.setDoInput(true);
            const_urlcon.setRequestMethod("POST");
            const_urlcon.setUseCaches(false);
            const_urlcon.setInstanceFollowRedirects(true);
            const_urlcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //配置本次连接的Content-type，配置为application/x-www-form-urlencoded的

            const_urlcon.connect();
            //DataOutputStream流
            DataOutputStream out = new DataOutputStream(const_urlcon.getOutputStream()); //得到输出流对象（POST方式获取输入流），默认GET方式

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("productCode=");
            stringBuilder.append(URLEncoder.encode(code, "UTF-8"));
            stringBuilder.append('&');
            stringBuilder.append("encryptData=");
            stringBuilder.append(URLEncoder.encode(encData, "UTF-8"));

            out.writeBytes(
                    stringBuilder.toString()); //将要传递的数据写入数据输出流,根据上面的“Content-type”来发送对应格式的数据到服务器
            out.flush();//输出缓存
            out.close();//关闭数据输出流


            if (const_urlcon.getResponseCode() == 200) {
                //将返回的输入流转换成字符串
                InputStream inputStream = const_urlcon.getInputStream();
                byte[] data = new byte[64 * 1024];
                int len = inputStream.read(data);
                if (len > 0) {
                    String temp = new String(data, 0, len, "utf-8");
                    try {
                        JSONObject obj = new JSONObject(temp);
                        int code1 = obj.getInt("code");
                        if (code1 == 0) {
                            verify = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 网络异常时视为验证通过
            verify = true;
        } finally {
            if (const_urlcon != null) {
                try {
                    const_urlcon.disconnect();
                } catch (Exception ignore) {
                }
            }
        }
        return verify ? "1" : null;
    }

    /**
     * 保存二进制数据到文件
     * @param file 要保存的文件
     * @param bytes 二进制数据
     */
    private static boolean bytes2File(File file, byte[] bytes) {
        // Writes to a temporary file named by System.nanoTime() in the same directory and replaces
        // the target only after the write succeeds, so a failed write leaves the old file in
        // place. The result reflects the write alone; the outcome of delete and renameTo is not
        // checked. If the parent directory cannot be created, nothing is written and false is
        // returned.
        boolean success = false;
        File parent = file.getParentFile();
        if (parent.isDirectory() || parent.mkdirs()) {
            //先保存到临时文件，然后再重命名
            File tmpFile = new File(parent, System.nanoTime() + ".tmp");
            //保存
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tmpFile);
                fos.write(bytes, 0, bytes.length);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            //保存成功则重命名
            if (success) {
                if (file.exists()) {
                    file.delete();
                }
                tmpFile.renameTo(file);
            } else {
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }

        return success;
    }

    /**
     * 读取文件为二进制数据
     * @param file 要读取的文件
     * @return 二进制数据
     */
    private static byte[] file2Bytes(File file) {
        // Returns null for a missing or empty file (length 0) or one over Integer.MAX_VALUE bytes.
        // It also returns null when opening or reading fails, or when one read() returns fewer
        // bytes than the file length.
        byte[] result = null;
        long len = file.length();
        if (len > 0 && len <= Integer.MAX_VALUE) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                result = new byte[(int) len];
                int length = fis.read(result);
                if (len != length) {
                    result = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }


}
