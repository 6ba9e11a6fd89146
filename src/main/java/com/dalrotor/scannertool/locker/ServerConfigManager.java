/*
 * Holds feature switches and a language list that come as JSON from the server, are saved in
 * ServerConfigDao and are applied to atomic fields that getters can read from any thread.
 * Constructing the single instance applies the stored copy, or asks the server when none is
 * stored. refreshFromServer skips the request until updateInterval has passed since the last
 * successful update; otherwise it runs the request on TaskScheduler. When applyConfig accepts the
 * reply, it stamps the time and replaces the stored copy. Each successful apply posts a
 * ServerConfigChangedEvent on the default EventBus.
 */
package com.dalrotor.scannertool.locker;

import com.dalrotor.scannertool.task.TaskScheduler;
import com.dalrotor.scannertool.log.Logger;
import com.dalrotor.scannertool.model.dao.ServerConfigDao;
import com.dalrotor.scannertool.model.event.ServerConfigChangedEvent;
import com.dalrotor.scannertool.model.pojo.ServerConfigInfo;
import com.dalrotor.scannertool.util.JsonUtil;
import com.dalrotor.scannertool.util.ServerRequest;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * manage remote service config.
 */
public class ServerConfigManager {

  private static ServerConfigManager instance = null;

  /**
   * Default 2 h, i.e. 7,200,000 ms; applyConfig replaces it with "update_interval" hours, e.g. 6
   * gives 21,600,000 ms.
   */
  private long updateInterval = 2 * 3600 * 1000L;

  /**
   * Initial values match the defaults applyConfig uses for missing keys: every switch on except
   * chargingScreenOnRefresh.
   */
  private AtomicBoolean googleRateEnable = new AtomicBoolean(true);
  private AtomicBoolean chargingScreenOnRefresh = new AtomicBoolean(false);
  private AtomicBoolean splashAdEnable = new AtomicBoolean(true);
  private AtomicBoolean featureCardAdEnable = new AtomicBoolean(true);
  private AtomicBoolean mainCleanAdEnable = new AtomicBoolean(true);
  private AtomicBoolean mainBoostAdEnable = new AtomicBoolean(true);
  private AtomicBoolean mainSecurityAdEnable = new AtomicBoolean(true);

  /**
   * Guarded by its own monitor; applyConfig and the getter both lock it.
   */
  private ArrayList<String> googleRateLanguages = new ArrayList<>();

  private ServerConfigManager() {
    loadConfiguration();
  }

  /**
   * The first call constructs the instance, which reads the database and may start a request; the
   * locked second check makes concurrent first callers construct only one.
   */
  public static ServerConfigManager getInstance() {
    if (instance != null) {
      return instance;
    }

    synchronized (ServerConfigManager.class) {
      if (instance != null) {
        return instance;
      }

      instance = new ServerConfigManager();
    }

    return instance;
  }

  public List<String> getGoogleRateLanguageList() {
    synchronized (googleRateLanguages) {
      // Returns a copy taken under the lock, so a caller can iterate it while applyConfig replaces
      // the contents.
      return (List<String>) googleRateLanguages.clone();
    }
  }

  public boolean isGoogleRateEnable() {
    return googleRateEnable.get();
  }

  public boolean isFeatureCardAdEnable() {
    return featureCardAdEnable.get();
  }

  public boolean isSplashAdEnable() {
    return splashAdEnable.get();
  }

  public boolean isMainCleanAdEnable() {
    return mainCleanAdEnable.get();
  }

  public boolean isMainBoostAdEnable() {
    return mainBoostAdEnable.get();
  }

  public boolean isMainSecurityAdEnable() {
    return mainSecurityAdEnable.get();
  }

  public void tryRefreshServerConfig() {
    // Goes through the same interval check, so calls within updateInterval of the last successful
    // update return at once.
    refreshFromServer();
  }

  private void loadConfiguration() {
    List<ServerConfigInfo> configs = ServerConfigDao.getConfiguration();
    if (configs == null || configs.size() == 0) {
      // get from remote server.
      refreshFromServer();
    } else {
      // Only the first stored row is applied; if it fails to parse, the defaults stay and no
      // request is made.
      applyConfig(configs.get(0).dataJson);
    }
  }

  private void refreshFromServer() {
    long now = System.currentTimeMillis();
    long lastUpdate = PreferenceManager.getLong("config_update_last_time", 0L);
    // E.g. with the 2 h interval and an update 90 minutes ago this returns; with no stored time
    // the default 0 makes the check pass.
    if (now - lastUpdate < updateInterval) {
      // not expired
      return;
    }

    TaskScheduler.run(new Runnable() {
      @Override
      public void run() {
        ServerRequest.sendUpdateRequestPost(new ServerRequest.UpdateCallback() {
          @Override
          public void onDataUpdated(boolean error, String remoteData) {
            if (error) {
              Logger.d("ServerConfigManager", "getConfigFromServer fail");
            } else {
              Logger.d("ServerConfigManager", "getConfigFromServer Suc");
              if (!applyConfig(remoteData)) {
                return;
              }
              // The timestamp is written only on success, so a failed fetch or unreadable data
              // does not delay the next attempt.
              PreferenceManager.setLong("config_update_last_time", System.currentTimeMillis());
              // save in db
              ServerConfigDao.removeConfigurationInfo();
              // Stored so that the next start applies this reply through loadConfiguration without
              // waiting for a request.
              ServerConfigDao.saveConfiguration(remoteData);
            }
          }
        });
      }
    });
  }

  /**
   * Expects {"data": {...}}. A missing "data" object throws JSONException, which is logged, every
   * value stays unchanged and false is returned.
   */
  private boolean applyConfig(String rawData) {
    try {
      JSONObject jsonObject = new JSONObject(rawData);
      JSONObject data = jsonObject.getJSONObject("data");

      // The block is optional; without it the language list and rate switch keep their current
      // values.
      JSONObject googleRate = JsonUtil.getJSONObject(data, "google_play_rate",null);
      if (googleRate!=null){
        JSONArray langs = JsonUtil.getJSONArray(googleRate,"lang",new JSONArray());
        // The language list is replaced, not merged; a missing "lang" empties it.
        synchronized (googleRateLanguages) {
          googleRateLanguages.clear();
          for (int i = 0; i < langs.length(); i++) {
            googleRateLanguages.add(langs.getString(i));
          }
        }
        googleRateEnable.set(JsonUtil.getInt(googleRate, "enable", 1) == 1);
      }

      // A missing key gives 2 h; zero or negative values are ignored and the current interval
      // stays.
      int updateInter = JsonUtil.getInt(data,"update_interval", 2);
      if (updateInter > 0) {
        updateInterval = ((long) updateInter) * 3600 * 1000L;
      }

      // Each switch is on only for exactly 1, so e.g. 2 turns it off; a missing key resets it to
      // its default rather than keeping the current value.
      chargingScreenOnRefresh.set(JsonUtil.getInt(data,"charging_page_screen_on_refresh", 0) == 1);
      splashAdEnable.set(JsonUtil.getInt(data,"splash_page_advertisement", 1) == 1);
      featureCardAdEnable.set(JsonUtil.getInt(data,"feature_card_ad", 1) == 1);
      mainCleanAdEnable.set(JsonUtil.getInt(data,"main_clean_ad", 1) == 1);
      mainBoostAdEnable.set(JsonUtil.getInt(data,"main_boost_ad", 1) == 1);
      mainSecurityAdEnable.set(JsonUtil.getInt(data,"main_security_ad", 1) == 1);

      // notify listeners that the config has changed
      EventBus.getDefault().post(new ServerConfigChangedEvent());
      return true;
    } catch (JSONException e) {
      Logger.error(e);
      return false;
    }
  }
}
