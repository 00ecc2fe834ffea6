/*
 * Immutable record of an HTTP request to send, holding URL, body and method, with value equality
 * over all three fields.
 */
package app.keys;

public class PendingRequest {
   private final String url;
   private final String body;
   private final HttpClient.HttpMethod method;

   public PendingRequest(String url, String body, HttpClient.HttpMethod method) {
      this.url = url;
      this.body = body;
      this.method = method;
   }

   public String getUrl() {
      return this.url;
   }

   public String getBody() {
      return this.body;
   }

   public HttpClient.HttpMethod getMethod() {
      return this.method;
   }

   /**
    * Two records are equal when all three fields match, with nulls equal to each other; hashCode
    * must use the same fields.
    */
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         PendingRequest that = (PendingRequest)o;
         if(this.url != null) {
            if(!this.url.equals(that.url)) {
               return false;
            }
         } else if(that.url != null) {
            return false;
         }

         // The method is compared by reference, so two null methods are equal.
         if(this.method != that.method) {
            return false;
         } else {
            if(this.body != null) {
               if(!this.body.equals(that.body)) {
                  return false;
               }
            } else if(that.body != null) {
               return false;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Null fields hash as 0, which agrees with equals treating two nulls as equal.
      int result = this.url != null?this.url.hashCode():0;
      result = 31 * result + (this.body != null?this.body.hashCode():0);
      // Example: null url and body give hash 31*(31*0+0)+method.hashCode(), which is just
      // method.hashCode().
      result = 31 * result + (this.method != null?this.method.hashCode():0);
      return result;
   }
}
