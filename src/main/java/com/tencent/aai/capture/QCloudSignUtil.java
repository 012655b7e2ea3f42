/*
 * Hex-encodes bytes as two lowercase digits per byte.
 */
package com.tencent.aai.capture;

/**
 * 签名相关的工具
 */
public class QCloudSignUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转为小写十六进制字符串
     */
    public static String encodeHexString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops sign extension: (byte) 0xAB is -85, >> 4 gives -6, and
            // & 0xF turns that into 10, 'a'; the low digit is 'b'.
            out[i * 2] = HEX[(data[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }
}
