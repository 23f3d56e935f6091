/*
 * Applies the language saved in the app's private "my_settings" preferences to each activity built
 * on this class as it is created. onCreate reads the saved code, swaps in the device's own
 * language code when the value is "system", and passes the result to setAppLanguage.
 * setAppLanguage sets the JVM default Locale and rewrites this activity's resource configuration,
 * so a subclass must call super.onCreate before inflating its layout for its strings to come out
 * in that language.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class LocaleActivity extends androidx.appcompat.app.AppCompatActivity
{
    public static void setAppLanguage(Activity activity,String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    SharedPreferences preferences;
    String language;
    int theme = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            preferences = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
            // "system" means use the device's configured language. theme is only read here.
            language = preferences.getString("language", "system");
            theme = preferences.getInt("theme",0);
        }catch (Exception e){}

        try {
            // If reading the preferences threw, language is still null, so this line throws into
            // the empty catch and the configuration stays as it was.
            setAppLanguage(this, language.equals("system") ? Resources.getSystem().getConfiguration().locale.getLanguage() : language);
        }catch (Exception e){}
    }
}
