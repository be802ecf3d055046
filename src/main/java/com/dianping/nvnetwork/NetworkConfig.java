/*
 * Holds tunnel, host-list and timeout settings for the network layer as a lazily created
 * singleton. The constructor seeds defaults. If the nvnetwork preferences hold a JSON string under
 * networkconfig, parseConfig then overwrites each field from its key, with a per-key default when
 * the key is absent. Timeout getters choose a value by the current network type from
 * NVNetworkMonitor and replace out-of-range settings with fixed defaults. The TCP tunnel switch is
 * tracked separately and its changes go to a single NetworkListener.
 */
package com.dianping.nvnetwork;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dianping.nvnetwork.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkConfig {

    /**
     * Called from applyCloseTcpTunnel only when the effective tunnel state flips, with the new
     * state.
     */
    public interface NetworkListener{
        public void onCloseTcpTunnelChanged(boolean close);
    }

    private int interval = 300;
    private String defaultTunnel = "cip";
    private List<String> preBlacklistUrlScheme;
    private List<String> preBlacklistContentType;
    private List<String> whiteHosts;

    private List<String> specialWnsList;
    private List<String> specialCipList;
    private List<String> specialHttpList;
    private List<String> specialHttpsList;

    private int wnsTimeout2G = 30000;
    private int wnsTimeoutOther = 25000;

    private int cipTimeout2G = 30000;
    private int cipTimeoutOther = 25000;

    private int httpTimeout2G = 30000;
    private int httpTimeoutOther = 25000;

    private int cipHoldTimeout2G = 5400;
	private int cipHoldTimeout3G = 3500;
	private int cipHoldTimeoutOther = 3000;

	private int udpHoldTimeout2G = 5000;
	private int udpHoldTimeout3G = 3500;
	private int udpHoldTimeoutOther = 3000;

    private volatile boolean initialized = false;
    private static volatile NetworkConfig instance;

    private static String encryptKey = "ENCRYPT_KEY_PLACEHOLDER";
	private static String encryptIv = "ENCRYPT_IV_PLACEHOLDER";

	private boolean failoverDataUpload = false;

	private boolean useNewVersion = true;
	private boolean closeEncrypt = false;
	private long waitTunnelConnTime = 700;
	private int waitEncryptTunnelConnect = 700;
	private boolean enableAllHostsTCP = true;
	private boolean useReceiptFailover = false;

	private boolean https2ip = false;

    private int maxBodyLength = 5 * 1024;

	private List<String> uploadFailoverUrls = new ArrayList<String>();

    private Response initError;

	private static int configVersion = 1;

    public NetworkListener listener;

    private NetworkConfig(){
        // These two lists are defaults. parseConfig replaces them only with a non-empty parsed
        // list, so an empty or missing JSON array leaves them as seeded here.
        preBlacklistContentType = new ArrayList<String>();
        preBlacklistContentType.add(".jpg");
        preBlacklistContentType.add(".png");
        preBlacklistContentType.add(".zip");

        whiteHosts = new ArrayList<String>();
        whiteHosts.add("api.primary.example");
        whiteHosts.add("api.secondary.example");

		// getPreferences throws a RuntimeException if NVNetworkMonitor.init has not run, so the
		// singleton cannot be built before init. The exception leaves instance null, and a later
		// getInstance tries again.
		SharedPreferences preferences = NVNetworkMonitor.getPreferences();
		if (preferences != null) {
			String value = preferences.getString("networkconfig", null);
			if (!TextUtils.isEmpty(value)) {
				try {
					parseConfig(value);
				} catch (JSONException e) {
					// A malformed stored string is only printed. Fields parseConfig set before the
					// failure stay applied, and the rest keep their defaults.
					e.printStackTrace();
				}
			}
		}

        initError = new Response.Builder()
                .setStatusCode(-170)
                .setTag("inner error 01")
                .build();
    }

    private boolean parseConfig(String value) throws JSONException {
        JSONObject json = new JSONObject(value);
        // An empty object changes nothing and returns false; the constructor ignores the return
        // value either way.
        if(json.length() == 0){
            return false;
        }

        interval = json.optInt("nt.interval", 300);
        defaultTunnel = json.optString("nt.defaulttunnel","cip");

        // parseStringArray never returns null, so after a parse the URL-scheme and special lists
        // are non-null and empty when their key is missing. Before any stored config is parsed
        // they are null.
        preBlacklistUrlScheme = parseStringArray(json.optJSONArray("nt.preblacklist.urlscheme"));
        List<String> contentTypes = parseStringArray(json.optJSONArray("nt.preblacklist.contenttype"));
        if (!contentTypes.isEmpty()) {
            preBlacklistContentType = contentTypes;
        }

        List<String> hosts = parseStringArray(json.optJSONArray("whitehosts"));
        if (!hosts.isEmpty()) {
            whiteHosts = hosts;
        }

        specialWnsList = parseStringArray(json.optJSONArray("specialList.wns"));
        specialCipList = parseStringArray(json.optJSONArray("specialList.cip"));
        specialHttpList = parseStringArray(json.optJSONArray("specialList.http"));
        specialHttpsList = parseStringArray(json.optJSONArray("specialList.https"));

        wnsTimeout2G = json.optInt("timeout.wns.2G", 30000);
        wnsTimeoutOther = json.optInt("timeout.wns.other", 25000);

        cipTimeout2G = json.optInt("timeout.cip.2G", 30000);
        cipTimeoutOther = json.optInt("timeout.cip.other", 25000);

		// Missing hold keys fall back to the numbers the hold getters use for non-positive values
		// (7400, 3500, 2000), not to the field initializers. So a parsed config without these keys
		// still moves the 2G CIP value from 5400 and the two "other" values from 3000.
		cipHoldTimeout2G = json.optInt("timeout.cip.httphold.2G", 7400);
		cipHoldTimeout3G = json.optInt("timeout.cip.httphold.3G", 3500);
		cipHoldTimeoutOther = json.optInt("timeout.cip.httphold.other", 2000);

		udpHoldTimeout2G = json.optInt("timeout.cip.udphold.2G", 5000);
		udpHoldTimeout3G = json.optInt("timeout.cip.udphold.3G", 3500);
		udpHoldTimeoutOther = json.optInt("timeout.cip.udphold.other", 2000);

        httpTimeout2G = json.optInt("timeout.http.2G", 30000);
        httpTimeoutOther = json.optInt("timeout.http.other", 25000);

		failoverDataUpload = json.optBoolean("nt.isFailoverDataUpload", false);

		enableAllHostsTCP = json.optBoolean("nt.enableAllHostsTCP", true);
		useNewVersion = json.optBoolean("nt.useNewVersion", true);
		closeEncrypt = json.optBoolean("nt.isCloseEncrypt", false);

		waitTunnelConnTime = json.optLong("nt.waitTunnelConnTime", 700l);
		waitEncryptTunnelConnect = json.optInt("nt.waitEncryptTunnelConnect", 700);


		// Side effect outside this class: the global log switch is set from the config and turned
		// on when the key is absent.
		com.dianping.util.LogConfig.setOpen(json.optBoolean("nt.isOpenNetworkLog", true));

		maxBodyLength = json.optInt("maxbodylength", 5 * 1024);
		useReceiptFailover = json.optBoolean("nt.useReceiptFailover", false);

		https2ip = json.optBoolean("nt.https2ip", false);

		// Unlike the parseStringArray lists, this one is cleared and refilled only when the key is
		// present, and empty entries are kept.
		JSONArray uploadFailoverUrlsJson = json.optJSONArray("uploadFailoverUrls");
		if (uploadFailoverUrlsJson != null) {
			uploadFailoverUrls.clear();
			for (int i = 0; i < uploadFailoverUrlsJson.length(); ++i) {
				uploadFailoverUrls.add(uploadFailoverUrlsJson.getString(i));
			}
		}

		// The parsed value is stored before applyCloseTcpTunnel runs, so its guard sees the new
		// setting. During construction listener is still null, so no callback fires.
		closeTcpTunnel = json.optBoolean("closeTcpTunnel", false);
		applyCloseTcpTunnel(closeTcpTunnel);

        return true;
    }

	/**
	 * Field initializers run before the constructor body whatever their position, so this false
	 * does not undo the value parseConfig sets from the constructor.
	 */
	private boolean closeTcpTunnel = false;

    /**
     * Effective state reported by isCloseTcpTunnel; closeTcpTunnel is the config value that can
     * pin it closed.
     */
    private boolean tcpTunnelClosed = false;

	public boolean isFailoverDataUpload() {
		return failoverDataUpload;
	}

	public boolean isUseNewVersion() {
		return useNewVersion;
	}

	public boolean isEnableAllHostsTCP() {
		return enableAllHostsTCP;
	}

	public boolean isCloseEncrypt() {
		return closeEncrypt;
	}

	public long getWaitTunnelConnTime() {
		return waitTunnelConnTime;
	}

	public int getWaitEncryptTunnelConnect() {
		return waitEncryptTunnelConnect;
	}

	/**
	 * Matching is case-sensitive, so "CIP" gets the same 3 as an unknown name.
	 */
	public int getDefaultTunnelType(){
        if("cip".equals(defaultTunnel)){
            return 2;
        }else if("http".equals(defaultTunnel)){
            return 3;
        }else if("wns".equals(defaultTunnel)){
            return 4;
        }else{
            // unknown tunnels fall back to the http type
            return 3;
        }
    }

    public List<String> getPreBlacklistContentType(){
        return preBlacklistContentType;
    }

    public List<String> getWhiteHosts() {
        return whiteHosts;
    }

    public List<String> getSpecialWnsList() {
        return specialWnsList;
    }

    public List<String> getSpecialHttpList() {
        return specialHttpList;
    }

    public List<String> getSpecialCipList() {
        return specialCipList;
    }

    public int getHttpTimeout() {
        // Type 2 takes the 2G value and every other type the general one. Like every timeout
        // getter here, it throws if NVNetworkMonitor.init has not run.
        return NVNetworkMonitor.getNetworkInfo().getNetworkType() == 2 ? getHttpTimeout2G() : getHttpTimeoutOther();
    }

    public int getCipTimeout() {
        return NVNetworkMonitor.getNetworkInfo().getNetworkType() == 2 ? getCipTimeout2G() : getCipTimeoutOther();
    }

	public int getCipHoldTimeout(){
		// Type 2 uses the 2G value, type 3 the 3G value, and anything else the general value;
		// getUdpHoldTimeout splits the UDP values the same way.
		int type = NVNetworkMonitor.getNetworkInfo().getNetworkType();
		if(type == 2){
			return getCipHoldTimeout2G();
		}else if(type == 3){
			return getCipHoldTimeout3G();
		}else{
			return getCipHoldTimeoutOther();
		}
	}

    public List<String> getSpecialHttpsList() {
        return specialHttpsList;
    }

    public int getUdpHoldTimeout() {
		int type = NVNetworkMonitor.getNetworkInfo().getNetworkType();
		if(type == 2){
			return getUdpHoldTimeout2G();
		}else if(type == 3){
			return getUdpHoldTimeout3G();
		}else{
			return getUdpHoldTimeoutOther();
		}
    }

    private int getCipTimeout2G() {
        // Values under 15000, including zero or negative ones from config, fall back to the
        // default. For example, a configured 10000 gives 30000, while 20000 is used as is.
        return cipTimeout2G < 15*1000 ? 30000 :  cipTimeout2G;
    }

    private int getCipTimeoutOther() {
        return cipTimeoutOther < 15*1000 ? 25000 :  cipTimeoutOther;
    }

    private int getHttpTimeout2G() {
        return httpTimeout2G < 15*1000 ? 30000 :  httpTimeout2G;
    }

    private int getHttpTimeoutOther() {
        return httpTimeoutOther < 15*1000 ? 25000 :  httpTimeoutOther;
    }

	/**
	 * Hold times are a few seconds, so only a value that is not positive falls back to the fixed
	 * default.
	 */
	private int getCipHoldTimeout2G() {
		return cipHoldTimeout2G <= 0 ? 7400 : cipHoldTimeout2G;
	}

	private int getCipHoldTimeout3G() {
		return cipHoldTimeout3G <= 0 ? 3500 : cipHoldTimeout3G;
	}

	private int getCipHoldTimeoutOther() {
		// For example, a configured 0 gives 2000, while 500 is kept.
		return cipHoldTimeoutOther <= 0 ? 2000 : cipHoldTimeoutOther;
	}

	private int getUdpHoldTimeout2G() {
		return udpHoldTimeout2G <= 0 ? 5000 : udpHoldTimeout2G;
	}

	private int getUdpHoldTimeout3G() {
		return udpHoldTimeout3G <= 0 ? 3500 : udpHoldTimeout3G;
	}

	private int getUdpHoldTimeoutOther() {
		return udpHoldTimeoutOther <= 0 ? 2000 : udpHoldTimeoutOther;
	}

    public int getMaxBodyLength() {
        return maxBodyLength;
    }

	public boolean isUseReceiptFailover() {
		return useReceiptFailover;
	}

	public boolean isHttps2ip() {
		return https2ip;
	}

	public List<String> getUploadFailoverUrls() {
		return uploadFailoverUrls;
	}

	public boolean isCloseTcpTunnel(){
		return tcpTunnelClosed;
	}

	void applyCloseTcpTunnel(boolean close){
		// Once the config has pinned the tunnel closed, calls to reopen it are ignored; a call
		// with true still closes it.
		if(closeTcpTunnel && !close){
			return;
		}

		// Only a real change is logged and reported, so repeated calls with the same value do
		// nothing.
		if(close != tcpTunnelClosed){
			com.dianping.util.Logger.write("closeTcpTunnel:"+close);
			Logger.d("closeTcpTunnel:"+close);
			tcpTunnelClosed = close;
			if(listener != null){
				listener.onCloseTcpTunnelChanged(close);
			}
		}
	}

	private List<String> parseStringArray(JSONArray array){
        List<String> ret = new ArrayList<String>();
        if(array != null) {
            String ele;
            for (int i = 0; i < array.length(); ++i) {
                ele = array.optString(i);
                // Entries that read as an empty string are skipped, and a null array yields an
                // empty list.
                if( !TextUtils.isEmpty(ele) ){
                    ret.add(ele);
                }
            }
        }

        return ret;
    }

    public static NetworkConfig getInstance(){
        // The volatile field lets this unsynchronized first check see only a fully built instance.
        // The second check under the lock stops two threads from both constructing it.
        if(instance == null){
            synchronized (NetworkConfig.class){
                if(instance == null){
                    instance = new NetworkConfig();
                }
            }
        }

        return instance;
    }

	public void setListener(NetworkListener listener){
		// Replaces any earlier listener; only one is ever notified.
		this.listener = listener;
	}

}
