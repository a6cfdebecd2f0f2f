/*
 * Wraps the app's default SharedPreferences with one getter and setter per setting, each keyed by
 * a fixed string. Getters supply a default when the key is absent. Every setter opens an editor,
 * writes one value and commits it synchronously before returning, so the next getter call sees the
 * value at once.
 */
package lanmetro.walkietalkiepptalkvozzy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsVar {

    public Context context;
    public SharedPreferences preferences;
    public Map<String,Bitmap> images = new HashMap<String,Bitmap>();

    SettingsVar(Context context) {
        // Every instance built from a Context of this app reads the same default preferences file,
        // so separate instances see the same values.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getAudio() {
        // Audio, vibration and screen options default to true when never set.
        return preferences.getBoolean("audio", true);
    }

    public void setAudio(boolean audio) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("audio", audio);
        // commit writes to storage before returning, unlike apply.
        editor.commit();
    }

    public boolean getVibracion() {
        return preferences.getBoolean("vibracion", true);
    }

    public void setVibracion(boolean vibracion) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("vibracion", vibracion);
        editor.commit();
    }

    public int getFavoriteNotification() {
        // With nothing stored, this returns the integer id R.id.search_badge.
        return preferences.getInt("notificacion", R.id.search_badge); //Default notification
    }

    public void setFavoriteNotification(int notificacion) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notificacion", notificacion);
        editor.commit();
    }

    public boolean getScreen() {
        return preferences.getBoolean("screen", true);
    }

    public void setScreen(boolean screen) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("screen", screen);
        editor.commit();
    }

    public String getLanguage() {
        return preferences.getString("language", "en");
    }

    public void setLanguage(String language) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("language", language);
        editor.commit();
    }

    public String getUniqueUser() {
        // Returns an empty string when no unique user id has been stored, and Settings sends it as
        // is in updateProfile.
        return preferences.getString("UniqueUser", "");
    }

    public void setUniqueUser(String UniqueUser) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("UniqueUser", UniqueUser);
        editor.commit();
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", username);
        editor.commit();
    }

    public String getCanal() {
        // The channel is kept as a string that Settings parses with Integer.parseInt. The default
        // "1000" is what Settings shows as the default channel.
        return preferences.getString("Canal", "1000");
    }

    public void setCanal(String Canal) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Canal", Canal);
        editor.commit();
    }

    public String getPhoto() {
        // Holds the Base64-encoded PNG produced by Settings.BitMapToString, and empty means no
        // photo.
        return preferences.getString("userPhoto", "");
    }

    public void setPhoto(String userPhoto) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userPhoto", userPhoto);
        editor.commit();
    }

    public String getFavChan1() {
        // The four favorite-channel slots are plain strings that default to empty.
        return preferences.getString("favchan1", "");
    }

    public void setFavChan1(String favchan1) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("favchan1", favchan1);
        editor.commit();
    }

    public String getFavChan2() {
        return preferences.getString("favchan2", "");
    }

    public void setFavChan2(String favchan2) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("favchan2", favchan2);
        editor.commit();
    }

    public String getFavChan3() {
        return preferences.getString("favchan3", "");
    }

    public void setFavChan3(String favchan3) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("favchan3", favchan3);
        editor.commit();
    }

    public String getFavChan4() {
        return preferences.getString("favchan4", "");
    }

    public void setFavChan4(String favchan4) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("favchan4", favchan4);
        editor.commit();
    }
}
