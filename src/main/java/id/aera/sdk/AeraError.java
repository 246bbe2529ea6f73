/*
 * Carries an SDK error as an AeraErrorCode plus three strings: a reason, a suggestion and a
 * technical reason. The shorter constructors fill any string they do not take with an empty
 * string. Instances pass between Android components as Parcelables: writeToParcel stores the code
 * by its enum name and then the three strings, and CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads the same four values in the same order.
 */
package id.aera.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class AeraError implements Parcelable {
    private final AeraErrorCode code;
    private final String reason;
    private final String suggestion;
    private final String technicalReason;

    public AeraError(AeraErrorCode code, String reason) {
        this.code = code;
        this.reason = reason;
        this.suggestion = "";
        this.technicalReason = "";
    }

    public AeraError(AeraErrorCode code, String reason, String suggestion) {
        this.code = code;
        this.reason = reason;
        this.suggestion = suggestion;
        this.technicalReason = "";
    }

    public AeraError(AeraErrorCode code, String reason, String suggestion, String technicalReason) {
        this.code = code;
        this.reason = reason;
        this.suggestion = suggestion;
        this.technicalReason = technicalReason;
    }

    private AeraError(Parcel in) {
        // valueOf needs a name that exists in AeraErrorCode, or it throws
        // IllegalArgumentException; these four reads must keep the same order as the writes in
        // writeToParcel.
        this.code = AeraErrorCode.valueOf(in.readString());
        this.reason = in.readString();
        this.suggestion = in.readString();
        this.technicalReason = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() needs a non-null code, so a null code throws NullPointerException here.
        dest.writeString(this.code.name());
        dest.writeString(this.reason);
        dest.writeString(this.suggestion);
        dest.writeString(this.technicalReason);
    }

    @Override
    public String toString() {
        return "AeraError{" +
                "code=" + code +
                ", reason='" + reason + '\'' +
                ", suggestion='" + suggestion + '\'' +
                ", technicalReason='" + technicalReason + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AeraErrorCode getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public String getTechnicalReason() {
        return technicalReason;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public AeraError createFromParcel(Parcel source) {
            return new AeraError(source);
        }

        @Override
        public AeraError[] newArray(int size) {
            return new AeraError[size];
        }
    };
}
