package id.aera.sdk.http;

public class RegisterRequest {
    private byte[] payload;

    public static RegisterRequest instance(byte[] payload) {
        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.setPayload(payload);
        return registerRequest;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
