package core.util.common;

/**
 * Byte formatting for logs and tag data: upper-case hex with no separators.
 */
public class ByteFormat {
    public static final String tagPrefix = "DeviceAPI_";

    public static String bytesToHexString(byte[] data, int len) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < data.length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Each byte becomes one char holding its unsigned value.
     */
    public static char[] bytesToChars(byte[] data, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (data[i] & 0xFF);
        }
        return chars;
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
