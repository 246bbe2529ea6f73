package id.aera.sdk.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class PUtil {

    private PUtil() {
    }

    static byte[] UUIDasBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * PIN block: HMAC-SHA256 of the PIN keyed with the SDK id, so the PIN itself never leaves the device.
     */
    static byte[] calcm(byte[] uuidBytes, String pin) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(uuidBytes, "HmacSHA256"));
        return mac.doFinal(pin.getBytes(StandardCharsets.UTF_8));
    }
}
