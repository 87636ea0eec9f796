/*
 * Converts text to toneless pinyin with pinyin4j, for Chinese characters in the U+4E00 to U+9FA5
 * range. getPinyinInitials keeps every other character as it is, while getFullPinyin keeps only
 * ASCII digits and letters beside the converted Chinese. Input is trimmed first, and where a
 * character has several readings the first one pinyin4j returns is used.
 */
package com.elvator.desktop;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

    /**
     * 将字符串中的中文转化为拼音首字母,其他字符不变
     */
    public static String getPinyinInitials(String inputString, HanyuPinyinCaseType type) {
        char[] input = inputString.trim().toCharArray();
        String output = "";

        // 转换格式
        HanyuPinyinOutputFormat formatter = new HanyuPinyinOutputFormat();
        formatter.setCaseType(type);
        formatter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        try {
            for (int i = 0; i < input.length; i++) {
                //判断是不是中文
                if (String.valueOf(input[i]).matches("[\u4e00-\u9fa5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], formatter);
                    output += temp[0].substring(0, 1);
                } else if (String.valueOf(input[i]).matches("[0-9]+")) {
                    output += input[i];
                } else if (String.valueOf(input[i]).matches("[a-zA-Z]+")) {
                    output += input[i];
                } else {
                    output += input[i];
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            System.out.println("字符不能转成汉语拼音");
        }
        return output;
    }

    public static String getPinyinInitials(String inputString) {
        return getPinyinInitials(inputString, HanyuPinyinCaseType.LOWERCASE);
    }

    /**
     * Unlike getPinyinInitials, spaces, punctuation and other non-alphanumeric characters are
     * dropped: "你好 1" becomes "nihao1".
     */
    public static String getFullPinyin(String inputString) {
        char[] input = inputString.trim().toCharArray();
        String output = "";

        // 转换格式
        HanyuPinyinOutputFormat formatter = new HanyuPinyinOutputFormat();
        formatter.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        formatter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        try {
            for (int i = 0; i < input.length; i++) {
                //判断是不是中文
                if (String.valueOf(input[i]).matches("[\u4e00-\u9fa5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], formatter);
                    // Appends the whole first reading, not just its first letter.
                    output += temp[0];
                } else if (String.valueOf(input[i]).matches("[0-9]+")) {
                    output += input[i];
                } else if (String.valueOf(input[i]).matches("[a-zA-Z]+")) {
                    output += input[i];
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            System.out.println("字符不能转成汉语拼音");
        }
        return output;
    }
}
