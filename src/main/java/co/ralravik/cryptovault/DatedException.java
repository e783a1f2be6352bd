/*
 * Checked exception that carries a message and an optional timestamp; the constructor that takes
 * only a message leaves the timestamp null, so getTimestamp can return null.
 */
package co.ralravik.cryptovault;

import java.util.Date;

public class DatedException extends Exception
{
   private static final long serialVersionUID = 3543946618794126654L;
   private final Date timestamp;
   public static int instanceCount = 0;

   public DatedException(String message)
   {
      super(message);
      this.timestamp = null;
   }

   public DatedException(String message, Date timestamp)
   {
      super(message);
      this.timestamp = timestamp;
   }

   public Date getTimestamp()
   {
      return timestamp;
   }
}
