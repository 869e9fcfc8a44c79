package lib.linktop.common;

/**
 * A pair of values, such as a header key and its value.
 */
public class DataPair<F, S> {

    public F first;
    public S second;

    public static <A, B> DataPair<A, B> create(A first, B second) {
        return new DataPair<>(first, second);
    }

    public DataPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
