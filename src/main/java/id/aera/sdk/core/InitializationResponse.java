/*
 * Carries the outcome of initialization in one of four shapes built by package-private factories:
 * success holds an authentication token, partial holds a payload and session id, failure holds an
 * error, and none is a shared instance with every field null apart from its type. Success and
 * partial both report OK, so callers tell them apart by which fields are non-null. Instances are
 * immutable and travel between Android components as a Parcel.
 */
package id.aera.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import id.aera.sdk.AeraError;

public class InitializationResponse implements Parcelable {

    /**
     * Built once when the class loads and handed out by none(), so every NONE result is this same
     * object.
     */
    private static InitializationResponse none=new InitializationResponse(null,null,null,Type.NONE,null);

    enum Type {
        OK, FAILURE, NONE
    }

    private final String authenticationToken;
    private final Type type;
    private final String sessionId;
    private final AeraError error;
    private final String payload;

    static InitializationResponse success(String data) {
        return new InitializationResponse(data, null, null, Type.OK,null);
    }

    /**
     * Reports OK like success, but its token is null, which is how it differs from a full success.
     */
    static InitializationResponse partial(String payload, String sessionId) {
        return new InitializationResponse(null, payload, sessionId, Type.OK,null);
    }

    static InitializationResponse failure(AeraError error) {
        return new InitializationResponse(null,null,null,Type.FAILURE,error);
    }


    private InitializationResponse(String authenticationToken, String payload, String sessionId, Type type, AeraError error) {
        this.authenticationToken = authenticationToken;
        this.payload = payload;
        this.sessionId = sessionId;
        this.type = type;
        this.error = error;
    }

    /**
     * Reads must follow the same order writeToParcel uses: token, payload, sessionId, type name,
     * error; reordering one side alone swaps values between fields.
     */
    private InitializationResponse(Parcel in) {
        authenticationToken=in.readString();
        payload=in.readString();
        sessionId=in.readString();
        // Type.valueOf throws IllegalArgumentException when the stored name matches no constant.
        type=Type.valueOf(in.readString());
        // A null error written by writeParcelable is read back as null, as on OK and NONE results.
        error=in.readParcelable(AeraError.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.authenticationToken);
        dest.writeString(payload);
        dest.writeString(sessionId);
        // The type is stored by name, so renaming a constant breaks reading parcels written with
        // the old name.
        dest.writeString(this.type.name());
        dest.writeParcelable(error,0);
    }

    public static final Creator CREATOR =new Creator() {
        @Override
        public InitializationResponse createFromParcel(Parcel in) {
            return new InitializationResponse(in);
        }

        @Override
        public InitializationResponse[] newArray(int size) {
            return new InitializationResponse[size];
        }
    };

    static InitializationResponse none() {
        return none;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the parcelled contents.
        return 0;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public AeraError getError() {
        return error;
    }

    public String getPayload() {
        return payload;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Type getType() {
        return type;
    }

}
