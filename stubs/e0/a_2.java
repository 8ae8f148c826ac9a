/*
 * Stand-in for a library callback type (not served by the package registries) that takes a value
 * of type T.
 */
package e0;

public interface a_2<T> {
}
