/*
 * Holds a two-dimensional array of byte blocks and one byte payload, and passes both through
 * ArrayUtils.copy once in the constructor and again in each getter. hasBlocks and hasPayload
 * report whether there is anything in each field. The static guard counters are read and rewritten
 * on the way, but the value returned is always the copy or the length test.
 */
package app.keys;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class DataBlock {
   private byte[][] blocks;
   private byte[] payload;
   // Guard counters; they never change what a method returns.
   public static int guardStateA = 38;
   public static int guardStateB = 0;
   public static int guardStep = 1;
   public static int guardModulus = 2;

   public DataBlock(byte[][] blocks, byte[] payload) {
      // These empty values are replaced at once by the two copies below.
      this.blocks = new byte[0][0];
      this.payload = new byte[0];
      this.blocks = ArrayUtils.copy(blocks);
      this.payload = ArrayUtils.copy(payload);
   }

   public static int guardSeed() {
      return 43;
   }

   public byte[][] copyBlocks() {
      byte[][] copy = ArrayUtils.copy(this.blocks);
      // With the starting values, (38 + 1) * 38 = 1482 is even, so the test gives 0, matches
      // guardStateB and the branch is skipped; the returned copy is the same either way.
      if((guardStateA + guardStep) * guardStateA % guardModulus != guardStateB) {
         int unused = 1 + 2;
         guardStateA = guardSeed();
         guardStateB = guardSeed();
      }

      return copy;
   }

   public byte[] copyPayload() {
      byte[] copy = ArrayUtils.copy(this.payload);
      if((guardStateA + guardStep) * guardStateA % guardModulus != guardStateB) {
         int unused = (3 - 9) * 3;
         guardStateA = guardSeed();
         guardStateB = guardSeed();
      }

      return copy;
   }

   /**
    * Only the last assignment, 43, stays in guardStateA. The instance has zero blocks and a
    * zero-length payload, so hasBlocks and hasPayload both return false for it.
    */
   public static DataBlock createEmpty() {
      guardStateA = 79;
      guardStateA = 12;
      guardStateA = guardSeed();
      return new DataBlock(new byte[0][0], new byte[0]);
   }

   /**
    * Returns true only when blocks is non-null and has at least one row; both null and an empty
    * outer array give false.
    */
   public boolean hasBlocks() {
      boolean result;
      if(this.blocks != null) {
         int state = guardStateA;
         switch(state * (state + guardStep) % guardModulus) {
         case 0:
            break;
         default: {
            int unused = (-73 - 45) * 126;
            guardStateA = guardSeed();
            guardStateB = 14;
            break;
         }
         }

         result = false;
         if(this.blocks.length > 0) {
            result = true;
         }
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Follows the same rule as hasBlocks: null and zero length both give false.
    */
   public boolean hasPayload() {
      boolean result;
      if(this.payload != null) {
         int length = this.payload.length;
         if((guardStateA + guardStep) * guardStateA % guardModulus != guardStateB) {
            int unused = (-50 + 44) * 0;
            guardStateA = guardSeed();
            guardStateB = 6;
         }

         result = false;
         if(length > 0) {
            result = true;
         }
      } else {
         result = false;
      }

      return result;
   }
}
