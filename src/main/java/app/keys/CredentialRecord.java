package app.keys;

public class CredentialRecord {
   private final String serviceId;
   private final String label;
   private final HttpClient.HttpMethod kind;

   public CredentialRecord(String serviceId, String label, HttpClient.HttpMethod kind) {
      this.serviceId = serviceId;
      this.label = label;
      this.kind = kind;
   }

   public String getServiceId() {
      return this.serviceId;
   }

   public String getLabel() {
      return this.label;
   }

   public HttpClient.HttpMethod getKind() {
      return this.kind;
   }

   /**
    * Two records are equal when all three fields match, with nulls equal to each other; hashCode
    * must use the same fields.
    */
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         CredentialRecord that = (CredentialRecord)o;
         if(this.serviceId != null) {
            if(!this.serviceId.equals(that.serviceId)) {
               return false;
            }
         } else if(that.serviceId != null) {
            return false;
         }

         if(this.kind != that.kind) {
            return false;
         } else {
            if(this.label != null) {
               if(!this.label.equals(that.label)) {
                  return false;
               }
            } else if(that.label != null) {
               return false;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      int result = this.serviceId != null?this.serviceId.hashCode():0;
      result = 31 * result + (this.label != null?this.label.hashCode():0);
      // Example: null serviceId and label give hash 31*(31*0+0)+kind.hashCode(), which is just
      // kind.hashCode().
      result = 31 * result + (this.kind != null?this.kind.hashCode():0);
      return result;
   }
}
