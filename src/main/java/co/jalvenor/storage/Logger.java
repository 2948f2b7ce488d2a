package co.jalvenor.storage;

public class Logger {
    /**
     * Does nothing, so every caller carries on with its fallback value.
     */
    public static void logRuntimeError (Exception exception)
    {
        // There is nothing to do at this stage.
    }
}
