package lib.linktop.obj;

/**
 * A member's place on a device; MemberComparator lists them by index: you, the primary binder,
 * members, followers, invited numbers.
 */
public enum MemberType {

    TYPE_ME_PRIMARY(0),
    TYPE_ME(1),
    TYPE_PRIMARY(2),
    TYPE_MEMBER(3),
    TYPE_FOLLOW(4),
    TYPE_INVITE(5);

    private final int index;

    MemberType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
