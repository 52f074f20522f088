/*
 * Turns a byte array into a T; its single method lets lambdas implement it.
 */
package torvitor.codec;

@FunctionalInterface
public interface Decoder<T> {
	public T decode(byte[] bytes);
}
