package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a whole Java resource file into memory.<p>
 *
 * Errors are not reported to the caller: a missing or unreadable
 * resource reads as empty.
 */
public final class ResourceFile
{
   /** The resource's bytes. */
   private byte data[];

   /**
    * Reads the named Java resource file.
    */
   public ResourceFile(String resource)
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try
      {
         // A missing resource yields a null stream, so the read throws and is caught; the data
         // then reads as empty.
         InputStream stream = getClass().getResourceAsStream(resource);
         byte chunk[] = new byte[512];
         int count;
         // Reading stops at end of stream, where read returns -1.
         while ((count = stream.read(chunk)) > 0)
            bytes.write(chunk, 0, count);
         stream.close();
      } catch (Exception e)
      {
         // the bytes read so far are kept
      }
      // This runs even after a failure, so data is never null until close.
      data = bytes.toByteArray();
   }

   /**
    * Returns the number of bytes read.
    */
   public final int size()
   {
      return data.length;
   }

   /**
    * Returns the bytes read.
    */
   public final byte[] getBytes()
   {
      return data;
   }

   /**
    * Releases the bytes read.
    */
   public final void close()
   {
      // After this, size throws and getBytes returns null.
      data = null;
   }
}
