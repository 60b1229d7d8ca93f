/*
 * Adds two enums to UnitMessages that pair each maintenance type and each maintenance state with a
 * fixed camelCase string, which getMessage returns.
 */
package fenririo;

import garrerex.UnitMessages;

/**
 * Message definitions for the Sovereign unit.
 */
public abstract class SovereignMsg extends UnitMessages
{

    /** Diagnostic maintenance types. */
    public enum MaintenanceTypes 
    {
        SHORT_FLUSH("shortFlush"),
        LONG_FLUSH("longFlush"),
        SUCTION_CLEANING("suctionCleaning"),
        WATERLINE_CLEANING("waterlineCleaning"),
        EXTENSIVE_FLUSHING("extensiveFlushing");
        /**
         * Set once by the constructor, so LONG_FLUSH.getMessage() always gives "longFlush".
         */
        private String message;
        MaintenanceTypes(String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }
    }
    /** Diagnostic maintenance statuses. */
    public enum MaintenanceStates 
    {
        /**
         * Used the same way: for example FAILED.getMessage() gives "failed".
         */
        STARTED("started"),
        FAILED("failed"),
        CANCELLED("cancelled"),
        CONTINUE("continue"),
        FINISHED("finished");
        private String message;
        MaintenanceStates(String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }
    }

}
