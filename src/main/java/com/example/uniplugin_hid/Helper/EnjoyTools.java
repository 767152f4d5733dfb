/*
 * Converts bytes to and from uppercase hex text, and converts, parses and compares date strings
 * and millisecond timestamps. The date helpers use SimpleDateFormat with the default locale and
 * time zone. Each method builds its own formatter on every call, so no formatter state is shared
 * between calls or threads.
 */
package com.example.uniplugin_hid.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnjoyTools {
    public EnjoyTools() {
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param input
     */
    public static String ByteArrayToHexString(byte[] input) {
        // 用来将字节转换成 16 进制表示的字符
        String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        // Each byte becomes two characters, high nibble first, and empty input returns "". Masking
        // with 0xFF stops negative bytes from sign-extending, so byte -81 (0xAF) gives indexes 10
        // and 15, "AF".
        String out = "";
        for (int j = 0; j < input.length; ++j) {
            int in = input[j] & 0xFF;
            int i = (in >> 4) & 0x0F;

            out += hex[i];
            i = in & 0x0F;
            out += hex[i];
        }
        return out;
    }

    private static byte toByte(char c) {
        // A character outside 0-9 and A-F makes indexOf return -1, which casts to byte -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Hex字符串转byte
     *
     * @param hexString
     */
    public static byte[] HexStrToBytes(String hexString) {
        // Uppercasing first lets lowercase digits match toByte's table. The length is halved with
        // integer division, so an odd trailing character is ignored: "abc" gives the single byte
        // 0xAB.
        hexString = hexString.toUpperCase();
        int len = (hexString.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hexString.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The first digit fills the high nibble and the second the low one: "1F" gives 1 << 4
            // | 15 = 31.
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }


    /**
     * 获取日期
     *
     * @param pattern 日期格式化
     */
    public static String getDatetimeStr(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);// 日期处理
        Date date = new Date(System.currentTimeMillis()); // 获取时间戳
        return formatter.format(date);  // 返回时间
    }


    /**
     * 两个日期相差天数
     *
     * @param startTime
     * @param endTime
     * @param patten    日期格式化
     */
    public static long dateDiff(String startTime, String endTime, String patten) {
        SimpleDateFormat sdf = new SimpleDateFormat(patten);
        long day = 0;
        try {
            long diff = sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime();  // 获取相差时间戳
            // Integer division truncates toward zero, so 36 hours gives day 1 and minus 12 hours
            // gives day 0.
            day = diff / (24 * 60 * 60 * 1000);   //转换为天
            long hour = (diff % (24 * 60 * 60 * 1000) / (60 * 60 * 1000));   //转换为小时
            long minute = (diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) / (60 * 1000));   //转换为分
            long second = (diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) % (60 * 1000) / 1000);   //转换为秒

            System.out.println("时间相差：" + day + "天" + hour + "小时" + minute + "分钟" + second + "秒。");

        } catch (ParseException e) {
            e.printStackTrace(); //获取相差天数异常
            return 0;
        }
        // A gap of one or more whole days returns that day count. Any gap under 24 hours in either
        // direction returns 1. A negative gap of a whole day or more, or a parse failure, returns
        // 0. For example, 10:00 to 09:00 the next day is 23 hours, so the method returns 1.
        if (day >= 1){
            return day; //只要相差一天以上都返回天数
        }else if(day == 0){
            return 1; //可能跨天了 返回1
        }else{ // 小于0
            return 0;
        }
    }

    /**
     * 判断是否是数字 仅限int 和long 类型
     *
     * @param src 字符串
     */
    private static boolean isNumeric(String src) {
        boolean flag = true;
        // 判断是否是数字型
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(src);
        if (!isNum.matches()) {
            flag = false;
        }
        return flag;
    }


    /**
     * 时间转时间戳 格式 yyyy-MM-dd HH:mm:ss
     *
     * @param date_str yyyy-MM-dd HH:mm:ss
     */
    public static String dateToStamp(String date_str) throws ParseException {
        String res;
        // Parses in the default time zone and returns epoch milliseconds as decimal text. A
        // ParseException reaches the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = simpleDateFormat.parse(date_str);
        long ts = date.getTime();
        res = String.valueOf(ts);
        return res;
    }


    /**
     * 时间戳转时间
     *
     * @param s 毫秒
     */
    public static String stampToDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //强制转换为毫秒
        long lt = new Long(s);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;

    }


    /**
     * 获取毫秒时间戳
     */
    public static long GetTimestamp() {
        Date date = new Date();
        return date.getTime();
    }


    /**
     * 判断是否时日期格式 yyyy-MM-dd HH:mm:ss（严格：位数固定，日期须真实存在）
     *
     * @param strDate 日期字符串
     */
    public static boolean isDate(String strDate) {
        // The regex enforces the exact digit counts first. Non-lenient parsing then rejects values
        // that do not exist, such as month 13 or day 30 of February, instead of rolling them over.
        if (!Pattern.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}", strDate)) {
            return false;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setLenient(false);
        try {
            simpleDateFormat.parse(strDate);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }


}
