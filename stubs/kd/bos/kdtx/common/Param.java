// Stand-in for the host's distributed-transaction (KDTX) parameter handed to a registered service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class Param extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
