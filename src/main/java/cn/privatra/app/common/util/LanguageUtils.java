/*
 * Keeps the app's language choice as an index in SPUtils and applies it by giving a context a
 * Configuration with the chosen Locale. init records a default language derived from the device
 * locale and then applies the saved choice; setAppLanguage applies it again. The System choice
 * stands for that recorded default, and mCurrent holds the resolved language that getPostLanguage
 * maps to a name.
 */
package cn.privatra.app.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import cn.privatra.app.R;

import java.util.Locale;

public class LanguageUtils {

    public enum Language {
        /**
         * System's locale is Locale.getDefault() as read once, when the enum is initialized.
         */
        @SuppressLint("ConstantLocale")
        System (0, Locale.getDefault(), R.string.txt_setting_language_system),
        Simple(1, Locale.SIMPLIFIED_CHINESE, R.string.txt_setting_language_simple),
        Traditional(2, Locale.TRADITIONAL_CHINESE, R.string.txt_setting_language_traditional),
        English(3, Locale.ENGLISH, R.string.txt_setting_language_english);

        public int mIndex;
        public Locale mLocale;
        public int mNameRes;

        Language(int index, Locale locale, int res) {
            mIndex = index;
            mLocale = locale;
            mNameRes = res;
        }

        /**
         * mIndex is the persisted value; an unknown index falls back to System.
         */
        public static Language findByIndex(int index) {
            for (Language l: Language.values()) {
                if (l.mIndex == index) return l;
            }

            return System;
        }
    }


    private final String SP_LANGUAGE_INDEX = "sp_language_index";
    private final String SP_LANGUAGE_INDEX_DEFAULT = "sp_language_index_default";

    private static LanguageUtils sInstance;

    private Language mCurrent;


    private LanguageUtils() {}

    public static LanguageUtils getInstance() {
        if (sInstance == null) {
            sInstance = new LanguageUtils();
        }
        return sInstance;
    }

    public Context init(Context context) {
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                LocaleList.getDefault().get(0) : Locale.getDefault();
        // zh with country CN gives Simple; any other zh (such as zh-TW, or zh with no country)
        // gives Traditional; en gives English; every other language gives Simple. Only the default
        // is saved here, and the user's choice is left as it is.
        switch (locale.getLanguage()) {
            case "zh":
                if (locale.getCountry().equals("CN")) {
                    saveDefaultLanguage(Language.Simple);
                } else {
                    saveDefaultLanguage(Language.Traditional);
                }
                break;

            case "en":
                saveDefaultLanguage(Language.English);
                break;

            default:
                saveDefaultLanguage(Language.Simple);
        }

        return setAppLanguage(context, getCurrentLanguage());
    }

    public Context setAppLanguage(Context context) {
        return setAppLanguage(context, getCurrentLanguage());
    }

    @SuppressWarnings("deprecation")
    private Context setAppLanguage(Context context, Language language) {
        // Saves the passed language as the current choice, then resolves System to the saved
        // default; before init has saved one, that default also reads back as System.
        saveCurrentLanguage(language);
        mCurrent = language == Language.System ? getDefaultLanguage() : language;

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // From API 17 a new context carrying the locale is returned, and callers must use it;
        // older versions update the shared Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(mCurrent.mLocale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = mCurrent.mLocale;
            resources.updateConfiguration(configuration,resources.getDisplayMetrics());
        }

        return context;
    }

    public String getPostLanguage() {
        // mCurrent is only set by setAppLanguage, so calling this earlier switches on null and
        // throws NullPointerException. A mCurrent of System falls to the default branch and gives
        // Simplified.
        switch (mCurrent) {
            case Traditional:
                return "Traditional";
            case English:
                return "English";
            case Simple:
            default:
                return "Simplified";
        }
    }

    public Language getCurrentLanguage() {
        // When nothing is saved the value reads as 0, which is System.
        return Language.findByIndex(SPUtils.getInstance().getInt(SP_LANGUAGE_INDEX, 0));
    }

    public void saveCurrentLanguage(Language language) {
        SPUtils.getInstance().putInt(SP_LANGUAGE_INDEX, language.mIndex);
    }

    private Language getDefaultLanguage() {
        return Language.findByIndex(SPUtils.getInstance().getInt(SP_LANGUAGE_INDEX_DEFAULT, 0));
    }

    private void saveDefaultLanguage(Language language) {
        SPUtils.getInstance().putInt(SP_LANGUAGE_INDEX_DEFAULT, language.mIndex);
    }

}
