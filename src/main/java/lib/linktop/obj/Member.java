package lib.linktop.obj;

/**
 * One family member of a device: an account bound to it or following it, or an invited number.
 */
public class Member {

    public String devId;
    public String account;
    public String nickname;
    /** The account's number, or the invited number. */
    public String memberId;
    public MemberType memberType;
}
