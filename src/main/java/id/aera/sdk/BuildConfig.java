package id.aera.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "id.aera.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidx";
  public static final String SDK_VERSION_NAME = "1.62";
  public static final Integer SDK_VERSION_CODE = Integer.valueOf(1620);
  public static final String SERVER_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg3q6XjsD/o1JONqCc+4bOmXfeUKgOSSkb7BhTrPrbOFjz/zMKK9hajfZ3lOd3HRoKTWZ21/jYhaa+/dk80feaQ+/PZKr/jS+SxGULVkN3IBfuLRCrbaUuU9kI5yBxW/uPvMyQTKjfuWvo/GqzOuMWi7bM77J0d4GcM7xPCi67MFzO5OVePl8oOF6ZuVwzkVMBaUUOTO6z4yY6mRi8+9oFOZuTd9iJO1pOc4vo/m1I2OHayGZGN1AHs1EITJ3shx00W5lrvYQhbrDZvpnT6y8r8e1BTiE9EFS93NKp1mwEEU+5uMI6eB23t13N/j1M+DUfC9XwxmlRM17oV/kSwMmAQIDAQAB";
  public static final Boolean DEBUG_MODE = false;
  public static final Boolean PROD_FLAG = true;
}
