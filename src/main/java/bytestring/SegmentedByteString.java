/*
 * Presents the first byteCount bytes of a Buffer as a byte string without copying them, by keeping
 * references to the buffer's segment arrays. The directory array maps logical positions to
 * segments: segmentIndex binary-searches its cumulative end offsets, and each reader then adds
 * that segment's start position to reach the byte. getByte, rangeEquals, toByteArray, write and
 * hashCode work on the segments directly, while most of the other operations first flatten the
 * bytes into a plain ByteString copy and delegate to it.
 */
package bytestring;

import java.util.Arrays;

public final class SegmentedByteString extends ByteString {
    /**
     * Each entry is the backing array of one buffer segment, held by reference. Its readable bytes
     * start at the matching position in the second half of directory, not at index 0.
     */
    public final transient byte[][] segments;
    // First half: cumulative end offset of each segment; second half: start position inside each segment's data.
    public final transient int[] directory;

    /**
     * Builds the view in two passes over the buffer's linked segments. The first pass counts how
     * many segments cover byteCount bytes, and the second records their arrays and offsets.
     * Example: segments holding 3 and 5 readable bytes with byteCount 6 give two segments and
     * directory [3, 6, p0, p1], where p0 and p1 are the segments' pos values and the last end is
     * clamped from 8 to 6.
     */
    public SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        Util.checkOffsetAndCount(buffer.size, 0L, byteCount);
        int offset = 0;
        int segmentCount = 0;

        Segment segment = buffer.head;
        while (offset < byteCount) {
            // An empty segment inside the covered range ends construction with an AssertionError.
            if (segment.limit == segment.pos) {
                throw new AssertionError("s.limit == s.pos");
            }

            offset += segment.limit - segment.pos;
            ++segmentCount;
            segment = segment.next;
        }

        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        segment = buffer.head;
        offset = 0;

        for (int index = 0; offset < byteCount; ++index) {
            this.segments[index] = segment.data;
            offset += segment.limit - segment.pos;
            // Only the last segment can overrun, because the loop stops once offset reaches
            // byteCount. Clamping keeps bytes past byteCount out of the view.
            if (offset > byteCount) {
                offset = byteCount;
            }

            this.directory[index] = offset;
            this.directory[this.segments.length + index] = segment.pos;
            segment.shared = true;
            segment = segment.next;
        }

    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        boolean result = false;
        // Both ranges must lie inside their arrays. Out-of-range requests return false instead of
        // throwing.
        if (offset >= 0 && offset <= this.size() - byteCount) {
            if (otherOffset >= 0 && otherOffset <= other.length - byteCount) {
                // Walks segment by segment, starting from the one that holds offset. segmentOffset
                // is the logical position where the current segment starts.
                for (int index = this.segmentIndex(offset); byteCount > 0; ++index) {
                    int segmentOffset;
                    if (index == 0) {
                        segmentOffset = 0;
                    } else {
                        segmentOffset = this.directory[index - 1];
                    }

                    // The sum reduces to directory[index] - offset, the bytes left in this segment
                    // from offset. Example: with ends [3, 6], offset 2 and byteCount 3, one byte
                    // is compared in segment 0, then two from segment 1.
                    int stepSize = Math.min(byteCount, this.directory[index] - segmentOffset + segmentOffset - offset);
                    int[] directory = this.directory;
                    byte[][] segments = this.segments;
                    // The index into the segment array is its start pos plus the distance of
                    // offset from the segment's logical start.
                    if (!Util.arrayRangeEquals(segments[index], directory[segments.length + index] + offset - segmentOffset, other, otherOffset, stepSize)) {
                        return result;
                    }

                    offset += stepSize;
                    otherOffset += stepSize;
                    byteCount -= stepSize;
                }

                result = true;
                return result;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public ByteString B() {
        return this.toByteStringCopy().B();
    }

    @Override
    public ByteString C() {
        return this.toByteStringCopy().C();
    }

    @Override
    public int size() {
        // The last cumulative end offset equals the total length.
        return this.directory[this.segments.length - 1];
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return this.toByteStringCopy().substring(beginIndex, endIndex);
    }

    @Override
    public ByteString G() {
        return this.toByteStringCopy().G();
    }

    @Override
    public byte[] toByteArray() {
        int[] directory = this.directory;
        byte[][] segments = this.segments;
        byte[] result = new byte[directory[segments.length - 1]];
        int segmentCount = segments.length;
        int index = 0;

        int resultPos;
        int nextSegmentOffset;
        for (resultPos = 0; index < segmentCount; resultPos = nextSegmentOffset) {
            int segmentPos = this.directory[segmentCount + index];
            nextSegmentOffset = this.directory[index];
            // nextSegmentOffset - resultPos is this segment's byte count, since resultPos holds
            // the previous cumulative end.
            System.arraycopy(this.segments[index], segmentPos, result, resultPos, nextSegmentOffset - resultPos);
            ++index;
        }

        return result;
    }

    @Override
    public String I() {
        return this.toByteStringCopy().I();
    }

    @Override
    public void write(Buffer buffer) {
        int segmentCount = this.segments.length;
        int index = 0;
        int offset = 0;

        while (index < segmentCount) {
            int segmentPos = this.directory[segmentCount + index];
            int nextSegmentOffset = this.directory[index];
            // Appends a new Segment over the same array rather than copying bytes. It spans from
            // the stored start position for this segment's length.
            Segment segment = new Segment(this.segments[index], segmentPos, segmentPos + nextSegmentOffset - offset, true, false);
            Segment head = buffer.head;
            // The buffer's segments form a circular list. A sole segment links to itself;
            // otherwise the new one is pushed after head.prev, the current tail.
            if (head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                head.prev.push(segment);
            }

            ++index;
            offset = nextSegmentOffset;
        }

        // After the loop, offset is the last cumulative end, which is the full length of this
        // string.
        buffer.size += (long) offset;
    }

    public final int segmentIndex(int pos) {
        // Searches only the first half of directory, for pos + 1. An exact hit means pos is the
        // last byte of that segment; a miss gives the insertion point, the first segment ending
        // past pos + 1. Example: with ends [3, 6], pos 2 finds 3 at index 0, and pos 3 misses 4
        // and gets insertion point 1.
        int index = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        if (index < 0) {
            index = ~index;
        }

        return index;
    }

    /**
     * Flattens the segments into one fresh array, used by every operation that delegates to a
     * plain ByteString.
     */
    public final ByteString toByteStringCopy() {
        return new ByteString(this.toByteArray());
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (other == this) {
            return true;
        } else if (other instanceof ByteString) {
            ByteString byteString = (ByteString) other;
            // Sizes are compared first, so the range comparison covers all of both strings.
            if (byteString.size() == this.size() && this.rangeEquals(0, byteString, 0, this.size())) {
                return result;
            }
        }

        return false;
    }

    @Override
    public String f() {
        return this.toByteStringCopy().f();
    }

    @Override
    public int hashCode() {
        // Zero marks an uncomputed hash, so content whose hash is zero is recomputed on every
        // call.
        int result = this.hashCode;
        if (result != 0) {
            return result;
        } else {
            int segmentCount = this.segments.length;
            result = 1;
            int index = 0;

            int nextSegmentOffset;
            for (int offset = 0; index < segmentCount; offset = nextSegmentOffset) {
                byte[] data = this.segments[index];
                int pos = this.directory[segmentCount + index];
                nextSegmentOffset = this.directory[index];

                for (int limit = pos + nextSegmentOffset - offset; pos < limit; ++pos) {
                    // This is the same fold, seeded with 1 and multiplying by 31, that
                    // Arrays.hashCode(byte[]) applies to the logical bytes in order.
                    result = result * 31 + data[pos];
                }

                ++index;
            }

            this.hashCode = result;
            return result;
        }
    }

    @Override
    public String toString() {
        return this.toByteStringCopy().toString();
    }

    @Override
    public byte getByte(int pos) {
        // Throws for any pos outside [0, size) before the lookup.
        Util.checkOffsetAndCount(this.directory[this.segments.length - 1], pos, 1L);
        int index = this.segmentIndex(pos);
        int segmentOffset;
        if (index == 0) {
            segmentOffset = 0;
        } else {
            segmentOffset = this.directory[index - 1];
        }

        int[] directory = this.directory;
        byte[][] segments = this.segments;
        return segments[index][directory[segments.length + index] + pos - segmentOffset];
    }

    @Override
    public String v() {
        return this.toByteStringCopy().v();
    }

    @Override
    public byte[] w() {
        // Returns a fresh flattened array, not one of the segment arrays.
        return this.toByteArray();
    }

    @Override
    public ByteString x() {
        return this.toByteStringCopy().x();
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Only this side's range is checked here. The other side's bounds are left to the
        // rangeEquals call made on other.
        if (offset >= 0 && offset <= this.size() - byteCount) {
            int index = this.segmentIndex(offset);

            while (byteCount > 0) {
                int segmentOffset;
                if (index == 0) {
                    segmentOffset = 0;
                } else {
                    segmentOffset = this.directory[index - 1];
                }

                int stepSize = Math.min(byteCount, this.directory[index] - segmentOffset + segmentOffset - offset);
                int[] directory = this.directory;
                byte[][] segments = this.segments;
                // The roles are reversed: each slice of this string is passed as a byte array to
                // other's array overload, which handles other's own layout.
                if (!other.rangeEquals(otherOffset, segments[index], directory[segments.length + index] + offset - segmentOffset, stepSize)) {
                    return false;
                }

                offset += stepSize;
                otherOffset += stepSize;
                byteCount -= stepSize;
                ++index;
            }

            return true;
        } else {
            return false;
        }
    }
}
