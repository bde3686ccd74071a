package com.raltatia.datacollection.config;

import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.NetworkTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed sections are static, so every instance shares the most recently loaded configuration.
 */
class SdkConfiguration implements ScheduleConfig {
  private static JSONObject speedtestJson = new JSONObject();
  private static JSONObject backgroundJson = new JSONObject();
  private static JSONObject testConfigJson = new JSONObject();
  private static JSONObject contentJson = new JSONObject();

  /**
   * Malformed or missing input never throws. Each missing section becomes an empty object, so its
   * getters return their defaults.
   */
  void load(String configuration) {
    try {
      parseConfig(configuration);
    } catch (JSONException e) {
      Logger.logError("SdkConfiguration", e, "Error while reading Configuration Json");
    }
  }

  /**
   * Any failure, including a missing key or a non-numeric value, yields defaultValue. org.json
   * also accepts numeric strings such as "42".
   */
  private static int readInt(JSONObject json, String valueKey, int defaultValue) {
    int value;
    try {
      value = json.getInt(valueKey);
      Logger.log("SdkConfiguration","Value for [" + valueKey + "] is " + value);
    } catch (Exception e) {
      value = defaultValue;
      Logger.logError("SdkConfiguration",e, "Json was not available for ", valueKey);
    }
    return value;
  }

  /**
   * Any failure yields defaultValue. org.json also accepts the strings "true" and "false".
   */
  private static boolean readBoolean(JSONObject json, String valueKey, boolean defaultValue) {
    boolean value;
    try {
      value = json.getBoolean(valueKey);
      Logger.log("SdkConfiguration", "Value for [" + valueKey + "] is " + value);
    } catch (Exception e) {
      value = defaultValue;
      Logger.logError("SdkConfiguration",e, "Json was not available for ", valueKey);
    }
    return value;
  }

  /**
   * Expected shape: content.config.speedtest.test_config and content.config.background.
   */
  private void parseConfig(String configuration) throws JSONException {
    try {
      contentJson = new JSONObject(configuration).getJSONObject("content");
    } catch (Exception e) {
      contentJson = new JSONObject();
      Logger.logError("SdkConfiguration",e);
    }

    // If "speedtest" is missing, both speedtest sections are reset to empty objects.
    try {
      speedtestJson = contentJson.getJSONObject("config").getJSONObject("speedtest");
      try {
        testConfigJson = speedtestJson.getJSONObject("test_config");
      } catch (Exception e) {
        testConfigJson = new JSONObject();
        Logger.logError("SdkConfiguration", e);
      }
    } catch (Exception e) {
      speedtestJson = new JSONObject();
      testConfigJson = new JSONObject();
      Logger.logError("SdkConfiguration",e);
    }

    try {
      backgroundJson = contentJson.getJSONObject("config").getJSONObject("background");
    } catch (Exception e) {
      backgroundJson = new JSONObject();
      Logger.logError("SdkConfiguration",e);
    }
  }

  /**
   * Latency threshold in milliseconds used for server selection,
   * chosen by the generation of the given network type.
   */
  @Override
  public int getServerSelectionThreshold(int networkType) {
    // UNKNOWN reads the generic key with this default. Any generation without its own case uses 90
    // without consulting the configuration.
    int defaultValue = 90;
    int latencyThreshold;

    NetworkTypes.NetworkGeneration generation = NetworkTypes.getGenerationType(networkType);
    switch (generation) {
      case UNKNOWN:
        latencyThreshold = TestConfigSettings.getInt("server_selection_latency_threshold", defaultValue);
        break;
      case TWO_G:
        latencyThreshold = TestConfigSettings.getInt("server_selection_latency_threshold_2g", 415);
        break;
      case TWO_G_P:
        latencyThreshold = TestConfigSettings.getInt("server_selection_latency_threshold_2gp", 415);
        break;
      case THREE_G:
        latencyThreshold = TestConfigSettings.getInt("server_selection_latency_threshold_3g", 95);
        break;
      case THREE_G_P:
        latencyThreshold = TestConfigSettings.getInt("server_selection_latency_threshold_3gp", 80);
        break;
      case FOUR_G:
        // For example, on a 4G network with no "server_selection_latency_threshold_4g" key, the
        // threshold is 50 ms.
        latencyThreshold = TestConfigSettings.getInt("server_selection_latency_threshold_4g", 50);
        break;
      default:
        latencyThreshold = defaultValue;
    }
    return latencyThreshold;
  }

  /**
   * How much time to wait for a response in milliseconds.
   *
   * @return The Ping Timeout.
   */
  @Override
  public int getPingTimeout() {
    return SpeedtestSettings.getInt("ping_timeout", 3000);
  }

  /**
   * Configurable amount of download threads. The default value is '4'
   *
   * @return The configured amount of download threads from the server.
   */
  @Override
  public int getDownloadThreads() {
    return SpeedtestSettings.getInt("download_threads", 4);
  }

  /**
   * Configurable amount of upload threads. The default value is '2'
   *
   * @return The configured amount of upload threads from the server.
   */
  @Override
  public int getUploadThreads() {
    return SpeedtestSettings.getInt("upload_threads", 2);
  }

  /**
   * Configurable duration for the download test while the app is in the background in milliseconds.
   *
   * @return The duration in milliseconds.
   */
  @Override
  public int getDownloadDurationBg() {
    return SpeedtestSettings.getInt("download_duration_bg", 5000);
  }

  /**
   * Configurable duration for the download test while the app is in the foreground in milliseconds.
   *
   * @return The duration in milliseconds.
   */
  @Override
  public int getDownloadDurationFg() {
    return SpeedtestSettings.getInt("download_duration_fg", 10000);
  }

  /**
   * Configurable duration for the upload test while the app is in the background in milliseconds.
   *
   * @return The duration in milliseconds.
   */
  @Override
  public int getUploadDurationBg() {
    return SpeedtestSettings.getInt("upload_duration_bg", 5000);
  }

  /**
   * Configurable duration for the upload test while the app is in the foreground in milliseconds.
   *
   * @return The duration in milliseconds.
   */
  @Override
  public int getUploadDurationFg() {
    return SpeedtestSettings.getInt("upload_duration_fg", 10000);
  }

  /**
   * How much time to wait for a response in milliseconds.
   *
   * @return The timeout.
   */
  @Override
  public int getDownloadTimeout() {
    return SpeedtestSettings.getInt("download_timeout", 5000);
  }

  /**
   * How much time to wait for a response in milliseconds.
   *
   * @return The timeout.
   */
  @Override
  public int getUploadTimeout() {
    return SpeedtestSettings.getInt("upload_timeout", 5000);
  }

  /**
   * Configurable target delta interval.
   *
   * @return The target delta interval.
   */
  @Override
  public int getTargetDtDeltaInterval() {
    return BackgroundSettings.getInt("target_dt_delta_interval", 400);
  }

  /**
   * Configurable core scheduler delay.
   *
   * @return The value in msec.
   */
  @Override
  public int getCoreDelayFastest() {
    return BackgroundSettings.getInt("core_delay_fastest", 1000);
  }

  /**
   * Configurable core scheduler period.
   *
   * @return The value in msec.
   */
  @Override
  public int getCorePeriodFastest() {
    return BackgroundSettings.getInt("core_period_fastest", 3000);
  }

  /**
   * Configurable core scheduler delay.
   *
   * @return The value in msec.
   */
  @Override
  public int getCoreDelayFaster() {
    return BackgroundSettings.getInt("core_delay_faster", 1000);
  }

  /**
   * Configurable core scheduler period.
   *
   * @return The value in msec.
   */
  @Override
  public int getCorePeriodFaster() {
    return BackgroundSettings.getInt("core_period_faster", 7500);
  }

  /**
   * Configurable core scheduler delay.
   *
   * @return The value in msec.
   */
  @Override
  public int getCoreDelayStandard() {
    return BackgroundSettings.getInt("core_delay_standard", 1000);
  }

  /**
   * Configurable core scheduler period.
   *
   * @return The value in msec.
   */
  @Override
  public int getCorePeriodStandard() {
    return BackgroundSettings.getInt("core_period_standard", 15000);
  }

  /**
   * Configurable delay between executions for the speed test running over mobile.
   * The default is 1 day
   *
   * @return The value in msec.
   */
  @Override
  public int getSpeedCellDelay() {
    // Values are ints, so a configured delay or period must stay below Integer.MAX_VALUE ms, about
    // 24.8 days.
    return BackgroundSettings.getInt("speed_cell_delay", 86400000);
  }

  /**
   * Configurable period between executions for the speed test running over mobile.
   * The default is 5 days
   *
   * @return The value in msec.
   */
  @Override
  public int getSpeedCellPeriod() {
    return BackgroundSettings.getInt("speed_cell_period", 432000000);
  }

  /**
   * Configurable delay between executions for the speed test running over Wifi.
   * The default is 5 days
   *
   * @return The value in msec.
   */
  @Override
  public int getSpeedWifiDelay() {
    return BackgroundSettings.getInt("speed_wifi_delay", 432000000);
  }

  /**
   * Configurable period between executions for the speed test running over Wifi.
   * The default is 5 days
   *
   * @return The value in msec.
   */
  @Override
  public int getSpeedWifiPeriod() {
    return BackgroundSettings.getInt("speed_wifi_period", 432000000);
  }

  /**
   * Configurable availability of the SDK core scheduler.
   *
   * @return Whether the core scheduler is enabled.
   */
  @Override
  public boolean isCoreEnabled() {
    return BackgroundSettings.getBoolean("core_enabled", true);
  }

  /**
   * Configurable availability of the cellular speedtest scheduler.
   *
   * @return Whether the cellular speedtest scheduler is enabled.
   */
  @Override
  public boolean isSpeedCellEnabled() {
    return BackgroundSettings.getBoolean("speed_cell_enabled", true);
  }

  /**
   * Configurable availability of the Wifi speedtest scheduler.
   *
   * @return Whether the Wifi speedtest scheduler is enabled.
   */
  @Override
  public boolean isSpeedWifiEnabled() {
    return BackgroundSettings.getBoolean("speed_wifi_enabled", true);
  }

  /**
   * Configurable number of pings.
   * The default value is '5'
   *
   * @return The configured number of pings.
   */
  @Override
  public int getNumPings() {
    return SpeedtestSettings.getInt("num_pings", 5);
  }

  /**
   * How much time to wait between pings in milliseconds.
   *
   * @return The time to wait between pings in milliseconds.
   */
  @Override
  public int getPingWaitTime() {
    return SpeedtestSettings.getInt("ping_wait_time", 50);
  }

  /**
   * The maximum duration to calculate all the pings in milliseconds.
   *
   * @return The maximum duration for pings in milliseconds.
   */
  @Override
  public int getPingMaxDuration() {
    return SpeedtestSettings.getInt("ping_max_duration", 10000);
  }

  /**
   * These four getters throw JSONException when the key is absent. ConfigManager catches it and
   * falls back.
   */
  public JSONArray getLatencyServers() throws JSONException {
    return testConfigJson.getJSONArray("latency_servers");
  }

  public JSONArray getDownloadServers() throws JSONException {
    return testConfigJson.getJSONArray("download_servers");
  }

  public String getServerSelectionMethod() throws JSONException {
    return testConfigJson.getString("server_selection_method");
  }

  public JSONArray getUploadServers() throws JSONException {
    return testConfigJson.getJSONArray("upload_servers");
  }

  @Override
  public int getMetaId() {
    // -999 is returned when no "metaId" is present in the content.
    return ContentSettings.getInt("metaId", -999);
  }

  private static class SpeedtestSettings {
    private static int getInt(String valueKey, int defaultValue) {
      return readInt(speedtestJson, valueKey, defaultValue);
    }
  }

  private static class BackgroundSettings {
    private static int getInt(String valueKey, int defaultValue) {
      return readInt(backgroundJson, valueKey, defaultValue);
    }
    private static boolean getBoolean(String valueKey, boolean defaultValue) {
      return readBoolean(backgroundJson, valueKey, defaultValue);
    }
  }

  private static class ContentSettings {
    private static int getInt(String valueKey, int defaultValue) {
      return readInt(contentJson, valueKey, defaultValue);
    }
  }

  private static class TestConfigSettings {
    private static int getInt(String valueKey, int defaultValue) {
      return readInt(testConfigJson, valueKey, defaultValue);
    }
  }
}
