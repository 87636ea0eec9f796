package com.elvator.desktop;

import c.a.a.e.a_2;
import c.a.a.e.b_2;
import c.a.a.e.c_2;

public class PinyinUtils {

    /**
     * 将字符串中的中文转化为拼音首字母,其他字符不变
     */
    public static String getPinyinInitials(String inputString, a_2 type) {
        // Null input throws here. Leading and trailing whitespace is dropped before conversion.
        char[] input = inputString.trim().toCharArray();
        String output = "";

        // 转换格式
        b_2 formatter = new b_2();
        formatter.e(type);
        formatter.f(c_2.b);

        try {
            for (int i = 0; i < input.length; i++) {
                //判断是不是中文
                if (String.valueOf(input[i]).matches("[\u4e00-\u9fa5]+")) {
                    String[] temp = c.a.a.c_2.c(input[i], formatter);
                    // Keeps only the first letter of the first returned entry.
                    output += temp[0].substring(0, 1);
                } else if (String.valueOf(input[i]).matches("[0-9]+")) {
                    output += input[i];
                } else if (String.valueOf(input[i]).matches("[a-zA-Z]+")) {
                    output += input[i];
                } else {
                    output += input[i];
                }
            }
        } catch (c.a.a.e.e.a_2 e) {
            System.out.println("字符不能转成汉语拼音");
        }
        return output;
    }

    public static String getPinyinInitials(String inputString) {
        return getPinyinInitials(inputString, a_2.b);
    }

    public static String getFullPinyin(String inputString) {
        char[] input = inputString.trim().toCharArray();
        String output = "";

        // 转换格式
        b_2 formatter = new b_2();
        formatter.e(a_2.b);
        formatter.f(c_2.b);

        try {
            for (int i = 0; i < input.length; i++) {
                //判断是不是中文
                if (String.valueOf(input[i]).matches("[\u4e00-\u9fa5]+")) {
                    String[] temp = c.a.a.c_2.c(input[i], formatter);
                    // Unlike getPinyinInitials, chars that are not converted, digits or ASCII
                    // letters are dropped, such as spaces and punctuation. For example, "A 1"
                    // yields "A1".
                    output += temp[0];
                } else if (String.valueOf(input[i]).matches("[0-9]+")) {
                    output += input[i];
                } else if (String.valueOf(input[i]).matches("[a-zA-Z]+")) {
                    output += input[i];
                }
            }
        } catch (c.a.a.e.e.a_2 e) {
            System.out.println("字符不能转成汉语拼音");
        }
        return output;
    }
}
