/*
 * Same language-context substitution as BaseIntentService, for plain Services: attachBaseContext
 * passes on the result of LanguageUtils.setAppLanguage.
 */
package cn.privatra.app.common.service;

import android.app.Service;
import android.content.Context;

import cn.privatra.app.common.util.LanguageUtils;

public abstract class BaseService extends Service {
    @Override
    protected void attachBaseContext(Context base) {
        base = LanguageUtils.getInstance().setAppLanguage(base);
        super.attachBaseContext(base);
    }
}
