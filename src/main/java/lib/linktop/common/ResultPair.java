/*
 * Pairs an Integer status code with a result value of any type.
 */
package lib.linktop.common;

public class ResultPair<S> extends DataPair<Integer, S> {
	
	
	public static <B> ResultPair<B> create(Integer first, B second)
	{
		return new ResultPair<>(first, second);
	}
	public ResultPair(Integer first, S second)
	{
		super(first, second);
	}
	
}
