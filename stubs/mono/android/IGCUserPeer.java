// Stand-in for the .NET for Android runtime (Mono.Android): the interface every
// generated Android callable wrapper implements so the managed GC can track its references.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
