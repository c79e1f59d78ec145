/*
 * Writes the path of every .jar file in the lib folder to lib/out.txt, separated by spaces and
 * with a trailing space, e.g. "lib/a.jar lib/b.jar ".
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CreateJarPaths {
    public static void main(String[] args) {
        File lib = new File("lib");
        File out = new File("lib/out.txt");
        try {
            FileWriter fw = new FileWriter(out);

            // out.txt is created before the listing, so it appears in it, but it is skipped
            // because it does not end in .jar.
            for (String s : lib.list()) {
                if (s.endsWith(".jar")) {
                    fw.append("lib/"+s+" ");
                }
            }

            fw.flush();
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
