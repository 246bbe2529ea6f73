/*
 * Single-argument callback that returns nothing, so its work is side effects.
 */
package id.aera.sdk.core;

public interface Func1<T> {
    void apply(T value);
}
