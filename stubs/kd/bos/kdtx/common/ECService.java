// Stand-in for the host's distributed-transaction (KDTX) service contract: the work a registered service does on commit.
// Implementations are found through ServiceLoader by their simple class name.
package kd.bos.kdtx.common;

public interface ECService {

    void execute(Param param);
}
