/*
 * Finds the first occurrence of a pattern in smallfile.txt, overwrites it in place with a string
 * of the same byte length, and prints the elapsed milliseconds. Both search methods read the file
 * in 100,000-byte chunks and keep the match state between chunks, so a match split across two
 * chunks is still found. main uses the second method.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public class TestFileoverWriter {
    public static void main(String[] args) throws IOException {
        long t1 = System.currentTimeMillis();
        FileChannel fc = FileChannel.open(new File("smallfile.txt").toPath(), StandardOpenOption.WRITE, StandardOpenOption.READ);
        _ver1_findThenOverwrite(fc, "hej san", "svejsan");
        long t2 = System.currentTimeMillis();

        System.out.println(t2 - t1);
    }

    /**
     * filePos counts every byte consumed, so after a full match it points just past the last
     * matched byte.
     */
    private static void findThenOverwrite(FileChannel fc, String _find, String write) throws IOException {
        int findPos = 0;

        long filePos = 0;

        byte[] find = _find.getBytes();

        int findLength = find.length;

        int counter = 0;
        ByteBuffer bb = ByteBuffer.allocate(100000);
        while (true) {
            int read = fc.read(bb);
            if (read == -1) {
                throw new IOException("Couldn't find " + _find);
            }

            byte[] array = bb.array();

            for (int i = 0; i < read; i++) {
                byte b =  array[i];

                ++filePos;
                ++counter;

                if (counter == 100000000) {
                    System.out.println("M: filePos(MB): " + (filePos / 1048576));
                    counter = 0;
                }

                if (b == find[findPos]) {
                    ++findPos;
                } else {
                    findPos = 0;
                }

                if (findPos == findLength) {
                    break;
                }
            }

            if (findPos == findLength) {
                // filePos - findPos is the match start: e.g. with "hej san" at bytes 2 to 8,
                // filePos is 9, so the write starts at 2. A positional write leaves the channel
                // position alone, so position(0) rewinds it for a later search.
                fc.write(ByteBuffer.wrap(write.getBytes()), filePos - findPos);
                fc.position(0);
                return;
            }

            // rewind sets the position back to 0 so the next read refills the buffer from the
            // start; the limit stays at capacity because the buffer is never flipped.
            bb.rewind();
        }
    }

    private static void _ver1_findThenOverwrite(FileChannel fc, String find, String write) throws IOException {
        int findPos = 0;

        long filePos = 0;

        ByteBuffer bb = ByteBuffer.allocate(100000);
        while (true) {
            int read = fc.read(bb);
            if (read == -1) {
                throw new IOException("Couldn't find " + find);
            }

            for (int i = 0; i < read; i++) {
                byte b =  bb.get(i);

                ++filePos;

                // Prints a progress line each time the byte count reaches a multiple of
                // 100,000,000, shown in whole MiB.
                if (filePos % 100000000 == 0) {
                    System.out.println("M: filePos(MB): " + (filePos / 1048576));
                }

                if (b == find.charAt(findPos)) {
                    ++findPos;
                } else {
                    // A mismatching byte that equals the pattern's first character starts a new
                    // match of length 1, e.g. in "hhej san" the second h keeps the search going.
                    findPos = (b == find.charAt(0)) ? 1 : 0;
                }

                if (findPos == find.length()) {
                    break;
                }
            }

            if (findPos == find.length()) {
                fc.write(ByteBuffer.wrap(write.getBytes()), filePos - findPos);
                fc.position(0);
                return;
            }

            bb.rewind();
        }
    }
}
