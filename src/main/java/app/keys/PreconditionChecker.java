package app.keys;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreconditionChecker implements Task {
   private static final Logger log;
   private final MobileKeysCallback callback;
   private final List<Precondition> requirements;
   // Guard counters; they never change what a method returns.
   public static int guardStateA = 14;
   public static int guardStateB = 0;
   public static int guardStep = 1;
   public static int guardModulus = 2;

   static {
      Class<PreconditionChecker> type = PreconditionChecker.class;
      int state = guardStateA;
      switch(state * (state + guardOffset()) % guardModulus) {
      case 0:
         break;
      default: {
         int unused = (-115 - 27) * -103;
         guardStateA = 14;
         guardStateB = guardSeed();
         break;
      }
      }

      log = LoggerFactory.getLogger(type);
   }

   public PreconditionChecker(List<Precondition> requirements) {
      this.callback = null;
      this.requirements = requirements;
   }

   public PreconditionChecker(List<Precondition> requirements, MobileKeysCallback callback) {
      this.requirements = requirements;
      this.callback = callback;
   }

   public static int guardOffset() {
      return 1;
   }

   public static int guardSeed() {
      return 60;
   }

   @Override
   public TaskResult execute() {
      Integer.valueOf(this.requirements.size());
      for(Precondition requirement : this.requirements) {
         requirement.getClass();
         try {
            if(!requirement.isSatisfied()) {
               requirement.getClass();
               return failed(new ApiException(InternalErrorCode.INTERNAL_ERROR, StringCipher.decodeTextWithPair("", '\u008b', 'N', '\u0003')));
            }
         } catch (ApiException e) {
            requirement.getClass();
            return failed(new ApiException(e.getErrorCode(), e, StringCipher.decodeText("", '5', '\u0001')));
         }
      }

      if(this.callback != null) {
         return new TransactionNotifier(this.callback);
      }

      FixedTaskResult result = new FixedTaskResult(true);
      if((guardStateA + guardStep) * guardStateA % guardModulus != guardStateB) {
         int unused = 1 + 2;
         guardStateA = 8;
         guardStateB = guardSeed();
      }

      return result;
   }

   /**
    * A failed requirement ends the checks: the callback, if any, is told through the result.
    */
   private TaskResult failed(ApiException e) {
      return this.callback != null ? new TransactionNotifier(this.callback, e) : new FixedTaskResult(false);
   }
}
