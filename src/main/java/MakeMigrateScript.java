/*
 * Concatenates every file under the migrate folder into one migrate.sql. Folders are walked
 * depth-first in sorted order, and each file gets an SQL comment line and a psql echo line naming
 * its relative path.
 */
import common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MakeMigrateScript {
    public static void main(String[] args) throws IOException {
        File migrateResult = new File("migrate.sql");
        FileOutputStream fos = new FileOutputStream(migrateResult);

        File migrateFolder = new File("migrate");
        recurse(migrateFolder, migrateFolder, fos);

        System.out.println("MIGRATE SCRIPT DONE!");
    }

    private static void recurse(File root, File folder, FileOutputStream fos) throws IOException {
        List<File> files = Util.list(folder.listFiles());

        // Files sort by their path strings, so 10.sql comes before 2.sql, and a subfolder is
        // entered at its sorted place among the files.
        Collections.sort(files);

        for (File file : files) {
            if (file.isDirectory()) {
                recurse(root, file, fos);
            } else if (file.isFile()) {
                FileInputStream fis = new FileInputStream(file);

                String path = file.getAbsolutePath();
                // Drops the root path and the separator after it, e.g. /x/migrate/a/b.sql becomes
                // a/b.sql.
                path = path.substring(root.getAbsolutePath().length()+1);

                String str = "\n\n-- " + path + " \n";

                fos.write(str.getBytes());

                // \echo makes psql print the file's path when the script runs, before that file's
                // statements.
                str = "\\echo \"" + path + "\" \n";

                fos.write(str.getBytes());
                Util.copyStream(fis, fos);
                fis.close();
            }
        }
    }
}
