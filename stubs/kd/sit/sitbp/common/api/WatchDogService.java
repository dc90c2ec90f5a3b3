// Stand-in for the sitbp base app's WatchDogService: the liveness flag stamped on lock rows.
package kd.sit.sitbp.common.api;

public interface WatchDogService {

    /** Registers an entity whose rows carry this service's flag in the given field. */
    void registerWatchObject(String entityNumber, String flagField);

    /** The flag of this live node. */
    long flag();

    /** Whether rows stamped with the flag belong to a live node. */
    boolean isAlive(long flag);
}
