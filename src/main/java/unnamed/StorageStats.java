package unnamed;

import android.os.StatFs;

import com.mivonia.utils.tools.enums.FileSizeUnit;

public class StorageStats
{
    private final String path;
    private final long totalBytes;
    private final long availableBytes;
    private final long freeBytes;

    public StorageStats(String path)
    {
        this.path = path;

        StatFs statFs = new StatFs(path);

        long blockSize = statFs.getBlockSizeLong();

        totalBytes = statFs.getBlockCountLong() * blockSize;
        availableBytes = statFs.getAvailableBlocksLong() * blockSize;
        freeBytes = statFs.getFreeBlocksLong() * blockSize;
    }

    public long getTotal(FileSizeUnit unit)
    {
        return totalBytes / unit.getBytes();
    }

    public long getUsed(FileSizeUnit unit)
    {
        return (totalBytes - freeBytes) / unit.getBytes();
    }

    @Override
    public String toString()
    {
        return new FileSize(totalBytes).toString();
    }
}
