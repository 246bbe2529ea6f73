/*
 * Holds the options for an initialization call as a plain mutable bean: each setter stores its
 * value and each getter returns it unchanged, with no validation. Unset booleans read false and
 * unset strings and objects read null, so callers get Java defaults for anything they skip.
 * Because the class is Serializable, a filled request can be written out and read back whole,
 * which requires every field's type to be serializable as well.
 */
package id.aera.sdk.core;

import id.aera.sdk.AeraInitializationMode;

import java.io.Serializable;

/**
 * No constructor is declared, so a request starts with every option at its default and is
 * configured through setters in any order.
 */
public class InitializationRequest implements Serializable {
  private AeraInitializationMode aeraInitializationMode;

  /**
   * Like the other reference fields, this stays null until set.
   */
  private String variant;

  /**
   * Primitive flags such as this one cannot be null and fall back to false when never set.
   */
  private boolean pDisable;

  private boolean bDisable;

  private boolean pEnforce;

  private String sid;

  private boolean initializeAuthOnly;

  private String initializationUrl;

  private boolean initializeIdSign;

  private boolean disableLegacyFingerprintPrompt;

  private boolean appHandlingRegisterSdkMessage;

  /**
   * Boxed rather than primitive, so it has three states: true, false, or null when never set.
   */
  private Boolean prefBioModeGotoSls;

  public AeraInitializationMode getAeraInitializationMode() {
    return aeraInitializationMode;
  }

  public String getInitializationUrl() {
    return initializationUrl;
  }

  public String getSid() {
      return sid;
  }

  public String getVariant() {
    return variant;
  }

  public boolean isAppHandlingRegisterSdkMessage() {
    return appHandlingRegisterSdkMessage;
  }

  public boolean isBDisable() {
    return bDisable;
  }

  public boolean isDisableLegacyFingerprintPrompt() {
    return disableLegacyFingerprintPrompt;
  }

  public boolean isInitializeAuthOnly() {
    return initializeAuthOnly;
  }

  public boolean isInitializeIdSign() {
    return initializeIdSign;
  }

  public boolean isPDisable() {
    return pDisable;
  }

  public boolean isPEnforce() {
    return pEnforce;
  }

  /**
   * May return null; unboxing the result straight into a boolean throws NullPointerException when
   * the option was never set.
   */
  public Boolean isPrefBioModeGotoSls() {
    return prefBioModeGotoSls;
  }

  public void setAeraInitializationMode(AeraInitializationMode aeraInitializationMode) {
    this.aeraInitializationMode = aeraInitializationMode;
  }

  public void setAppHandlingRegisterSdkMessage(boolean appHandlingRegisterSdkMessage) {
    this.appHandlingRegisterSdkMessage = appHandlingRegisterSdkMessage;
  }

  public void setBDisable(boolean bDisable) {
    this.bDisable = bDisable;
  }

  public void setDisableLegacyFingerprintPrompt(boolean disableLegacyFingerprintPrompt) {
      this.disableLegacyFingerprintPrompt = disableLegacyFingerprintPrompt;
  }

  public void setInitializationUrl(String initializationUrl) {
    this.initializationUrl = initializationUrl;
  }

  public void setInitializeAuthOnly(boolean initializeAuthOnly) {
    this.initializeAuthOnly = initializeAuthOnly;
  }

  public void setInitializeIdSign(boolean initializeIdSign) {
    this.initializeIdSign = initializeIdSign;
  }

  public void setPDisable(boolean pDisable) {
    this.pDisable = pDisable;
  }

  public void setPEnforce(boolean pEnforce) {
    this.pEnforce = pEnforce;
  }

  public void setPrefBioModeGotoSls(Boolean prefBioModeGotoSls) {
    this.prefBioModeGotoSls = prefBioModeGotoSls;
  }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setVariant(String variant) {
    this.variant = variant;
  }
}
