// Stand-in for the host platform's Chinese converter: simplified to traditional, handed on to opencc4j.
package kd.bos.lang;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class STConverter {

    /** The text in traditional Chinese; null stays null. */
    public static String sc2tc(String text) {
        return text == null ? null : ZhConverterUtil.toTraditional(text);
    }
}
