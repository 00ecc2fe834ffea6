/*
 * Reports one AKE round of setup with the HTTP status and a Status of 0, or the error code's name
 * on failure. The round number picks the event type.
 */
package app.keys;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

import java.util.AbstractMap;

public class SetupAkeEvent extends AbstractEvent {
   private static final String httpStatusKey = "HTTP status";
   private static final int maxSetupAkeIndex = 2;
   private static final String statusKey = "Status";

   public SetupAkeEvent(int httpStatus, int akeStep) {
      super(toSetupAkeType(akeStep), new AbstractMap.SimpleEntry(httpStatusKey, Integer.valueOf(httpStatus)),
            new AbstractMap.SimpleEntry(statusKey, Integer.valueOf(0)));
   }

   public SetupAkeEvent(int httpStatus, int akeStep, InternalErrorCode errorCode) {
      super(toSetupAkeType(akeStep), new AbstractMap.SimpleEntry(httpStatusKey, Integer.valueOf(httpStatus)),
            new AbstractMap.SimpleEntry(statusKey, errorCode.name()));
   }

   private static CardEvent.EventType toSetupAkeType(int akeStep) {
      CardEvent.EventType type;
      // Up to step 2 the type is looked up by name, so step 1 gives "SETUP_AKE_1"; every step
      // above 2 shares SETUP_AKE_OVERFLOW.
      if(akeStep > maxSetupAkeIndex) {
         type = CardEvent.EventType.SETUP_AKE_OVERFLOW;
      } else {
         type = CardEvent.EventType.fromName("SETUP_AKE_" + akeStep);
      }

      return type;
   }
}
