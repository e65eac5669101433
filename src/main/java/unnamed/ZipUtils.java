package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils
{
    private static final AsyncLogger log = LoggerConfig.getLogger(ZipUtils.class);

    public static void zipFiles(File[] inFiles, File outFile) throws IOException
    {
        ZipOutputStream out = null;

        if (outFile.isFile()) throw new IOException("Zip archive already exists");

        if (!outFile.createNewFile()) throw new IOException("Failed creating zip archive " + outFile.getAbsolutePath());

        try
        {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));

            out.setMethod(ZipOutputStream.DEFLATED);

            for (File inFile : inFiles)
            {
                addToZip(inFile, "", out);
            }
        }
        finally
        {
            // Closing writes the archive's central directory, so its failure reaches the caller.
            if (out != null)
            {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Adds f under the entry path parent ("" or a directory entry's name ending in '/').
     */
    private static void addToZip(File f, String parent, ZipOutputStream zipOutputStream) throws IOException
    {
        byte[] buffer = new byte[1024];

        if (f.isDirectory())
        {
            ZipEntry zipEntry = new ZipEntry(parent + f.getName() + "/");
            zipOutputStream.putNextEntry(zipEntry);

            log.debug("Zip - directory entry added: " + zipEntry.getName());

            File[] files = f.listFiles();
            for (File file : files)
            {
                addToZip(file, zipEntry.getName(), zipOutputStream);
            }
        }
        else if (f.isFile())
        {
            ZipEntry zipEntry = new ZipEntry(parent + f.getName());
            zipOutputStream.putNextEntry(zipEntry);

            try (FileInputStream in = new FileInputStream(f))
            {
                int len;

                while ((len = in.read(buffer)) != -1)
                {
                    zipOutputStream.write(buffer, 0, len);
                }
            }

            log.debug("Zip - file entry added: " + zipEntry.getName());
        }
    }

}
