/*
 * The answer of a background job: a status (0 when it succeeded), its data and a message.
 */
package com.renlalio.comm.data;

public class CommResponse {

   private final int status;
   private final Object data;
   private final String text;

   public CommResponse(int status, Object data, String text) {
      this.status = status;
      this.data = data;
      this.text = text;
   }

   public int getStatus() {
      return status;
   }

   public Object getData() {
      return data;
   }

   public String getText() {
      return text;
   }
}
