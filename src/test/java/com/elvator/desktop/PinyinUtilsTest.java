/*
 * Pins PinyinUtils: initials trim outer spaces but keep inner spaces, letters, digits and
 * punctuation, in the case passed (lowercase by default); full pinyin drops spaces and
 * punctuation; characters with no pinyin (〇, 、) pass through in initials and vanish in full
 * pinyin; a null input throws NullPointerException.
 */
package com.elvator.desktop;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;

import org.junit.Test;

import static org.junit.Assert.*;

public class PinyinUtilsTest extends LauncherTestBase {

    @Test
    public void initialsKeepOtherCharsAndFullPinyinDropsThem() {
        assertEquals("wx A1", PinyinUtils.getPinyinInitials(" 微信 A1 "));
        assertEquals("ZFB!", PinyinUtils.getPinyinInitials("支付宝!", HanyuPinyinCaseType.UPPERCASE));
        assertEquals("weixinA1", PinyinUtils.getFullPinyin(" 微信 A1! "));
        assertEquals("", PinyinUtils.getFullPinyin("〇、"));
        assertEquals("〇、", PinyinUtils.getPinyinInitials("〇、"));
        try {
            PinyinUtils.getFullPinyin(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
