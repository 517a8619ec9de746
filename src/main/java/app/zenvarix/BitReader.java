/*
 * Reads an InputStream bit by bit, taking each byte's bits lowest first and refilling a 128-byte
 * buffer when it runs out. readBits assembles up to 64 of these bits with the first one read as
 * the most significant, so bits read as 1, 0, 1 give readBits(3) = 5.
 */
package app.zenvarix;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitReader {

    public InputStream input;
    public byte[] buffer;
    public int position;
    public int mask;

    public BitReader(InputStream input) {
        this.input = input;
        buffer = new byte[128];
        // Starts at the end so that the first readBit call fills the buffer.
        position = buffer.length;
        mask = 1;
    }

    public long readBits(int n) throws IOException {
        long result = 0;
        // Counts above 64 are cut to 64; a zero or negative n returns 0 without reading.
        if(n > 64) {
            n = 64;
        }
        for(int i=n-1; i>=0; i--) {
            if(readBit()) {
                result |= (1L << i);
            }
        }
        return result;
    }

    public boolean readBit() throws IOException {
        boolean result = false;
        if(position == buffer.length) {
            int bytesRead = input.read(buffer);
            // End of stream throws EOFException, discarding any bits readBits had already
            // gathered.
            if(bytesRead < 0) {
                throw new EOFException();
            }
            // Moves the fresh bytes to the end of the buffer so reading continues up to its length
            System.arraycopy(
                    buffer,
                    0,
                    buffer,
                    position = buffer.length - bytesRead,
                    bytesRead);
        }
        if((buffer[position] & mask) != 0) {
            result = true;
        }
        // After bit 7 (mask 128), moves on to the next byte and starts again at bit 0.
        if(mask == 128) {
            mask = 1;
            position++;
        }
        else {
            mask <<= 1;
        }
        return result;
    }
}
