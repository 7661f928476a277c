/*
 * Holds one process-wide bounded queue of Pair objects, which the holder class creates lazily on
 * the first getInstance call.
 */
package id.co.lanrilin.systemcore.isocore;

import id.co.lanrilin.common.settings.SystemConfig;
import id.co.lanrilin.systemcore.general.Server;

import java.util.concurrent.ArrayBlockingQueue;

public class IncomingSocketPairQueue
{
    public static final String cRevisionNumber = "$Revision: 4973 $";

    public static ArrayBlockingQueue<Pair> getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    protected IncomingSocketPairQueue() {
    }
    /**
     * Capacity comes from the integer maxqueue setting in system-config and is read once, at first
     * use. A value below 1 makes ArrayBlockingQueue throw, which surfaces as an initializer error
     * on that first call.
     */
    private static class SingletonHolder { private static final ArrayBlockingQueue<Pair> INSTANCE = new ArrayBlockingQueue<Pair>(SystemConfig.getNameSpace(Server.cSystemNameSpace).getIntParameter("maxqueue"));
    }
}
