package unnamed;

import com.mivonia.utils.tools.enums.FileSizeUnit;

import java.text.DecimalFormat;

public final class FileSize
{
    private static final DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

    private final long bytes;

    public FileSize(long bytes)
    {
        this.bytes = bytes;
    }

    @Override
    public String toString()
    {
        String result;

        long size = bytes;

        if (size <= 0)
        {
            result ="0";
        }
        else
        {
            int index = (int) (Math.log10(size) / Math.log10(1024));
            double value = (size / Math.pow(1024, index));

            result = decimalFormat.format(value) + " " + FileSizeUnit.values()[index].toString();
        }

        return result;
    }
}
