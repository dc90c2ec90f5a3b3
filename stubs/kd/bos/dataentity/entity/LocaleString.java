// Stand-in for the host platform's multilingual text: language code -> text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(ZH_CN, value);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(ZH_CN, value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    /**
     * This stub always returns the zh_CN text, while the platform's LocaleString returns the text
     * of the current language.
     */
    public String getLocaleValue() {
        return get(ZH_CN);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
