/*
 * Packs seven device capability flags into a long and restores them from one. getAsLong writes the
 * flags to bits 1 through 7 of a BitSet, leaving bit 0 clear, and load reads them back from the
 * same positions in the same order. The two methods therefore round-trip a report through a single
 * number. compare works on two such packed values and marks the bit positions where they agree.
 */
package id.aera.sdk.common;

import java.util.BitSet;

/**
 * Device hardware and OS capabilities report
 *
 */
public class CompatReport {

  boolean isKeyguardSecure;
  boolean level1Configured;
  boolean hasFeatureFingerprint;
  boolean hasFingerprintEnrolled;
  boolean hasFeatureIris;
  boolean hasFeatureFace;
  boolean l29canAuthenticate;

  /**
   * Get bit as long
   */
  public long getAsLong() {
    // Bit order is keyguard at 1, level1 at 2, fingerprint feature at 3, enrolled at 4, face at 5,
    // iris at 6 and l29 at 7; load must read the same positions in the same order.
    BitSet bitSet = new BitSet();
    int index = 1;

    bitSet.set(index++, isKeyguardSecure);
    bitSet.set(index++, level1Configured);
    bitSet.set(index++, hasFeatureFingerprint);
    bitSet.set(index++, hasFingerprintEnrolled);

    bitSet.set(index++, hasFeatureFace);
    bitSet.set(index++, hasFeatureIris);
    bitSet.set(index++, l29canAuthenticate);
    // toLongArray trims trailing zero words, so a report with no flags set yields an empty array,
    // which is returned as 0.
    long[] words = bitSet.toLongArray();
    // Only seven bits are used, so everything fits in the first word. For example, keyguard and
    // face set gives bits 1 and 5, that is 2 + 32 = 34.
    return words.length == 0 ? 0L : words[0];
  }

  /**
   * Load from long
   *
   * @return null if the value is negative
   */
  public static CompatReport load(long value) {

    // Bit 63 is never written by getAsLong, so a negative value cannot come from it.
    if (value < 0) {
      return null;
    }

    CompatReport compatReport = new CompatReport();

    BitSet bitSet = BitSet.valueOf(new long[]{value});

    // Bit 0 and any bit above 7 in the value are ignored; load(34) restores only keyguard and
    // face.
    int index = 1;
    compatReport.setKeyguardSecure(bitSet.get(index++));
    compatReport.setLevel1Configured(bitSet.get(index++));
    compatReport.setHasFeatureFingerprint(bitSet.get(index++));
    compatReport.setHasFingerprintEnrolled(bitSet.get(index++));
    compatReport.setHasFeatureFace(bitSet.get(index++));
    compatReport.setHasFeatureIris(bitSet.get(index++));
    compatReport.setL29canAuthenticate(bitSet.get(index++));

    return compatReport;
  }

  /**
   * Compare Report
   *
   * @return bits set where both values agree, up to the highest set bit of l1
   */
  public static BitSet compare(long l1, long l2) {

    BitSet l1bits = BitSet.valueOf(new long[]{l1});
    BitSet l2bits = BitSet.valueOf(new long[]{l2});

    BitSet output = new BitSet();

    // length() is the highest set bit plus one, so bits of l2 above that point are never checked,
    // and l1 = 0 gives an empty result. With l1 = 34 and l2 = 2, bits 0 to 4 are set and bit 5 is
    // clear.
    int l1Limit = l1bits.length();
    for (int i = 0; i < l1Limit; i++) {
      boolean l1get = l1bits.get(i);
      boolean l2get = l2bits.get(i);
      output.set(i, l1get == l2get);
    }
    return output;
  }

  @Override
  public String toString() {
    return "CompatReport{"
        + "isKeyguardSecure="
        + isKeyguardSecure
        + ", level1Configured="
        + level1Configured
        + ", hasFeatureFingerprint="
        + hasFeatureFingerprint
        + ", hasFingerprintEnrolled="
        + hasFingerprintEnrolled
        + ", hasFeatureIris="
        + hasFeatureIris
        + ", hasFeatureFace="
        + hasFeatureFace
        + ", l29canAuthenticate="
        + l29canAuthenticate
        + '}';
  }

  public boolean isHasFeatureFace() {
    return hasFeatureFace;
  }

  public boolean isHasFeatureFingerprint() {
    return hasFeatureFingerprint;
  }

  public boolean isHasFeatureIris() {
    return hasFeatureIris;
  }

  public boolean isHasFingerprintEnrolled() {
    return hasFingerprintEnrolled;
  }

  public boolean isKeyguardSecure() {
    return isKeyguardSecure;
  }

  public boolean isL29canAuthenticate() {
    return l29canAuthenticate;
  }

  public boolean isLevel1Configured() {
    return level1Configured;
  }

  public void setHasFeatureFace(boolean hasFeatureFace) {
    this.hasFeatureFace = hasFeatureFace;
  }

  public void setHasFeatureFingerprint(boolean hasFeatureFingerprint) {
    this.hasFeatureFingerprint = hasFeatureFingerprint;
  }

  public void setHasFeatureIris(boolean hasFeatureIris) {
    this.hasFeatureIris = hasFeatureIris;
  }

  public void setHasFingerprintEnrolled(boolean hasFingerprintEnrolled) {
    this.hasFingerprintEnrolled = hasFingerprintEnrolled;
  }

  public void setKeyguardSecure(boolean keyguardSecure) {
    isKeyguardSecure = keyguardSecure;
  }

  public void setL29canAuthenticate(boolean l29canAuthenticate) {
    this.l29canAuthenticate = l29canAuthenticate;
  }

  public void setLevel1Configured(boolean level1Configured) {
    this.level1Configured = level1Configured;
  }
}
