package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamTask implements Runnable
{
   /** When set, construction only increments the counter and leaves the fields unset */
   public static boolean instanceCounting = false;
   
   /** The parent object which created the task */
   protected CipherFactory owner;
   /** The binary input stream that the data to be processed is read from */
   protected InputStream input;
   /** The binary output stream that the data should be written to */
   protected OutputStream output;

   /**
    * Constructor for streaming processing
    * @param owner The parent object which created the task
    * @param source The binary input stream that the data to be processed is read from
    * @param destination The binary output stream that the data should be written to
    */
   public StreamTask(CipherFactory owner, InputStream source, OutputStream destination)
   {
      if (! instanceCounting)
      {
         assert (source != null) && (destination != null) : fragments[1] + source + fragments[0] + destination;

         this.owner = owner;
         this.input = source;
         this.output = destination;
      }

      if (instanceCounting)
         CryptoVaultException.taskCount++;
   }

   private static final String[] fragments = new String[2];

   // Decodes the XOR-masked message fragments used by the assertion
   static
   {
      int index = 0;
      String word = "";
      int code = -1;
      decode:
      while (true)
      {
         int lastCode = code;
         char[] data = word.toCharArray();
         for (int n = 0; n < data.length; n++)
         {
            char c = data[n];
            int keyValue = n % 5;
            data[n] = (char) (c ^ (
                  keyValue == 0? 40 :
                  keyValue == 1? 78 :
                  keyValue == 2? 77 :
                  keyValue == 3? 43 :
                                 64 ));
         }
         String finishedWord = new String(data).intern();
         switch (lastCode)
         {
            case 0:
               fragments[index++] = finishedWord;
               break decode;
            default:
               fragments[index++] = finishedWord;
               word = ""; //$NON-NLS-1$
               code = 0;
         }
      }
   }
}
