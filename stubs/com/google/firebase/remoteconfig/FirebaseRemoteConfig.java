package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for Firebase's FirebaseRemoteConfig. Its server is a file named
 * remote_config.properties in the app's files folder, read by a fetch as key=value lines; the
 * defaults come from an XML resource in the Firebase defaults format.
 */
public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Properties activated = new Properties();
    private Properties fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /**
     * The instance of the default FirebaseApp, which must be initialised first.
     */
    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /**
     * The activated value, else the default, else "".
     */
    public String getString(String key) {
        String value = this.activated.getProperty(key);
        if (value == null) {
            value = this.defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /**
     * Fetches the values, to be activated by activateFetched(); fails when the file is absent. Every fetch reads
     * the file, so the cache time is not used.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        File file = new File(this.app.getApplicationContext().getFilesDir(), "remote_config.properties");
        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        // The file is read on the calling thread, while Firebase fetches in the background.
        this.fetched = values;
        return Tasks.forResult(null);
    }

    /**
     * Activates the last fetched values; false when nothing new was fetched.
     */
    public boolean activateFetched() {
        if (this.fetched == null) {
            return false;
        }
        this.activated = this.fetched;
        this.fetched = null;
        return true;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(this.settings);
    }

    /**
     * Only stored for getInfo(); in Firebase, developer mode also relaxes fetch throttling.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /**
     * Loads the defaults from an XML resource: defaultsMap of entry elements, each with a key
     * and a value.
     */
    public void setDefaults(int xmlResourceId) {
        Context context = this.app.getApplicationContext();
        XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
        String tag = null;
        String key = null;
        String value = null;
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        // This adds to earlier defaults, whereas Firebase's setDefaults replaces
                        // them all.
                        this.defaults.put(key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults XML", e);
        } finally {
            parser.close();
        }
    }
}
