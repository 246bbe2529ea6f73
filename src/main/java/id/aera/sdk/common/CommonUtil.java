package id.aera.sdk.common;

import android.util.Base64;

public class CommonUtil {
  public static String base64encode(byte[] dataArr) {

    return Base64.encodeToString(dataArr, Base64.NO_WRAP);
  }

  public static byte[] base64decode(String data) {
    return Base64.decode(data, Base64.NO_WRAP);
  }

  public static String encodeWebSafeBase64(byte[] data) {
    // NOTE:
    // plus + => minus -
    // slash / => underscore _
    // Result is trimmed base64 (no padding '=')
    int flag =
        Base64.NO_WRAP
            | Base64.NO_PADDING
            | Base64.URL_SAFE;

    return Base64.encodeToString(data, flag);
  }

  /**
   * Unlike encodeWebSafeBase64, this keeps the '=' padding and only swaps the two alphabet
   * characters.
   */
  public static String encodeWebSafeBase64_Old(byte[] dataArr) {
    return toWebSafe(base64encode(dataArr));
  }

  /**
   * Maps URL-safe text back to the standard alphabet before decoding.
   */
  public static byte[] decodeWebSafeBase64(String data) {

    return base64decode(fromWebSafe(data));
  }

  public static String toWebSafe(String base64DefaultStr) {
    // the 62nd and 63rd chars '+' and '/' are replaced by '-' and '_' in the url safe
    // character set
    return base64DefaultStr.replace('+', '-').replace('/', '_');
  }

  public static String fromWebSafe(String webSafeBase64Str) {
    // the url safe chars '-' and '_' are turned back into '+' and '/'
    return webSafeBase64Str.replace('-', '+').replace('_', '/');
  }

  /**
   * Removes every '=', not only the trailing ones.
   */
  public static String removeBase64Padding(String input) {

    return input.replace("=", "");
  }
}
