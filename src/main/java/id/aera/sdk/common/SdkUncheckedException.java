/*
 * Runtime exception that carries an AeraError and takes its message from that error's reason.
 */
package id.aera.sdk.common;

import id.aera.sdk.AeraError;

public class SdkUncheckedException extends RuntimeException {
  private final AeraError code;

  public SdkUncheckedException(AeraError code) {
    // The code is dereferenced here, so a null code throws NullPointerException before the
    // exception is built.
    super(code.getReason());
    this.code = code;
  }

  public SdkUncheckedException(AeraError code, Throwable cause) {
    super(code.getReason(), cause);
    this.code = code;
  }

  @Override
  public String toString() {
    return "SdkUncheckedException{" + "code=" + code + '}';
  }

  public AeraError getCode() {
    return code;
  }
}
