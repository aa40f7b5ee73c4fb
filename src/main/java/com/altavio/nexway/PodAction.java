package com.altavio.nexway;

/**
 * This class contains constants for the possible Pod actions.
 * <p/>
 * Action is a property, as in {@link Pod#getAction()}.
 */
public class PodAction
{

// -- Prevent instantiation
    private PodAction()
    {
    }

    /**
     * Indexed by action id, so the order must stay idle, working, stopping to match the constants
     * below.
     */
    private static final String[] ActionNames =
    {
                "idle", "working", "stopping"
    };

/**
 *  Indicates Pod's action is idle. The pod has no running scripts.
 */
    public static final int IDLE = 0;

/**
 *  Indicates Pod's action is working. Currently this state means the pod is running a script or QuickScript.
 */
    public static final int WORKING = 1;

/**
 *  Indicates Pod's action is stopping. The pod is currently ending its script execution.
 */
    public static final int STOPPING = 2;

    /**
     * Must equal the length of ActionNames, because getName() indexes that array after checking
     * against this bound.
     */
    static final int NUM_ACTIONS = 3;

/**
 *  Gets all possible Pod action identifiers.
 */
    public static int[] getAll()
    {
        return new int[]{IDLE, WORKING, STOPPING};
    }

/**
 *  Gets the number of possible Pod action identifiers.
 */
    public static int getCount()
    {
        return NUM_ACTIONS;
    }

/**
 *  Gets the string name for the given Pod action id.
 */
    public static final String getName(int action)
        throws IllegalArgumentException
    {
        // Only 0 to 2 are accepted. Any other id, including negatives, throws.
        if ((action >= 0) && (action < NUM_ACTIONS)) {
            return ActionNames[action];
        }
        throw new IllegalArgumentException("Invalid Pod Action: " + action);
    }
}
