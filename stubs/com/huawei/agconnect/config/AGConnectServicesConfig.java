// Stand-in for Huawei AGConnect's AGConnectServicesConfig: reads a value from the app's
// assets/agconnect-services.json by its slash-separated path (e.g. "client/app_id"); null when the file or
// the value is missing. Reaches no network.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AGConnectServicesConfig {
    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    public String getString(String path) {
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JSONObject node = new JSONObject(bytes.toString("UTF-8"));
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length - 1; i++) {
                node = node.optJSONObject(keys[i]);
                if (node == null) {
                    return null;
                }
            }
            return node.has(keys[keys.length - 1]) ? node.getString(keys[keys.length - 1]) : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
