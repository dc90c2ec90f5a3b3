// Stand-in for the host's distributed-transaction (KDTX) common parameter bag.
package kd.bos.kdtx.common;

public class CommonParam extends Param {

    private static final long serialVersionUID = 1L;
}
