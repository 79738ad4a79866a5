/*
 * Writes a resource with an entry longer than a signed 16-bit length allows and checks that the
 * reader returns every byte of it, along with the entry after it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourceIndexReaderTest {

    @Test
    public void anEntryOf32768BytesOrMoreIsReadWhole() throws Exception {
        // Two entries, 40000 and 3 bytes, written next to the test classes.
        File file = new File(new File(ResourceIndexReaderTest.class.getResource("/").toURI()), "big");
        FileOutputStream out = new FileOutputStream(file);
        // The length 40000 is stored as the two bytes 0x9C, 0x40. Read as a signed short these
        // would give -25536, so the reader has to treat them as unsigned.
        out.write(new byte[] {0, 2, (byte) (40000 >> 8), (byte) 40000, 0, 3});
        out.write(new byte[40000]);
        out.write(new byte[] {1, 2, 3});
        out.close();
        ResourceIndexReader reader = new ResourceIndexReader("/big");
        assertEquals(40000, reader.maxEntryLength());
        assertEquals(40000, reader.readNextEntry().length);
        assertArrayEquals(new byte[] {1, 2, 3}, reader.readNextEntry());
        reader.close();
    }
}
