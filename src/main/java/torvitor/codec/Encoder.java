/*
 * Turns a T into a byte array; its single method lets lambdas implement it.
 */
package torvitor.codec;

@FunctionalInterface
public interface Encoder<T> {
	public byte[] encode(T value);
}
