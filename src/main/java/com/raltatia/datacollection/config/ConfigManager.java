/*
 * Keeps one shared SDK configuration and turns its JSON server sections into ServerEntry lists, an
 * upload URL and a server selection method. The single instance is built lazily. Its constructor
 * creates the SdkConfiguration, registers a local broadcast receiver and runs a first load. Each
 * load prefers downloaded content and falls back to the ConfigReader, and every covered download
 * event repeats that load. Getters catch JSON errors, log them and return a fallback or partial
 * result instead of throwing.
 */
package com.raltatia.datacollection.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.decoder.ApiCredentials;
import com.raltatia.datacollection.decoder.ApiCredentialsProvider;
import com.raltatia.datacollection.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
  private static volatile ConfigManager instance;
  private final ConfigParser networkConfig;
  private ApiCredentials credentials;
  private ConfigReader configSource;
  private final SdkConfiguration sdkConfig;
  private ServerSelectionMethod serverSelection = null;

  public String getNetworkId() {
    return credentials.getClientId();
  }

  public String getSimId() {
    return credentials.getClientSecret();
  }

  public ScheduleConfig getSdkConfig() {
    return sdkConfig;
  }

  /**
   * Only the first upload server is used; a missing or empty upload_servers array or a null value
   * gives the fixed fallback URL instead.
   */
  public String getServerUrl() {
    String url;
    try {
      JSONArray uploadServers = sdkConfig.getUploadServers();
      url = new ServerEntry(uploadServers.getJSONObject(0)).getEndpoint();
    } catch (JSONException | NullPointerException e) {
      Logger.logError("ConfigurationManager", e);
      url = "http://upload-server.example";
    }
    return url;
  }

  /**
   * Latency entries are capped at five, minus the download server count under
   * MAX_LATENCY_THRESHOLD, and all download servers are appended after them. Example: 8 latency
   * and 2 download servers give 3 + 2 = 5 entries under that method, 5 + 2 = 7 otherwise. A
   * missing latency array throws before the append loop, so the result is then empty.
   */
  public List<ServerEntry> getLatencyServers() {
    int downloadServerCount = 0;
    if (getServerSelection() == ServerSelectionMethod.MAX_LATENCY_THRESHOLD) {
      downloadServerCount = getDownloadServers().size();
    }

    List<ServerEntry> servers = new ArrayList<>();
    try {
      JSONArray latencyServers = sdkConfig.getLatencyServers();
      int noOfLatencies = Math.min(latencyServers.length(), 5 - downloadServerCount);
      for (int i = 0; i < noOfLatencies; i++) {
        servers.add(new ServerEntry(latencyServers.getJSONObject(i)));
      }

      for (ServerEntry server : getDownloadServers()) {
        servers.add(server);
      }
    } catch (JSONException | NullPointerException e) {
      Logger.logError("ConfigurationManager", e);
    }

    return servers;
  }

  /**
   * A missing array yields an empty list; a bad element ends the loop and keeps the entries read
   * so far.
   */
  public List<ServerEntry> getDownloadServers() {
    List<ServerEntry> servers = new ArrayList<>();
    try {
      JSONArray downloadServers = sdkConfig.getDownloadServers();
      for (int i = 0; i < downloadServers.length(); i++) {
        servers.add(new ServerEntry(downloadServers.getJSONObject(i)));
      }
    } catch (JSONException e) {
      Logger.logError("ConfigurationManager", e);
    }
    return servers;
  }

  /**
   * A non-null serverSelection field wins. Otherwise the configured string is upper-cased before
   * valueOf, so matching ignores case, and a missing or unrecognised value gives UNKNOWN.
   */
  public ServerSelectionMethod getServerSelection() {
    if (serverSelection != null) {
      return serverSelection;
    }

    ServerSelectionMethod method = ServerSelectionMethod.UNKNOWN;
    try {
      String methodString = sdkConfig.getServerSelectionMethod().toUpperCase();
      method = ServerSelectionMethod.valueOf(methodString);
    } catch (IllegalArgumentException | JSONException e) {
      Logger.logError("ConfigurationManager",
              e, "Unknown server selection method");
    }

    return method;
  }

  public enum ServerSelectionMethod {
    MAX_LATENCY_THRESHOLD,
    UNKNOWN
  }

  /**
   * The volatile field lets other threads see the fully constructed instance, and the inner check
   * stops two threads that both passed the outer check from each building one.
   */
  public static ConfigManager getInstance() {
    if (instance == null) {
      synchronized (ConfigManager.class) {
        if (instance == null) {
          ConfigReader configSource = new DefaultConfigReader();
          instance = new ConfigManager(configSource);
        }
      }
    }
    return instance;
  }

  public static class ServerEntry {
    private String endpoint;
    private String name;

    ServerEntry(JSONObject server) {
      try {
        // Name is read first, so a missing name leaves both fields null, while a missing endpoint
        // leaves only endpoint null.
        name = server.getString("name");
        endpoint = server.getString("endpoint");
      } catch (JSONException | NullPointerException e) {
        Logger.logError("ConfigurationManager", e);
      }
    }

    public String getEndpoint() {
      return endpoint;
    }

    public String getName() {
      return name;
    }
  }


  /**
   * New, unchanged and failed download events all trigger the same reload.
   */
  private BroadcastReceiver configReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      loadConfiguration();
    }
  };

  private ConfigManager(ConfigReader configSource) {
    this.configSource = configSource;
    this.networkConfig = new NetworkConfigImpl();
    this.credentials = new ApiCredentialsProvider();
    this.sdkConfig = new SdkConfiguration();
    // sdkConfig must exist before the first load, which writes into it. When AppContext.context is
    // null, no receiver is registered and events never reload this instance.
    registerConfigReceiver();

    loadConfiguration();
  }

  private void registerConfigReceiver() {
    if (AppContext.context != null) {
      IntentFilter configFilter = new IntentFilter();
      configFilter.addAction(ConfigDownloader.NEW_CONFIGURATION_EVENT);
      configFilter.addAction(ConfigDownloader.CONFIG_UNCHANGED);
      configFilter.addAction(ConfigDownloader.CONFIG_DOWNLOAD_FAILED);
      LocalBroadcastManager.getInstance(AppContext.context).registerReceiver(configReceiver, configFilter);
    }
  }

  private void loadConfiguration() {
    String content = new DownloadedConfigReader().readDownloadedConfig();
    Logger.log("ConfigurationManager", "==========>>>> Downloaded config content starts <<<<==========");
    Logger.log("ConfigurationManager", content);
    Logger.log("ConfigurationManager", "==========>>>> Downloaded config content ends   <<<<==========");
    if (content == null || content.isEmpty()) {
      content = configSource.readConfig();
    }
    sdkConfig.load(content);
  }
}
