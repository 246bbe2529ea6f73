package id.aera.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import id.aera.sdk.AeraError;

public class UsageResponse implements Parcelable {

    private static final UsageResponse none = new UsageResponse(null, null);

    private final String b64Signature;
    private final AeraError error;

    static UsageResponse success(String b64Signature) {
        return new UsageResponse(b64Signature, null);
    }

    static UsageResponse failure(AeraError error) {
        return new UsageResponse(null, error);
    }

    static UsageResponse none() {
        return none;
    }

    private UsageResponse(String b64Signature, AeraError error) {
        this.b64Signature = b64Signature;
        this.error = error;
    }

    private UsageResponse(Parcel in) {
        b64Signature = in.readString();
        error = in.readParcelable(AeraError.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(b64Signature);
        dest.writeParcelable(error, 0);
    }

    public static final Creator<UsageResponse> CREATOR = new Creator<UsageResponse>() {
        @Override
        public UsageResponse createFromParcel(Parcel in) {
            return new UsageResponse(in);
        }

        @Override
        public UsageResponse[] newArray(int size) {
            return new UsageResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getB64Signature() {
        return b64Signature;
    }

    public AeraError getError() {
        return error;
    }
}
