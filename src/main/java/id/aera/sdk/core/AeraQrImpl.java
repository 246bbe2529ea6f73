/*
 * Builds a QR URL for an SDK that already holds a revolving id and an sdk id. Protected data (sdk
 * id, optional sign flag, a timestamp reference and the id data) is packed as TLV, capped at 300
 * bytes, encrypted with the symmetric key, trimmed, joined with its IV and web-safe base64
 * encoded. When an open query is given it is URL-encoded, capped at 200 characters, and the URL is
 * signed with the base key. The result goes to onSuccess as a QRData; later failures go to onError
 * as INVALID_INPUT_DATA.
 */
package id.aera.sdk.core;

import android.app.Activity;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraQr;
import id.aera.sdk.R;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.HexUtil;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.qr.QRData;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Verify;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class AeraQrImpl implements AeraQr {
  /**
   * Limit in characters on the joined open query after URL encoding.
   */
  private static final int MAX_OPEN_QUERY = 200;
  /**
   * Limit in bytes on the packed protected TLV, tags and lengths included.
   */
  private static final int MAX_TLV_LENGTH = 300;
  private final Activity context;
  private final DataStore dataStore;
  private Logger log = LoggerFactory.getLogger(this.getClass());

  AeraQrImpl(Activity deviceContext) {
    this.context = deviceContext;
    dataStore = new KeyValueDataStore(deviceContext);
  }

  @Override
  public boolean isInitializedForQr() {
    // Both the revolving id and the sdk id must be stored.
    if (dataStore.getRevolvingId() == null)
      return false;

    return (dataStore.getSdkId() != null);
  }

  @Override
  public void generateQR(Map<String, String> iddata, Map<String, String> openQuery,
                         Func1<QRData> onSuccess, Func1<AeraError> onError) {
    if (!isInitializedForQr()) {
      onError.apply(new AeraError(AeraErrorCode.NOT_INITIALIZED,
          context.getString(R.string.qr_not_available),
          context.getString(R.string.initialize_sdk_suggestion)));
      return;
    }

    try {
      String revolvingId = dataStore.getRevolvingId();
      // This flag controls both the sign-present TLV entry and whether a signature is made.
      boolean hasOpenQuery = (openQuery != null && !openQuery.isEmpty());

      // Prepare protected data
      TlvMap protectedTlvMap = new TlvMap();
      protectedTlvMap.addEntry(TagDefs.TAG_SDK_ID, dataStore.getSdkId().getBytes());
      if (hasOpenQuery)
        protectedTlvMap.addEntry(TagDefs.TAG_SIGN_PRESENT, new byte[] { 0x01 });
      // Reference code is the current epoch milliseconds as decimal text bytes.
      protectedTlvMap.addEntry(TagDefs.TAG_REF_CODE, ("" + System.currentTimeMillis()).getBytes());
      if (iddata != null) {
        // Keys and values go in unencoded, joined in map iteration order: {a=1, b=2} gives
        // "a=1&b=2"; an empty map still adds an empty entry.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : iddata.entrySet()) {
          sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        String idData = sb.toString();
        if (idData.endsWith("&"))
          idData = idData.substring(0, idData.length() - 1);
        protectedTlvMap.addEntry(TagDefs.TAG_QR_PROTECTED, idData.getBytes());
      }
      byte[] protectedData = protectedTlvMap.pack();

      if (protectedData.length > MAX_TLV_LENGTH) {
        onError.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA,
            "QR protected data too long", ""));
        return;
      }

      // Prepare open query
      String openData = null;
      if (openQuery != null && !openQuery.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : openQuery.entrySet()) {
          // Only values are URL-encoded; keys go in verbatim, and the limit below counts the
          // encoded string.
          sb.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8")).append("&");
        }
        openData = sb.toString();

        if (openData.endsWith("&"))
          openData = openData.substring(0, openData.length() - 1);

        if (openData.length() > MAX_OPEN_QUERY) {
          onError.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA,
              "QR query data too long", ""));
          return;
        }
      }

      // Prepare URL
      UtilTEE utilTEE = new UtilTEE();
      // encrypt returns the ciphertext at index 0 and the IV at index 1.
      byte[][] res = utilTEE.encrypt(SdkKeyHandler.keyStoreAliasSymmetric, protectedData, null);
      byte[] cipherText = res[0];
      byte[] iv = res[1];
      // All but the last 8 ciphertext bytes are kept, then the IV is appended: 40 ciphertext bytes
      // and a 12-byte IV give 32 + 12 = 44 bytes.
      byte[] cipherTextWoAuth = Arrays.copyOfRange(cipherText, 0, cipherText.length - 8);
      byte[] concat = new byte[cipherTextWoAuth.length + iv.length];
      System.arraycopy(cipherTextWoAuth, 0, concat, 0, cipherTextWoAuth.length);
      System.arraycopy(iv, 0, concat, cipherTextWoAuth.length, iv.length);
      log.debug("IV [" + HexUtil.bytesToHex(iv) + "]");
      log.debug("QR encrypted data len: " + cipherTextWoAuth.length);

      String signature = null;
      // The signed string is not the final URL: it has a slash after the encoded data and no
      // signature segment, so a verifier must rebuild that form.
      if (hasOpenQuery) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://sdk.example/qr/");
        sb.append(revolvingId).append("/");
        sb.append(CommonUtil.encodeWebSafeBase64(concat)).append("/");
        if (openData != null) {
          sb.append("?").append(openData);
        }
        log.info("QR [data=" + sb.toString() + "]");
        signature = CommonUtil.encodeWebSafeBase64(KeyUtil.sign(
            SdkKeyHandler.keyStoreAliasBase,
            sb.toString().getBytes(StandardCharsets.UTF_8),
            "SHA256withECDSA"));
        log.info("QR [sign=" + signature + "]");
      }

      // Final form is base, revolving id, encoded data, then "/signature" only if signed and
      // "?query" only if a query exists.
      StringBuilder sb = new StringBuilder();
      sb.append("https://sdk.example/qr/");
      sb.append(revolvingId).append("/");
      sb.append(CommonUtil.encodeWebSafeBase64(concat));
      if (Verify.hasLength(signature)) {
        sb.append("/").append(signature);
      }
      if (openData != null) {
        sb.append("?").append(openData);
      }

      QRData qrData = new QRData();
      qrData.setId(revolvingId);
      qrData.setUrl(sb.toString());

      log.debug("QR [len=" + qrData.getUrl().length() + "]");

      onSuccess.apply(qrData);
    } catch (Exception e) {
      log.debug("Failed", e);
      onError.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, e.getMessage(),""));
    }
  }
}
