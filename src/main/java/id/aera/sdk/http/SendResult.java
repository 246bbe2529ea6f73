package id.aera.sdk.http;

import java.security.cert.Certificate;

public class SendResult {
    private final String resultStr;
    private final Certificate serverCertificate;

    SendResult(String resultStr, Certificate serverCertificate) {
        this.resultStr = resultStr;
        this.serverCertificate = serverCertificate;
    }

    public String getResultStr() {
        return resultStr;
    }

    public Certificate getServerCertificate() {
        return serverCertificate;
    }
}
