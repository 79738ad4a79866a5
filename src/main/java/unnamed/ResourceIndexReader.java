package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbered entries from a Java resource file.<p>
 *
 * The file starts with a big-endian 16-bit entry count,
 * followed by a big-endian 16-bit size for each entry, followed
 * by the entries' bytes one after another.<p>
 *
 * The stream is opened lazily on first use. Errors are not
 * reported to the caller: a failed open leaves the reader
 * unopened, and failed reads return {@code null} or 0.
 */
public final class ResourceIndexReader
{
   /** The number of entries in the file. */
   private int numEntries;

   /** The file offset of each entry. */
   private int offsetList[];

   /** The size of each entry. */
   private int sizeList[];

   /** The index of the next entry to be read. */
   private int lastEntryReferenced;

   /** The current position within the file. */
   private int currentOffset;

   /** The starting offset of the data section. */
   private int resourceStartIndex;

   /** The underlying resource stream. */
   private InputStream resource;

   /** The name of the Java resource file. */
   private String resourceName;

   /**
    * Indicates if the resource reader has opened its underlying
    * stream successfully.
    */
   private boolean opened;

   /** The extracted byte array for the current entry. */
   public byte[] buffer;

   /**
    * Constructs the reader using the specified resource name.
    */
   public ResourceIndexReader(String resource)
   {
      resourceName = resource;
   }


   /**
    * Opens the resource file and reads its entry table.
    */
   private void open()
   {
      try
      {
         resource = getClass().getResourceAsStream(resourceName);
         // A missing resource makes the stream null; the exception is caught and opened stays
         // false.
         numEntries = (resource.read() << 8) + resource.read();

         offsetList = new int[numEntries];
         sizeList = new int[numEntries];

         // read each entry's size and accumulate the entry offsets
         int offset = (numEntries + 1) * 2;
         resourceStartIndex = offset;
         for (int k = 0; k < numEntries; k++)
         {
            offsetList[k] = offset;
            sizeList[k] = (resource.read() << 8) + resource.read();
            offset += sizeList[k];
         }

         currentOffset = resourceStartIndex;
         lastEntryReferenced = 0;
         opened = true;
      } catch (Exception e)
      {
         // the reader stays unopened
      }
   }



   /**
    * Closes the underlying entry stream.
    */
   public final void close()
   {
      if (!opened)
         return;

      try
      {
         resource.close();
         resource = null;

         buffer     = null;
         offsetList = null;
         sizeList   = null;

         opened = false;
      } catch (IOException e)
      { }
   }


   /**
    * Returns the length of the longest entry.
    */
   public final int maxEntryLength()
   {
      if (!opened)
         open();

      int maxlength = 0;
      for (int k = 0; k < numEntries; k++)
         if (sizeList[k] > maxlength)
            maxlength = sizeList[k];

      return maxlength;
   }

   /**
    * Reads the next entry into {@link #buffer} and returns it.
    */
   public final byte[] readNextEntry()
   {
      if (!opened)
         open();

      try
      {
         int size = sizeList[lastEntryReferenced];
         int totalBytesRead = 0;
         buffer = null;
         buffer = new byte[size];

         // loop until the entire entry has been
         // read from underlying file
         while (totalBytesRead < size)
            totalBytesRead += resource.read(buffer, totalBytesRead, size - totalBytesRead);

         currentOffset += size;
         lastEntryReferenced++;

         return buffer;
      } catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Returns the entry at the specified index.
    */
   public final byte[] readEntryAt(final int index)
   {
      if (!opened)
         open();

      seekTo(index);
      return readNextEntry();
   }


   /**
    * Reads the next entry into the supplied buffer and returns
    * the number of bytes read.
    */
   public final int readNextInto(final byte substitute[])
   {
      if (!opened)
         open();

      try
      {
         int size = sizeList[lastEntryReferenced];
         int totalBytesRead = 0;

         // loop until the entire entry has been
         // read from underlying file
         while (totalBytesRead < size)
            totalBytesRead += resource.read(substitute, totalBytesRead, size - totalBytesRead);

         currentOffset += size;
         lastEntryReferenced++;
         return totalBytesRead;

      } catch (Exception e)
      {
         return 0;
      }
   }

   /**
    * Moves the underlying input stream's position to the first
    * byte of the entry specified by index.
    */
   public final void seekTo(final int index)
   {
      if (!opened)
         open();

      try
      {
         // skip forward from the current position, or reopen
         // the stream and skip from the start of the file
         if (index > lastEntryReferenced)
         {
            // Skipping forward is relative to the current position, which must track every byte
            // read.
            skipBytes(offsetList[index] - currentOffset);
            lastEntryReferenced = index;
         }
         else if (index < lastEntryReferenced)
         {
            // Backward seeks cannot rewind the stream, so it is reopened and skipped from byte 0.
            resource.close();

            resource = getClass().getResourceAsStream(resourceName);
            int target = offsetList[index];
            currentOffset = 0;
            skipBytes(target);

            lastEntryReferenced = index;
         }
      } catch (Exception e)
      { }
   }


   /**
    * Returns the number of entries in the file.
    */
   public final int getEntryCount()
   {
      if (!opened)
         open();

      return numEntries;
   }

   /**
    * Returns an unsigned 16-bit value contained in two bytes at
    * the specified offset.
    */
   public final int readShortAt(int offset)
   {
      return ((buffer[offset] & 0xFF) << 8) + (buffer[offset + 1] & 0xFF);
   }


   /**
    * Returns a big-endian 32-bit value contained in four bytes
    * at the specified offset.
    */
   public final int readIntAt(int offset)
   {
      // The first byte is not masked so its sign gives the sign of the result.
      return (buffer[offset] << 24) + ((buffer[offset + 1] & 0xFF) << 16) +
             ((buffer[offset + 2] & 0xFF) << 8) + (buffer[offset + 3] & 0xFF);
   }

   /**
    * Skips the specified number of bytes of the underlying
    * stream.
    */
   private final void skipBytes(int magnitude)
      throws IOException
   {
      // a skip may stop early, so repeat until done
      long byteCount = resource.skip(magnitude);
      // A skip may return 0 at end of stream, and then this loop does not end.
      while (byteCount < magnitude)
         byteCount += resource.skip(magnitude - byteCount);
      currentOffset += magnitude;
   }
}
