package id.aera.sdk.util;

public class Tuple2<A, B> {
    private A first;
    private final B second;

    public Tuple2(A first) {
        this(first, null);
    }

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public Tuple2<A, B> setFirst(A first) {
        this.first = first;
        return this;
    }
}
