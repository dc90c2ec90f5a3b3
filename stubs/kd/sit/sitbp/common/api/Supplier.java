// Stand-in for the sitbp supplier interface: hands out a value on demand.
package kd.sit.sitbp.common.api;

@FunctionalInterface
public interface Supplier<T> {

    T supply();
}
