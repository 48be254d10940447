/*
 * Base IntentService that attaches the context returned by LanguageUtils.setAppLanguage in place
 * of the one the system supplies, so every subclass has it before onCreate runs.
 */
package cn.privatra.app.common.service;

import android.app.IntentService;
import android.content.Context;

import cn.privatra.app.common.util.LanguageUtils;

public abstract class BaseIntentService  extends IntentService  {

    @Override
    protected void attachBaseContext(Context base) {
        base = LanguageUtils.getInstance().setAppLanguage(base);
        super.attachBaseContext(base);
    }

    public BaseIntentService(String name) {
        super(name);
    }
}
