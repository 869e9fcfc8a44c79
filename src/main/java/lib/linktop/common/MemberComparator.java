/*
 * Orders members by the index of their member type. Within the same type, TYPE_MEMBER entries are
 * ordered by memberId, and all other pairs compare as equal, so a stable sort keeps their input
 * order.
 */
package lib.linktop.common;

import java.util.Comparator;

import lib.linktop.obj.Member;
import lib.linktop.obj.MemberType;

public final class MemberComparator implements Comparator<Member> {
	
	public static MemberComparator create()
	{
		return new MemberComparator();
	}
	private MemberComparator(){}
	@Override
	public int compare(Member lhs, Member rhs) {
		MemberType type = lhs.memberType;
		int typeIndexLeft = lhs.memberType.getIndex();
		int typeIndexRight = rhs.memberType.getIndex();
		if(typeIndexLeft - typeIndexRight < 0)
		{
			return -1;
		}
		else if(typeIndexLeft - typeIndexRight == 0)
		{
			if(type == MemberType.TYPE_MEMBER)
			{
				return lhs.memberId.compareTo(rhs.memberId);
			}else {
				return 0;
			}
		}else {
			return 1;
		}
			
	}

}
