/*
 * Lets page JavaScript start another installed app by package id, passing string extras from a
 * JSON array of key/value objects. launch fills the shared params map and intent field, then posts
 * a runnable to the handler's thread that reads both when it runs. A second launch before that
 * runnable runs replaces the values it sends.
 */
package com.norroto.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeApplicationLaunchExtension {
  private Context context;
  private PackageManager packageManager;
  private Handler handler = new Handler();
  private HashMap<String, String> params = new HashMap<String, String>();

  public NativeApplicationLaunchExtension(Context context) {
    this.context = context;
    this.packageManager = context.getPackageManager();
  }

  private Intent intent = null;
  private Runnable mLaunchIntent = new Runnable() {
    @Override
    public void run() {
      try {
        // NEW_TASK is set because the stored context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> param : params.entrySet()) {
          intent.putExtra(param.getKey(), param.getValue());
        }
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        e.printStackTrace();
      }
    }
  };

  @JavascriptInterface
  public boolean launch(String packageId, String parameters) {
    try {
      params.clear();
      // Each array element must be an object with string "key" and "value"; the first parse error
      // stops filling, and pairs already read are kept.
      JSONArray json = new JSONArray(parameters);
      if (parameters != null) {
        for(int i=0; i < json.length(); i++) {
          JSONObject obj = json.getJSONObject(i);
          String key=obj.getString("key");
          String value=obj.getString("value");
          params.put(key, value);
        }
      }
    } catch (Exception e) {
      // invalid parameters are ignored, the app is launched without extras
    }

    // Returns false when the package has no launchable entry, and then nothing is posted.
    this.intent = packageManager.getLaunchIntentForPackage(packageId);
    if (intent == null) {
      return false;
    }

    handler.post(mLaunchIntent);
    return true;
  }
}
