/*
 * Package-private two-argument callback that, like Func1, returns no result.
 */
package id.aera.sdk.core;

interface Func2<A, B> {

    void apply(A arg1, B arg2);

}
