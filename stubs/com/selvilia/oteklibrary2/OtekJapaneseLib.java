// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtekJapaneseLib {

    public OtekJapaneseLib() {
    }

    /**
     * Turns each "<K>kanji</K>" followed by kanaStart + kana + kanaEnd into ruby markup: the kanji
     * in a ruby of class rubyClass, the kana in an rt of class rtClass.
     */
    public String setRubyTagToJapaneseText(String text, String kanaStart, String kanaEnd, String rubyClass,
                                           String rtClass, boolean isTitle) {
        Pattern pattern = Pattern.compile("<K>(.*?)</K>" + Pattern.quote(kanaStart) + "(.*?)" + Pattern.quote(kanaEnd));
        String ruby = "<ruby class=\"" + Matcher.quoteReplacement(rubyClass) + "\">$1<rt class=\""
                + Matcher.quoteReplacement(rtClass) + "\">$2</rt></ruby>";
        return pattern.matcher(text).replaceAll(ruby);
    }
}
